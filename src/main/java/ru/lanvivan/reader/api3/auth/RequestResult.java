/*
 * Parses a server reply into a RequestResult holding an error code, a user-facing message, a token
 * and whether a present was granted. readFrom walks the top-level object, and an "error" object
 * supplies the code and message. The message may be plain text, or an array of objects that map
 * field names to problems, which is flattened into lines. fieldNames translates known field keys
 * into localised labels taken from the app's string resources.
 */
package ru.lanvivan.reader.api3.auth;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.logger.Logger;

/**
 * Object represented result of a request to BMServer 
 *
 */
public class RequestResult  {
	/**
	 * Stays -1 when the reply has no error code. message and token default to empty strings, not
	 * null, so callers can append to them or test their length without a null check.
	 */
	public int code = -1;
	public boolean has_present = false;
	public String message = "";
	public String token = "";
	
	/**
	 * Read from JSON format
	 * @throws IOException 
	 */
	public static RequestResult readFrom(BMJsonReader json) throws IOException {
		if (null == json || !json.nextOnObjectStart()) return null;

	    RequestResult result = new RequestResult();
	    
	    while (!json.nextOnObjectEnd()) {
	        String fieldName = json.getCurrentName();
	        json.nextToken();

	        if ("error".equals(fieldName)) {
	        	result.message = "";
	        	if (json.onObjectStart()) {
	        		while (!json.nextOnObjectEnd()) {
	        			String field2Name = json.getCurrentName();
	        	        json.nextToken();
	        	        if ("code".equals(field2Name)) {
	        	        	result.code =  json.getValueAsInt(600);
	        	        } else
	        	        if ("message".equals(field2Name)) {
	    	        		// The text is taken first, so a plain-string message is kept as is. If
	    	        		// the value is instead an array, each key/value pair inside its
	    	        		// objects adds a line "label: text", joined with \n. The label is the
	    	        		// localised name from fieldNames, or the raw key when none is mapped.
	    	        		// For example, {"login":"is taken"} adds a line made of the username
	    	        		// label, ": " and "is taken".
	    	        		result.message = json.getText();
	    	        		Log.i("RequestResult", "message0 : " + result.message);
	        	        	if (json.onArrayStart()) {
	        	        		while (!json.nextOnArrayEnd()) {
	        	        			// Array items that are not objects are passed over.
	        	        			if (!json.onObjectStart()) continue; 
	        	        			while (!json.nextOnObjectEnd()) {
	        	        				String field3Name = json.getCurrentName();
	        	        				json.nextToken();
	        	        				String localName = fieldNames.get(field3Name);
	        	        				if (result.message.length() > 0) {
	        	        					result.message += "\n";
	        	        				}
	        	        				result.message += (null != localName) ? localName : field3Name;
	        	        				result.message += ": ";
	        	        				result.message += json.getText();
	        	        			}
	        	        		}
	        	        	} else {
	        	        		json.skipChildren(); // skip 'message'
	        	        	}
	    	        		
	        	        } else {	        	        
	        	        	logger.debug("readFrom(): Unknown tag: " + fieldName + "/" + field2Name);
	        	        	json.skipChildren();
	        	        }
	        		} // "error" object
	        	} 
	        } 
	        else if ("token".equals(fieldName)) {
	            result.token =  json.getText();
	        } 
	        else if ("got_present_till".equals(fieldName)) {
	        	// Any non-zero got_present_till sets has_present, and the value itself is not
	        	// kept.
	        	if (json.getIntValue() != 0) result.has_present = true;
	        } else {
	            logger.debug("readFrom(): Unknown tag: " + fieldName);
	            json.skipChildren();
	        }
	    }
	    
	    return result;
	}
	
	private final static Logger logger = Logger.getLogger(RequestResult.class);
	/**
	 * Built once at class load from LanvivanApp.getDefault(), so the application must exist before
	 * RequestResult is first used. Keys not listed here appear in messages unchanged.
	 */
	private final static Map<String, String> fieldNames = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			LanvivanApp a = LanvivanApp.getDefault();
			put("password", a.getString(R.string.password));
			put("login", a.getString(R.string.username));
			put("email", a.getString(R.string.email));
		}
	};
}
