/*
 * Sends one HTTP request per call to the book server and buffers the whole answer in a
 * RequestResponse. The four public methods differ only in the HTTP verb passed to request, which
 * checks the Wi-Fi-only setting, builds the URL or form body from encoded params and reads the
 * status and body. Only a denied download throws; HTTP errors and I/O failures are turned into a
 * RequestError on the response.
 */
package ru.lanvivan.reader.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.util.DownloadDeniedException;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.general.Settings;

/**
 * One HTTP exchange with the book server. Paths are taken relative to the server address set
 * in the system property "lanvivan.server"; absolute http(s) URLs are used as given. Params are
 * alternating keys and values (pairs with a null value are left out); the user's token goes
 * with every call. Failures never escape: they come back in RequestResponse.error.
 */
public class Session {

    /**
     * The system property is read on each request, so changing it takes effect on the next call.
     */
    public static final String SERVER_PROPERTY = "lanvivan.server";
    public static final String DEFAULT_SERVER = "https://api.reader-app.example";

    /**
     * Timeouts are in milliseconds: 15 seconds to connect and 30 seconds between reads.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    public Session() {
    }

    public static String getServer() {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    public RequestResponse requestGetData(String path, String[] params) throws DownloadDeniedException {
        return request("GET", path, params);
    }

    public RequestResponse requestPostData(String path, String[] params) throws DownloadDeniedException {
        return request("POST", path, params);
    }

    public RequestResponse requestPutData(String path, String[] params) throws DownloadDeniedException {
        return request("PUT", path, params);
    }

    public RequestResponse requestDeleteData(String path, String[] params) throws DownloadDeniedException {
        return request("DELETE", path, params);
    }

    private RequestResponse request(String method, String path, String[] params) throws DownloadDeniedException {
        // The Wi-Fi check runs before any connection is opened, so a denied download performs no
        // network work.
        if (Settings.getWiFiOnly() && !LanvivanApp.getDefault().isWiFiAvailable()) {
            throw new DownloadDeniedException();
        }
        RequestResponse response = new RequestResponse();
        HttpURLConnection connection = null;
        try {
            String query = encode(params);
            boolean hasBody = "POST".equals(method) || "PUT".equals(method);
            // A path starting with "/books" becomes the server address plus "/books", while a full
            // http or https URL is used unchanged.
            String url = path.startsWith("http://") || path.startsWith("https://") ? path : getServer() + path;
            if (!hasBody && query.length() > 0) {
                // GET and DELETE send params in the query string, joined with "&" when the path
                // already has one: "/books?x=1" with q "a b" and token t gives
                // "/books?x=1&q=a+b&auth_token=t".
                url += (url.indexOf('?') < 0 ? "?" : "&") + query;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(method);
            if (hasBody) {
                byte[] body = query.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixed-length streaming sends the known body size and avoids buffering the body a
                // second time inside the connection.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, where the server's error
            // body arrives.
            InputStream is = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // A null stream gives an empty array, so body is non-null whenever a status was
            // received.
            response.body = is == null ? new byte[0] : readAll(is);
            response.length = response.body.length;
            // Any status outside 200 to 299 sets error but keeps the body, so callers can still
            // parse a server error message.
            if (status < 200 || status >= 300) {
                response.error = new RequestError(status, connection.getResponseMessage());
            }
        } catch (IOException e) {
            // Code 0 marks a failure with no status, and body then stays null if reading never
            // finished.
            response.error = new RequestError(0, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private static String encode(String[] params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        boolean hasToken = false;
        if (params != null) {
            // Params are read as key and value pairs; with an odd length the last key has no value
            // and is skipped.
            for (int i = 0; i + 1 < params.length; i += 2) {
                // A caller-supplied auth_token key, even with a null value, stops the stored token
                // from being added.
                hasToken |= "auth_token".equals(params[i]);
                appendPair(sb, params[i], params[i + 1]);
            }
        }
        if (!hasToken) {
            // The stored token is appended last, and a null token is dropped by appendPair.
            appendPair(sb, "auth_token", Settings.getToken());
        }
        return sb.toString();
    }

    private static void appendPair(StringBuilder sb, String key, String value) throws UnsupportedEncodingException {
        // A pair with a null key or value is left out entirely, with no separator added.
        if (key == null || value == null) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('&');
        }
        // URLEncoder produces form encoding, so a space becomes "+" and "&" becomes "%26".
        sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static byte[] readAll(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at end of stream; the stream is closed in the
            // finally block even when reading fails.
            for (int n; (n = is.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * The buffered answer. The body stays readable when error is set.
     */
    public static class RequestResponse {
        public RequestError error;
        /**
         * Set to the body's byte count, which is 0 for an empty answer.
         */
        public long length;
        private byte[] body;

        /** A fresh reader over the body; null for an empty body; IOException when no answer came. */
        public BMJsonReader getJsonReader() throws IOException {
            // A null body means no answer was read, so the error text is carried in the
            // IOException.
            if (body == null) {
                throw new IOException(String.valueOf(error));
            }
            // Each call wraps the same bytes in a new stream, so the body can be parsed more than
            // once.
            return body.length == 0 ? null : new BMJsonReader(new ByteArrayInputStream(body));
        }

        /** The body as a JSON object, or null when it is empty or not an object. */
        public JSONObject getJSONObject() {
            if (body == null || body.length == 0) {
                return null;
            }
            try {
                // Bytes are decoded as UTF-8; text that is not a JSON object makes the constructor
                // throw JSONException, which gives null.
                return new JSONObject(new String(body, "UTF-8"));
            } catch (JSONException e) {
                return null;
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        public InputStream getInputStream() {
            // Never returns null: a missing body reads as an empty stream.
            return new ByteArrayInputStream(body == null ? new byte[0] : body);
        }
    }
}
