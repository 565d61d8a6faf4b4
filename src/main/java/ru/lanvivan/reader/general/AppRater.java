/*
 * Decides, at most once per process, whether to show the rating dialog. Each first call adds one
 * to a stored launch count. If the app's version name differs from the stored one, it records the
 * new name, clears the review-complete flag and resets the counters. The dialog appears only for a
 * user with a token and no completed review, when more than a week has passed since the last reset
 * or the count has reached 15. Showing it resets the counters again. All state except the two
 * static flags lives in Settings preferences.
 */
package ru.lanvivan.reader.general;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import ru.lanvivan.reader.dialogs.RaterDialog;

public class AppRater {

	private static final String TAG = "AppRater";
	/**
	 * Seven days in milliseconds, 604,800,000, which fits in an int.
	 */
	private static final int DELAY_MILLIS = 24*60*60*1000*7;
	private static final int DELAY_TIMES = 15;
	/**
	 * Process-wide guard: later init calls do nothing until the process restarts.
	 */
	private static boolean called = false;
	/**
	 * True once a version change is seen in this process; passed to RaterDialog.
	 */
	private static boolean newVersion;

	public static void init(Context context) {
		if (!called) {
			Log.d(TAG, "init");
			long time = getCurrentTime();
			// The stored count goes up before the version check, so even a launch that resets the
			// counters is written first.
			int count = getCurrentCount() + 1;
			updateCount(context, count);

			String currentVersion = getVersion(context);
			if (isNewVersion(currentVersion)) {
				Settings.setStringPreference(Settings.PREF_FLAG_LAST_REVIEWED_VERSION, currentVersion);
				Settings.setBooleanPreference(Settings.PREF_FLAG_REVIEW_COMPLETE, false);
				resetCounters(context, time, count);
				// After a version change, count is 0 and last time equals now, so time - lastTime
				// is 0. Neither check passes, and no dialog shows on that launch.
				count = 0;
				newVersion = true;
			}
			Log.v(TAG, "isUserLoggedIn " + isUserLoggedIn() + " checkTimer " + checkTimer(time) + " checkCountDown " + checkCountDown(count) + "(" + count + ")" + " isRated "+ isRated());
			// Example: with 14 launches stored, this launch makes count 15, and checkCountDown(15)
			// is true.
			if (isUserLoggedIn() && (checkTimer(time) || checkCountDown(count)) && !isRated()) {
				showReviewDialog(context);
				// Sets last time to now and the stored count to 0, restarting both thresholds.
				resetCounters(context, time, count);
			}
			called = true;
		}
	}

	private static boolean isNewVersion(String currentVersion) {
		boolean result = false;
		String lastVersion = Settings.getStringPreference(Settings.PREF_FLAG_LAST_REVIEWED_VERSION);
		// A null or empty version name, as getVersion returns on lookup failure, never counts as
		// new.
		if (!TextUtils.isEmpty(currentVersion)) {
			Log.i(TAG, "isNewVersion " + !currentVersion.equals(lastVersion) +" currentVersion " + currentVersion +" lastRatedVersion " + lastVersion);
			result = !currentVersion.equals(lastVersion);
		}
		return result;
	}

	private static boolean isRated() {
		Log.e(TAG, "isRated " + Settings.getBooleanPreference(Settings.PREF_FLAG_REVIEW_COMPLETE, false));
		return Settings.getBooleanPreference(Settings.PREF_FLAG_REVIEW_COMPLETE, false);
	}

	private static boolean isUserLoggedIn() {
		return Settings.getToken() != null;
	}

	private static boolean checkCountDown(int count) {
		return count >= DELAY_TIMES;
	}

	private static boolean checkTimer(long time) {
		long lastTime = getLastTime();
		// Strictly greater, so exactly seven days since the last reset does not trigger.
		return time - lastTime > DELAY_MILLIS;
	}

	private static int getCurrentCount() {
		return Settings.getIntPreference(Settings.REVIEW_DIALOG_SHOWN_COUNT, 0);
	}

	private static void resetCounters(Context context, long time, int count) {
		Log.v(TAG, "resetCounters");
		updateLastTime(time);
		updateCount(context, 0);
	}

	private static void updateCount(Context context, int count) {
		Log.v(TAG, "updateCount");
		Settings.setIntPreference(Settings.REVIEW_DIALOG_SHOWN_COUNT, count);
	}

	private static void updateLastTime(long time) {
		Settings.setLongPreference(Settings.REVIEW_DIALOG_SHOWN_LAST_TIME, time);
	}

	private static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	private static long getLastTime() {
		return Settings.getLongPreference(Settings.REVIEW_DIALOG_SHOWN_LAST_TIME);
	}

	private static void showReviewDialog(Context context) {
		Log.i(TAG, "show dialog");
		RaterDialog raterDialog = new RaterDialog(context, newVersion);
		raterDialog.show();
	}

	private static String getVersion(Context context) {
		String version = null;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName is the user-visible version string; a missing package leaves the result
			// null.
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

}
