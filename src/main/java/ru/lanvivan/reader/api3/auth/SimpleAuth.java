/*
 * Plain login and password authentication with no external provider. The icon and title ids are 0,
 * and getAuthUrl and getAuthResult return null. Its login params carry only the app, device and
 * user credentials. Registration also sends the phone number, the activation code and the library
 * language.
 */
package ru.lanvivan.reader.api3.auth;

import android.net.Uri;

import ru.lanvivan.reader.general.Settings;

public class SimpleAuth extends AbstractAuth {

	@Override
	public int getProviderIcon() {
		return 0;
	}

	@Override
	public int getDialogTitle() {
		return 0;
	}

	@Override
	public String getProviderName() {
		return "simple_auth";
	}

	@Override
	public String getAuthUrl() {
		return null;
	}

	@Override
	public AuthResult getAuthResult(String deviceUuid, Uri redirectUri) {
		return null;
	}

	@Override
	public String[] getLoginParams(String uuid, String login, String password) {
		// Same keys as the provider classes' login params, without the provider and provider_token
		// entries.
		String params[] = { 
				"key", "YOUR_API_KEY", 
				"identity", "ANDROID_FOR_LANVIVAN", 
				"credential", login, 
				"uuid", uuid,
				"password", password, 
				"client", "mobile"
		};
		return params;
	}

	@Override
	public String[] getRegistrationParams(String deviceUuid, String login, String password, String eMail, String phoneNumber, String activationCode) {
		String params[] = { 
				"application[key]", "YOUR_API_KEY", 
				"application[identity]", "ANDROID_FOR_LANVIVAN", 
				"application[uuid]", deviceUuid,

				"user[password]", password, 
				"user[login]", login, 
				"user[email]", eMail,
				"user[phone_number]", phoneNumber,
				"user[activation_code]",activationCode,
				
				"lang", Settings.getLibraryLanguage()
		};
		
		return params;
	}
}
