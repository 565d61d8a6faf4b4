package ru.lanvivan.reader.api3.auth;

import android.net.Uri;

/**
 * Interface for authorization on BMServer
 */
public interface IAuth {
	/**
	 * @return resource id of the dialog title
	 */
	int getDialogTitle();
	
	/**
	 * @return name of external auth provider e.g. twitter, facebook etc.
	 */
	String getProviderName();
	
	
	/**
	 * @return resource id of provider icon
	 */
	int getProviderIcon();
	
	void setOnlyLinkAccount(boolean onlyLink);
	/**
	 * Get auth url to show in browser
	 * @return url to open
	 */
	String getAuthUrl();
	
	/**
	 * Request access token on BMServer
	 * @param deviceUuid uuid of device
	 * @param login login or email
	 * @param password password
	 * @return data for sending access token
	 */
	RequestResult getAuthorizationToken(String deviceUuid, String login, String password);
    
    
    /**
     * Acquire authorization result
     * @param deviceUuid device serial
     * @param uri url on which server redirected at the end of authorization
     * @return prepared authorization data
     */
	AuthResult getAuthResult(String deviceUuid, Uri uri);
    
    /**
     * Return params used for login method
     */
    String[] getLoginParams(String deviceUuid, String login, String password); 
        
    /**
     * @return params for registration request
     */
    String[] getRegistrationParams(String deviceUuid, String login, String password, String eMail, String phoneNumber, String verificationCode);
	
	RequestResult register(String deviceUuid, String login, String password, String eMail, String phoneNumber, String verificationCode);
}
