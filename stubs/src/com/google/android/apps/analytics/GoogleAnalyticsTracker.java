// Stand-in for the old Google Analytics SDK's GoogleAnalyticsTracker (no registry serves that SDK).
// What it really does here: sends nothing. Each call is written as one line to android.util.Log
// and kept in memory (the last MAX_RECORDS lines; getRecordedCalls() returns them for tests).
// getInstance() always returns the same non-null tracker, and no method throws.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final int MAX_RECORDS = 200;
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private final ArrayDeque<String> records = new ArrayDeque<String>();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, Context context) {
        record("startNewSession " + accountId);
    }

    public void stopSession() {
        record("stopSession");
    }

    public void setCustomVar(int index, String name, String value, int scope) {
        record("setCustomVar " + index + " " + name + "=" + value + " scope " + scope);
    }

    public void trackEvent(String category, String action, String label, int value) {
        record("trackEvent " + category + " / " + action + " / " + label + " / " + value);
    }

    public void trackPageView(String page) {
        record("trackPageView " + page);
    }

    public void dispatch() {
        record("dispatch");
    }

    public void addTransaction(Transaction transaction) {
        record("addTransaction");
    }

    public void addItem(Item item) {
        record("addItem");
    }

    public void trackTransactions() {
        record("trackTransactions");
    }

    public void clearTransactions() {
        record("clearTransactions");
    }

    /** The recorded calls, oldest first (test hook). */
    public synchronized List<String> getRecordedCalls() {
        return new ArrayList<String>(records);
    }

    private synchronized void record(String line) {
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
