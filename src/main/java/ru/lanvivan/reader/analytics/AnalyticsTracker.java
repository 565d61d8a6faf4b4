/*
 * Wraps an analytics tracker so that each call from the app becomes a Runnable that runs later on
 * one background thread, in queue order. getInstance creates the shared instance, sets device and
 * version custom variables and starts the worker thread. The public methods only check that a
 * tracker exists and enqueue work. Activity counting opens a session when the count leaves zero,
 * and dispatches and closes it when the count returns to zero.
 */
package ru.lanvivan.reader.analytics;

import android.content.Context;
import android.os.Build;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.apps.analytics.Item;
import com.google.android.apps.analytics.Transaction;

import java.util.concurrent.LinkedBlockingQueue;

import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.logger.Logger;

public class AnalyticsTracker {
    private static final String WEB_PROPERTY_ID = "UA-00000000-0";
    private static final boolean debug = false;
    private static final Logger logger = Logger.getLogger(AnalyticsTracker.class);

    /**
     * Shared instance created lazily by getInstance; the constructor is private, so that method is
     * the only way to obtain one.
     */
    private static AnalyticsTracker INSTANCE = null;
    private GoogleAnalyticsTracker tracker;
    private Context context;
    private TrackerThread trackerThread;
    /**
     * Count of increment calls not yet matched by a decrement; never allowed below zero.
     */
    protected int activityCount = 0;
    /**
     * Unbounded queue drained by TrackerThread; because that single thread runs items one at a
     * time, tracker calls never overlap and keep their enqueue order.
     */
    private final LinkedBlockingQueue<Runnable> trackerQueue = new LinkedBlockingQueue<Runnable>();
    private Object lock = new Object();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AnalyticsTracker();
            // The application context is stored rather than the caller's, so the long-lived
            // instance does not keep an activity alive.
            INSTANCE.context = context.getApplicationContext();
            INSTANCE.tracker = GoogleAnalyticsTracker.getInstance();
            INSTANCE.tracker.setCustomVar(1, "Device", Build.MANUFACTURER + " " + Build.MODEL, 1);
            INSTANCE.tracker.setCustomVar(4, "Version", LanvivanApp.getVersion(), 1);
        }
        // The worker is created and started on the first call; later calls find it set and reuse
        // it.
        if (INSTANCE.trackerThread == null) {
            INSTANCE.trackerThread = INSTANCE.new TrackerThread();
            INSTANCE.trackerThread.start();
        }
        return INSTANCE;
    }

    /**
     * Like the other tracking methods, this returns at once; the tracker only sees the value when
     * the worker reaches this item in the queue.
     */
    public void setSubscriptionCustomVar(final boolean subscription) {
        if (tracker == null) {
            throw new TrackerNotInitializedException();
        }
        queueToTrackerThread(new Runnable() {
            @Override
            public void run() {
                tracker.setCustomVar(3, "Subscription", String.valueOf(subscription), 1);
            }
        });
    }

    public void trackEvent(final Event event) {
        if (tracker == null) {
            throw new TrackerNotInitializedException();
        }
        queueToTrackerThread(new Runnable() {
            @Override
            public void run() {
                // Events carry only a category and an action; the label is always empty and the
                // value is always 0.
                tracker.trackEvent(event.getCategory(), event.getAction(), "", 0);
            }
        });
    }

    public void trackPageView(final String pageView) {
        if (tracker == null) {
            throw new TrackerNotInitializedException();
        }
        queueToTrackerThread(new Runnable() {
            @Override
            public void run() {
                tracker.trackPageView(pageView);
            }
        });
    }

    public void dispatch() {
        if (tracker == null) {
            throw new TrackerNotInitializedException();
        }
        queueToTrackerThread(new Runnable() {
            @Override
            public void run() {
                tracker.dispatch();
            }
        });
    }

    public void incrementActivityCount() {
        // Only the step from 0 to 1 queues a new session; for example, three calls queue one
        // startNewSession and leave the count at 3.
        if (activityCount == 0) {
            if (tracker == null) {
                throw new TrackerNotInitializedException();
            }
            queueToTrackerThread(new Runnable() {
                @Override
                public void run() {
                    tracker.startNewSession(WEB_PROPERTY_ID, context);
                }
            });
        }
        activityCount++;
    }

    public void decrementActivityCount() {
        // Clamped so an extra decrement cannot go negative: from 1 the count drops to 0 and queues
        // dispatch then stopSession; from 0 it stays 0 and queues them again.
        activityCount = Math.max(activityCount - 1, 0);
        if (activityCount == 0) {
            if (tracker == null) {
                throw new TrackerNotInitializedException();
            }
            queueToTrackerThread(new Runnable() {
                @Override
                public void run() {
                    // Pending hits are sent before the session is stopped.
                    tracker.dispatch();
                    tracker.stopSession();
                }
            });
        }
    }

    public void trackTransactions() {
        if (tracker == null) {
            throw new TrackerNotInitializedException();
        }
        queueToTrackerThread(new Runnable() {
            @Override
            public void run() {
                tracker.trackTransactions();
            }
        });
    }

    public void clearTransactions() {
        if (tracker == null) {
            throw new TrackerNotInitializedException();
        }
        queueToTrackerThread(new Runnable() {
            @Override
            public void run() {
                tracker.clearTransactions();
            }
        });
    }

    public void addTransaction(final Transaction transaction) {
        if (tracker == null) {
            throw new TrackerNotInitializedException();
        }
        queueToTrackerThread(new Runnable() {
            @Override
            public void run() {
                tracker.addTransaction(transaction);
            }
        });
    }

    public void addItem(final Item item) {
        if (tracker == null) {
            throw new TrackerNotInitializedException();
        }
        queueToTrackerThread(new Runnable() {
            @Override
            public void run() {
                tracker.addItem(item);
            }
        });
    }

    /**
     * This always queues; no enabled check is made. add never blocks because the
     * queue has no capacity limit.
     */
    private void queueToTrackerThread(Runnable runnable) {
        synchronized (lock) {
            trackerQueue.add(runnable);
        }
    }

    private class TrackerThread extends Thread {
        TrackerThread() {
            super("TrackerThread");
        }

        public void run() {
            for (; ; ) {
                try {
                    // take blocks until work arrives, so the thread waits without polling; the
                    // loop has no exit.
                    Runnable r = trackerQueue.take();
                    r.run();
                } catch (InterruptedException e) {
                    logger.info(e.toString());
                }
            }
        }
    }
}
