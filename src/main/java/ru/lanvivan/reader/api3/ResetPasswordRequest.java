/*
 * Wraps three account endpoints, one to list password-reset methods for a contact, one to trigger
 * a reset and one to change the password, plus a helper that builds credential parameters. Each
 * request method sends a fixed path and parameters through the given Session and returns null when
 * the download is denied, the transport reports an error or the body is not a JSON object.
 * Otherwise it returns a Result whose code stays CODE_OK unless the body carries an "error"
 * object. Callers can pass Result.methods to Method.optMethods to get typed entries.
 */
package ru.lanvivan.reader.api3;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lanvivan.lib.util.DownloadDeniedException;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.network.Session;

public class ResetPasswordRequest {
    /**
     * Default for Result.code, so -1 means the response had no readable "error" object.
     */
    public final static int CODE_OK = -1;
    private static final String TAG = "ResetPasswordRequest";

    public static class Method {
        public String type;
        public String value;

        /**
         * Parses a JSON array text of objects that each have "type" and "value". The list is never
         * null: on the first JSONException parsing stops, and the entries read before it are
         * returned. For example, if the second of three items lacks "value", the list holds only
         * the first item.
         */
        public static List<Method> optMethods(String methods) {
            List<Method> list = new ArrayList<Method>();
            try {
                final JSONArray jsonArray = new JSONArray(methods);
                for (int i = 0; i < jsonArray.length(); i++) {
                    final Method m = new Method();
                    final JSONObject item = jsonArray.getJSONObject(i);
                    // getString throws when a key is missing, which ends the whole loop through
                    // the catch below.
                    m.type = item.getString("type");
                    m.value = item.getString("value");
                    list.add(m);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;
        }

        public String getCredential() {
            return value;
        }

        public String getType() {
            return type;
        }
    }

    public static class Result {
        /**
         * If "error" holds a code but no message, code is set and text stays null, because
         * getString throws after getInt has already succeeded.
         */
        public int code = CODE_OK;
        public String text;
        public String methods;
        public String login;
    }

    /**
     * Sends a GET with the contact as "credential" and copies "methods" and "login" from the
     * answer.
     */
    public static Result getPasswordMethods(final Session session, final String contact) {
        Session.RequestResponse response;
        final Result result;
        try {
            String path = "/a/3/u/reset_password_methods.json";
            // Parameters are laid out as alternating name and value entries.
            String[] params = {
                    "credential", contact
            };
            response = session.requestGetData(path, params);
        } catch (final DownloadDeniedException e) {
            return null;
        }
        // A transport-level error gives null, so callers cannot tell it apart from a denied
        // download.
        if (response.error != null) {
            // Error answer will not be processed here
            result = null;
        } else {
            final JSONObject jsonObject = response.getJSONObject();
            if (jsonObject != null) {
                result = new Result();
                // optString returns "" when the key is absent. When the value is a JSON array it
                // returns the array's JSON text, which Method.optMethods can parse again.
                result.methods = jsonObject.optString("methods");
                result.login = jsonObject.optString("login");
                try {
                    // When there is no "error" object, getJSONObject throws. The catch then leaves
                    // code at CODE_OK and text null, which is the success case.
                    result.code = jsonObject.getJSONObject("error").getInt("code");
                    result.text = jsonObject.getJSONObject("error").getString("message");
                    Log.e(TAG, "error code " + result.code);
                    Log.e(TAG, "error message " + result.text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Posts the login and the chosen method type; only the error fields of the answer are read.
     */
    public static Result resetPassword(final Session session, final String credential, final String method_type) {
        Session.RequestResponse response;
        final Result result;
        try {
            String path = "/a/3/u/reset_password.json";
            String[] params = {
                    "login", credential,
                    "method", method_type
            };
            response = session.requestPostData(path, params);
        } catch (final DownloadDeniedException e) {
            return null;
        }
        if (response.error != null) {
            // Error answer will not be processed here
            result = null;
        } else {
            final JSONObject jsonObject = response.getJSONObject();
            if (jsonObject != null) {
                result = new Result();
                try {
                    result.code = jsonObject.getJSONObject("error").getInt("code");
                    result.text = jsonObject.getJSONObject("error").getString("message");
                    Log.e(TAG, "error code " + result.code);
                    Log.e(TAG, "error message " + result.text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Posts the current and new password together with the stored auth token from Settings, so a
     * user must already be logged in for a token to be sent.
     */
    public static Result changePassword(final Session session, final String password, final String newPassword) {
        Session.RequestResponse response;
        final Result result;
        try {
            String path = "/a/3/u/change_password.json";
            String[] params = {
                    "auth_token", Settings.getToken(),
                    "password", password,
                    "new_password", newPassword
            };
            response = session.requestPostData(path, params);
        } catch (final DownloadDeniedException e) {
            return null;
        }
        if (response.error != null) {
            // Error answer will not be processed here
            result = null;
        } else {
            final JSONObject jsonObject = response.getJSONObject();
            if (jsonObject != null) {
                result = new Result();
                try {
                    result.code = jsonObject.getJSONObject("error").getInt("code");
                    result.text = jsonObject.getJSONObject("error").getString("message");
                    Log.e(TAG, "error code " + result.code);
                    Log.e(TAG, "error message " + result.text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                result = null;
            }
        }
        return result;
    }


    /**
     * Builds a flat name/value array of six pairs, with the device UUID taken from the application
     * instance at call time.
     */
    public static String[] getParams(final String credential, final String login, final String password) {
        final String[] params = {"credential", credential, "login", login,
                "key", "YOUR_API_KEY",
                "identity", "ANDROID_FOR_LANVIVAN",
                "uuid", LanvivanApp.getDefault().getDeviceUuid(),
                "password", password};
        return params;
    }

}
