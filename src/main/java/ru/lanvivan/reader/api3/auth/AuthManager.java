/*
 * Holds the active auth strategy and runs login and registration as Task jobs that report through
 * callbacks. The strategy starts as SimpleAuth with mode SIMPLE. setAuthMode replaces it through
 * AuthFactory and updates the sharing preferences at the same time. Each async method overrides
 * perform to make the request and keep its result in a field of the task. onFinish then reads that
 * field to pick the callback arguments. A non-empty token is stored as the app's login
 * credentials; the registration flows also call app.getDocuments().
 */
package ru.lanvivan.reader.api3.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.network.Session;

public class AuthManager {

    private static final Logger logger = Logger.getLogger(AuthManager.class);

    protected final static String TAG = "AuthManager";
	
	/**
	 * Always an AbstractAuth subclass, because only this default and AuthFactory assign it. That
	 * is what makes the cast in getPhoneActivationCode hold.
	 */
	private IAuth auth = new SimpleAuth();
	private AuthMode mAuthMode = AuthMode.SIMPLE; 

    public interface OnAsyncLogInCallback {
        public void onAsyncLogInSuccess();
        public void onAsyncLogInError(final int code, String text);
    }

    public interface OnAsyncRegisterCallback {
        public void onAsyncRegisterComplete (boolean success, boolean hasToken, String action, String source, int code, String text);
    }

    private LanvivanApp app = LanvivanApp.getDefault();

	/**
	 * Succeeds only when a non-empty token comes back. On failure the callback gets the server
	 * code and message, or -1 and null when there was no result at all.
	 */
	public void asyncLogIn(final String login, final String token, Progressor progressor, final OnAsyncLogInCallback asyncLogInCallback) {
		Task task = new Task("LoginTask") {
			private RequestResult requestResult;

            @Override
            protected void onFinish(boolean result) {
                if (result)
                    asyncLogInCallback.onAsyncLogInSuccess();
                else {
                    if (requestResult != null)
                        asyncLogInCallback.onAsyncLogInError(requestResult.code, requestResult.message);
                    else
                        asyncLogInCallback.onAsyncLogInError(-1, null);
                }
            }

            @Override
			public boolean perform(Progressor progressor) {
				boolean result = false;

				String uuid = app.getDeviceUuid();
				requestResult = auth.getAuthorizationToken(uuid, login, token);

				if (requestResult != null) {
					if (requestResult.token != null && requestResult.token.length() > 0) {
						app.setLoginCredentials(requestResult.token, login);
						result = true;
					}
				}
				return result;
			}
		};
		task.launch(progressor);
	}

    /**
     * On success the callback reports hasToken false, with no action or source. On failure a
     * missing or empty message is replaced by the failed_registration string with code -1.
     */
    public void asyncRegister(final String login,
			final String token,
			final String email,
			final String phone,
			final String userAgreementVersion,
			Progressor progressor, final String activCode, final OnAsyncRegisterCallback asyncRegisterCallback) {
		Task task = new Task("RegisterTask") {
			private RequestResult requestResult;

            @Override
            protected void onFinish(boolean result) {
                if (result)
                    asyncRegisterCallback.onAsyncRegisterComplete(true, false, null, null,-1, null);
                else {
                    if (requestResult != null && requestResult.message != null && requestResult.message.length()>0)
                        asyncRegisterCallback.onAsyncRegisterComplete(false, false, null, null,requestResult.code, requestResult.message);
                    else
                        asyncRegisterCallback.onAsyncRegisterComplete(false, false, null, null,-1, app.getString(R.string.failed_registration));
                }
            }

            @Override
			public boolean perform(Progressor progressor) {
				boolean result = false;
				String uuid = app.getDeviceUuid();
				requestResult = auth.register(uuid, login, token, email, phone, activCode);

				if (requestResult != null) {
					if (requestResult.token != null && requestResult.token.length() > 0) {
						app.setLoginCredentials(requestResult.token, login);
						String loading = app.getString(R.string.loading);
						// The progressor is told 30% is done before the document list is loaded.
						progressor.onProgress(.3f, loading);
						app.getDocuments();
						result = true;
					}
				}
				return result;
			}
		};

		task.launch(progressor);
	}

    public void asyncRegisterLogin(final String credential, final String password, final String code,
                               Progressor progressor, final OnAsyncRegisterCallback asyncRegisterCallback) {
        Task task = new Task("RegisterLoginTask") {
            private RegisterLoginRequest.Result requestResult;
            boolean isTokenObtained = false;

            @Override
            public boolean perform(Progressor progressor) {
                // Starts as true, so a result that is non-null and marked success but has no token
                // still counts as success, with isTokenObtained left false.
                boolean result = true;
                String uuid = app.getDeviceUuid();
                requestResult = RegisterLoginRequest.registerLoginEntrance(new Session(), credential, password, code);

                if (requestResult != null && !TextUtils.isEmpty(requestResult.token)) {
                    String loading = app.getString(R.string.loading);
                    progressor.onProgress(.3f, loading);
                    app.setLoginCredentials(requestResult.token, credential);
                    app.getDocuments();
                    isTokenObtained = true;

                } else if (requestResult == null || !requestResult.success) {
                    result = false; // saving or email or phone error
                }
                return result;
            }

            private String getToken(String tokenJson) {
                try {
                    JSONObject json = new JSONObject(tokenJson);
                    json.optString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return tokenJson;
            }

            @Override
            protected void onFinish(boolean result) {
                if (result) {
                    // requestResult is non-null here, because a null result always makes perform
                    // return false.
                    asyncRegisterCallback.onAsyncRegisterComplete(true, isTokenObtained, requestResult.action, requestResult.source, -1, null);
                } else {
                    if (requestResult != null && requestResult.message != null && requestResult.message.length() > 0) {
                        asyncRegisterCallback.onAsyncRegisterComplete(false, false, null, null, requestResult.code, requestResult.message);
                    }
                    else {
                        // This path reports code 0, while the same fallback in asyncRegister uses
                        // -1.
                        asyncRegisterCallback.onAsyncRegisterComplete(false, false, null, null, 0, app.getString(R.string.failed_registration));
                    }
                }
            }
        };

        task.launch(progressor);
    }

    /**
     * Авторизация через браузер
     */
	public AuthResult authSecondStep(Uri uri) {
        // Accepts only a link_accounts or social_auth host whose last path segment equals the
        // current provider's name. Any other URI is logged and gives null.
        String host = uri.getHost();
        if ("link_accounts".equals(host) || "social_auth".equals(host)) {
            String provider = uri.getLastPathSegment();
            if (auth.getProviderName().equals(provider)) {
                String uuid = app.getDeviceUuid();
                return auth.getAuthResult(uuid, uri);
            }
        }
        logger.debug("authSecondStep(): Unknown uri: " + uri);
        return null;
	}

    public void callAuthProviderForm(Activity activity) {
        // A null or empty URL does nothing; otherwise the URL is opened with an ACTION_VIEW
        // intent.
        String url = auth.getAuthUrl();
        if (url != null && url.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            activity.startActivity(intent);
        }
    }

	public AuthMode getAuthMode() {
		return mAuthMode;
	}
	public int getDialogTitle() {
        return auth.getDialogTitle();
	}
	public int getProviderIcon() {
        return auth.getProviderIcon();
	}
	
	public void setAuthMode(AuthMode mode) {
		setAuthMode(mode, false);
	}
	
	/**
	 * If the factory throws, the error is logged and auth, mAuthMode and the preferences all stay
	 * as they were. For SIMPLE both sharing preferences become -1. For FACEBOOK the values are (1,
	 * -1).
	 */
	public void setAuthMode(AuthMode mode, boolean onlyLinkAccount) {
		try {
			auth = AuthFactory.getAuth(mode);
			auth.setOnlyLinkAccount(onlyLinkAccount);
			mAuthMode = mode;
			int fbPref = mode == AuthMode.FACEBOOK ? 1 : -1;
			int twPref = mode == AuthMode.TWITTER ? 1 : -1;
			setSharedPreferences(fbPref, twPref);
		} catch (IllegalArgumentException e) {
			logger.error(mode.name() + " is not a valid auth alghoritm");
		}
	}

	private void setSharedPreferences(int fbPref, int twPref) {
		Settings.setSharingPref(fbPref, twPref);
	}
	
	public void resetAuthMode() {
		setAuthMode(AuthMode.SIMPLE);
	}
	
	/**
	 * The cast does not fail, since every auth this class holds extends AbstractAuth.
	 */
	public RequestResult getPhoneActivationCode(String phone) {
		return ((AbstractAuth)auth).getPhoneActivationCode(phone);
	}
}
