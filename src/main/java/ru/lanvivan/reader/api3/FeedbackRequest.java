/*
 * Posts a feedback message and turns the JSON reply into a Result. It returns null when the
 * request is denied, when the response carries an error or when the body is not an object.
 * Otherwise code stays CODE_OK unless the body holds an error object with an integer code.
 */
package ru.lanvivan.reader.api3;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lanvivan.lib.util.DownloadDeniedException;
import ru.lanvivan.reader.network.Session;

public class FeedbackRequest {

	//----------------------------------------------------------------------------------------------------
	// Constants
	//----------------------------------------------------------------------------------------------------

    private static final String TAG = "ResetPasswordRequest";

	//----------------------------------------------------------------------------------------------------
	// Result class
	//----------------------------------------------------------------------------------------------------	

	public static class Result {
		public String methods;
		public String login;
		public String text;
		/**
		 * Stays CODE_OK for a reply without an error object, so callers can test code == CODE_OK
		 * for success.
		 */
		public int code = CODE_OK;
	}
	
	//----------------------------------------------------------------------------------------------------
	// Constants
	//----------------------------------------------------------------------------------------------------	

	public static final int CODE_OK = -1;

	//----------------------------------------------------------------------------------------------------
	// Perform method
	//----------------------------------------------------------------------------------------------------

    public static Result send(Session session, String message) {
        Result result = null;
        Session.RequestResponse response;
        try {
            String[] params = new String[]{"message", message};

            response = session.requestPostData("/a/3/support/feedback", params);
        } catch (DownloadDeniedException e) {
            return result;
        }
        if (response.error == null) {
            JSONObject responseObject = response.getJSONObject();
            if (responseObject != null) {
                result = new Result();
                result.methods = responseObject.optString("methods");
                result.login = responseObject.optString("login");
                try {
                    // getJSONObject and getInt throw when error or code is missing, and the catch
                    // then leaves code at CODE_OK and text null. If code exists but message does
                    // not, code is set and text stays null.
                    result.code = responseObject.getJSONObject("error").getInt("code");
                    result.text = responseObject.getJSONObject("error").getString("message");
                    Log.e(TAG, "error code " + result.code);
                    Log.e(TAG, "error message " + result.text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
