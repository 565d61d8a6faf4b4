/*
 * Pulls marker changes from the server page by page and applies them to the local database. The
 * public sync reads the stored sync counter and passes a handler that deletes removed markers and
 * inserts or replaces the others. The private sync requests up to 100 markers after the counter in
 * ascending order, walks the JSON token by token, and gives each marker to the handler as soon as
 * it is read. Each page's meta "gt" becomes the counter for the next request, and paging goes on
 * while meta "next" is true. Failures are logged or printed and end the sync without reaching the
 * caller.
 */
package ru.lanvivan.reader.api3;

import android.util.Log;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.db.BMDatabase;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.network.RequestError;
import ru.lanvivan.reader.network.Session;
import ru.lanvivan.reader.network.Session.RequestResponse;

public class MarkerSyncer
{
    private interface MarkerHandler
    {
        void onMarker(Marker marker);
    }

    static final private Logger logger = Logger.getLogger(MarkerSyncer.class);

    public static void sync() {
        final BMDatabase db = LanvivanApp.getDefault().getDatabase();

        // The handler runs once per marker during parsing, so markers applied before a failure
        // stay in the database.
        sync(db.getMarkerSyncCounter(), new MarkerHandler() {
            @Override
            public void onMarker(Marker marker) {
                if (marker.isRemoved()) {
                    db.deleteMarker(marker);
                } else {
                    db.insertOrReplaceMarker(marker);
                }
            }
        });
    }

    private static void sync(long syncCounter, MarkerHandler handler) {
        final String REQUEST = "/a/3/sync/m.json";
        final String GT = "gt";
        final String PP = "pp";
        final String ORDER = "order";

        final int PP_COUNT = 100;

        BMJsonReader jsonReader;

        Log.d("TAG", "Marker sync. syncCounter: " + syncCounter);

        try {
            boolean hasNext = false;
            do {
                // Only a page that says next true asks for another one.
                hasNext = false;
                // The array alternates names and values; with syncCounter 1200 it sends gt=1200,
                // pp=100 and order=asc.
                String[] params = { GT, String.valueOf(syncCounter), PP, String.valueOf(PP_COUNT),
                                    ORDER, "asc" };
                // A new Session is created for each page.
                RequestResponse response = new Session().requestGetData(REQUEST, params);

                // Returns without retrying; markers from earlier pages are already applied.
                if (response.error != null) {
                    logger.error("sync() failed: " + response.error.toString());
                    return;
                }

                jsonReader = response.getJsonReader();

                if (jsonReader == null)
                    return;

                // A reply that does not open with an object ends the sync silently.
                if (!jsonReader.nextOnObjectStart())
                    return;
                while (!jsonReader.nextOnObjectEnd()) {
                    String tag1 = jsonReader.getCurrentName();
                    // Moves from the field name to its value so the checks below start on the
                    // value token.
                    jsonReader.nextToken();

                    if ("error".equals(tag1)) {
                        // The error object is read through, and the sync then ends; the parsed
                        // error is not used.
                        RequestError.readFrom(jsonReader);
                        return;
                    } else if ("meta".equals(tag1)) {
                        if (jsonReader.onObjectStart()) {
                            while (!jsonReader.nextOnObjectEnd()) {
                                String tag2 = jsonReader.getCurrentName();
                                jsonReader.nextToken();
                                if ("next".equals(tag2)) {
                                    hasNext = jsonReader.getBooleanValue();
                                } else if ("gt".equals(tag2)) {
                                    // A non-null gt replaces the counter for the next request; a
                                    // null gt keeps the current one.
                                    if (!jsonReader.isCurrentTokenNull())
                                        syncCounter = jsonReader.getLongValue();
                                } else if ("lt".equals(tag2)) {
                                    // lt, pp, order and next_path are recognised but unused; they
                                    // are skipped so the reader moves past their values.
                                    jsonReader.skipChildren();
                                } else if (PP.equals(tag2)) {
                                    jsonReader.skipChildren();
                                } else if ("order".equals(tag2)) {
                                    jsonReader.skipChildren();
                                } else if ("next_path".equals(tag2)) {
                                    jsonReader.skipChildren();
                                } else {
                                    logger.debug("sync(): Unknown tag: " + tag2 + "/" + tag1);
                                    jsonReader.skipChildren();
                                }
                            }
                        }
                    } else if ("results".equals(tag1)) {
                        if (jsonReader.onObjectStart()) {
                            while (!jsonReader.nextOnObjectEnd()) {
                                String tag2 = jsonReader.getCurrentName();
                                jsonReader.nextToken();
                                if ("objects".equals(tag2)) {
                                    if (jsonReader.onArrayStart()) {
                                        while (!jsonReader.nextOnArrayEnd()) {
                                            if (jsonReader.onObjectStart()) {
                                                Marker marker = null;
                                                while (!jsonReader.nextOnObjectEnd()) {
                                                    // Unlike the outer loops, the reader is not moved to
                                                    // the value here, so Marker.readFrom and
                                                    // skipChildren start from the field-name token.
                                                    String tag3 = jsonReader.getCurrentName();
                                                    if ("m".equals(tag3)) {
                                                        marker = Marker.readFrom(jsonReader);
                                                    } else {
                                                        logger.debug("sync(): Unknown tag: " + tag1 + "/" + tag2 + "/" + tag3);
                                                        jsonReader.skipChildren();
                                                    }
                                                }
                                                // An entry without "m" produces no callback; if "m"
                                                // repeats, only the last marker read is handled.
                                                if (marker != null)
                                                    handler.onMarker(marker);
                                            }
                                        }
                                    } else
                                        jsonReader.skipChildren();
                                } else {
                                    logger.debug("sync(): Unknown tag: " + tag1 + "/" + tag2);
                                    jsonReader.skipChildren();
                                }
                            }
                        }
                    } else {
                        logger.debug("sync(): Unknown tag: " + tag1);
                        jsonReader.skipChildren();
                    }
                }
                // Each page's reader is closed before the loop checks hasNext and asks for the
                // next page.
                jsonReader.close();
            } while (hasNext);
        } catch (Exception e) {
            // Network and parsing exceptions are printed and end the sync without being rethrown.
            e.printStackTrace();
        }
    }

}
