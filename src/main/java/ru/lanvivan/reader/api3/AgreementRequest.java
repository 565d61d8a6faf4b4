/*
 * Fetches the user agreement text and its version for the current library language with one GET
 * and returns them in a Result. It returns null when the request is denied, when the response
 * reports an error or when its body is not a JSON object.
 */
package ru.lanvivan.reader.api3;

import org.json.JSONObject;

import ru.lanvivan.lib.util.DownloadDeniedException;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.network.Session;

public class AgreementRequest {

	//----------------------------------------------------------------------------------------------------
	// Result class
	//----------------------------------------------------------------------------------------------------	

	public static class Result {
		public String text;
		public String version;
	}

    //----------------------------------------------------------------------------------------------------
    // Perform method
    //----------------------------------------------------------------------------------------------------

    public static Result getUserAgreement(Session session) {
        Result result = null;
        Session.RequestResponse response;
        try {
            String[] params = new String[] { "lang", Settings.getLibraryLanguage() };
            response = session.requestGetData("/a/3/u/agreement.json", params);
        } catch(DownloadDeniedException e) {
            return result;
        }
        if(response.error == null) {
            JSONObject responseObject = response.getJSONObject();
            if(responseObject != null) {
                result = new Result();
                // optString yields an empty string for a missing key, so callers get "" rather
                // than null in these fields.
                result.text = responseObject.optString("text");
                result.version = responseObject.optString("version");
            }
        }
        return result;
    }
}
