/*
 * Posts the user's credential, password and confirmation code to the server's entrance endpoint
 * and turns the JSON reply into a Result. registerLoginEntrance builds the request with getParams,
 * which adds the application key, the identity and this device's uuid. It then reads either the
 * code and message of an error object or the success fields.
 */
package ru.lanvivan.reader.api3.auth;

import org.json.JSONObject;

import ru.lanvivan.lib.util.DownloadDeniedException;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.network.Session;

public class RegisterLoginRequest {

	private static final String TAG = "RegisterLoginRequest";

	public static class Result {
		/**
		 * Both parse branches overwrite code, and optInt gives 0 when the key is missing, so
		 * CODE_OK remains only if the server itself sends -1.
		 */
		public final static int CODE_OK = -1;
		public int code = CODE_OK;
		public String message;
		public String action;
		public String source;
		public String token;
		public boolean success;
	}

    public static Result registerLoginEntrance(Session restApi, String credential, String password, String confirmationCode) {    	
    	Session.RequestResponse response = null;
		try {
			response = restApi.requestPostData("/a/3/u/entrance.json", getParams(credential, password, confirmationCode));
		} catch (DownloadDeniedException e) {
			// A denied download returns null. So do a response that carries an error and a body
			// that is not a JSON object.
			return null;
		}

		Result result = null;
        if (null == response.error) {
	        JSONObject json = response.getJSONObject();
	        if (json != null) {
	        	result = new Result();
	        	// An error object takes precedence: when one is present, only its code and message
	        	// are read, and success stays false.
	        	if (json.optJSONObject("error") != null) {
	        		result.code = json.optJSONObject("error").optInt("code");
	        		result.message = json.optJSONObject("error").optString("message");
	        	} else {
	        		result.action = json.optString("action");
	        		result.source = json.optString("source");
	        		result.code = json.optInt("code");
	        		result.message = json.optString("message");
	        		result.success = json.optBoolean("success");
	        		result.token = json.optString("token");
	        	}
	        }
        }
        
		return result;
    }
    
    private static String[] getParams(String credential, String password, String confirmationCode) {

		String params[] = new String[] { 
				"user[credential]", credential,
				"user[password]", password,
				"user[code]", confirmationCode,
				"application[key]", "YOUR_API_KEY", 
				"application[identity]", "ANDROID_FOR_LANVIVAN",
				"application[uuid]", LanvivanApp.getDefault().getDeviceUuid(),
		};
		return params;    	
    }
}
