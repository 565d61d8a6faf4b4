/*
 * Runs the external sign-in with the provider named "twitter" through an OAuth-style token
 * exchange whose state lives in instance fields, so one instance must receive the calls in order.
 * getAuthUrl posts to the external_url endpoint and stores the oauth_token and oauth_secret that
 * come back with the authorisation URL. getAuthResult reads oauth_token and oauth_verifier from
 * the redirect, sends them to external_auth with the stored secret, and keeps the provider token
 * and secret from the reply. getLoginParams and getRegistrationParams then pass both of them
 * along.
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

public class TwitterAuth extends AbstractAuth {
	/**
	 * The pair set by getAuthUrl. oauthSecret is sent back by getAuthResult, while oauthToken is
	 * only compared with the token in the redirect.
	 */
	private String oauthSecret = null;
	private String oauthToken = null;
	/**
	 * Set by getAuthResult from the reply's provider_token object. Before that they are null, and
	 * the login and registration params carry nulls.
	 */
	private String providerSecret = null;
	private String providerToken = null;
	private static final Logger logger = Logger.getLogger(TwitterAuth.class);
	
	/**
	 * Only getAuthUrl sends this value, so setOnlyLinkAccount must be called before getAuthUrl to
	 * take effect.
	 */
	private String endpointUri = ENDPOINT_URI;
	private final static String ENDPOINT_URI = "lanvivan://social_auth/twitter";
	private final static String ENDPOINT_URI_LINK_ONLY = "lanvivan://link_accounts/twitter";
	
	@Override
	public int getProviderIcon() {
		return R.drawable.ic_twitter;
	}

	@Override
	public int getDialogTitle() {
		return R.string.auth_over_twitter;
	}

	@Override
	public String getProviderName() {
		return "twitter";
	}
	
	@Override
	public void setOnlyLinkAccount(boolean onlyLink) {
		this.endpointUri = onlyLink ?  ENDPOINT_URI_LINK_ONLY : ENDPOINT_URI; 
	}	
	@Override
	public String getAuthUrl() {
		String authorizeUrl = null;
		
		try {
			String params[] = { "provider", getProviderName(), "platform", "android", "endpoint_uri", endpointUri };
			BMJsonReader json = new Session().requestPostData("/a/3/auth/external_url.json", params).getJsonReader();
    		// A missing reader or a reply that is not an object gives null.
    		if (null == json || !json.nextOnObjectStart()) return null;
    		
    		while (!json.nextOnObjectEnd()) {
    	        String fieldName = json.getCurrentName();
    	        json.nextToken();

    	        if ("url".equals(fieldName)) {
    	            authorizeUrl = json.getText();
    	        } else
    	        if ("oauth_params".equals(fieldName)) {
    	        	// Both oauth_params members are used later: the token to match against the
    	        	// redirect, and the secret to send in getAuthResult.
    	        	if (json.onObjectStart()) {
    	        		while (!json.nextOnObjectEnd()) {
    	        			String field2Name = json.getCurrentName();
    	        	        json.nextToken();
    	        	        if ("oauth_secret".equals(field2Name)) {
    	        	        	oauthSecret = json.getText();
    	        	        } else 
    	        	        if ("oauth_token".equals(field2Name)) {
    	        	        	oauthToken = json.getText();
    	        	        } else {
    	        	        	logger.debug("getAuthUrl(): Unknown tag: " + field2Name + "/" + fieldName);
    	        	        	json.skipChildren();
    	        	        }
    	        		}
    	        	}
    	        }
    	        else {
    	            logger.debug("getAuthUrl(): Unknown tag: " + fieldName);
    	            json.skipChildren();
    	        }
    	    }
    		json.close();
    		return authorizeUrl;
		} catch (DownloadDeniedException e) {
			logger.log(e);
    	} catch (IOException e) {
			logger.log(e);
		}
		
		return null;
	}

	@Override
	public AuthResult getAuthResult(String deviceUuid, Uri redirectUri) {
		String oauth_verifier = redirectUri.getQueryParameter("oauth_verifier");
		String ret_oauth_token = redirectUri.getQueryParameter("oauth_token");
		
		// Checks that the redirect belongs to the request started by getAuthUrl. A Java assert
		// executes only when assertions are enabled. Either way, the token sent below is the one
		// from the redirect, not the stored one.
		assert(oauthToken.equals(ret_oauth_token));

		try {
			String params[] = { 
					"provider", getProviderName(), 
					"key", "YOUR_API_KEY", 
					"identity", "ANDROID_FOR_LANVIVAN", 
					"uuid", deviceUuid,
					"provider_request_data[oauth_token]", ret_oauth_token,
					"provider_request_data[oauth_secret]", oauthSecret,
					"provider_request_data[oauth_verifier]", oauth_verifier,
					"lang", Settings.getLibraryLanguage()
			};
			BMJsonReader json = new Session().requestPostData("/a/3/auth/external_auth.json", params).getJsonReader();
			AuthResult authResult = AuthResult.readFrom(json);

			if (null != json) json.close();
			// Both provider fields are overwritten from the same reply, and each becomes null if
			// the reply lacks it.
			if (null != authResult) {
				providerToken = authResult.providerToken;
				providerSecret = authResult.providerSecret;
			}
			return authResult;
		} catch (DownloadDeniedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public String[] getLoginParams(String deviceUuid, String login, String password) {
		String params[] = { 
				"key", "YOUR_API_KEY", 
				"identity", "ANDROID_FOR_LANVIVAN", 
				"credential", login, 
				"uuid", deviceUuid,
				"password", password, 
				"client", "mobile",
				
				"provider", getProviderName(),
				"provider_token[token]", providerToken,
				"provider_token[secret]", providerSecret
		};
		return params;
	}

	@Override
	public String[] getRegistrationParams(String deviceUuid, String login, String password, String eMail, String phoneNumber, String verificationCode) {
		// Unlike SimpleAuth, phoneNumber and verificationCode are not among the registration keys.
		// The provider token and secret from getAuthResult are sent instead.
		String params[] = { 
				"application[key]", "YOUR_API_KEY", 
				"application[identity]", "ANDROID_FOR_LANVIVAN", 
				"application[uuid]", deviceUuid,
								
				"user[password]", password, 
				"user[login]", login, 
				"user[email]", eMail,
						
				"provider", getProviderName(),
				"provider_token[token]", providerToken,
				"provider_token[secret]", providerSecret,
				"lang", Settings.getLibraryLanguage()
		};
		
		return params;
	}

}
