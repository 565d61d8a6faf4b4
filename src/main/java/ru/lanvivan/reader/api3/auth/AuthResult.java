/*
 * Parses the server's authentication reply into a serializable AuthResult, with a nested Meta
 * holding the user's profile fields. readFrom walks one JSON object field by field. It copies the
 * top-level flags and token, descends into the nested "provider_token" and "meta" objects and the
 * "possible_nicknames" array inside meta, and logs and skips any member it does not recognise.
 * Fields absent from the reply keep their Java defaults: false for the flags and null for the
 * strings and for meta.
 */
package ru.lanvivan.reader.api3.auth;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.reader.logger.Logger;

/**
 * Object represented authentication data obtained from network
 *
 */
public class AuthResult implements Serializable {
	private static final long serialVersionUID = -3206290559291802774L;
	public boolean registered;
	public boolean created;
	/**
	 * providerToken and providerSecret are filled from the token and secret members of the nested
	 * provider_token object, not from top-level fields. The provider auth classes in this package
	 * copy them after getAuthResult.
	 */
	public String providerToken;
	public String providerSecret;
	public String token;
	public Meta meta; 

	/**
	 * A Meta is created only when the reply has a "meta" object, so callers must check result.meta
	 * for null before reading it.
	 */
	public static class Meta implements Serializable {
		private static final long serialVersionUID = 2103647073583645593L;
		public String uid;
		public String login;
		public String userpic;
		public String email;
		public String name;
		public String[] possibleNicknames;
	}
	
	/**
	 * Read from JSON format
	 * @throws IOException 
	 */
	public static AuthResult readFrom(BMJsonReader json) throws IOException {
		// Returns null when there is no reader or the stream does not open with an object, which
		// lets callers tell "no reply" apart from a reply with every field missing.
		if (null == json || !json.nextOnObjectStart()) return null;

	    AuthResult result = new AuthResult();
	    
	    while (!json.nextOnObjectEnd()) {
	        String fieldName = json.getCurrentName();
	        // Moves from the field name onto its value. The get and onObjectStart calls below read
	        // the current token, so without this step they would see the name instead of the
	        // value.
	        json.nextToken();

	        if ("registered".equals(fieldName)) {
	            result.registered = json.getBooleanValue();
	        } else
	        if ("created".equals(fieldName)) {
	            result.created = json.getBooleanValue();
	        } else 
	        if ("provider_token".equals(fieldName)) {
	        	// A provider_token value that is not an object is ignored, and providerToken and
	        	// providerSecret stay null.
	        	if (json.onObjectStart()) {
	        		while (!json.nextOnObjectEnd()) {
	        			String field2name = json.getCurrentName();
	        	        json.nextToken();
	        	        if ("token".equals(field2name)) {
	        	        	result.providerToken =  json.getText();
	        	        } else
	        	        if ("secret".equals(field2name)) {
	        	        	result.providerSecret = json.getText();
	        	        } else {
	        	        	logger.debug("readFrom(): Unknown tag: " + field2name + "/" + fieldName);
	        	        	// skipChildren moves past the value of an unknown nested member, so
	        	        	// the loop resumes at the next sibling field.
	        	        	json.skipChildren();
	        	        }
	        		}
	        	}
	        } else 
	        if ("token".equals(fieldName)) {
	            result.token = json.getText();
	        } else
	        if ("meta".equals(fieldName)) {
	        	if (json.onObjectStart()) {
	        		result.meta = new Meta();
	        		while (!json.nextOnObjectEnd()) {
	        			String field2name = json.getCurrentName();
	        	        json.nextToken();
	        	        if ("uid".equals(field2name)) {
	        	        	result.meta.uid = json.getText();
	        	        } else
	        	        if ("login".equals(field2name)) {
	        	        	result.meta.login = json.getText();
	        	        } else
	        	        if ("userpic".equals(field2name)) {
	        	        	result.meta.userpic = json.getText();
	        	        } else
	        	        if ("email".equals(field2name)) {
	        	        	result.meta.email = json.getText();
	        	        } else
	        	        if ("name".equals(field2name)) {
	        	        	result.meta.name = json.getText();
	        	        } else 
	        	        if ("possible_nicknames".equals(field2name)) {
	        	        	// Each array element is read with getText and collected. For example,
	        	        	// ["ann","ann_1"] becomes a two-element String[]. A value that is not
	        	        	// an array leaves possibleNicknames null.
	        	        	if (json.onArrayStart()) {
	        	        		ArrayList<String> possibleNicknames = new ArrayList<String>();
	        	        		while (!json.nextOnArrayEnd()) {
	        	        			possibleNicknames.add(json.getText());
	        	        		}
	        	        		
	        	        		result.meta.possibleNicknames = possibleNicknames.toArray(new String[possibleNicknames.size()]);
	        	        	}
	        	        } else {	        	        
	        	        	logger.debug("readFrom(): Unknown tag: " + field2name + "/" + fieldName);
	        	        	json.skipChildren();
	        	        }
	        		} // meta
	        	} 
	        }
	        else {
	            logger.debug("readFrom(): Unknown tag: " + fieldName);
	            json.skipChildren();
	        }
	    }
	    
	    return result;
	}
	
	/**
	 * As a static field it is initialised when the class loads, before readFrom can run, even
	 * though it is declared after readFrom.
	 */
	private static final Logger logger = Logger.getLogger(AuthResult.class);
}
