/*
 * Shared network logic behind the auth implementations: getting an auth token, registering,
 * logging in through the entrance endpoint and requesting a phone activation code. Each call posts
 * to a fixed path with a new Session and reads a RequestResult from the response's JSON reader. It
 * returns null when the download is denied or reading fails with an IOException.
 */
package ru.lanvivan.reader.api3.auth;

import java.io.IOException;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.util.DownloadDeniedException;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.network.Session;

public abstract class AbstractAuth implements IAuth {
	/**
	 * The login parameters come from getLoginParams. If the body yields no RequestResult but the
	 * transport reported an error, a RequestResult is built from that error's code and message, so
	 * callers still get a reason.
	 */
	public RequestResult getAuthorizationToken(
			String uuid, 
			String login,
			String password) {

		RequestResult authToken = null;
		try {

            String[] params = getLoginParams(uuid, login, password);

			Session.RequestResponse response = new Session().requestPostData("/a/3/u/auth_token.json",
					params);

			BMJsonReader reader = response.getJsonReader();

            authToken = RequestResult.readFrom(reader);
            if (reader != null) reader.close();

            if (authToken == null && response.error != null) {
                authToken = new RequestResult();
                authToken.code = response.error.code;
                authToken.message = response.error.message;
            }
		} catch (DownloadDeniedException e) {
			return null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
		return authToken;
	}

	/**
	 * Unlike getAuthorizationToken, no fallback is built from response.error, so the result can be
	 * null after a failed request.
	 */
	public RequestResult register(String uuid, String login, String token, String email, String phone, String activCode) {
		RequestResult authToken = null;
		try {

			String[] params = getRegistrationParams(uuid, login, token, email, phone, activCode);
			
			BMJsonReader reader = new Session().requestPostData(
					"/a/3/u/register.json", params).getJsonReader();

			authToken = RequestResult.readFrom(reader);

			if (reader != null) reader.close();
		} catch (DownloadDeniedException e) {
			return null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
		return authToken;
	}

    public RequestResult registerLogin(String login, String password, String code) {
        RequestResult authToken = null;
        try {

            String[] params = getRegistrationParams(login, password, code);

            BMJsonReader reader = new Session().requestPostData(
                    "/a/3/u/entrance.json", params).getJsonReader();

            authToken = RequestResult.readFrom(reader);

            if (reader != null) reader.close();
        } catch (DownloadDeniedException e) {
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
        return authToken;
    }

    /**
     * Builds twelve entries, six name/value pairs, using bracketed names that group user fields
     * and application fields. The application UUID is the device UUID read at call time.
     */
    private static String[] getRegistrationParams(final String credential, final String password, final String code) {
        final String[] params = new String[12];
        params[0] = "user[credential]";
        params[1] = credential;
        params[2] = "user[password]";
        params[3] = password;
        params[4] = "user[code]";
        params[5] = code;
        params[6] = "application[key]";
        params[7] = "YOUR_API_KEY";
        params[8] = "application[identity]";
        params[9] = "ANDROID_FOR_LANVIVAN";
        params[10] = "application[uuid]";
        params[11] = LanvivanApp.getDefault().getDeviceUuid();
        return params;
    }


	/**
	 * Ignores the flag here; AuthManager calls it after each successful mode switch.
	 */
	public void setOnlyLinkAccount(boolean value) {

	}

    public RequestResult getPhoneActivationCode(String phone) {
        RequestResult result = null;
        try {
            String[] params = getPhoneRegistrationParams(phone);

            BMJsonReader reader = new Session().requestPostData(
                    "/a/3/u/send_activation_code.json", params).getJsonReader();

            result = RequestResult.readFrom(reader);

            if (reader != null) reader.close();
        } catch (DownloadDeniedException e) {
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * A single pair with the phone number sent as "credential".
     */
    public String[] getPhoneRegistrationParams(String phone) {
        final String[] params = new String[2];
        params[0] = "credential";
        params[1] = phone;
        return params;
    }
}
