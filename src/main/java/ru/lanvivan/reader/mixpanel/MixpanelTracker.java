package ru.lanvivan.reader.mixpanel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import android.content.Context;
import android.util.Log;

/**
 * The app's event tracker. Events are queued with the super properties merged in, and
 * dispatch() flushes the queue to the log. Safe on any thread; it never throws into a caller.
 */
public class MixpanelTracker {

    private static final String TAG = "MixpanelTracker";
    private static final int MAX_QUEUED = 500;
    private static MixpanelTracker instance;

    private JSONObject superProperties = new JSONObject();
    private final List<String> queue = new ArrayList<String>();

    private MixpanelTracker() {
    }

    public static synchronized MixpanelTracker getInstance(Context context) {
        if (instance == null) {
            instance = new MixpanelTracker();
        }
        return instance;
    }

    public synchronized void replaceSuperProperties(JSONObject properties) {
        superProperties = properties == null ? new JSONObject() : properties;
    }

    public synchronized void trackEvent(MixpanelEvent event) {
        if (event == null) {
            return;
        }
        if (queue.size() >= MAX_QUEUED) {
            queue.remove(0);
        }
        queue.add(event.getName() + " " + event.getProperties(superProperties));
    }

    public synchronized void dispatch() {
        for (String event : queue) {
            Log.i(TAG, event);
        }
        queue.clear();
    }
}
