/*
 * Replacement for the reader's own book server, written for this project (the real one can't be
 * had). An in-memory server on the JDK's com.sun.net.httpserver that answers the app's /a/3/...
 * calls from the state it keeps: users with passwords, tokens and subscriptions, a catalogue of
 * three sample books (original text in files/books.txt), catalogue lists, library cards, user
 * shelves and markers stamped with one rising sync_counter, readings, promo codes, SMS and
 * password-reset codes, feedback, shares and presents. Social sign-in is a plain stand-in: its
 * "authorize" page is served here and simply grants.
 *
 * Start from the repository root (Java 17, JDK only, binds 127.0.0.1 only):
 *     java stubs/server/BookServer.java 18080
 * Book texts and images are read from stubs/server/files (relative to the working directory) or
 * from the directory named by the system property bookserver.files. Tests call start(0).
 * Built in: users reader@example.com / secret (also phone +15550100) and subscriber@example.com /
 * secret; promo codes WELCOME30 (30 days) and READ90 (90 days); a 7-day gift on SSID "ReadingRoom".
 */
package ru.lanvivan.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BookServer {
	static final int PAGE = 2, MAX_PREVIEW = 10;
	static final long DAY = 86400;
	static final String AGREEMENT_VERSION = "1", ROOM_SSID = "ReadingRoom";
	static final Set<String> KINDS = Set.of("quote", "selection", "bookmark", "comment", "reference", "error");
	static final Set<String> STATES = Set.of("reading", "finished", "pending", "removed");

	// ---------------------------------------------------------------- start, stop, test accessors

	public static void main(String[] args) {
		BookServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.verbose = true;
		System.out.println("Book server on " + s.baseUrl() + ", files in " + s.files.toAbsolutePath());
	}

	/** Starts a server on 127.0.0.1; port 0 picks a free port. */
	public static BookServer start(int port) {
		try {
			return new BookServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() { return http.getAddress().getPort(); }
	public String baseUrl() { return "http://127.0.0.1:" + port(); }
	public void stop() { http.stop(0); pool.shutdownNow(); }

	/** Creates a user whose login is an e-mail, a phone number or a plain name; returns a token. */
	public synchronized String createUser(String login, String password) {
		if (findUser(login) != null) throw new IllegalStateException("user exists: " + login);
		return newToken(newUser(login, password));
	}

	/** A new token for an existing user with this password, or null. */
	public synchronized String logIn(String login, String password) {
		User u = findUser(login);
		return u == null || !u.password.equals(password) ? null : newToken(u);
	}

	/** The last SMS code sent to this phone number (activation or reset), or null. */
	public synchronized String smsCode(String phone) { return sms.get(normPhone(phone)); }

	/** The pending password reset code of the user with this e-mail, phone or login, or null. */
	public synchronized String resetCode(String contact) {
		User u = findUser(contact);
		return u == null ? null : u.resetCode;
	}

	/** The user's library card for a document (also a removed one), or null. */
	public synchronized Card card(String login, String docUuid) {
		User u = findUser(login);
		return u == null ? null : cardOf(u, docUuid);
	}

	/** The user's markers, removed ones included. */
	public synchronized List<Marker> markers(String login) {
		User u = findUser(login);
		List<Marker> l = new ArrayList<>();
		for (Marker m : markers) if (u != null && m.login.equals(u.login)) l.add(m);
		return l;
	}

	public synchronized List<Share> shares() { return new ArrayList<>(shares); }
	/** Feedback messages, each as "login: text" (just the text when sent logged out). */
	public synchronized List<String> feedback() { return new ArrayList<>(feedback); }
	/** Promo code to the days of subscription it adds. */
	public synchronized Map<String, Integer> promoCodes() { return new LinkedHashMap<>(promos); }

	/** Subscription expiry in epoch seconds; 0 when none. */
	public synchronized long subscriptionExpiry(String login) {
		User u = findUser(login);
		return u == null ? 0 : u.expires;
	}

	/** Adds a user shelf holding the user's cards for these documents (missing cards are created). */
	public synchronized String addUserShelf(String login, String name, String... docUuids) {
		User u = findUser(login);
		Shelf s = new Shelf();
		s.uuid = "us-" + (++ids);
		s.login = u.login;
		s.name = name;
		for (String d : docUuids) {
			if (!books.containsKey(d)) throw new IllegalArgumentException("no such book: " + d);
			Card c = cardOf(u, d);
			s.lcUuids.add((c != null ? c : newCard(u, books.get(d))).uuid);
		}
		s.syncCounter = next();
		shelves.add(s);
		return s.uuid;
	}

	/** Renames a user shelf, as another install of the user would; the next sync brings it. */
	public synchronized void renameUserShelf(String login, String shelfUuid, String name) {
		for (Shelf s : shelves) {
			if (s.login.equals(findUser(login).login) && s.uuid.equals(shelfUuid)) {
				s.name = name;
				s.syncCounter = next();
			}
		}
	}

	/** Queues a present page for the user's next specials check; returns its path. */
	public synchronized String addPresent(String login, String title, String text) {
		return "/presents/" + present(findUser(login), title, text).id + ".html";
	}

	public static final class Card implements Stamped {
		public String uuid, docUuid, login, fragment, chapterUuid, state = "pending", version = "1";
		public int progress, startedAt, accessedAt, finishedAt, createdAt, updatedAt;
		public boolean isPublic;
		public long syncCounter;
		public long sync() { return syncCounter; }
	}

	public static final class Marker implements Stamped {
		public String uuid, login, itemUuid, docUuid, state = "exists", access = "private", kind;
		public String startXpath, finishXpath, content, comment;
		public int startOffset, finishOffset, color;
		public long createdAt, updatedAt, syncCounter;
		public long sync() { return syncCounter; }
	}

	public static final class Share {
		public final String login, provider, type, uuid;
		public final long at;
		Share(String login, String provider, String type, String uuid) {
			this.login = login; this.provider = provider; this.type = type; this.uuid = uuid; at = now();
		}
	}

	// ---------------------------------------------------------------- state

	interface Stamped { long sync(); }

	static final class User {
		String login, email, phone, password, name, resetCode;
		long expires;
		boolean roomGift;
		final Set<String> usedPromos = new HashSet<>();
		final Map<String, String> linked = new HashMap<>(), providerTokens = new HashMap<>();
		final Map<String, Object[]> purchases = new LinkedHashMap<>();
		final List<Map<String, String>> readings = new ArrayList<>();
	}

	static final class Shelf implements Stamped {
		String uuid, login, name;
		final List<String> lcUuids = new ArrayList<>();
		long syncCounter;
		public long sync() { return syncCounter; }
	}

	static final class Present { String id, login, title, text; boolean delivered; }
	static final class Pending { String password, code; }
	static final class Grant { String provider, endpoint, code, token, secret, verifier; }
	static final class Img { String uuid, file; int w = 1, h = 1; long bytes; }
	static final class Chap { String uuid, title, item, fragment; final List<Chap> children = new ArrayList<>(); }
	static final class Item {
		String uuid, html;
		Book book;
		int size, index;
		final List<String[]> notes = new ArrayList<>();
		final List<Img> imgs = new ArrayList<>();
	}
	static final class Book {
		String uuid, lang, title, authors, isbn, annotation;
		boolean free;
		int order;
		long size;
		Img cover;
		final List<Item> items = new ArrayList<>();
		final List<Chap> chapters = new ArrayList<>();
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final Path files;
	private final SecureRandom random = new SecureRandom();
	volatile boolean verbose;
	/** While set, every call is answered 503 with an error page, as by a server down for upkeep. */
	public volatile boolean unavailable;
	private long counter, ids;
	private final Map<String, Book> books = new LinkedHashMap<>();
	private final Map<String, Item> items = new HashMap<>();
	private final List<User> users = new ArrayList<>();
	private final Map<String, User> tokens = new HashMap<>(), social = new HashMap<>();
	private final List<Card> cards = new ArrayList<>();
	private final List<Marker> markers = new ArrayList<>();
	private final List<Shelf> shelves = new ArrayList<>();
	private final List<Present> presents = new ArrayList<>();
	private final List<Share> shares = new ArrayList<>();
	private final List<String> feedback = new ArrayList<>();
	private final Map<String, Integer> promos = new LinkedHashMap<>();
	private final Map<String, String> sms = new HashMap<>();
	private final Map<String, Pending> pending = new HashMap<>();
	private final Map<String, Grant> grants = new HashMap<>();

	private BookServer(int port) throws IOException {
		files = Paths.get(System.getProperty("bookserver.files", "stubs/server/files"));
		loadBooks();
		seed();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "book-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	private void seed() {
		promos.put("WELCOME30", 30);
		promos.put("READ90", 90);
		User a = newUser("reader@example.com", "secret");
		a.phone = "+15550100";
		Card c = newCard(a, books.get("bk-gull"));
		c.state = "reading"; c.progress = 35; c.startedAt = now();
		c.chapterUuid = "bk-gull-ch2"; c.fragment = "d=bk-gull&i=bk-gull-i2:0.1";
		touch(c);
		newCard(a, books.get("bk-pristan"));
		addUserShelf(a.login, "Favourites", "bk-gull");
		User b = newUser("subscriber@example.com", "secret");
		b.expires = now() + 30 * DAY;
		Card d = newCard(b, books.get("bk-clock"));
		d.state = "reading"; d.progress = 20; d.isPublic = true; d.startedAt = now();
		touch(d);
	}

	// ---------------------------------------------------------------- HTTP plumbing

	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		Fail(int status, String message) { super(message); this.status = status; }
	}

	static final class Out {
		final int status;
		final String type;
		final byte[] body;
		Out(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
		static Out json(int status, Object o) { return new Out(status, "application/json; charset=utf-8", Json.write(o).getBytes(UTF_8)); }
		static Out html(int status, String title, String body) {
			String s = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
			return new Out(status, "text/html; charset=utf-8", s.getBytes(UTF_8));
		}
	}

	/** A request: method (after a _method override), path, and query plus form parameters in one map. */
	static final class Req {
		final String method, path, base;
		final Map<String, String> p = new LinkedHashMap<>();
		final Headers h;

		Req(HttpExchange ex, String fallbackBase) throws IOException {
			h = ex.getRequestHeaders();
			path = ex.getRequestURI().getPath();
			if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = h.getFirst("Content-Type");
			if (body.length > 0 && (ct == null || ct.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")))
				form(new String(body, UTF_8));
			String m = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			method = "POST".equals(m) && s("_method") != null ? s("_method").toUpperCase(Locale.ROOT) : m;
			base = h.getFirst("Host") != null ? "http://" + h.getFirst("Host") : fallbackBase;
		}

		private void form(String s) {
			for (String pair : s.split("&")) {
				if (pair.isEmpty()) continue;
				int i = pair.indexOf('=');
				p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
			}
		}

		/** A parameter; absent and empty are the same (null). */
		String s(String k) {
			String v = p.get(k);
			return v == null || v.isEmpty() ? null : v;
		}

		boolean ru() { return "ru".equals(s("lang")); }

		/** Rails bracket keys: name[field] gives field to value. */
		Map<String, String> sub(String name) {
			Map<String, String> m = new LinkedHashMap<>();
			Pattern pat = Pattern.compile(Pattern.quote(name) + "\\[([^\\]\\[]+)\\]");
			for (Map.Entry<String, String> e : p.entrySet()) {
				Matcher x = pat.matcher(e.getKey());
				if (x.matches()) m.put(x.group(1), e.getValue());
			}
			return m;
		}

		/** Rails bracket keys: name[i][field] gives i to (field to value), in index order. */
		SortedMap<Integer, Map<String, String>> list(String name) {
			SortedMap<Integer, Map<String, String>> m = new TreeMap<>();
			Pattern pat = Pattern.compile(Pattern.quote(name) + "\\[(\\d+)\\]\\[([^\\]]+)\\]");
			for (Map.Entry<String, String> e : p.entrySet()) {
				Matcher x = pat.matcher(e.getKey());
				if (x.matches()) m.computeIfAbsent(Integer.valueOf(x.group(1)), k -> new LinkedHashMap<>()).put(x.group(2), e.getValue());
			}
			return m;
		}
	}

	private void handle(HttpExchange ex) {
		try {
			Out out;
			try {
				Req r = new Req(ex, baseUrl());
				Object res;
				synchronized (this) {
					res = unavailable ? Out.html(503, "Unavailable", "<p>The service is down for upkeep.</p>") : route(r);
				}
				out = res instanceof Out ? (Out) res : Out.json(200, res);
			} catch (Fail f) {
				out = Out.json(f.status, err(f.status, f.getMessage()));
			} catch (RuntimeException e) {
				e.printStackTrace();
				out = Out.json(500, err(500, String.valueOf(e)));
			}
			if (verbose) System.out.println(out.status + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
			ex.getResponseHeaders().set("Content-Type", out.type);
			ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
			if (out.body.length > 0) ex.getResponseBody().write(out.body);
		} catch (IOException e) {
			if (verbose) e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private String[] g;

	private boolean at(Req r, String method, String regex) {
		Matcher m = Pattern.compile(regex).matcher(r.path);
		if (!method.equals(r.method) || !m.matches()) return false;
		g = new String[m.groupCount() + 1];
		for (int i = 0; i <= m.groupCount(); i++) g[i] = m.group(i);
		return true;
	}

	private Object route(Req r) throws IOException {
		if (at(r, "GET", "/static/([A-Za-z0-9._-]+\\.png)")) return file(g[1]);
		if (at(r, "GET", "/presents/([A-Za-z0-9-]+)\\.html")) return presentPage(g[1]);
		if (at(r, "GET", "/u/reset/(\\d+)") || at(r, "POST", "/u/reset/(\\d+)")) return resetPage(r, g[1]);
		if (at(r, "GET", "/auth/([a-z_]+)/authorize")) return authorizePage(r);
		if (at(r, "GET", "/a/3/help/android/base\\.json")) return help(r);
		if (at(r, "GET", "/a/3/sync/([lsm])\\.json")) return sync(r, g[1]);
		if (at(r, "GET", "/a/3/u/info\\.json")) return info(r);
		if (at(r, "GET", "/a/3/lists\\.json")) return lists(r);
		if (at(r, "GET", "/a/3/lists/search\\.json")) return search(r, false);
		if (at(r, "GET", "/a/3/lists/([^/]+)\\.json")) return list(r, g[1]);
		if (at(r, "GET", "/a/3/l/search\\.json")) return search(r, true);
		if (at(r, "POST", "/a/3/d/([^/]+)/l\\.json")) return addCard(r, g[1]);
		if (at(r, "POST", "/a/3/([dl])/([^/]+)/reading\\.json")) return readings(r, g[2]);
		if (at(r, "GET", "/a/3/d/([^/]+)")) return document(r, g[1]);
		if (at(r, "GET", "/a/3/i/([^/]+)")) return item(r, g[1]);
		if (at(r, "PUT", "/a/3/l/([^/]+)\\.json") || at(r, "POST", "/a/3/l/([^/]+)\\.json")) return updateCard(r, g[1]);
		if (at(r, "POST", "/a/3/i/([^/]+)/m\\.json")) return createMarker(r, g[1]);
		if (at(r, "PUT", "/a/3/m/([^/]+)\\.json")) return editMarker(r, g[1]);
		if (at(r, "DELETE", "/a/3/m/([^/]+)\\.json")) return deleteMarker(r, g[1]);
		if (at(r, "POST", "/a/3/share\\.json")) return share(r);
		if (at(r, "POST", "/a/3/specials/check")) return specials(r);
		if (at(r, "GET", "/a/3/u/agreement\\.json")) return agreement(r);
		if (at(r, "POST", "/a/3/u/entrance\\.json")) return entrance(r);
		if (at(r, "POST", "/a/3/u/auth_token\\.json")) return authToken(r);
		if (at(r, "POST", "/a/3/u/register\\.json")) return register(r);
		if (at(r, "POST", "/a/3/u/send_activation_code\\.json")) return sendCode(r);
		if (at(r, "GET", "/a/3/u/reset_password_methods\\.json")) return resetMethods(r);
		if (at(r, "POST", "/a/3/u/reset_password\\.json")) return resetPassword(r);
		if (at(r, "POST", "/a/3/u/change_password\\.json")) return changePassword(r);
		if (at(r, "POST", "/a/3/support/feedback")) return feedback(r);
		if (at(r, "POST", "/a/3/billing/android/promo\\.json")) return promo(r);
		if (at(r, "POST", "/a/3/billing/android/purchase\\.json")) return purchase(r);
		if (at(r, "POST", "/a/3/auth/external_url\\.json")) return externalUrl(r);
		if (at(r, "POST", "/a/3/auth/external_auth\\.json")) return externalAuth(r);
		throw new Fail(404, "Unknown route: " + r.method + " " + r.path);
	}

	// ---------------------------------------------------------------- helpers

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** An application error: answered with HTTP 200, as the app's parsers expect. */
	static Map<String, Object> err(int code, String message) { return obj("error", obj("code", code, "message", message)); }

	static int now() { return (int) (System.currentTimeMillis() / 1000); }
	private long next() { return ++counter; }

	private String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append(random.nextInt(10));
		return b.toString();
	}

	private String hex(int bytes) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < bytes; i++) b.append(String.format("%02x", random.nextInt(256)));
		return b.toString();
	}

	static int num(String s, int def) {
		try {
			return s == null ? def : (int) Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String normPhone(String s) { return s == null ? null : s.replaceAll("[\\s()\\-]", ""); }
	static boolean isPhone(String s) { return s != null && normPhone(s).matches("\\+?\\d{5,15}"); }

	static String mask(String s) {
		int at = s.indexOf('@');
		return at > 0 ? s.charAt(0) + "***" + s.substring(at) : s.substring(0, Math.max(0, s.length() - 6)) + "****" + s.substring(s.length() - 2);
	}

	static String date(long epoch) { return Instant.ofEpochSecond(epoch).atZone(ZoneOffset.UTC).toLocalDate().toString(); }

	/** A user by login, e-mail or phone number. */
	private User findUser(String contact) {
		if (contact == null) return null;
		String c = contact.trim(), ph = normPhone(c);
		for (User u : users)
			if (c.equalsIgnoreCase(u.login) || c.equalsIgnoreCase(u.email) || ph.equals(u.phone)) return u;
		return null;
	}

	private User newUser(String login, String password) {
		User u = new User();
		u.login = login.trim();
		u.password = password;
		if (u.login.contains("@")) u.email = u.login;
		else if (isPhone(u.login)) u.phone = u.login = normPhone(u.login);
		String n = u.login.replaceAll("@.*", "");
		u.name = n.isEmpty() ? u.login : Character.toUpperCase(n.charAt(0)) + n.substring(1);
		users.add(u);
		return u;
	}

	private String newToken(User u) {
		String t = hex(16);
		tokens.put(t, u);
		return t;
	}

	/** The auth_token parameter (query or form), else an Authorization header (Bearer, Token or bare). */
	private String token(Req r) {
		String t = r.s("auth_token"), a = r.h.getFirst("Authorization");
		if (t == null && a != null) t = a.replaceFirst("(?i)^(Bearer|Token)\\s+", "").replaceFirst("^token=", "").replace("\"", "").trim();
		return t == null || t.isEmpty() ? null : t;
	}

	/** The token's user; HTTP 401 when the token is missing or unknown. */
	private User need(Req r) {
		String t = token(r);
		if (t == null) throw new Fail(401, "Authorization required");
		User u = tokens.get(t);
		if (u == null) throw new Fail(401, "Invalid token");
		return u;
	}

	/** The token's user, or null without a token; HTTP 401 for an unknown token. */
	private User opt(Req r) { return token(r) == null ? null : need(r); }

	private Card cardOf(User u, String docUuid) {
		for (Card c : cards) if (c.login.equals(u.login) && c.docUuid.equals(docUuid)) return c;
		return null;
	}

	private Card liveCard(User u, Book b) {
		Card c = u == null ? null : cardOf(u, b.uuid);
		return c == null || "removed".equals(c.state) ? null : c;
	}

	private Card newCard(User u, Book b) {
		Card c = new Card();
		c.uuid = "lc-" + (++ids);
		c.docUuid = b.uuid;
		c.login = u.login;
		c.createdAt = c.accessedAt = now();
		touch(c);
		cards.add(c);
		return c;
	}

	/** Every card change: a strictly later updated_at (the app needs it for removals) and a new sync_counter. */
	private void touch(Card c) {
		c.updatedAt = Math.max(now(), c.updatedAt + 1);
		c.syncCounter = next();
	}

	private boolean entitled(Book b, User u) { return b.free || (u != null && u.expires > now()); }

	/** Extends the subscription and re-stamps the user's cards of paid books, so syncs resend their rights. */
	private void extend(User u, long days) {
		u.expires = Math.max(now(), u.expires) + days * DAY;
		for (Card c : cards) if (c.login.equals(u.login) && !books.get(c.docUuid).free) touch(c);
	}

	private Present present(User u, String title, String text) {
		Present p = new Present();
		p.id = "pr-" + (++ids);
		p.login = u.login;
		p.title = title;
		p.text = text;
		presents.add(p);
		return p;
	}

	// ---------------------------------------------------------------- JSON shapes the app reads

	static Map<String, Object> img(Img i, boolean withUuid) {
		Map<String, Object> m = withUuid ? obj("uuid", i.uuid) : obj();
		m.putAll(obj("url", "/static/" + i.file, "width", i.w, "height", i.h));
		return m;
	}

	private Map<String, Object> doc(Book b, User u) {
		Map<String, Object> rights = new LinkedHashMap<>();
		if (b.free) {
			rights.put("full_reading", obj("expires_at", 0));
			rights.put("free", obj("expires_at", 0));
		} else {
			if (entitled(b, u)) rights.put("full_reading", obj("expires_at", u.expires));
			rights.put("has_preview", obj("expires_at", 0));
		}
		return obj("uuid", b.uuid, "title", b.title, "authors", b.authors, "annotation", b.annotation, "lang", b.lang,
				"size_approx", b.size, "cover", img(b.cover, false), "rights", rights, "isbn", b.isbn);
	}

	private Map<String, Object> card(Card c, boolean noNulls) {
		Book b = books.get(c.docUuid);
		Map<String, Object> m = obj("uuid", c.uuid, "title", b.title, "authors", b.authors, "chapter_uuid", c.chapterUuid,
				"fragment", c.fragment, "state", c.state, "progress", c.progress, "version", c.version,
				"started_at", c.startedAt, "accessed_at", c.accessedAt, "finished_at", c.finishedAt,
				"created_at", c.createdAt, "updated_at", c.updatedAt, "is_public", c.isPublic,
				"cover", img(b.cover, false), "sync_counter", c.syncCounter);
		if (noNulls) m.values().removeIf(Objects::isNull);
		return m;
	}

	static Map<String, Object> marker(Marker k, boolean withCounter) {
		Map<String, Object> m = obj("uuid", k.uuid, "item_uuid", k.itemUuid, "document_uuid", k.docUuid, "state", k.state,
				"access", k.access, "kind", k.kind, "start_node_xpath", k.startXpath, "start_node_offset", k.startOffset,
				"finish_node_xpath", k.finishXpath, "finish_node_offset", k.finishOffset, "content", k.content,
				"comment", k.comment, "color", k.color, "created_at", k.createdAt, "updated_at", k.updatedAt);
		if (withCounter) m.put("sync_counter", k.syncCounter);
		return m;
	}

	static List<Object> chapters(List<Chap> l) {
		List<Object> out = new ArrayList<>();
		for (Chap c : l) out.add(obj("uuid", c.uuid, "title", c.title, "item", c.item, "fragment", c.fragment, "children", chapters(c.children)));
		return out;
	}

	// ---------------------------------------------------------------- sync, profile, library cards

	/** The user's records with sync_counter > gt, ascending, pp at a time; "results" before "meta". */
	private Object sync(Req r, String kind) {
		User u = need(r);
		long gt = num(r.s("gt"), 0);
		int pp = Math.max(1, Math.min(500, num(r.s("pp"), 100)));
		List<Stamped> all = new ArrayList<>();
		for (Card c : cards) if (kind.equals("l") && c.login.equals(u.login) && c.syncCounter > gt) all.add(c);
		for (Shelf s : shelves) if (kind.equals("s") && s.login.equals(u.login) && s.syncCounter > gt) all.add(s);
		for (Marker m : markers) if (kind.equals("m") && m.login.equals(u.login) && m.syncCounter > gt) all.add(m);
		all.sort(Comparator.comparingLong(Stamped::sync));
		List<Object> objects = new ArrayList<>();
		long last = gt;
		for (Stamped s : all.subList(0, Math.min(pp, all.size()))) {
			last = s.sync();
			if (s instanceof Card) objects.add(obj("document", doc(books.get(((Card) s).docUuid), u), "lc", card((Card) s, false)));
			else if (s instanceof Marker) objects.add(obj("m", marker((Marker) s, true)));
			else {
				Shelf sh = (Shelf) s;
				objects.add(obj("s", obj("uuid", sh.uuid, "parent_uuid", null, "kind", "user", "name", sh.name, "state", "exists",
						"sync_counter", sh.syncCounter, "lc_uuids", sh.lcUuids)));
			}
		}
		return obj("results", obj("objects", objects), "meta", obj("next", all.size() > pp, "gt", last, "pp", pp, "order", "asc"));
	}

	private Object info(Req r) {
		User u = need(r);
		return obj("login", u.login, "name", u.name, "subscriptions", u.expires > 0 ? List.of(obj("expires_at", u.expires)) : List.of(),
				"loyalty_period", 0, "max_preview", MAX_PREVIEW, "popup_on_preview", true, "should_accept_agreement", false);
	}

	private Object addCard(Req r, String docUuid) {
		User u = need(r);
		Book b = books.get(docUuid);
		if (b == null) return err(404, "No such book: " + docUuid);
		Card c = cardOf(u, docUuid);
		if (c == null) c = newCard(u, b);
		else if ("removed".equals(c.state)) {
			c.state = "pending";
			c.version = String.valueOf(num(c.version, 0) + 1);
			touch(c);
		}
		return obj("lc", card(c, true));
	}

	/** Stores what is sent (absent, empty or "null" keeps the old value); last write wins, the version is bumped. */
	private Object updateCard(Req r, String lcUuid) {
		User u = need(r);
		Card c = null;
		for (Card x : cards) if (x.uuid.equals(lcUuid) && x.login.equals(u.login)) c = x;
		if (c == null) return err(404, "No such library card: " + lcUuid);
		Map<String, String> lc = r.sub("lc");
		lc.values().removeIf(v -> v.isEmpty() || "null".equals(v));
		if (lc.containsKey("fragment")) c.fragment = lc.get("fragment");
		if (lc.containsKey("chapter_uuid")) c.chapterUuid = lc.get("chapter_uuid");
		if (lc.containsKey("progress")) c.progress = Math.max(0, Math.min(100, num(lc.get("progress"), c.progress)));
		if (lc.containsKey("is_public")) c.isPublic = Boolean.parseBoolean(lc.get("is_public"));
		String state = lc.get("state");
		if (state != null && STATES.contains(state) && !state.equals(c.state)) {
			c.state = state;
			if (state.equals("reading") && c.startedAt == 0) c.startedAt = now();
			if (state.equals("finished")) c.finishedAt = now();
		}
		c.accessedAt = now();
		c.version = String.valueOf(num(c.version, 0) + 1);
		touch(c);
		return obj("version", c.version);
	}

	/** Kept per user; the app accepts nothing but an empty object. */
	private Object readings(Req r, String target) {
		User u = need(r);
		for (Map<String, String> x : r.list("readings").values()) {
			x.put("target", target);
			u.readings.add(x);
		}
		return obj();
	}

	// ---------------------------------------------------------------- catalogue: lists, search, books

	private Object lists(Req r) {
		opt(r);
		String lang = r.s("lang") == null ? "en" : r.s("lang");
		String[][] defs = {{"popular", "popular", "Popular", "Популярное"}, {"new", "new", "New arrivals", "Новинки"},
				{"free", "free", "Free books", "Бесплатные книги"}, {"friends", "friend", "Friends are reading", "Читают друзья"},
				{"lang", "lang", "Books in " + (lang.equals("en") ? "English" : lang), "Книги на русском"}};
		List<Object> out = new ArrayList<>();
		for (String[] d : defs) out.add(obj("uuid", d[0], "kind", d[1], "name", r.ru() ? d[3] : d[2], "parent_uuid", null));
		return out;
	}

	private Object list(Req r, String id) {
		User u = opt(r);
		List<Book> all = new ArrayList<>(books.values());
		List<Object[]> rows = new ArrayList<>();
		String lang = r.s("lang") == null ? "en" : r.s("lang");
		Map<String, Integer> readers = new HashMap<>();
		for (Card c : cards) if (!"removed".equals(c.state)) readers.merge(c.docUuid, 1, Integer::sum);
		switch (id) {
			case "demo": break;
			case "new": all.sort((a, b) -> b.order - a.order); break;
			case "popular": all.sort((a, b) -> readers.getOrDefault(b.uuid, 0) - readers.getOrDefault(a.uuid, 0)); break;
			case "free": all.removeIf(b -> !b.free); break;
			case "lang": all.removeIf(b -> !b.lang.equals(lang)); break;
			case "friends":
				// Public readings of the other users, each with the reader as list extension.
				all.clear();
				for (Card c : cards)
					if (c.isPublic && !"removed".equals(c.state) && (u == null || !c.login.equals(u.login))) {
						User f = findUser(c.login);
						rows.add(new Object[]{books.get(c.docUuid), obj("user", obj("avatar_url", null, "name", f.name, "login", f.login))});
					}
				break;
			default: throw new Fail(404, "No such list: " + id);
		}
		for (Book b : all) rows.add(new Object[]{b, null});
		return page(r, id, rows, u);
	}

	/** Titles and authors containing the query (any case); a query of digits matches within ISBNs (a scanned code). */
	private Object search(Req r, boolean library) {
		User u = library ? need(r) : opt(r);
		String q = r.s("query") == null ? "" : r.s("query").trim().toLowerCase(Locale.ROOT), qd = q.replaceAll("[^0-9]", "");
		List<Object[]> rows = new ArrayList<>();
		for (Book b : books.values())
			if ((!library || liveCard(u, b) != null) && !q.isEmpty() && (b.title.toLowerCase(Locale.ROOT).contains(q)
					|| b.authors.toLowerCase(Locale.ROOT).contains(q) || (q.matches("[0-9 -]{3,}") && b.isbn.contains(qd))))
				rows.add(new Object[]{b, null});
		return page(r, library ? "library-search" : "search", rows, u);
	}

	/** One page of a list from "from", "pp" long (default PAGE); meta gives the cursor the app sends back as in/from. */
	private Object page(Req r, String id, List<Object[]> rows, User u) {
		int from = Math.min(rows.size(), Math.max(0, num(r.s("from"), 0))), to = Math.min(rows.size(), from + Math.max(1, num(r.s("pp"), PAGE)));
		List<Object> results = new ArrayList<>();
		for (Object[] row : rows.subList(from, to)) {
			Map<String, Object> m = obj("document", doc((Book) row[0], u));
			Card c = liveCard(u, (Book) row[0]);
			if (c != null) m.put("lc", card(c, false));
			if (row[1] != null) m.put("extensions", row[1]);
			results.add(m);
		}
		return obj("results", results, "meta", obj("uuid", id, "to", String.valueOf(to), "last", to >= rows.size()));
	}

	/** Without the right to read in full only the first item has a preview range; the others are locked. */
	private Object document(Req r, String uuid) {
		User u = opt(r);
		Book b = books.get(uuid);
		if (b == null) return err(404, "No such book: " + uuid);
		List<Object> infos = new ArrayList<>();
		for (Item it : b.items)
			infos.add(obj("uuid", it.uuid, "size", it.size, "preview_from", 0, "preview_to", entitled(b, u) || it.index == 0 ? it.size : 0));
		Map<String, Object> m = obj("document", doc(b, u));
		Card c = liveCard(u, b);
		if (c != null) m.put("lc", card(c, false));
		m.put("items", infos);
		m.put("chapters", chapters(b.chapters));
		return m;
	}

	private Object item(Req r, String uuid) {
		User u = opt(r);
		Item it = items.get(uuid);
		if (it == null) return err(404, "No such item: " + uuid);
		boolean full = entitled(it.book, u);
		if (!full && it.index > 0) return err(403, "A subscription is required to read on");
		List<Object> notes = new ArrayList<>(), imgs = new ArrayList<>();
		for (String[] n : it.notes) notes.add(obj("uuid", n[0], "text", n[1]));
		for (Img i : it.imgs) imgs.add(img(i, true));
		return obj("item", obj("uuid", it.uuid, "preview", !full, "text", it.html), "footnotes", notes, "images", imgs);
	}

	private Object file(String name) throws IOException {
		Path f = files.resolve(name);
		if (!Files.isRegularFile(f)) throw new Fail(404, "No such file: " + name);
		return new Out(200, name.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(f));
	}

	// ---------------------------------------------------------------- markers, sharing, presents

	private Object createMarker(Req r, String itemUuid) {
		User u = need(r);
		Item it = items.get(itemUuid);
		Map<String, String> f = r.sub("marker");
		if (it == null) return err(404, "No such item: " + itemUuid);
		if (!KINDS.contains(f.get("kind"))) return err(422, "Unknown marker kind: " + f.get("kind"));
		if (f.get("start_node_xpath") == null || f.get("finish_node_xpath") == null) return err(422, "The marker has no position");
		Marker k = new Marker();
		k.uuid = "mk-" + (++ids);
		k.login = u.login;
		k.itemUuid = it.uuid;
		k.docUuid = it.book.uuid;
		k.createdAt = now();
		apply(k, f);
		markers.add(k);
		return marker(k, false);
	}

	/** Copies the marker[...] fields; the create and edit answers leave sync_counter out (the app's cursor is its local maximum). */
	private void apply(Marker k, Map<String, String> f) {
		if (KINDS.contains(f.get("kind"))) k.kind = f.get("kind");
		if (f.get("start_node_xpath") != null) k.startXpath = f.get("start_node_xpath");
		if (f.get("finish_node_xpath") != null) k.finishXpath = f.get("finish_node_xpath");
		k.startOffset = num(f.get("start_node_offset"), k.startOffset);
		k.finishOffset = num(f.get("finish_node_offset"), k.finishOffset);
		k.color = num(f.get("color"), k.color);
		if (f.containsKey("content")) k.content = f.get("content").isEmpty() ? null : f.get("content");
		if (f.containsKey("comment")) k.comment = f.get("comment").isEmpty() ? null : f.get("comment");
		k.updatedAt = now();
		k.syncCounter = next();
	}

	private Marker markerOf(User u, String uuid) {
		for (Marker k : markers) if (k.uuid.equals(uuid) && k.login.equals(u.login)) return k;
		return null;
	}

	private Object editMarker(Req r, String uuid) {
		User u = need(r);
		Marker k = markerOf(u, uuid);
		if (k == null || "removed".equals(k.state)) return err(404, "No such marker: " + uuid);
		apply(k, r.sub("marker"));
		return marker(k, false);
	}

	/** {} also for unknown and temporary ids, so the app's queue drains. */
	private Object deleteMarker(Req r, String uuid) {
		Marker k = markerOf(need(r), uuid);
		if (k != null && !"removed".equals(k.state)) {
			k.state = "removed";
			k.updatedAt = now();
			k.syncCounter = next();
		}
		return obj();
	}

	/** Recorded when the user has linked that provider; 403 (which the app turns into "link your account") otherwise. */
	private Object share(Req r) {
		User u = need(r);
		String provider = r.s("provider"), type = r.s("resource_type"), uuid = r.s("resource_uuid");
		if (provider == null || uuid == null) return err(422, "provider and resource_uuid are required");
		if (!u.linked.containsKey(provider)) return err(403, "Link your " + provider + " account to share");
		if ("Marker".equals(type) ? markerOf(u, uuid) == null : !"Document".equals(type) || !books.containsKey(uuid))
			return err(404, "Nothing to share: " + type + " " + uuid);
		shares.add(new Share(u.login, provider, type, uuid));
		return obj();
	}

	/** URLs of the user's undelivered presents (each shown once); the Reading Room Wi-Fi gives 7 days once. */
	private Object specials(Req r) {
		User u = need(r);
		String ssid = r.s("ssid") == null ? null : r.s("ssid").replace("\"", "");
		if (ROOM_SSID.equals(ssid) && !u.roomGift) {
			u.roomGift = true;
			extend(u, 7);
			present(u, r.ru() ? "Подарок читального зала" : "A gift from the Reading Room",
					(r.ru() ? "Подписка продлена до " : "Your subscription now runs until ") + date(u.expires) + ".");
		}
		List<String> urls = new ArrayList<>();
		for (Present p : presents)
			if (p.login.equals(u.login) && !p.delivered) {
				p.delivered = true;
				urls.add(r.base + "/presents/" + p.id + ".html");
			}
		return obj("results", urls);
	}

	private Object presentPage(String id) {
		for (Present p : presents)
			if (p.id.equals(id))
				return Out.html(200, p.title, "<div style=\"text-align:center;padding:2em\"><h1>" + esc(p.title) + "</h1><p>" + esc(p.text) + "</p></div>");
		return Out.html(404, "Not found", "<p>No such present.</p>");
	}

	// ---------------------------------------------------------------- accounts

	private Map<String, Object> entered(User u, String action, String source) {
		return obj("success", true, "action", action, "source", source, "token", newToken(u));
	}

	/**
	 * Unknown e-mail: register. Unknown phone: an SMS code, then register with it. Known user:
	 * the password or the pending reset code (as password or code) logs in. Phone in reset mode
	 * with no password: the reset code is sent again.
	 */
	private Object entrance(Req r) {
		Map<String, String> f = r.sub("user");
		f.values().removeIf(String::isEmpty);
		String cred = f.get("credential") == null ? "" : f.get("credential").trim(), pw = f.get("password"), code = f.get("code");
		if (cred.isEmpty()) return err(422, "Enter an e-mail address or a phone number");
		boolean email = cred.contains("@"), phone = !email && isPhone(cred);
		String source = email ? "email" : phone ? "phone" : "login", ph = normPhone(cred);
		User u = findUser(cred);
		if (code != null) {
			if (u != null && code.equals(u.resetCode)) return entered(u, "login", source);
			Pending pd = phone ? pending.get(ph) : null;
			if (pd == null || !code.equals(pd.code)) return err(422, "Wrong code");
			pending.remove(ph);
			return entered(newUser(cred, pd.password), "register", "phone");
		}
		if (phone && (u == null || (pw == null && u.resetCode != null))) {
			if (u == null && pw == null) return err(422, "Enter a password");
			if (u == null) {
				Pending pd = pending.computeIfAbsent(ph, k -> new Pending());
				pd.password = pw;
				pd.code = digits(6);
				sms.put(ph, pd.code);
			} else sms.put(ph, u.resetCode);
			return obj("success", true, "action", "activation_sent", "source", "phone", "message", "A code has been sent to " + ph);
		}
		if (u == null && !email) return err(404, "No user with this login");
		if (u == null && pw == null) return err(422, "Enter a password");
		if (u == null) return entered(newUser(cred, pw), "register", "email");
		if (pw != null && (pw.equals(u.password) || pw.equals(u.resetCode))) return entered(u, "login", source);
		return err(401, "Wrong password");
	}

	private Object authToken(Req r) {
		String provider = r.s("provider"), pt = r.s("provider_token[token]"), pw = r.s("password");
		if (provider != null && pt != null)
			for (User u : users) if (pt.equals(u.providerTokens.get(provider))) return obj("token", newToken(u));
		User u = findUser(r.s("credential"));
		if (u == null || pw == null || !(pw.equals(u.password) || pw.equals(u.resetCode))) return err(401, "Wrong login or password");
		return obj("token", newToken(u));
	}

	/** Field errors come as a message array, which the app lists as "Field: text" lines. */
	private Object register(Req r) {
		Map<String, String> f = r.sub("user");
		f.values().removeIf(String::isEmpty);
		String email = f.get("email"), phone = f.get("phone_number"), pw = f.get("password");
		String login = f.getOrDefault("login", email != null ? email : phone);
		List<Object> problems = new ArrayList<>();
		if (login == null) problems.add(obj("login", "can't be blank"));
		else if (findUser(login) != null) problems.add(obj("login", "is already taken"));
		if (email != null && findUser(email) != null) problems.add(obj("email", "is already taken"));
		if (pw == null) problems.add(obj("password", "can't be blank"));
		if (phone != null && !Objects.equals(f.get("activation_code"), sms.get(normPhone(phone)))) problems.add(obj("activation_code", "is invalid"));
		if (!problems.isEmpty()) return obj("error", obj("code", 422, "message", problems));
		User u = newUser(login, pw);
		if (email != null) u.email = email;
		if (phone != null) u.phone = normPhone(phone);
		return obj("token", newToken(u));
	}

	private Object sendCode(Req r) {
		String c = r.s("credential");
		if (!isPhone(c)) return err(422, "Not a phone number");
		String code = digits(6), ph = normPhone(c);
		sms.put(ph, code);
		if (pending.containsKey(ph)) pending.get(ph).code = code;
		return obj();
	}

	private Object resetMethods(Req r) {
		User u = findUser(r.s("credential"));
		if (u == null) return err(404, "No account with this e-mail or phone");
		List<Object> methods = new ArrayList<>();
		if (u.email != null) methods.add(obj("type", "email", "value", mask(u.email)));
		if (u.phone != null) methods.add(obj("type", "phone_number", "value", mask(u.phone)));
		return obj("methods", methods, "login", u.login);
	}

	/** The code goes by SMS, or by "e-mail" as the link /u/reset/CODE; it also works as a one-time password. */
	private Object resetPassword(Req r) {
		User u = findUser(r.s("login"));
		String m = r.s("method");
		// The app counts any code but 0 as success here, so failures carry code 0.
		if (u == null) return err(0, "No account with this login");
		if (!("email".equals(m) && u.email != null) && !("phone_number".equals(m) && u.phone != null))
			return err(0, "This account cannot be reset by " + m);
		u.resetCode = digits(6);
		if (m.equals("phone_number")) sms.put(u.phone, u.resetCode);
		return obj();
	}

	private Object changePassword(Req r) {
		User u = need(r);
		String pw = r.s("password"), np = r.s("new_password");
		if (pw == null || !(pw.equals(u.password) || pw.equals(u.resetCode))) return err(1, "Wrong current password or code");
		if (np == null) return err(2, "The new password must not be empty");
		u.password = np;
		u.resetCode = null;
		return obj();
	}

	/** The page the reset "e-mail" links to: a form that sets a new password. */
	private Object resetPage(Req r, String code) {
		User u = null;
		for (User x : users) if (code.equals(x.resetCode)) u = x;
		if (u == null) return Out.html(404, "Reset", "<p>This reset link is no longer valid.</p>");
		if ("POST".equals(r.method) && r.s("password") != null) {
			u.password = r.s("password");
			u.resetCode = null;
			return Out.html(200, "Reset", "<p>The password of " + esc(u.login) + " has been changed.</p>");
		}
		return Out.html(200, "Reset", "<form method=\"post\"><p>New password for " + esc(u.login)
				+ ":</p><input type=\"password\" name=\"password\"><button type=\"submit\">Save</button></form>");
	}

	private Object feedback(Req r) {
		String m = r.s("message"), t = token(r);
		if (m == null) return err(422, "The message is empty");
		User u = t == null ? null : tokens.get(t);
		feedback.add((u == null ? "" : u.login + ": ") + m);
		return obj();
	}

	private Object agreement(Req r) {
		String text = r.ru()
				? "<html><body><h1>Пользовательское соглашение</h1><p>Книги каталога предназначены для личного чтения. Закладки, цитаты и место чтения хранятся на сервере, чтобы их можно было открыть на другом устройстве.</p><p>Подписка открывает полный текст платных книг до даты её окончания.</p></body></html>"
				: "<html><body><h1>User agreement</h1><p>The books of the catalogue are for your personal reading. Bookmarks, quotes and your reading position are kept on the server so that another device can open them.</p><p>A subscription opens the full text of paid books until it expires.</p></body></html>";
		return obj("text", text, "version", AGREEMENT_VERSION);
	}

	/** An HTML page (the app shows it as it is). */
	private Object help(Req r) {
		return r.ru()
				? Out.html(200, "Справка", "<h1>Справка</h1><p>Коснитесь правого края страницы, чтобы листать вперёд, и левого, чтобы вернуться. Долгое нажатие выделяет текст для цитаты.</p><p>Книг в каталоге: " + books.size() + ".</p>")
				: Out.html(200, "Help", "<h1>Help</h1><p>Tap the right edge of a page to turn forward and the left edge to turn back. A long press selects text for a quote.</p><p>Books in the catalogue: " + books.size() + ".</p>");
	}

	// ---------------------------------------------------------------- billing

	private Object promo(Req r) {
		User u = need(r);
		boolean ru = r.ru();
		String code = r.s("code") == null ? "" : r.s("code").trim().toUpperCase(Locale.ROOT);
		Integer days = promos.get(code);
		if (days == null) return obj("accepted", false, "message", ru ? "Неизвестный промокод" : "Unknown promo code");
		if (!u.usedPromos.add(code)) return obj("accepted", false, "message", ru ? "Этот промокод уже использован" : "This promo code has already been used");
		extend(u, days);
		return obj("accepted", true, "message", (ru ? "Подписка продлена до " : "Subscription extended until ") + date(u.expires));
	}

	/** A receipt's productId names a month or a year; each order counts once. */
	private Object purchase(Req r) {
		User u = need(r);
		String receipt = r.s("receipt");
		if (receipt == null || r.s("signature") == null) return err(422, "Receipt and signature are required");
		String product = field(receipt, "productId"), order = Objects.requireNonNullElse(field(receipt, "orderId"), receipt);
		if (product == null) return err(422, "Invalid receipt");
		if (!u.purchases.containsKey(order)) {
			int days = product.contains("12month") || product.contains("year") ? 365 : product.contains("month") ? 30 : 0;
			boolean paid = days > 0 && "0".equals(Objects.requireNonNullElse(field(receipt, "purchaseState"), "0"));
			if (paid) extend(u, days);
			u.purchases.put(order, new Object[]{paid ? "paid" : "verifying_failed", now()});
		}
		List<Object> list = new ArrayList<>();
		for (Object[] p : u.purchases.values()) list.add(obj("state", p[0], "created_at", p[1]));
		return obj("purchases", list, "user", obj("loyalty_period", 0, "subscriptions", u.expires > 0 ? List.of(obj("expires_at", u.expires)) : List.of()));
	}

	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1).trim() : null;
	}

	// ---------------------------------------------------------------- social sign-in stand-in

	private Object externalUrl(Req r) {
		String provider = r.s("provider");
		if (provider == null || !provider.matches("[a-z_]+")) return err(422, "Unknown provider");
		Grant gr = new Grant();
		gr.provider = provider;
		gr.endpoint = Objects.requireNonNullElse(r.s("endpoint_uri"), "lanvivan://social_auth/" + provider);
		gr.code = hex(8); gr.token = hex(8); gr.secret = hex(8); gr.verifier = hex(4);
		grants.put(gr.code, gr);
		grants.put(gr.token, gr);
		// Both sign-in styles in one answer: a code flow reads redirect_uri, a token flow the oauth pair.
		return obj("url", r.base + "/auth/" + provider + "/authorize?code=" + gr.code,
				"oauth_params", obj("redirect_uri", gr.endpoint, "oauth_token", gr.token, "oauth_secret", gr.secret));
	}

	/** The stand-in sign-in page: its "Allow" link returns to the app's endpoint with code, token and verifier. */
	private Object authorizePage(Req r) {
		Grant gr = grants.get(Objects.requireNonNullElse(r.s("code"), ""));
		if (gr == null) return Out.html(404, "Sign in", "<p>This sign-in request has expired.</p>");
		String back = gr.endpoint + "?code=" + gr.code + "&oauth_token=" + gr.token + "&oauth_verifier=" + gr.verifier;
		return Out.html(200, "Sign in", "<p>Allow the reader to use your " + esc(gr.provider) + " account?</p><p><a id=\"allow\" href=\"" + esc(back) + "\">Allow</a></p>");
	}

	/** With a token the provider is linked to that user; without one the device's account logs in or is created. */
	private Object externalAuth(Req r) {
		String provider = r.s("provider"), code = r.s("provider_request_data[code]");
		String tok = r.s("provider_request_data[oauth_token]"), ver = r.s("provider_request_data[oauth_verifier]");
		Grant gr = grants.get(code != null ? code : Objects.requireNonNullElse(tok, ""));
		if (gr == null || !gr.provider.equals(provider) || (code == null && !gr.verifier.equals(ver))) return err(401, "Sign-in was not granted");
		grants.remove(gr.code);
		grants.remove(gr.token);
		String uid = provider + "-" + Objects.requireNonNullElse(r.s("uuid"), gr.code);
		User u = opt(r);
		if (u == null) u = social.get(uid);
		boolean created = u == null;
		if (created) u = newUser(provider + "-" + (users.size() + 1), hex(8));
		social.put(uid, u);
		u.linked.put(provider, uid);
		String pt = hex(12);
		u.providerTokens.put(provider, pt);
		return obj("registered", true, "created", created, "provider_token", obj("token", pt, "secret", hex(12)), "token", newToken(u),
				"meta", obj("uid", uid, "login", u.login, "userpic", null, "email", u.email, "name", u.name, "possible_nicknames", List.of(u.name)));
	}

	// ---------------------------------------------------------------- JSON writer

	static final class Json {
		static String write(Object o) {
			StringBuilder b = new StringBuilder();
			write(b, o);
			return b.toString();
		}

		static void write(StringBuilder b, Object o) {
			if (o == null) b.append("null");
			else if (o instanceof Number || o instanceof Boolean) b.append(o);
			else if (o instanceof Map) {
				String sep = "";
				b.append('{');
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					b.append(sep);
					quote(b, String.valueOf(e.getKey()));
					b.append(':');
					write(b, e.getValue());
					sep = ",";
				}
				b.append('}');
			} else if (o instanceof Collection) {
				String sep = "";
				b.append('[');
				for (Object x : (Collection<?>) o) {
					b.append(sep);
					write(b, x);
					sep = ",";
				}
				b.append(']');
			} else quote(b, o.toString());
		}

		static void quote(StringBuilder b, String s) {
			b.append('"');
			for (char c : s.toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c == '\n') b.append("\\n");
				else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}

	// ---------------------------------------------------------------- sample books (files/books.txt)

	/**
	 * books.txt: "@book uuid|lang|free or paid|isbn|cover|title|authors|annotation", then
	 * "@chapter title" and one paragraph a line. "## T" starts a sub-chapter, {fn:text} is a
	 * footnote and {img:file} an image (on a line of its own: a block image). Each chapter is one
	 * item whose HTML has no whitespace between block tags.
	 */
	private void loadBooks() throws IOException {
		String[] head = null;
		List<List<String>> chapters = new ArrayList<>();
		for (String line : Files.readAllLines(files.resolve("books.txt"), UTF_8)) {
			if (line.isBlank() || line.startsWith("# ")) continue;
			if (line.startsWith("@book ")) {
				if (head != null) book(head, chapters);
				head = line.substring(6).split("\\|");
				chapters = new ArrayList<>();
			} else if (line.startsWith("@chapter ")) chapters.add(new ArrayList<>(List.of(line.substring(9).trim())));
			else chapters.get(chapters.size() - 1).add(line.trim());
		}
		if (head != null) book(head, chapters);
	}

	private void book(String[] head, List<List<String>> chapters) {
		Book b = new Book();
		b.uuid = head[0]; b.lang = head[1]; b.free = head[2].equals("free"); b.isbn = head[3];
		b.cover = image(head[4]); b.title = head[5]; b.authors = head[6]; b.annotation = head[7];
		b.order = books.size();
		for (List<String> ch : chapters) {
			Item it = new Item();
			it.book = b;
			it.index = b.items.size();
			it.uuid = b.uuid + "-i" + (it.index + 1);
			Chap top = chap(b.uuid + "-ch" + (it.index + 1), ch.get(0), it.uuid, b.uuid + "-c" + (it.index + 1));
			StringBuilder h = new StringBuilder("<html><head><title>" + top.title + "</title></head><body><h1 id=\"" + top.fragment + "\">" + top.title + "</h1>");
			for (String p : ch.subList(1, ch.size())) {
				if (p.startsWith("## ")) {
					int n = top.children.size() + 1;
					Chap sub = chap(top.uuid + "-" + n, p.substring(3), it.uuid, top.fragment + "-" + n);
					top.children.add(sub);
					h.append("<h2 id=\"").append(sub.fragment).append("\">").append(sub.title).append("</h2>");
				} else if (p.matches("\\{img:[^}]+\\}")) h.append(inline(it, p));
				else h.append("<p>").append(inline(it, p)).append("</p>");
			}
			it.html = h.append("</body></html>").toString();
			it.size = it.html.getBytes(UTF_8).length;
			b.size += it.size;
			for (Img i : it.imgs) b.size += i.bytes;
			b.items.add(it);
			b.chapters.add(top);
			items.put(it.uuid, it);
		}
		books.put(b.uuid, b);
	}

	private static Chap chap(String uuid, String title, String item, String fragment) {
		Chap c = new Chap();
		c.uuid = uuid; c.title = title; c.item = item; c.fragment = fragment;
		return c;
	}

	private String inline(Item it, String p) {
		Matcher m = Pattern.compile("\\{(fn|img):([^}]*)\\}").matcher(p);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			String rep;
			if (m.group(1).equals("fn")) {
				String id = it.uuid + "-fn" + (it.notes.size() + 1);
				it.notes.add(new String[]{id, "<p>" + m.group(2) + "</p>"});
				rep = "<sup class=\"footnote\" uuid=\"" + id + "\">" + it.notes.size() + "</sup>";
			} else {
				Img i = image(m.group(2));
				it.imgs.add(i);
				rep = "<img uuid=\"" + i.uuid + "\">";
			}
			m.appendReplacement(out, Matcher.quoteReplacement(rep));
		}
		return m.appendTail(out).toString();
	}

	/** An image file with its real pixel size, read from the PNG header. */
	private Img image(String file) {
		Img i = new Img();
		i.file = file;
		i.uuid = "im-" + file.replaceAll("\\.[a-z]+$", "");
		Path f = files.resolve(file);
		try (InputStream in = Files.newInputStream(f)) {
			ByteBuffer b = ByteBuffer.wrap(in.readNBytes(24));
			i.w = b.getInt(16);
			i.h = b.getInt(20);
			i.bytes = Files.size(f);
		} catch (IOException | RuntimeException e) {
			System.err.println("book server: cannot read image " + f.toAbsolutePath());
		}
		return i;
	}
}
