/*
 * Static helpers that drive the two stages of social-network sign-in through the app-wide
 * AuthManager. linkSocialNetworkProfile selects the auth mode and opens the provider's form;
 * doSecondStageOauth later completes the exchange from the returned Uri and stores the token in
 * Settings.
 */
package ru.lanvivan.reader.social;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.api3.ShareRequest;
import ru.lanvivan.reader.api3.auth.AuthManager;
import ru.lanvivan.reader.api3.auth.AuthMode;
import ru.lanvivan.reader.api3.auth.AuthResult;
import ru.lanvivan.reader.general.Settings;

public class SocialNetworkUtils {
	private static final String TAG = "SocialNetworkUtils";

	public static void linkSocialNetworkProfile(Activity source, ShareRequest.Provider provider) {
		AuthManager authManager = LanvivanApp.getDefault().getAuthManager();
		switch (provider) {
		case FACEBOOK:
			authManager.setAuthMode(AuthMode.FACEBOOK, true);
			break;
		case TWITTER:
			authManager.setAuthMode(AuthMode.TWITTER, true);
			break;
		// Other providers leave the current auth mode unchanged, yet the form below is still
		// opened.
		default:
			break;
		}
		authManager.callAuthProviderForm(source);
	}

	public static void doSecondStageOauth(final Uri uri) {
		final AuthManager authManager = LanvivanApp.getDefault().getAuthManager();
		new Task() {
			private AuthResult authResult = null;

			@Override
			public boolean perform(Progressor progressor) {
				authResult = authManager.authSecondStep(uri);
				return (authResult != null);
			}

			@Override
			protected void onFinish(boolean succeed) {
				super.onFinish(succeed);
				// Success is judged from the stored result rather than the succeed flag, and the
				// token is saved only when both the result and its token are non-null.
				if (authResult != null && authResult.token != null) {
					Settings.setToken(authResult.token);
					Log.v(TAG, "Second stage oauth finished successfully");
				} else {
					Log.v(TAG, "Second stage oauth failed");
				}
			}
		}.launch();
	}
}
