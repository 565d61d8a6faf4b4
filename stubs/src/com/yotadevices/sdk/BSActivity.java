// Stand-in for the YotaPhone SDK's BSActivity (no registry serves that SDK).
//
// What it really does here: it is a plain started android.app.Service that drives the subclass's
// back-screen callbacks in order, on the main thread:
//   onCreate       -> onBSCreate(), then onBSResume()
//   onStartCommand -> onHandleIntent(intent) for each start intent (a null intent is skipped, so
//                     the subclass never sees null; START_NOT_STICKY)
//   onDestroy      -> onBSDestroy()
// It touches no hardware, so it is harmless on any device: drawing goes into the in-memory bitmap
// of getBSDrawer() (see BSDrawer). enableGestures and setFullScreenMode only record their values.
//
// Device / test hooks: deliverBSTouchEvent(BSMotionEvent) and
// deliverVolumeButtonsEvent(Constants.VolumeButtonsEvent) play the device's part and call
// onBSTouchEvent / onVolumeButtonsEvent synchronously on the calling thread (call them on the main
// thread), between onBSCreate and onBSDestroy only. Touch events reach the subclass only once
// gestures were enabled with a non-zero mask. Both return whether the callback ran.
package com.yotadevices.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class BSActivity extends Service {
    private static final String TAG = "BSActivity";

    private final BSDrawer drawer = new BSDrawer();
    private boolean alive = false;
    private int gestureMask = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        alive = true;
        onBSCreate();
        onBSResume();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onHandleIntent(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (alive) {
            alive = false;
            onBSDestroy();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void onBSCreate() {
        Log.d(TAG, "onBSCreate");
    }

    protected void onBSResume() {
        Log.d(TAG, "onBSResume");
    }

    protected void onBSDestroy() {
        Log.d(TAG, "onBSDestroy");
    }

    protected abstract void onHandleIntent(Intent intent);

    protected void onBSTouchEvent(BSMotionEvent event) {
        Log.d(TAG, "unhandled gesture " + event.getBSAction());
    }

    protected void onVolumeButtonsEvent(Constants.VolumeButtonsEvent event) {
        Log.d(TAG, "volume event " + event);
    }

    public void enableGestures(int mask) {
        gestureMask = mask;
    }

    public void setFullScreenMode(boolean fullScreen) {
        Log.d(TAG, "full screen mode " + fullScreen);
    }

    public BSDrawer getBSDrawer() {
        return drawer;
    }

    /** Device / test hook: a back-screen gesture. */
    public final boolean deliverBSTouchEvent(BSMotionEvent event) {
        if (!alive || gestureMask == 0 || event == null) {
            return false;
        }
        onBSTouchEvent(event);
        return true;
    }

    /** Device / test hook: a volume key event. */
    public final boolean deliverVolumeButtonsEvent(Constants.VolumeButtonsEvent event) {
        if (!alive || event == null) {
            return false;
        }
        onVolumeButtonsEvent(event);
        return true;
    }
}
