// Stand-in for the BugSense crash-reporting library's BugSenseHandler (no registry serves it).
// What it really does here: reports nothing. Each call is written as one line to android.util.Log
// and kept in memory (the last MAX_RECORDS lines; getRecordedCalls() returns them for tests).
// flush works whether or not a session was started; no method throws.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class BugSenseHandler {
    private static final String TAG = "BugSenseHandler";
    private static final int MAX_RECORDS = 200;
    private static final ArrayDeque<String> records = new ArrayDeque<String>();
    private static boolean sessionStarted = false;

    private BugSenseHandler() {
    }

    public static synchronized void initAndStartSession(Context context, String apiKey) {
        sessionStarted = true;
        record("initAndStartSession " + (context == null ? null : context.getClass().getName()));
    }

    public static synchronized void flush(Context context) {
        record(sessionStarted ? "flush" : "flush (no session)");
    }

    /** The recorded calls, oldest first (test hook). */
    public static synchronized List<String> getRecordedCalls() {
        return new ArrayList<String>(records);
    }

    private static void record(String line) {
        if (records.size() == MAX_RECORDS) {
            records.removeFirst();
        }
        records.addLast(line);
        try {
            Log.d(TAG, line);
        } catch (RuntimeException ignored) {
            // logging must never break the caller
        }
    }
}
