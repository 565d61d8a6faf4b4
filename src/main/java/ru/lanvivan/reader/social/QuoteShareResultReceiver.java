/*
 * Receives the share outcome posted back by the marker-update service and turns it into a listener
 * call. The service packs the provider and marker UUID into the result bundle under its own keys,
 * and onReceiveResult unpacks them and picks onFail or onSuccess from the result code.
 */
package ru.lanvivan.reader.social;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import ru.lanvivan.reader.api3.ShareRequest;
import ru.lanvivan.reader.services.SendMarkerUpdatesService;

public class QuoteShareResultReceiver extends ResultReceiver {
	private static String TAG = QuoteShareResultReceiver.class.getSimpleName();

	private OnSharingComplete onSharingCompleteListener = null;

	public interface OnSharingComplete {
		public void onFail(ShareRequest.Provider provider);

		public void onSuccess(ShareRequest.Provider provider, String markerUUID);
	}

	/**
	 * Creates a new ResultReceive to receive results. Your
	 * {@link #onReceiveResult} method will be called from the thread running
	 * <var>handler</var> if given, or from an arbitrary thread if null.
	 * 
	 * @param handler
	 */
	public QuoteShareResultReceiver(Handler handler, OnSharingComplete listener) {
		// The handler decides which thread the listener callbacks run on.
		super(handler);
		assert (listener != null);
		this.onSharingCompleteListener = listener;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);

		ShareRequest.Provider provider = (ShareRequest.Provider) resultData
				.getSerializable(SendMarkerUpdatesService.SHARE_RESULT_PROVIDER);
		String markerUUID = resultData
				.getString(SendMarkerUpdatesService.SHARE_RESULT_MARKER_UUID);

		Log.v(TAG, "Received share result for " + provider + ": " + resultCode);

		// 403 maps to failure and Activity.RESULT_OK (-1) to success, with the UUID passed only on
		// success; any other code is only logged, so the listener hears nothing.
		if (resultCode == 403)
			onSharingCompleteListener.onFail(provider);
		else if (resultCode == Activity.RESULT_OK)
			onSharingCompleteListener.onSuccess(provider, markerUUID);
		else
			Log.e(TAG, "Unknown result code " + resultCode + " from SendMarkerUpdateService");
	}
}
