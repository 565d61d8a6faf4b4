/*
 * Serves as the reader's process-wide state and sync hub. It holds the singleton instance, the
 * cached account documents with a map from library-card uuid to document uuid, the user shelves
 * and the server's book lists. It pulls documents and shelves from paged sync endpoints, advancing
 * stored sync counters as objects arrive. Library-card changes and reading records are queued in
 * memory and sent by a retrying background task, or written to private files when there is no
 * network and restored in onCreate. It also drives the background book download and its progressor
 * chain, and reads device identifiers for requests.
 */
package ru.lanvivan.reader;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.util.CancellingProgressor;
import ru.lanvivan.lib.util.DownloadDeniedException;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.lib.util.WrappingProgressor;
import ru.lanvivan.reader.analytics.AnalyticsTracker;
import ru.lanvivan.reader.analytics.Event;
import ru.lanvivan.reader.api3.CheckSpecialsRequest;
import ru.lanvivan.reader.api3.DemoBooksRequest;
import ru.lanvivan.reader.api3.InfiniteListRequest;
import ru.lanvivan.reader.api3.MarkerSyncer;
import ru.lanvivan.reader.api3.PostDocReadingsRequest;
import ru.lanvivan.reader.api3.PostLCReadingsRequest;
import ru.lanvivan.reader.api3.PutLibraryCardUpdateRequest;
import ru.lanvivan.reader.api3.auth.AuthManager;
import ru.lanvivan.reader.data.BookDocument;
import ru.lanvivan.reader.data.LanvivanRegistry;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.ItemInfo;
import ru.lanvivan.reader.data.LibraryCard;
import ru.lanvivan.reader.data.ListExtension;
import ru.lanvivan.reader.data.Reading;
import ru.lanvivan.reader.data.Shelf;
import ru.lanvivan.reader.data.UserShelf;
import ru.lanvivan.reader.db.BMDatabase;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.general.Tools;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.mixpanel.MixpanelTracker;
import ru.lanvivan.reader.network.RequestError;
import ru.lanvivan.reader.network.Session;

/**
 * Implements Handler.Callback only to log messages: handleMessage returns false, so the handler's
 * own no-op handleMessage then runs.
 */
public class LanvivanApp extends Application implements Handler.Callback {

	/**
	 * Broadcast through LocalBroadcastManager at the end of every sync() call, whether or not the
	 * network was available.
	 */
	public static final String EVENT_SYNC_COMPLETED = "ru.lanvivan.reader.LanvivanApp.eventSyncCompleted";
	public static final int EXPIRATION_ALERT_DAYS = 7;
	/**
	 * Milliseconds LibraryCardUpdateTask sleeps after a failed send round before retrying, that is
	 * 30 seconds.
	 */
	private static final int SEND_LC_UPDATE_TIMEOUT = 30000;

	public static final boolean DEVELOPER_MODE = false;

	/**
	 * Prepared in the constructor. getRegistry reads it through the singleton, so callers get the
	 * replacement made by setLoginCredentials once credentials are stored.
	 */
	private LanvivanRegistry registry = new LanvivanRegistry(true);

	private static final Logger logger = Logger.getLogger(LanvivanApp.class);

	/**
	 * init sets initializing and then initIsDone. Neither is reset anywhere here, so init has
	 * effect at most once per process.
	 */
	private boolean initIsDone;
    private boolean initializing;

	/**
	 * Document uuid to the Reading records not yet posted. Each list is guarded by its own monitor
	 * in updateReadProgress and in the sender, and the whole map is serialized to the "readings"
	 * file.
	 */
	private final ConcurrentHashMap<String, List<Reading>> readings = new ConcurrentHashMap();
	/**
	 * Document uuids whose library card must be sent. Adders check contains first, so a uuid is
	 * queued once; the vector is serialized to the "lc_updates" file.
	 */
	private final Vector<String> libraryCardUpdates = new Vector<String>();
	/**
	 * Set on the main thread while a LibraryCardUpdateTask runs; what is queued meanwhile is sent
	 * by that task, so only one task sends and sleeps at a time.
	 */
	private boolean lcUpdateTaskRunning = false;

	/**
	 * Cache of account documents by uuid, null until first loaded. addDocument, initUserBooks and
	 * getLocalDocuments create it together with lc2docUuid.
	 */
	private Map<String, Document> documents = null;
	private List<UserShelf> userShelves = null;

	/**
	 * Progressor shown to the user for background downloads; the current WrappingProgressor
	 * forwards to it as its chained progressor.
	 */
	private Progressor backgroundDownloadProgressor = null;
	private WrappingProgressor currentDownloadProgressor = null;
	/**
	 * True from launching a FetchBooksByItemsTask until its post-execute callback, or until a
	 * cancel.
	 */
	private boolean currentlyDownloading = false;
	private FetchBooksByItemsTask currentTask = null;

	private BMFonts fonts;
	private BMDatabase db;
	private AuthManager authManager;

	/**
	 * Result of the last refreshProfileInfo run by sync(); logout sets it back to false.
	 */
	private boolean shouldAcceptAgreement;

	/**
	 * Returns the instance stored by onCreate. If called earlier, it logs an error and stores a
	 * new instance built by the constructor; onCreate later overwrites that reference with the
	 * real application.
	 */
	public static LanvivanApp getDefault() {
		if (instance == null) {
			logger.error("getDefault() LanvivanApp is still not initialized!");
			instance = new LanvivanApp();
		}
		return instance;
	}

	/**
	 * Field initializers run before this body, so registry is already the LanvivanRegistry(true)
	 * being prepared.
	 */
	public LanvivanApp() {
		super();
		registry.prepare();
	}

	/**
	 * Bound to the main looper with this class as callback. dispatchMessage catches every
	 * Throwable, so an exception in a posted Runnable, such as the toast in
	 * fetchInfiniteListRequest, is logged instead of propagating out of the main loop.
	 */
	private final Handler eventHandler = new Handler(Looper.getMainLooper(), this) {
		/**
		 * Handle system messages here.
		 */
		@Override
		public void dispatchMessage(Message msg) {
			try {
				super.dispatchMessage(msg);
			} catch (Throwable e) {
				logger.error("FORCE CLOSE DETECTED: ", e);
			}
		}
	};

	@Override
	public void onCreate() {
		// Set before anything else because the init task below calls getDefault(); without it that
		// call would build a second instance.
		instance = this;
		super.onCreate();
		Settings.Init(this);
		storeIsScreenLarge();
		fonts = new BMFonts(getAssets());

		// init runs through a Task using the stored login and token. A login made in an earlier
		// session therefore swaps in the account registry through setLoginCredentials.
		new Task("AppInnerInitTask") {
			@Override
			public boolean perform(Progressor progressor) {
				String login = Settings.getLogin();
				String token = Settings.getToken();
				LanvivanApp.getDefault().init(login, token);
				return true;
			}
		}.launch();
		// Loads the queues that were written while offline back into memory. Nothing is sent here;
		// sending starts at the next card change, reading update or sync.
		restoreAllUpdates();

		// Tablet means a size class of LARGE or above. storeIsScreenLarge computes its own flag by
		// a different test.
		Settings.setTabletDevice ((getResources ().getConfiguration ().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE);

		// Physical diagonal in inches. For example, 1080 by 1920 pixels at 440 dpi on both axes
		// gives 2.45 and 4.36 inches, and sqrt(6.03 + 19.04) is about 5.0.
		final DisplayMetrics metrics = getResources ().getDisplayMetrics ();
		final float w = (float) metrics.widthPixels / metrics.xdpi;
		final float h = (float) metrics.heightPixels / metrics.ydpi;
		final float inch = (float) Math.sqrt (w * w + h * h);
		Settings.setDeviceInch (inch);
	}

	private Context getContext() {
		return getApplicationContext();
	}

	/**
	 * Checks the Wi-Fi network's connected state, whether or not that is the active network.
	 */
	public boolean isWiFiAvailable() {
		ConnectivityManager cn = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nf = cn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return nf.isConnected();
	}

	/**
	 * Uses the active network only; no active network counts as unavailable.
	 */
	public boolean isNetworkAvailable() {
		final ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		return (netInfo == null) ? false : netInfo.isAvailable();
	}

	public boolean isInitialized() {
		return initIsDone;
	}

	/**
	 * True only before init has started, since initializing stays true once set.
	 */
	public boolean needsInitialization() {
		return !isInitialized() && !initializing;
	}

    /**
     * Synchronized, so concurrent callers run one at a time, and only the first call has effect.
     * Credentials are stored only when both are non-null, but initIsDone is set either way.
     */
    public synchronized void init(String login, String token) {
        logger.debug("init() login: " + login + ", token: " + (token == null ? null : "***"));
        if (initializing || isInitialized()) return;
        initializing = true;
        if (login != null && token != null) {
            setLoginCredentials(token, login);
        }
        initIsDone = true;

    }

    /**
     * Receives each Document built from one object of a sync page, in page order.
     */
    private interface DocumentHandler {
		void onDocument(Document document);
	}

    @Override
    public boolean handleMessage(Message msg) {
        logger.debug("handleMessage() msg.arg1: " + msg.arg1 + ", msg.arg2: " + msg.arg2 + ", msg.what: " + msg.what);
        return false;
    }

	/**
	 * Fetches every page of the demo list as demo documents and saves each one. It returns null
	 * only when the download is denied; other failures yield the partial array
	 * fetchInfiniteListRequest returns.
	 */
	public Document[] fetchAndStoreDemoBooks() {
		Document[] demoDocs = null;
		try {
			demoDocs = fetchInfiniteListRequest(new DemoBooksRequest(), true, false, true);
		} catch (DownloadDeniedException e) {
		}
		if(demoDocs==null) return null;
		for(Document d : demoDocs) d.save();
		return demoDocs;
	}

	/**
	 * Demo lookups, and any lookup while the cache is null or empty, go straight to the registry.
	 * Otherwise the cached document wins and the registry is the fallback.
	 */
	public Document getDocument (String uuid, boolean isDemo){
		if(isDemo || documents==null || documents.isEmpty()) return registry.getDocument(uuid, isDemo);
		Document d = documents.get(uuid);

		return d!=null ? d : registry.getDocument(uuid, isDemo);
	}

	private Map<String, String> lc2docUuid = null; //LibraryCard uuid to document uuid mapping

	/**
	 * Resolves through the mapping that addDocument fills, but loads the document from the
	 * registry rather than from the cache.
	 */
	public Document getDocumentByLcUuid(String lcuuid, boolean isdemo) {
		String docUuid = lc2docUuid.get(lcuuid);
		return docUuid==null ? null : registry.getDocument(docUuid, isdemo);
	}

	/**
	 * Null is ignored. A document with the same uuid replaces the cached one, and only documents
	 * with a library card get an lc mapping.
	 */
	private void addDocument(Document doc) {
		if(doc==null) return;
		if(documents==null){
			documents = new HashMap<String, Document>();
			lc2docUuid = new HashMap<String, String>();
		}
		documents.put(doc.uuid, doc);
		if(doc.getLibraryCard()!=null) lc2docUuid.put(doc.getLibraryCard().uuid, doc.uuid);
	}

	/**
	 * Drops only the documents entry; an lc mapping made by addDocument is left in lc2docUuid.
	 */
	private void removeDocument(Document doc) {
		if(doc!=null && documents!=null)
			documents.remove(doc.uuid);
	}

	/**
	 * Keeps any documents already cached, so the array returned holds local documents merged with
	 * what the server sent since the stored sync counter.
	 */
	private Document[] initUserBooks() {
		final long st = System.currentTimeMillis();
		logger.debug("initUserDocuments() fetching...");
		if(documents==null){
			documents = new HashMap<String, Document>();
			lc2docUuid = new HashMap<String, String>();
		}
		fetchUserDocuments();
		logger.debug("initUserBooks() finished in " + (System.currentTimeMillis() - st));
		return documents.values().toArray(new Document[0]);
	}

	/**
	 * A removal from the server is applied only to a document already cached, and only when the
	 * server card's updated_at is newer than the local card's. Removals for unknown documents are
	 * ignored. Every other document is saved and cached, replacing a held copy.
	 */
	private void fetchUserDocuments() {
		fetchUserDocuments(Settings.getSyncCounter(), new DocumentHandler() {
			@Override
			public void onDocument(Document doc) {
				if (doc.isRemoved()) {
					if (documents.containsKey(doc.uuid)) {
						LibraryCard lc = doc.getLibraryCard();
						LibraryCard localLc = documents.get(doc.uuid).getLibraryCard();
						if (lc.updated_at > localLc.updated_at) {
							doc.remove();
							removeDocument(doc);
						}
					}
				} else {
					doc.save();
					addDocument(doc);
				}
			}
		});
	}

	/**
	 * Pages through the document sync endpoint in ascending order, 100 per page, starting after
	 * startSyncCounter. meta.gt moves the cursor for the next page, and each entry needs both
	 * "document" and "lc" before it reaches the handler. For example, starting at 0, a page whose
	 * meta has next true and gt 250 makes the next request with gt=250. A request error, an
	 * "error" member or any exception ends the loop; entries already handled stay applied.
	 */
	private void fetchUserDocuments(long startSyncCounter, DocumentHandler dh) {

		logger.debug("fetchUserDocuments() sync_counter: " + startSyncCounter);

		boolean next = false;
		long g_gt = startSyncCounter;
		int g_pp = 100;

		final String path_root_t =		"/a/3/sync/l.json";
		final String path_gt = 			"gt";
		final String path_pp = 			"pp";

		final String path_error__1 = 	"error";
		final String path_meta__1 = 	"meta";
		final String path_results__1 = 	"results";

		final String path_next__2 = 		"next";
		final String path_gt__2 = 			"gt";
		final String path_lt__2 = 			"lt";
		final String path_pp__2 = 			"pp";
		final String path_order__2 = 		"order";
		final String path_next_path__2 = 	"next_path";
		final String path_objects__2 = 		"objects";

		final String path_document__3 = 	"document";
		final String path_lc__3 = 			"lc";

		try {
			do {
				next = false;
				// Parameters are passed as alternating name and value strings.
				Session.RequestResponse rr = new Session().requestGetData(path_root_t, new String[]{ path_gt, String.valueOf(g_gt), path_pp, String.valueOf(g_pp), "order","asc" });
				if (rr.error != null) { logger.error("fetchUserDocuments() failed: " + rr.error.toString()); return; }
				BMJsonReader reader = rr.getJsonReader();
				// A missing reader or a body that is not a JSON object ends the sync without
				// handling anything.
				if (reader == null || !reader.nextOnObjectStart()) return;
				while (!reader.nextOnObjectEnd()) {
					final String cMemberName = reader.getCurrentName();
					reader.nextToken();
					if (path_error__1.equals(cMemberName)) {
						// The error body is read only to consume it; the method returns and no
						// further pages are requested.
						RequestError.readFrom(reader);
						return;
					}
					if (path_meta__1.equals(cMemberName)) {
						if (reader.onObjectStart()) {
							while (!reader.nextOnObjectEnd()) {
								final String cMemberName2 = reader.getCurrentName();
								reader.nextToken();
								// next is reset for every page; a response without it ends the
								// do-while.
								if (path_next__2.equals(cMemberName2)) {
									next = reader.getBooleanValue();
									continue;
								}
								if (path_gt__2.equals(cMemberName2)) {
									// A null gt leaves the cursor where it was.
									if (reader.isCurrentTokenNull()) continue;
									g_gt = reader.getLongValue();
									continue;
								}
								if (path_lt__2.equals(cMemberName2)) {
									// lt, pp, order and next_path are consumed and ignored; only
									// next and gt steer the paging.
									reader.skipChildren();
									continue;
								}
								if (path_pp__2.equals(cMemberName2)) {
									reader.skipChildren();
									continue;
								}
								if (path_order__2.equals(cMemberName2)) {
									reader.skipChildren();
									continue;
								}
								if (path_next_path__2.equals(cMemberName2)) {
									reader.skipChildren();
									continue;
								}
								logger.debug("fetchUserDocuments(): Unknown tag: " + cMemberName2 + "/" + cMemberName);
								reader.skipChildren();
							}
						}
						continue;
					}
					if (path_results__1.equals(cMemberName)) {
						if (reader.onObjectStart()) {
							while (!reader.nextOnObjectEnd()) {
								final String cMemberName2 = reader.getCurrentName();
								reader.nextToken();
								if (path_objects__2.equals(cMemberName2)) {
									// A non-array "objects" value is skipped whole, and non-object
									// elements inside it are passed over.
									if (!reader.onArrayStart()) { reader.skipChildren(); continue; }
									while (!reader.nextOnArrayEnd()) {
										if (!reader.onObjectStart()) continue;
										BookDocument cDocument3 = null;
										LibraryCard cLc3 = null;
										while (!reader.nextOnObjectEnd()) {
											final String cMemberName3 = reader.getCurrentName();
											reader.nextToken();
											if (path_document__3.equals(cMemberName3)) {
												cDocument3 = BookDocument.readFrom(reader);
												continue;
											}
											if (path_lc__3.equals(cMemberName3)) {
												cLc3 = LibraryCard.readFrom(reader);
												continue;
											}
											logger.debug("fetchUserDocuments(): Unknown tag: " + cMemberName + "/" + cMemberName2 + "/" + cMemberName3);
											reader.skipChildren();
										}
										// An entry lacking either part is dropped without reaching
										// the handler.
										if (cDocument3 == null || cLc3 == null) continue;
										// Compared with the page cursor, not with the last stored
										// value. With ascending order, the last counter stored on
										// a page is that page's highest one above the cursor.
										if (cLc3.sync_counter > g_gt) {
											Settings.setSyncCounter(cLc3.sync_counter);
										}
										// Sync entries always become non-demo, non-searched
										// documents in the account folder.
										final Document document = new Document(registry.getFolderForDocument(cDocument3.uuid, false),
												cDocument3.uuid, false, false);
										document.setBookDoc(cDocument3);
										document.setLibraryCard(cLc3);
										dh.onDocument(document);
									}
									continue;
								}
								logger.debug("fetchUserDocuments(): Unknown tag: " + cMemberName + "/" + cMemberName2);
								reader.skipChildren();
							}
						}
						continue;
					}
					logger.debug("fetchUserDocuments(): Unknown tag: " + cMemberName);
					reader.skipChildren();
				}
				// Closed before the loop test, so each page's reader is released before the next
				// request.
				reader.close();
			} while (next);
		} catch (Exception e) {
			// Any exception, including a parse error mid-page, ends the sync silently. Documents
			// handled before it remain saved.
			e.printStackTrace();
		}
	}

	/**
	 * The first call merges stored shelves into the defaults and, when online, applies server
	 * changes. Later calls return a copy of the held list without syncing.
	 */
	public UserShelf[] getUserShelves() {
		if (userShelves != null) return userShelves.toArray(new UserShelf[0]);

		getLocalUserShelves();

		if (isNetworkAvailable())
			syncUserShelves();

		return userShelves.toArray(new UserShelf[0]);
	}

	/**
	 * The held list starts with the default shelves. A stored shelf is appended unless an equal
	 * one is already held.
	 */
	public UserShelf[] getLocalUserShelves() {
		UserShelf[] shelves = registry.getAccountUserShelves();
		if (userShelves == null)
			initUserShelves();
		if (shelves != null){
			for (int i = 0; i < shelves.length; i++) {
				if (!userShelves.contains(shelves[i]))
	             	userShelves.add(shelves[i]);
			}
		}
		return userShelves.toArray(new UserShelf[0]);

	}

	/**
	 * Defaults are added to whatever list is held; callers invoke this only while the list is
	 * null.
	 */
	private void initUserShelves() {
		if (userShelves == null)
			userShelves = new ArrayList<UserShelf>();

		//add predefined shelves
		final List<UserShelf> defaultShelves = UserShelf.getDefaultShelves();
		userShelves.addAll(defaultShelves);
	}

	private interface UserShelfHandler {
		void onShelf(UserShelf us);
	}

	/**
	 * A removed shelf is deleted from the registry and the held list. Any other shelf is saved and
	 * replaces the held copy with the same uuid.
	 */
	private void syncUserShelves() {
		syncUserShelves(Settings.getShelvesSyncCounter(), new UserShelfHandler() {
			@Override
			public void onShelf(UserShelf us) {
				if(us.isRemoved()){
					registry.removeShelf(us);
					removeShelf(us);
				}else{
					registry.saveShelf(us);
					addShelf(us);
				}
			}
		});
	}

	/**
	 * Same paging scheme as the document sync, against the shelves endpoint. Each entry carries
	 * its shelf under "s", and the shelves sync counter is advanced instead.
	 */
	private void syncUserShelves(long startSyncCounter, UserShelfHandler uh) {

		boolean next = false;
		long g_gt = startSyncCounter;
		int g_pp = 100;

		final String path_root_t =		"/a/3/sync/s.json";
		final String path_gt = 			"gt";
		final String path_pp = 			"pp";

		final String path_error__1 = 	"error";
		final String path_meta__1 = 	"meta";
		final String path_results__1 = 	"results";

		final String path_next__2 = 		"next";
		final String path_gt__2 = 			"gt";
		final String path_lt__2 = 			"lt";
		final String path_pp__2 = 			"pp";
		final String path_order__2 = 		"order";
		final String path_next_path__2 = 	"next_path";
		final String path_objects__2 = 		"objects";

		final String path_s__3 = 	"s";

		try {
			do {
				Session.RequestResponse rr = new Session().requestGetData(path_root_t, new String[]{ path_gt, String.valueOf(g_gt), path_pp, String.valueOf(g_pp), "order", "asc" });
				if (rr.error != null) { logger.error("syncUserShelves() failed: " + rr.error.toString()); return; }
				BMJsonReader reader = rr.getJsonReader();
				if (reader == null || !reader.nextOnObjectStart()) return;
				while (!reader.nextOnObjectEnd()) {
					final String cMemberName = reader.getCurrentName();
					reader.nextToken();
					if (path_error__1.equals(cMemberName)) {
						RequestError.readFrom(reader);
						return;
					}
					if (path_meta__1.equals(cMemberName)) {
						if (reader.onObjectStart()) {
							while (!reader.nextOnObjectEnd()) {
								final String cMemberName2 = reader.getCurrentName();
								reader.nextToken();
								if (path_next__2.equals(cMemberName2)) {
									next = reader.getBooleanValue();
									continue;
								}
								if (path_gt__2.equals(cMemberName2)) {
									if (reader.isCurrentTokenNull()) continue;
									g_gt = reader.getLongValue();
									continue;
								}
								if (path_lt__2.equals(cMemberName2)) {
									reader.skipChildren();
									continue;
								}
								if (path_pp__2.equals(cMemberName2)) {
									reader.skipChildren();
									continue;
								}
								if (path_order__2.equals(cMemberName2)) {
									reader.skipChildren();
									continue;
								}
								if (path_next_path__2.equals(cMemberName2)) {
									reader.skipChildren();
									continue;
								}
								logger.debug("syncUserShelves(): Unknown tag: " + cMemberName2 + "/" + cMemberName);
								reader.skipChildren();
							}
						}
						continue;
					}
					if (path_results__1.equals(cMemberName)) {
						if (reader.onObjectStart()) {
							while (!reader.nextOnObjectEnd()) {
								final String cMemberName2 = reader.getCurrentName();
								reader.nextToken();
								if (path_objects__2.equals(cMemberName2)) {
									if (!reader.onArrayStart()) { reader.skipChildren(); continue; }
									while (!reader.nextOnArrayEnd()) {
										if (!reader.onObjectStart()) continue;
										UserShelf cUs3 = null;
										while (!reader.nextOnObjectEnd()) {
											final String cMemberName3 = reader.getCurrentName();
											reader.nextToken();
											if (path_s__3.equals(cMemberName3)) {
												cUs3 = UserShelf.readUserShelf(reader);
												continue;
											}
											logger.debug("syncUserShelves(): Unknown tag: " + cMemberName + "/" + cMemberName2 + "/" + cMemberName3);
											reader.skipChildren();
										}
										if(cUs3==null) continue;
										// Stored before the handler runs, so a handler that throws
										// still leaves this shelf counted as synced.
										if (cUs3.sync_counter > g_gt) Settings.setShelvesSyncCounter(cUs3.sync_counter);
										uh.onShelf(cUs3);
									}
									continue;
								}
								logger.debug("syncUserShelves(): Unknown tag: " + cMemberName + "/" + cMemberName2);
								reader.skipChildren();
							}
						}
						continue;
					}
					logger.debug("syncUserShelves(): Unknown tag: " + cMemberName);
					reader.skipChildren();
				}
				reader.close();
			} while (next);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void removeShelf(UserShelf us) {
		if(us==null || userShelves==null) return;
		// Found by uuid: a changed shelf comes with a new sync_counter, which equals also compares.
		for (Iterator<UserShelf> i = userShelves.iterator(); i.hasNext(); ) {
			final UserShelf held = i.next();
			if (us.uuid != null && us.uuid.equals(held.uuid)) i.remove();
		}
	}

	private void addShelf(UserShelf us) {
		if(us==null) return;
		// The local shelves come first, as in getUserShelves, and a held copy gives way to the new one.
		if(userShelves==null) getLocalUserShelves();
		removeShelf(us);
		userShelves.add(us);
	}

	/**
	 * Rebuilds both maps only when the registry returns an array. Only documents with a library
	 * card are cached, yet the whole registry array, including documents without a card, is
	 * returned.
	 */
	public Document[] getLocalDocuments() {
		Document[] docs =registry.getAccountBooks();   // вытаскиваем все локальные книги
		if(docs!=null){
			documents = new HashMap<String, Document>();
			lc2docUuid = new HashMap<String, String>();
			for (Document d : docs)
				if(d.getLibraryCard()!=null) addDocument(d);
		}
		return docs;
	}

	/**
	 * Serves from the cache when it holds anything. Otherwise it loads stored documents and, when
	 * online, merges the server's changes. It never returns null: offline with nothing stored, it
	 * returns an empty array.
	 */
	public Document[] getDocuments () {
		Log.v("LOG","start load docs");
		Document[] docs = null ;

		if (documents!=null && !documents.isEmpty()) {
			docs = documents.values().toArray(new Document[0]);
		} else {
			// start with the locally stored docs
			docs = getLocalDocuments();
			// update from server if it's possible
			if (isNetworkAvailable()) {
				docs = initUserBooks();
				logger.debug("docs from registry, after update: " + ( docs == null ? 0 : docs.length ) );
				if (null == docs) {
					docs = new Document[0];
				}
			} else if ( ( null == docs || 0 == docs.length ) && !isNetworkAvailable() ) {
				logger.debug("no network available and nothing in registry found");
				docs = new Document[0];
			}
		}

		return docs;
	}

	/**
	 * Assigned in onCreate, or by getDefault when called before that.
	 */
	private static LanvivanApp instance=null; //singleton


	public static LanvivanRegistry getRegistry() {
		return getDefault().registry;
	}

	public BMFonts getFonts() {
		return fonts;
	}

	/**
	 * Runs the paged list request through the callback. With fetchAll false, perform is called
	 * exactly once; with true, until it returns false. A cached document is reused unless this is
	 * a search, in which case a fresh document is built. The new book data and search flag are
	 * applied either way. A denied download is rethrown; any other exception posts a toast on the
	 * main handler and returns the documents gathered so far.
	 */
	public Document[] fetchInfiniteListRequest(InfiniteListRequest req, final boolean isDemoBook, final boolean isSearchedBook, boolean fetchAll) throws DownloadDeniedException {
		final List<Document> found = new ArrayList<Document>();
		InfiniteListRequest.Callback callback = new InfiniteListRequest.Callback() {
			@Override
			public void onDocument(BookDocument bookDoc, LibraryCard lc, ListExtension extension) {
				if(bookDoc==null) return;
				Document doc = documents==null ? null : documents.get(bookDoc.uuid);
				// Only freshly built documents take the card from the list; a cached document
				// keeps its own card.
				if(doc == null || isSearchedBook) {
					doc = new Document(registry.getFolderForDocument(bookDoc.uuid, isDemoBook), bookDoc.uuid, isDemoBook, isSearchedBook);
					doc.setLibraryCard(lc);
				}
				doc.setSearchedBook(isSearchedBook);
				doc.setBookDoc(bookDoc);
				if(extension!=null && extension.user!=null) doc.user = extension.user ;
				found.add(doc);
			}
		};
		try{
			while (req.perform(new Session(), callback)){
				if(!fetchAll) break;
			}
		}catch(DownloadDeniedException dde){
			throw dde;
		}catch(Exception exc){
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(LanvivanApp.this, R.string.error_internet_unavailable, Toast.LENGTH_LONG).show();
				}
			});
		}
		return found.toArray(new Document[found.size()]);
	}

	/**
	 * Null when the Wi-Fi service or its connection info is unavailable.
	 */
	private String getWiFiMacAddress(){
		final WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		return wm ==null ? null : wm.getConnectionInfo()==null ? null : wm.getConnectionInfo().getMacAddress();
	}

	/**
	 * Prefers the telephony device id. If that is null or empty, it uses the MD5 of the Wi-Fi MAC
	 * address, and if that is also unavailable, the fixed UNIDENTIFIED_DEVICE_ID.
	 */
	public String getDeviceUuid() {

		String deviceId = null;
		deviceId = getImei();
		if (deviceId == null || deviceId.length() == 0) {
			final String macAddress = getWiFiMacAddress();
			if (macAddress != null) deviceId = Tools.md5(macAddress);
			if (deviceId == null || deviceId.length() == 0) deviceId = UNIDENTIFIED_DEVICE_ID;
		}
		return deviceId;
	}

	private final static String UNIDENTIFIED_DEVICE_ID = "UNIDENTIFIED";


	/**
	 * Null when there is no telephony service; otherwise whatever getDeviceId returns.
	 */
	private String getImei() {
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm ==null ? null : tm.getDeviceId();
	}

	/**
	 * SSID of the current Wi-Fi connection, or null when the service or connection info is
	 * missing.
	 */
	private String getSsid() {
		final WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		return wm ==null ? null : wm.getConnectionInfo()==null ? null : wm.getConnectionInfo().getSSID();
	}


	// возвращает признак того, что надо принимать соглашение
	private boolean refreshProfileInfo() {
		// A denied request returns false and leaves every setting untouched. A response error is
		// logged and also returns false. On success, the profile values are stored and
		// should_accept_agreement is returned, defaulting to false when absent.
		boolean shouldAcceptAgreement = false;
		final String path_root_t = "/a/3/u/info.json";
		Session.RequestResponse rr = null;
		try {
			rr = new Session().requestGetData(path_root_t, null);
		} catch (DownloadDeniedException e) {
			return false;
		}
		if (rr.error == null) {
			final JSONObject userInfo = rr.getJSONObject();
			logger.debug("refreshProfileInfo() userInfo: " + Tools.toStringJSON(userInfo));

			final JSONArray subscriptions_arr = userInfo.optJSONArray("subscriptions");
			// Takes expires_at, in seconds, from the first subscription only; 0 when the list is
			// missing or empty.
			final int subscription_expires_at_sec = subscriptions_arr != null && subscriptions_arr.length() > 0 ? subscriptions_arr.optJSONObject(0).optInt("expires_at") : 0;
			final String login = userInfo.optString("login");
			final int loyalty_period = userInfo.optInt("loyalty_period");
			// The log converts seconds to whole days; for example, 1209600 gives 1209600 / 3600 /
			// 24 = 14.
			logger.debug("refreshProfileInfo() loyalty period: " + loyalty_period + ", expires in: " + loyalty_period / 3600/24 + " days");
			Settings.setLoyaltyPeriod(loyalty_period);
			Settings.setSubscriptionExpiration(subscription_expires_at_sec);
			if (login != null && login.length() > 0) {
				final String token = Settings.getToken();
				// Re-stores the login with the current token, which also swaps in a new account
				// registry on every successful refresh.
				setLoginCredentials(token, login);
			}

			// Falls back to the book_preview_size resource when the profile has no max_preview.
			int maxBookPreview = userInfo.optInt("max_preview", getResources().getInteger(R.integer.book_preview_size));
			Settings.setMaxBookPreviewSize(maxBookPreview);

			// The same preview size becomes the analytics "Percentage" super property; a JSON
			// failure is only logged.
			JSONObject percent = new JSONObject();
			try {
				percent.put("Percentage", maxBookPreview);
				MixpanelTracker.getInstance(this).replaceSuperProperties(percent);
			} catch (JSONException exc) {
				logger.error("Can't write Percentage superproperty");
			}

			// Defaults to true when the profile omits the flag.
			boolean popupOnPreview = userInfo.optBoolean("popup_on_preview", true);
			Settings.setPopupOnPreview(popupOnPreview);

			shouldAcceptAgreement = userInfo.optBoolean("should_accept_agreement");
		} else logger.error("refreshProfileInfo() failed, " + rr.error.toString());

		return shouldAcceptAgreement;
	}

	public boolean getShouldAcceptAgreement () {

		return shouldAcceptAgreement;
	}

	/**
	 * The profile refresh is attempted before the network check. When online, queued card changes
	 * and readings are sent before any pull, then library lists, user shelves and markers are
	 * synced. Stored documents are loaded first if the cache is empty, so the document sync merges
	 * into them. Only then is the last sync time stamped.
	 */
	public void sync() {
		shouldAcceptAgreement = refreshProfileInfo();

		if (isNetworkAvailable()) {

			sendLcUpdatesAndReadings();

			fetchShelves();
			syncUserShelves();
			MarkerSyncer.sync();

			if(documents==null || documents.isEmpty()) getLocalDocuments();
			initUserBooks();
			AnalyticsTracker.getInstance(this).dispatch();
			Settings.setLastSyncTime(System.currentTimeMillis());
		}
		// Sent even when offline, so listeners always learn that the call ended.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(EVENT_SYNC_COMPLETED));
	}

	/**
	 * Any exception from the request yields null.
	 */
	public String[] checkSpecials(Location lastKnownLocation) {
		String[] specialsUuids = null;
		try {
			specialsUuids = new CheckSpecialsRequest().perform(new Session(), getImei(), lastKnownLocation,
					getSsid(), Locale.getDefault().getLanguage());
		} catch(Exception exc) {

		}
		return specialsUuids;
	}

	/**
	 * Drops the library lists so the next getShelves fetches them again.
	 */
	public void clearShelves () {
		this.shelves.clear();
		this.shelves = null;
	}

	/**
	 * Lists returned by the lists endpoint, distinct from the user shelves held in userShelves.
	 */
	private List<Shelf> shelves = null;

	/**
	 * Fetches only while the list is null; an empty list is returned as is.
	 */
	public Shelf[] getShelves () {
		return  this.shelves!=null ? this.shelves.toArray(new Shelf[0]) : fetchShelves();
	}

	/**
	 * The held list is replaced before the request. After a denied or failed request, getShelves
	 * therefore returns the empty list without refetching until clearShelves. A denied download
	 * returns null; other failures return an empty array.
	 */
	private Shelf[] fetchShelves() {
		this.shelves = new ArrayList<Shelf> ();
		final String path_root_t =	"/a/3/lists.json";
		final String[] pv = { "lang", Settings.getLibraryLanguage() };

		Session.RequestResponse rr = null;
		try {
			rr = new Session().requestGetData(path_root_t, pv);
		} catch (DownloadDeniedException e1) {
			logger.error("fetchShelves() failed, download restricted to Wi-Fi connection only");
			// Returns null here, while the list assigned above stays empty.
			return null;
		}
		if (rr.error == null) {
			try {
				BMJsonReader reader = rr.getJsonReader();
				if (reader != null) {
					if (reader.nextOnArrayStart()) {    //array
						while (!reader.nextOnArrayEnd()) {
							Shelf shelf = Shelf.readFrom(reader);
							if(shelf != null) this.shelves.add(shelf);
						}
					}
					reader.close ();
				}
			} catch (IOException e) {
				e.printStackTrace ();
			}
		} else {
			logger.error("fetchShelves() failed, " + rr.error.toString());
		}

		return this.shelves.toArray (new Shelf [this.shelves.size ()]);
	}

	/**
	 * Adds the document to the account by posting to its path. On success the returned "lc" card
	 * is attached, the search flag is cleared, and the document is saved and cached. A response
	 * without "lc", or an error response, returns false. A denied download is logged and rethrown.
	 */
	public boolean addUserDocument(Document document) throws DownloadDeniedException {
		boolean success = false;

		Session.RequestResponse rr = null;
		try {
			// Only the first ":id" is replaced with the document uuid.
			rr = new Session().requestPostData("/a/3/d/:id/l.json".replaceFirst(":id", document.uuid), null);
		} catch (DownloadDeniedException e) {
			logger.error("addUserDocument() failed, download restricted to Wi-Fi connection only");
			throw e;
		}
		if (rr.error == null) {
			JSONObject json = rr.getJSONObject();
			JSONObject lcJson = json.optJSONObject("lc");
			assert lcJson != null;
			if (lcJson != null) {
				LibraryCard lc = new LibraryCard().fromJSON(lcJson);
				document.setLibraryCard(lc);
				document.setSearchedBook(false);
				document.save();
				addDocument(document);
				success = true;
			}

		} else {
			logger.error("addUserDocument() failed, " + rr.error.toString());
		}
		return success;
	}

	/**
	 * Takes the token first and the login second, the reverse of init's parameter order.
	 */
	public void setLoginCredentials(String token, String login) {
		// Every call swaps in a new LanvivanRegistry(false); the field starts as
		// LanvivanRegistry(true).
		registry = new LanvivanRegistry(false);
		Settings.setLogin(login);
		Settings.setToken(token);
	}

	/**
	 * Logged in means a stored login that is non-null and non-empty; the token is not checked.
	 */
	public boolean isLoggedIn() {
		final String login = Settings.getLogin();
		return login!=null && login.length()>0;
	}

	/**
	 * Clears both send queues and all cached data, so nothing from this account is sent or shown
	 * afterwards.
	 */
	public void logout() {
		readings.clear();
		libraryCardUpdates.clear();
		Tools.clearRegistry();

		shouldAcceptAgreement = false;

		// Each of these is still null when it was never loaded; dropping it is enough.
		documents = null;

		lc2docUuid = null;

		userShelves = null;

		shelves = null;

		Settings.resetAll();
		// Rewrites the stored queue files from the in-memory state; both queues were cleared above.
		saveAllUpdates();

		// Runs after the settings reset, so the database and auth mode are cleared last.
		getDatabase().clearDatabase();
        getAuthManager().resetAuthMode();

		AnalyticsTracker.getInstance(this).trackEvent(Event.APP_LOGOUT);
	}

	/**
	 * Saves and re-caches the document, or drops it from the cache when removed, and queues its
	 * uuid once. When online it starts a sender unless one is running; a running sender picks up
	 * the new entry. When offline it writes both queues to files.
	 */
	public void onLibraryCardChanged(Document doc) {
		doc.save();
		if(doc.isRemoved()) removeDocument(doc);
		else addDocument(doc);
		if (!libraryCardUpdates.contains(doc.uuid)) {
			libraryCardUpdates.add(doc.uuid);
		}
		if (isNetworkAvailable()) {
			if (!lcUpdateTaskRunning) new LibraryCardUpdateTask().launch();
		} else {
			saveAllUpdates();
		}
	}

	/**
	 * Works only for non-demo documents with an item uuid and a library card. It always stores the
	 * new percent progress and access time, queues the card and saves the document. It returns
	 * true only when the chapter or the built fragment differs from what the card held, so callers
	 * know whether the reading position moved.
	 */
	public boolean updateLC(final Document document, final String chapter_uuid,
							String item_uuid, float item_progress_start_page, float
			item_progress_end_page, int epoch_timestamp) {
		boolean didUpdate = false;

		Log.i("Reader LanvivanApp", "updateLC itemProgressStartPage "+item_progress_start_page
				+ " itemProgressEndPage " + item_progress_end_page + " timestamp "+ epoch_timestamp
				+ " item # "+ document.getItemNoByUuid(item_uuid)
		);

		assert null != document;
		if (null != document && !document.isDemoBook() && null != item_uuid) {
			final LibraryCard lc = document.getLibraryCard();
			// Returns before queueing anything when the document has no library card.
			if(lc == null) return false;
			final int progress = calculateProgress(document, item_uuid, item_progress_end_page);
			lc.progress = progress;
			lc.accessed_at = epoch_timestamp;
			Log.d("Reader LanvivanApp","updateLC newProgress = "+progress);

			if (!libraryCardUpdates.contains(document.uuid)) {
				libraryCardUpdates.add(document.uuid);
			}

			// Built from the start page of the read range, while progress above is computed from
			// the end page.
			final String fragment = Tools.buildFragment(document, item_uuid, item_progress_start_page);
			// A null chapter always counts as a change.
			if (chapter_uuid == null ||
					!chapter_uuid.equalsIgnoreCase(lc.chapter_uuid) ||
					!fragment.equalsIgnoreCase(lc.fragment)) {
				lc.fragment = fragment;
				lc.chapter_uuid = chapter_uuid;
				didUpdate = true;
			}

			document.save();
			addDocument(document);
		}
		return didUpdate;
	}

	/**
	 * Demo documents are ignored. The reading is queued for the document. A moved position goes
	 * through onLibraryCardChanged, which saves again and sends. Otherwise the queues are sent
	 * directly when online, or persisted when not.
	 */
	public void updateReadProgress(final Document document, String item_uuid, String chapter_uuid,
								   final Reading reading) {
		if(!document.isDemoBook()) {
			List<Reading> docReadings = readings.get(document.uuid);
			// A new list is not yet in the map; the put below publishes it.
			if (docReadings == null) docReadings = new ArrayList<Reading>();
			// Held while the sender copies or drops this list; put back in case it was just dropped.
			synchronized (docReadings) {
				docReadings.add(reading);
				readings.put(document.uuid, docReadings);
			}

			if (updateLC(document, chapter_uuid, item_uuid, reading.from, reading.to, (int) reading.timestamp)) {
				onLibraryCardChanged(document);
			} else {
				if (isNetworkAvailable()) {
					if (!lcUpdateTaskRunning) new LibraryCardUpdateTask().launch();
				} else {
					saveAllUpdates();
				}
			}
		}
	}

	// Overall progress in percent, weighted by the byte sizes of the items.
	private static int calculateProgress(Document document, String item_uuid, float item_progress) {
		// For example, if the items before the current one hold 1000 bytes, the current item 3000
		// and the whole book 5000, reading 50 percent of the item gives 1000 + 1500 = 2500 bytes.
		// That is ceil(2500 * 100 / 5000) = 50. A ReportableException yields 0.
		try {
			final int itemNo = Tools.getItemNo(document, item_uuid);
			final ItemInfo[] itemInfos = document.getItemInfos();
			final int total = Tools.getItemsBytes(itemInfos, 0, itemInfos.length);
			final int bytes1 = Tools.getItemsBytes(itemInfos, 0, itemNo);
			final int bytes2 = Tools.getItemsBytes(itemInfos, itemNo, 1);

			final int readBytes = (int) (bytes1 + bytes2 * item_progress / 100.f);

			return (int) Math.ceil(readBytes * 100.f / total);
		} catch (ReportableException e) {
		}
		return 0;
	}

	/**
	 * Static and synchronized, so image fetches through this method run one at a time across all
	 * callers. A denied download, an error response or an empty body all yield null or empty data,
	 * which are only logged.
	 */
	public static synchronized byte[] fetchImage(Session session, String cover_url_t) {
		byte[] data = null;
		Session.RequestResponse rr = null;
		try {
			rr = session.requestGetData(cover_url_t, null);
		} catch (DownloadDeniedException e) {
		}
		if (rr == null) {
			logger.debug("fetchImage failed:" + cover_url_t);
		} else {
			if (rr.error == null) {
				data = Tools.extractData(rr.getInputStream());
				if (null == data || data.length == 0)
					logger.debug("fetchImage failed (null == data ):" + cover_url_t);
			} else {
				logger.debug("fetchImage failed response.error==" + rr.error.message + "url==" + cover_url_t);
			}
		}
		return data;
	}

	/**
	 * Synchronized on the application, so sync() and the sender task never send at the same time.
	 * Library cards go first, each taking the server's returned card. Readings then go per
	 * document, to the card endpoint when the document has a card and to the document endpoint
	 * otherwise. The first exception stops both loops and leaves the rest queued.
	 */
	private synchronized boolean sendLcUpdatesAndReadings() {
		Log.i("LOG","sendLcUpdatesAndReadings start");
		// Nothing queued counts as success, even offline.
		if (libraryCardUpdates.size() == 0 && readings.size() == 0) return true;
		if (!isNetworkAvailable()) return false;

		boolean exceptionCatched = false;
		// Always takes the head of the queue and removes it only after its send completes, so the
		// loop ends when the queue is empty or a send throws.
		while (!libraryCardUpdates.isEmpty() && !exceptionCatched) {
			Iterator<String> i = libraryCardUpdates.iterator();
			String docUuid = i.next();
			final Document doc = getDocument(docUuid, false);
			// A document no longer held (e.g. of an account logged out since) has nothing to send.
			if (doc == null) {
				i.remove();
				continue;
			}
			try {
				LibraryCard updated_lc = (new PutLibraryCardUpdateRequest()).perform(new Session(), doc.getLibraryCard());
				if(updated_lc!=null){
					doc.setLibraryCard(updated_lc);
					doc.save();
					// The server's card can mark the document removed, and such a document then
					// leaves the cache.
					if(doc.isRemoved()) removeDocument(doc);
				}
				i.remove();
				continue;
			} catch (Exception e) {
				exceptionCatched = true;
			}
			break;
		}

		while (!readings.isEmpty() && !exceptionCatched) {
			Iterator<Map.Entry<String, List<Reading>>> i = readings.entrySet().iterator();
			Map.Entry<String, List<Reading>> pair = i.next();
			String docUuid = pair.getKey();
			List<Reading> docReadings = pair.getValue();
			final List<Reading> sentReadings;
			// Copied under the list's lock so readings added meanwhile are neither sent twice nor
			// lost.
			synchronized (docReadings) {
				sentReadings = new ArrayList<Reading>(docReadings);
			}
			final Document doc = getDocument(docUuid, false);
			try {
				final LibraryCard lc = doc!=null ? doc.getLibraryCard() : null;
				if(lc!=null) new PostLCReadingsRequest().perform(new Session(), lc.uuid, sentReadings);
				else new PostDocReadingsRequest().perform(new Session(), docUuid, sentReadings);
				// Removed only after the post returned without throwing, so a failed send keeps
				// that document's readings for the next round; a reading added during the post
				// stays queued.
				synchronized (docReadings) {
					docReadings.removeAll(sentReadings);
					if (docReadings.isEmpty()) readings.remove(docUuid, docReadings);
				}
				continue;
			} catch (Exception e) {
				exceptionCatched = true;
			}
			break;
		}

		if (exceptionCatched) return false;
		// True only if nothing was queued by other threads while sending; otherwise the caller
		// retries.
		return (libraryCardUpdates.size() == 0 && readings.size() == 0);
	}

	public Handler getHandler() {
		return eventHandler;
	}

	/**
	 * Sends both queues, retrying until a round succeeds. Construction marks a sender as running,
	 * and onFinish either clears that mark or relaunches when new work arrived.
	 */
	private final class LibraryCardUpdateTask extends Task {

		private LibraryCardUpdateTask() {
			super("Library_Card_Update_Task");
			lcUpdateTaskRunning = true;
		}

		@Override
		protected void onFinish(boolean succeeded) {
			// Whatever was queued while this task was ending is sent by it once more.
			if (libraryCardUpdates.isEmpty() && readings.isEmpty()) lcUpdateTaskRunning = false;
			else launch();
		}

		@Override
		public boolean perform(Progressor progressor) {
			boolean sent = false;
			// Loops with no limit; offline rounds return false and sleep too, so the task ends
			// only after a successful round.
			while (!sent) {
				sent = sendLcUpdatesAndReadings();
				if (!sent)
					sleep();
			}
			return sent;
		}

		/**
		 * An interrupt only cuts the wait short; the loop carries on.
		 */
		private void sleep() {
			try {
				Thread.sleep(SEND_LC_UPDATE_TIMEOUT);
			} catch (InterruptedException e) {
				//Do nothing
			}
		}
	}

	/**
	 * The versionName of this package, or an empty string when the package info cannot be found.
	 */
	public static String getVersion () {
		String result = "";

		try {
			final PackageInfo packageInfo = getDefault().getPackageManager().getPackageInfo(getDefault().getPackageName(), 0);
			result = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			//Do nothing
		}

		return result;
	}

	/**
	 * For example, a manufacturer "Maker", a model "X 1", Android release "9" and app version
	 * "2.0" give "Maker/X_1 Android/9 Lanvivan/2.0". Only spaces in the model are replaced.
	 */
	public static String getUserAgentString() {
		String result = "";
		result += Build.MANUFACTURER;
		result += "/";
		result += Build.MODEL.replace(' ', '_');
		result += " Android/";
		result += Build.VERSION.RELEASE;
		result += " Lanvivan/";
		result += getVersion();
		return result;
	}

	/**
	 * An IOException in the first write skips the second; it is only printed.
	 */
	private void saveAllUpdates() {
		try {
			saveLcUpdates();
			saveReadings();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * MODE_PRIVATE truncates the file, so the file always mirrors the current queue.
	 */
	private void saveLcUpdates () throws IOException {
		FileOutputStream fos = getContext().openFileOutput("lc_updates", Context.MODE_PRIVATE);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(libraryCardUpdates);
		oos.flush();
		oos.close();
	}

	private void saveReadings () throws IOException {
		FileOutputStream fos = getContext().openFileOutput("readings", Context.MODE_PRIVATE);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(readings);
		oos.flush();
		oos.close();
	}

	@SuppressWarnings("unchecked")
	private void restoreLcUpdates () throws IOException, ClassNotFoundException {
		File lcFile = new File(getContext().getFilesDir() + File.separator + "lc_updates");
		if (lcFile.exists()) {
			FileInputStream fis = new FileInputStream(lcFile);
			ObjectInputStream oin = new ObjectInputStream(fis);
			libraryCardUpdates.addAll((Vector<String>)oin.readObject());
			oin.close();
			lcFile.delete();
		}
	}

	@SuppressWarnings("unchecked")
	private void restoreReadings () throws IOException, ClassNotFoundException {
		File readingsFile = new File(getContext().getFilesDir() + File.separator + "readings");
		if (readingsFile.exists()) {
			FileInputStream fis = new FileInputStream(readingsFile);
			ObjectInputStream oin = new ObjectInputStream(fis);
			// putAll replaces any in-memory list under the same document uuid with the stored one.
			readings.putAll((ConcurrentHashMap<String, List<Reading>>)oin.readObject());
			oin.close();
			readingsFile.delete();
		}
	}

	/**
	 * A failure in the card queue skips restoring readings; both kinds of exception are only
	 * printed.
	 */
	private void restoreAllUpdates() {
		try {
			restoreLcUpdates();
			restoreReadings();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new progressor is first reset to zero and stopped. It is then chained into the current
	 * download's wrapper and handed to the running task again, so an ongoing download reports to
	 * it. Null detaches the view.
	 */
	public void setBackgroundDownloadProgressor(Progressor backgroundProgressor) {
		if (null != backgroundProgressor) {
			backgroundProgressor.onProgress(0.f, "");
			backgroundProgressor.onStop();
		}
		this.backgroundDownloadProgressor = backgroundProgressor;
		if (null != currentDownloadProgressor)
			currentDownloadProgressor.setChainedProgressor(backgroundProgressor);
		if (null != this.currentTask)
			this.currentTask.setProgressor(this.currentDownloadProgressor);
	}

	/**
	 * A null collection cancels: the previous progressor is told the download was cancelled, the
	 * task is stopped and the state cleared. Otherwise any running task is stopped and its wrapper
	 * chained to a CancellingProgressor. A non-empty collection then starts a new task with a
	 * fresh wrapper around the background progressor. An empty one starts nothing.
	 */
	public void downloadInBackground(Collection<Document> documents) {
		if(null !=currentDownloadProgressor){
			final Progressor oldProgressor = currentDownloadProgressor.getChainedProgressor();
			currentDownloadProgressor.setChainedProgressor(new CancellingProgressor());
			if(documents==null){  //Cancel download
				if (null != oldProgressor) {
					oldProgressor.onProgress(1.f, getString(R.string.download_cancelled));
					oldProgressor.onStop();
				}
				currentlyDownloading = false;
				currentDownloadProgressor = null;
				if(currentTask!=null) currentTask.stopDownload();
				return;
			}
		}
		if(currentTask!=null) currentTask.stopDownload();
		if(documents!=null && documents.size()!=0){
			currentDownloadProgressor = new WrappingProgressor(backgroundDownloadProgressor);
			currentTask = new FetchBooksByItemsTask(documents, currentDownloadProgressor){

				// Clears the flag when the task's post-execute callback runs, so isDownloadWorking
				// turns false.
				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);
					currentlyDownloading = false;
				}
			};
			currentTask.execute();
			currentlyDownloading = true;
		}
	}

	/**
	 * While a download runs, the document goes to the head of its queue; otherwise a download of
	 * just this document starts.
	 */
	public void addBookToDownloads(Document document) {
		if(currentTask!=null && currentlyDownloading){
			currentTask.addToHead(document);
		}else{
			Collection<Document> docs = new ArrayList<Document>();
			docs.add(document);
			downloadInBackground(docs);
		}
	}

	public boolean isDownloadWorking() {
		return this.currentTask != null && this.currentlyDownloading;
	}

	/**
	 * Large means any size class other than SMALL, NORMAL or UNDEFINED, which covers LARGE and
	 * XLARGE.
	 */
	private void storeIsScreenLarge() {
		final int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean isScreenLarge = screenLayout != Configuration.SCREENLAYOUT_SIZE_SMALL &&
				screenLayout != Configuration.SCREENLAYOUT_SIZE_NORMAL &&
				screenLayout != Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
		Settings.setIsScreenLarge(isScreenLarge);
	}

	/**
	 * Created on first use; later calls return the same manager.
	 */
	public AuthManager getAuthManager() {
		if (authManager == null) authManager = new AuthManager();
		return authManager;
	}

	/**
	 * Created on first use with this application as context; logout clears its contents but keeps
	 * the instance.
	 */
	public BMDatabase getDatabase() {
		if (db == null) db = new BMDatabase(this);
		return db;
	}

	/**
	 * Reads the debuggable flag from the installed application info.
	 */
	public boolean isDebuggable() {
		return ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
	}

}
