package ru.lanvivan.reader.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.api3.ShareRequest;
import ru.lanvivan.reader.api3.marker.MarkerCreateRequest;
import ru.lanvivan.reader.api3.marker.MarkerDeleteRequest;
import ru.lanvivan.reader.api3.marker.MarkerEditRequest;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.data.MarkerUpdate;
import ru.lanvivan.reader.db.BMContract;
import ru.lanvivan.reader.db.BMDatabase;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.network.RequestError;
import ru.lanvivan.receiver.ConnectivityChangedReceiver;

/**
 * Service to send marker updates (create, edit, delete).
 */
public class SendMarkerUpdatesService extends IntentService {

    private static final Logger logger = Logger.getLogger(SendMarkerUpdatesService.class);

    /** Interval at which to retry sending queued updates. */
    public static long UPDATE_RETRY_INTERVAL = 15 * 60 * 1000; // 15 mins

    /** Action to send when a retry of sending queued updates needs to be performed. */
    public static String RETRY_QUEUED_UPDATES_ACTION = "ru.lanvivan.reader.retry_queued_marker_updates";

    /** Name for logging purposes. */
    protected static String TAG = "ReadProgressUpdateService";

    /** Extra for Intent: marker that is to be sent in the request. */
    public static final String EXTRA_MARKER = "ru.lanvivan.reader.services.ReadingProgressUpdateService.extra_marker";
    /** Extra for Intent: if present, marker is to be deleted. */
    public static final String EXTRA_DELETE_MARKER = "ru.lanvivan.reader.services.ReadingProgressUpdateService.extra_delete_marker";

    /** Extra for Intent: if <code>true</code>, queued updates are sent. */
    public static final String EXTRA_FORCE_REFRESH = "ru.lanvivan.reader.services.ReadingProgressUpdateService.extra_force_refresh";

    /** Extra for Intent: if <code>true</code>, marker is to be shared to facebook. */
    public static final String EXTRA_SHARE_MARKER_TO_FB = "ru.lanvivan.reader.services.ReadingProgressUpdateService.extra_share_to_fb";
    /** Extra for Intent: if <code>true</code>, marker is to be shared to twitter. */
    public static final String EXTRA_SHARE_MARKER_TO_TWITTER = "ru.lanvivan.reader.services.ReadingProgressUpdateService.extra_share_to_twitter";

    /** Extra for Intent: result receiver. Data returned: ShareRequest.Provider
     *    SHARE_RESULT_PROVIDER, String uuid SHARE_RESULT_MARKER_UUID */
    public static final String EXTRA_SHARE_RESULT_RECEIVER = "ru.lanvivan.reader.services.ReadingProgressUpdateService.extra_share_result_receiver";
    /** Provider that was used in sharing */
    public static final String SHARE_RESULT_PROVIDER = "ru.lanvivan.reader.services.ReadingProgressUpdateService.share_result_provider";
    /** Extra for Intent: marker uuid shared */
    public static final String SHARE_RESULT_MARKER_UUID = "ru.lanvivan.reader.services.ReadingProgressUpdateService.share_result_marker_uuid";

    /** Broadcast that is sent when markers in the database are changed. */
    public static final String MARKER_DB_UPDATED_ACTION = "ru.lanvivan.reader.services.ReadingProgressUpdateService.marker_db_updated";

    /** Database. */
    protected BMDatabase db;
    /** Connectivity Manager. */
    protected ConnectivityManager cm;
    /** Alarm manager. Used for scheduling retry of synchronizing updates with server. */
    protected AlarmManager alarmManager;
    /** Intent to send when a retry of queued update sending needs to be performed. */
    protected PendingIntent retryQueuedUpdatesPendingIntent;


    /**
     * TAG names the IntentService worker thread.
     */
    public SendMarkerUpdatesService() {
        super(TAG);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        db = LanvivanApp.getDefault().getDatabase();

        Intent retryQueuedUpdatesIntent = new Intent(RETRY_QUEUED_UPDATES_ACTION);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every create.
        // Later set() and cancel() calls therefore act on one alarm, and set() replaces any
        // earlier one.
        retryQueuedUpdatesPendingIntent = PendingIntent.getBroadcast(this, 0,
                retryQueuedUpdatesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The marker may be absent, as for force-refresh or retry intents. Then only the queue is
        // handled, and addToQueue does nothing.
        Marker marker = (Marker) intent.getSerializableExtra(EXTRA_MARKER);
        if (marker != null) {
            /* New markers get a temporary uuid until the server assigns one. */
            if (TextUtils.isEmpty(marker.uuid)) {
                // A temporary uuid makes sendMarkerUpdate issue a create request instead of an
                // edit.
                marker.uuid = Marker.generateTemporaryUuid();
            }

            if (intent.hasExtra(EXTRA_DELETE_MARKER)) {
                marker.setRemoved();
            }
        }

        boolean isUpdateForced = false;

        // In the foreground, sync is always allowed. In the background, API 14+ requires a
        // connected network, and older versions follow the background data setting.
        boolean isInBackgroundMode = Settings.getIsAppInBackground();
        boolean isBackgroundSyncAllowed = !isInBackgroundMode;

        if (isInBackgroundMode) {
            if (Build.VERSION.SDK_INT >= 14) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                isBackgroundSyncAllowed = (info != null && info.isConnected());
            } else {
                isBackgroundSyncAllowed = cm.getBackgroundDataSetting();
            }
        }

        // The marker is stored and queued locally; the connectivity receiver sends it once a
        // network connects.
        if (!isBackgroundSyncAllowed) {
            getPackageManager().setComponentEnabledSetting(new ComponentName(this, ConnectivityChangedReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            addToQueue(marker);
            return;
        }

        /* Check whether network connection was established. */
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean networkConnectionEstablished = info != null && info.isConnectedOrConnecting();

        // Offline, the timed retry is replaced by the connectivity receiver, which is enabled
        // here. The queue waits for that receiver.
        if (!networkConnectionEstablished) {
            /* No network connection; some updates may have to be sent later. */

            /* Don't do retries anymore. */
            alarmManager.cancel(retryQueuedUpdatesPendingIntent);

            /* Enable the broadcast receiver for network connect/disconnect events. */
            PackageManager pm = getPackageManager();
            ComponentName receiver = new ComponentName(this, ConnectivityChangedReceiver.class);
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

            addToQueue(marker);
        } else {
            // A forced refresh only flushes the queue. A marker passed in the same intent is
            // neither sent nor queued.
            isUpdateForced = intent.getBooleanExtra(EXTRA_FORCE_REFRESH, false);

            if (isUpdateForced) {
                sendQueuedMarkerUpdates();
            } else if (marker != null) {
                boolean shareToFacebook = intent.getBooleanExtra(EXTRA_SHARE_MARKER_TO_FB, false);
                boolean shareToTwitter = intent.getBooleanExtra(EXTRA_SHARE_MARKER_TO_TWITTER, false);
                ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_SHARE_RESULT_RECEIVER);

                doMarkerUpdates(marker, shareToFacebook, shareToTwitter, resultReceiver);
            }
            /* else: do nothing for now. */
        }
    }

    /**
     * Do marker creation, edition, deletion.
     */
    protected void doMarkerUpdates(Marker marker, boolean shareToFacebook, boolean shareToTwitter, ResultReceiver resultReceiver) {
        // If the send fails, the marker is queued. The flush that follows tries it again at once
        // and schedules the alarm if it still fails.
        boolean reportSuccess = sendMarkerUpdateAndUpdateTheDB(
                new MarkerUpdate(marker),
                shareToFacebook, shareToTwitter, resultReceiver);
        if (!reportSuccess) {
            addToQueue(marker);
        }
        sendQueuedMarkerUpdates();
    }

    /**
     * Send queued marker updates to web service.
     */
    private void sendQueuedMarkerUpdates() {
        // Each queued update is sent once. Sent ones are removed from the table, failed ones
        // remain.
        Cursor cursor = db.queryMarkerUpdates(null, null, null);
        try {
            while (cursor.moveToNext()) {
                MarkerUpdate mu = BMDatabase.markerUpdateFromCursor(cursor);
                sendMarkerUpdateAndUpdateTheDB(mu, false, false, null);
            }

            // Any remaining rows set a single alarm UPDATE_RETRY_INTERVAL ahead (15 * 60 * 1000 =
            // 900000 ms). ELAPSED_REALTIME does not wake the device. With no rows left, the alarm
            // is cancelled.
            cursor.requery();
            if (cursor.getCount() > 0) {
                /* There are still some queued marker updates; schedule update retry. */
                long triggerAtMillis = SystemClock.elapsedRealtime() + UPDATE_RETRY_INTERVAL;

                alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        triggerAtMillis,
                        retryQueuedUpdatesPendingIntent);
                // The alarm's broadcast reaches ConnectivityChangedReceiver only while it is enabled.
                getPackageManager().setComponentEnabledSetting(new ComponentName(this, ConnectivityChangedReceiver.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            } else {
                /* All queued marker updates have been sent successfully
                 *  -> don't schedule retries anymore. */
                alarmManager.cancel(retryQueuedUpdatesPendingIntent);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Add marker updates to the queue. Notify listeners about marker db update.
     *
     * @param marker marker to queue
     * @return <code>true</code> if the marker update was queued
     */
    private boolean addToQueue(Marker marker) {
        // The local marker table changes before the server is contacted: removed markers are
        // deleted, others stored, then an update record is added. Returns false for a null marker
        // or any database error, which is logged.
        boolean ok = false;
        if (marker != null) {
            try {
                if (marker.isRemoved()) {
                    db.deleteMarker(marker);
                } else {
                    db.insertOrReplaceMarker(marker);
                }

                db.insertMarkerUpdate(new MarkerUpdate(marker));
                sendMarkersDbChangedBroadcast();
                ok = true;
            } catch (Exception ex) {
                logger.error("Queuing marker update for " + marker.itemUuid + " failed.", ex);
            }
        }
        return ok;
    }

    /**
     * Send marker update to web service and reflect the result in the database.
     *
     * @param mu marker update
     * @param sendToFacebook share the marker to facebook after sending
     * @param sendToTwitter share the marker to twitter after sending
     * @param resultReceiver receiver of the sharing results, may be <code>null</code>
     * @return <code>true</code> if the sending was successful
     */
    private boolean sendMarkerUpdateAndUpdateTheDB(MarkerUpdate mu,
            boolean sendToFacebook, boolean sendToTwitter,
            ResultReceiver resultReceiver) {
        // The local row is deleted before the request, so listeners see the removal even if it
        // fails. The update record is kept until the server confirms.
        if (mu.isRemoved) {
            db.deleteMarkerByUuid(mu.markerUuid);
            sendMarkersDbChangedBroadcast();

            if (Marker.isUuidTemporary(mu.markerUuid)) {
                // Never created on the server: dropping its queued updates, the create among
                // them, is the whole delete.
                Cursor queued = db.queryMarkerUpdates(BMContract.MarkerUpdate.COLUMN_NAME_MARKER_UUID + "=?", new String[]{mu.markerUuid}, null);
                try {
                    while (queued.moveToNext()) {
                        db.deleteMarkerUpdate(BMDatabase.markerUpdateFromCursor(queued));
                    }
                } finally {
                    queued.close();
                }
                return true;
            }
            boolean ok = sendMarkerDelete(mu);
            if (ok) {
                db.deleteMarkerUpdate(mu);
                return true;
            }
        } else {
            // On success the server's marker is stored. A temporary-uuid row is then deleted,
            // since the server marker carries a different uuid. Sharing happens only after a
            // successful send and uses the server uuid.
            Marker newMarker = sendMarkerUpdate(mu);
            if (newMarker != null) {
                db.insertOrReplaceMarker(newMarker);
                sendMarkersDbChangedBroadcast();

                if (Marker.isUuidTemporary(mu.markerUuid)) {
                    db.deleteMarkerByUuid(mu.markerUuid);
                }
                db.deleteMarkerUpdate(mu);
                if (sendToFacebook) {
                    shareMarker(ShareRequest.Provider.FACEBOOK, newMarker.uuid, resultReceiver);
                }
                if (sendToTwitter) {
                    shareMarker(ShareRequest.Provider.TWITTER, newMarker.uuid, resultReceiver);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Send intent to notify listeners about changes in the database.
     */
    private void sendMarkersDbChangedBroadcast() {
        Intent intent = new Intent(MARKER_DB_UPDATED_ACTION);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns false on failure, on any exception, and for updates not marked removed.
     */
    private boolean sendMarkerDelete(MarkerUpdate markerUpdate) {
        boolean ok = false;
        try {
            if (markerUpdate.isRemoved) {
                ok = MarkerDeleteRequest.perform(markerUpdate.markerUuid);
            }
        } catch (Exception ex) {
            logger.error("Failed to send marker update " + markerUpdate.toString(),
                    ex);
        }
        return ok;
    }

    /**
     * Returns null on failure. A temporary uuid means create, otherwise edit.
     */
    private Marker sendMarkerUpdate(MarkerUpdate markerUpdate) {
        Marker marker = null;
        try {
            if (Marker.isUuidTemporary(markerUpdate.markerUuid)) {
                marker = MarkerCreateRequest.perform(markerUpdate);
            } else {
                marker = MarkerEditRequest.perform(markerUpdate);
            }
        } catch (Exception ex) {
            logger.error("Failed to send marker update "
                    + markerUpdate.toString(), ex);
        }
        return marker;
    }

    /**
     * The receiver gets the provider and marker uuid. A RequestError passes its code as the result
     * code, success passes RESULT_OK, and other exceptions send nothing.
     */
    private void shareMarker(ShareRequest.Provider provider, String markerUuid, ResultReceiver resultReceiver) {
        Bundle result = new Bundle();
        result.putSerializable(SHARE_RESULT_PROVIDER, provider);
        result.putString(SHARE_RESULT_MARKER_UUID, markerUuid);

        try {
            ShareRequest.shareMarker(provider, markerUuid);

        } catch (final RequestError requestError) {
            if (resultReceiver !=null) {
                resultReceiver.send(requestError.code, result);
            }
            return;

        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        if (resultReceiver !=null) {
            resultReceiver.send(Activity.RESULT_OK, result);
        }

    }

}
