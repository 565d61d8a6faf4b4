/*
 * Start-up screen that initialises the app in a named Task with the stored login and token, then
 * routes the user and closes itself. When the task finishes and the intent counts as coming from
 * the launcher, it opens CurrentBooks if both credentials exist and MainScreen otherwise. It also
 * records a landed event at most once per 30 minutes. When the network is up and the user is
 * logged in, it sets up in-app billing, queries the inventory and logs whether each purchase's
 * signature verifies.
 */
package ru.lanvivan.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

import ru.lanvivan.lib.util.NetworkUtils;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.billing.Security;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.mixpanel.MixpanelEvent;
import ru.lanvivan.reader.mixpanel.MixpanelTracker;
import ru.lanvivan.reader.screens.CurrentBooks;
import ru.lanvivan.reader.screens.MainScreen;

public class LoaderScreen extends Activity {
	public static final String EXTRA_FROM_LAUNCHER = "fromLauncher";
	private static final Logger logger = Logger.getLogger(LoaderScreen.class);

	private static final long LANDED_TRACKING_DELAY = 30 * DateUtils.MINUTE_IN_MILLIS;
	private OpenIabHelper iabHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loader_screen);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both values are read before the Task starts and are captured as finals by its callbacks.
		final String login = Settings.getLogin();
		final String token = Settings.getToken();

		logger.debug("init() login: " + login);

		new Task("InitTask") {
			@Override
			public boolean perform(Progressor progressor) {
				LanvivanApp.getDefault().init(login, token);
				// TODO: remove this delay!
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			protected void onFinish(boolean succeeded) {
				// A missing extra defaults to true, so only an intent that sets it to false skips
				// the redirect; the screen finishes in either case.
				if (getIntent().getBooleanExtra(EXTRA_FROM_LAUNCHER, true)) {
					final Intent intent;
					// A missing login or token counts as not logged in.
					if(login == null || token == null) {
						trackUserLanded(false);
						intent = new Intent(LoaderScreen.this, MainScreen.class);
					} else {
						trackUserLanded(true);
						intent = new Intent(LoaderScreen.this, CurrentBooks.class);
					}
					startActivity(intent);
				}
				logger.debug("LoaderScreen finished");
				finish();
			}
		}.launch(new Progressor() {
			@Override
			public void onProgress(float rawProgress, String message) {
				logger.debug(message);
			}
		});
		// Purchases are checked only with a network connection and a logged-in session.
		if (NetworkUtils.isNetworkAvailable(this) && LanvivanApp.getDefault().isLoggedIn()) {
			sendPurchasesInfo();
		}
	}

	protected void sendPurchasesInfo() {
		OpenIabHelper.Options options = new OpenIabHelper.Options();
		options.verifyMode = 1;
		options.checkInventory = false;
		iabHelper = new OpenIabHelper(this, options);
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// The inventory query starts only from the setup callback, once billing setup has
				// finished.
				iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						if (result.isFailure()) {
							return;
						}
						for (Purchase purchase : inv.getAllPurchases()) {
							final String signaturedData = purchase.getOriginalJson();
							if (signaturedData != null) {
								// The verification result is only logged; nothing else uses it.
								boolean isValid = Security.verify(signaturedData, purchase.getSignature());
								Log.d("sendPurchasesInfo", "isValid " + isValid + " purchase: " + purchase.getSku());
							}
						}
					}
				});
			}
		});
	}

	private void trackUserLanded(boolean logged) {
		final long now = System.currentTimeMillis();
		final long lastTimeLanded = Settings.getLongPreference(Settings.PREF_LAST_TIME_LANDED, 0);
		// Example: with the last tracked landing 20 minutes ago, 20 < 30, so nothing is sent and
		// the stored time stays, so the window counts from the last tracked event.
		if (now - lastTimeLanded > LANDED_TRACKING_DELAY) {
			MixpanelTracker.getInstance(this).trackEvent(new MixpanelEvent.UserLanded(logged));
			Settings.setLongPreference(Settings.PREF_LAST_TIME_LANDED, now);
		}
	}
}
