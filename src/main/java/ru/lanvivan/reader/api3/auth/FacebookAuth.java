/*
 * Drives the external sign-in through the provider named "facebook" in three steps that share
 * instance state. getAuthUrl asks the server for the authorisation URL and remembers the
 * redirect_uri that comes back with it. getAuthResult then exchanges the code from the redirect
 * for an AuthResult, sends that same redirect_uri, and keeps the provider token. getLoginParams
 * and getRegistrationParams finally include that token. The calls must therefore go in this order
 * on one instance, and setOnlyLinkAccount, if used, must come before getAuthUrl because it changes
 * the endpoint sent there.
 */
package ru.lanvivan.reader.api3.auth;

import android.net.Uri;

import java.io.IOException;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.util.DownloadDeniedException;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.network.Session;

public class FacebookAuth extends AbstractAuth {
	/**
	 * Null until getAuthResult parses a reply. Until then the login and registration params carry
	 * a null provider_token[token].
	 */
	private String providerToken;
	private static final Logger logger = Logger.getLogger(FacebookAuth.class);
	
	/**
	 * redirectUri returned by getAuthUrl
	 */
	private String redirectUri = null;
	/**
	 * Sent as endpoint_uri by getAuthUrl. It starts as the sign-in endpoint, and
	 * setOnlyLinkAccount switches it to the link-only one.
	 */
	private String endpointUri = ENDPOINT_URI;
	private final static String ENDPOINT_URI = "lanvivan://social_auth/facebook";
	private final static String ENDPOINT_URI_LINK_ONLY = "lanvivan://link_accounts/facebook"; 
	
	@Override
	public int getProviderIcon() {
		return R.drawable.ic_facebook;
	}

	@Override
	public int getDialogTitle() {
		return R.string.auth_over_facebook;
	}

	@Override
	public String getProviderName() {
		return "facebook";
	}

	@Override
	public String getAuthUrl() {
		String authorizeUrl = null;
		
		try {
			String params[] = { "provider", getProviderName(), "platform", "android", "endpoint_uri", endpointUri };
			BMJsonReader json = new Session().requestPostData("/a/3/auth/external_url.json", params).getJsonReader();
    		// A missing reader or a reply that is not a JSON object yields null without any
    		// logging.
    		if (null == json || !json.nextOnObjectStart()) return null;
    		
    		while (!json.nextOnObjectEnd()) {
    	        String fieldName = json.getCurrentName();
    	        json.nextToken();

    	        if ("url".equals(fieldName)) {
    	            authorizeUrl = json.getText();
    	        } else
    	        if ("oauth_params".equals(fieldName)) {
    	        	// Only redirect_uri is kept from oauth_params, because getAuthResult sends it
    	        	// back as provider_request_data[redirect_uri]. Any other member is skipped.
    	        	if (json.onObjectStart()) {
    	        		while (!json.nextOnObjectEnd()) {
    	        			String field2Name = json.getCurrentName();
    	        	        json.nextToken();
    	        	        if ("redirect_uri".equals(field2Name)) {
    	        	        	redirectUri = json.getText();
    	        	        } else { 
    	        	        	logger.debug("facebookAuth(): Unknown tag: " + field2Name + "/" + fieldName);
    	        	        	json.skipChildren();
    	        	        }
    	        		}
    	        	}
    	        }
    	        else {
    	            logger.debug("facebookAuth(): Unknown tag: " + fieldName);
    	            json.skipChildren();
    	        }
    	    }
    		json.close();
		} catch (DownloadDeniedException e) {
			// Denied downloads and read errors are logged, and the method then returns whatever
			// url was read before the failure, which may be null.
			logger.log(e);
    	} catch (IOException e) {
			logger.log(e);
		}
		
		return authorizeUrl;
	}

	@Override
	public AuthResult getAuthResult(String deviceUuid, Uri uri) {
		// Reads the code query parameter from the redirect URI. If the parameter is absent it is
		// null, and null is still sent.
		String code = uri.getQueryParameter("code");

		try {
			String params[] = { 
					"provider", getProviderName(), 
					"key", "YOUR_API_KEY", 
					"identity", "ANDROID_FOR_LANVIVAN", 
					"uuid", deviceUuid,
					"provider_request_data[code]", code,
					"provider_request_data[redirect_uri]", redirectUri,
					"lang", Settings.getLibraryLanguage()
			};
			BMJsonReader json = new Session().requestPostData("/a/3/auth/external_auth.json", params).getJsonReader();
			AuthResult authResult = AuthResult.readFrom(json);

			if (null != json) json.close();
			// Keeps provider_token.token from the reply for the later login and registration
			// params. A null parse result leaves the previous value in place.
			if (null != authResult) providerToken = authResult.providerToken;
			return authResult;
		} catch (DownloadDeniedException e) {
			// On failure the stack trace is printed, null is returned, and providerToken is
			// unchanged.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public String[] getLoginParams(String deviceUuid, String login, String password) {
		// Uses the same flat keys as SimpleAuth's login params, plus the provider name and the
		// token saved by getAuthResult.
		String params[] = { 
				"key", "YOUR_API_KEY", 
				"identity", "ANDROID_FOR_LANVIVAN", 
				"credential", login, 
				"uuid", deviceUuid,
				"password", password, 
				"client", "mobile",
				"provider", getProviderName(),
				"provider_token[token]", providerToken
		};
		return params;
	}

	@Override
	public String[] getRegistrationParams(String deviceUuid, String login, String password, String eMail, String phoneNumber, String verificationCode) {
		// Registration nests the application and user fields in bracketed keys, unlike the flat
		// login params.
		String params[] = { 
				"application[key]", "YOUR_API_KEY", 
				"application[identity]", "ANDROID_FOR_LANVIVAN", 
				"application[uuid]", deviceUuid,

				"user[password]", password, 
				"user[login]", login, 
				"user[email]", eMail,

				"provider", getProviderName(),
				"provider_token[token]", providerToken,
				"lang", Settings.getLibraryLanguage()
		};
		
		return params;
	}

	@Override
	public void setOnlyLinkAccount(boolean onlyLink) {
		this.endpointUri = onlyLink ?  ENDPOINT_URI_LINK_ONLY : ENDPOINT_URI; 
	}
}
