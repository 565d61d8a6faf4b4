/*
 * Posts whichever identifying values the caller has (IMEI, location, WiFi SSID, language) to the
 * specials check endpoint and streams the JSON reply into a list of special names. When every
 * value is empty, no request is made and an empty array is returned. An error object in the reply,
 * a missing body or a body that is not an object ends in a RequestError. Where a reader was
 * obtained, it is closed before the throw.
 */
package ru.lanvivan.reader.api3;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.reader.network.RequestError;
import ru.lanvivan.reader.network.Session;

/** Check for special
 *
 */
public class CheckSpecialsRequest {

    //----------------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------------

    private static final String TAG = "RegisterRequest";

    private static final String REQUEST = "/a/3/specials/check";

    //----------------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------------

    /** Checking for special
     * 
     * @param session Network session.
     * @param imei Device's imei.
     * @param location Current location.
     * @param ssid Current WiFi connection SSID.
     * @param lang The device locale.
     * @return Array of specials unique names or empty array.
     * @throws Exception
     */
    public String[] perform(Session session, String imei, Location location, String ssid, String lang) throws Exception {

        List<String> result = new ArrayList<String>();
        // Alternating name/value pairs; a name is added only together with its value, so empty or
        // null inputs leave no entry.
        List<String> params = new ArrayList<String>();

        if(!TextUtils.isEmpty(imei)) {
            params.add("imei");
            params.add(imei);
        }

        if(location != null) {
            params.add("location");
            // Formatting uses Locale.US whatever the device locale, so decimals take a point. For
            // example, 55.75, 37.61 with accuracy 20 gives "55.75000000;37.61000000;20.0".
            String locationString = String.format(Locale.US, "%.8f;%.8f;%.1f", location.getLatitude(), location.getLongitude(), location.getAccuracy());
            params.add(locationString);
        }

        if(!TextUtils.isEmpty(ssid)) {
            params.add("ssid");
            params.add(ssid);
        }

        if(!TextUtils.isEmpty(lang)) {
            params.add("lang");
            params.add(lang);
        }

        // With no parameters there is nothing to check, so the network call is skipped and the
        // empty result is returned.
        if(!params.isEmpty()) {

            String[] requestParams = new String[params.size()];
            requestParams = params.toArray(requestParams);

            Session.RequestResponse response = session.requestPostData(REQUEST, requestParams);

            BMJsonReader reader = response.getJsonReader();

            if(reader == null) throw new RequestError();

            if(!reader.nextOnObjectStart()) {
                reader.close();
                throw new RequestError();
            }

            // Walks the top-level keys in whatever order they arrive, reading each key name and
            // then moving onto its value.
            while(!reader.nextOnObjectEnd()) {
                String tag = reader.getCurrentName();
                reader.nextToken();
                if("error".equals(tag)) {
                    // Fields missing from the error object leave code 0 and an empty message.
                    int code = 0;
                    String message = "";
                    if(reader.onObjectStart()) {
                        while(!reader.nextOnObjectEnd()) {
                            String tag2 = reader.getCurrentName();
                            reader.nextToken();
                            if("code".equals(tag2)) {
                                code = reader.getValueAsInt(600);
                            } else if("message".equals(tag2)) {
                                message = reader.getText();
                            } else {
                                Log.d(TAG, "perform(): Unknown tag: " + tag + "/" + tag2);
                                reader.skipChildren();
                            }
                        }
                        reader.close();
                        // The throw discards any names already collected; for example, a reply
                        // with results before error still fails.
                        throw new RequestError(code, message);
                    }
                } else if("results".equals(tag)) {
                    // Each array element is read as text and appended in order, duplicates
                    // included; a results value that is not an array is skipped entirely.
                    if(reader.onArrayStart()) {
                        while(!reader.nextOnArrayEnd()) {
                            result.add(reader.getText());
                        }
                    } else {
                        reader.skipChildren();
                    }
                } else {
                    Log.d(TAG, "perform(): Unknown tag: " + tag);
                    // Unknown keys are skipped together with their whole subtree, so extra fields
                    // in the reply are tolerated.
                    reader.skipChildren();
                }
            }
            // Closed on the normal path as well; the error paths above close the reader before
            // throwing.
            reader.close();
        }

        return result.toArray( new String[result.size()]);
    }
}
