/*
 * Checks three things. Settings written through the saver must read back after a new init. The
 * analytics tracker must start and stop its session as screens are created and destroyed. Screen
 * events must reach the log and crash reporting. The tracker and reporting calls are read from
 * lists those libraries record, and the tracker works on its own thread, so the test waits for its
 * calls.
 */
package ru.lanvivan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import ru.lanvivan.reader.analytics.AnalyticsTracker;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.screens.MainScreen;
import ru.lanvivan.reader.screens.RegistrationLoginScreen;

/** Settings storage, and the analytics and crash reporting that the screens drive. */
public class InfraTest extends Harness {

    @Test
    public void settingsWrittenThroughTheSaverReadBackAfterANewInit() {
        Settings.setWiFiOnly(true);
        Settings.setLibraryLanguage("ru");
        Settings.setLongPreference("LastTimeLanded", 42L);
        // A fresh init must reload all three values from storage, so their types survive the round
        // trip: a boolean, a string and a long.
        Settings.Init(app);
        assertTrue(Settings.getWiFiOnly());
        assertEquals("ru", Settings.getLibraryLanguage());
        assertEquals(42L, Settings.getLongPreference("LastTimeLanded", 0));
    }

    @Test
    public void analyticsSessionFollowsTheScreensAcrossCreateAndDestroy() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(app);
        // Lowers the tracker's count of live screens before the screens below are created, so a
        // count raised by earlier screens does not keep the session open.
        for (int i = 0; i < 100; i++) {
            tracker.decrementActivityCount();
        }
        ActivityController<MainScreen> first = Robolectric.buildActivity(MainScreen.class).setup();
        ActivityController<MainScreen> second = Robolectric.buildActivity(MainScreen.class).setup();
        // With the second screen still alive, destroying the first keeps the session going;
        // destroying the second ends it, and the third starts a new one.
        first.pause().stop().destroy();
        tracker.trackPageView("/between");
        second.pause().stop().destroy();
        ActivityController<MainScreen> third = Robolectric.buildActivity(MainScreen.class).setup();
        tracker.trackPageView("/again");
        third.pause().stop().destroy();

        List<String> expected = List.of("trackPageView /between", "dispatch", "stopSession",
                "startNewSession UA-00000000-0", "trackPageView /again", "dispatch", "stopSession");
        // The tracker thread records calls after the screens' callbacks return, so the test waits
        // until the last 7 recorded calls match.
        waitFor("the tracker thread to have " + expected, () -> last(7).equals(expected));
    }

    @Test
    public void screenEventsReachTheLogAndCrashReporting() {
        start(LoaderScreen.class, null);
        // The loader screen starts the next screen; awaitNext creates it.
        awaitNext();
        ActivityController<RegistrationLoginScreen> login = Robolectric.buildActivity(RegistrationLoginScreen.class).setup();
        login.pause().stop().destroy();
        boolean landed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MixpanelTracker")) {
            // At least one log entry must report landing while logged out.
            landed |= item.msg.startsWith("User Landed") && item.msg.contains("\"Logged In\":\"false\"");
        }
        assertTrue(landed);
        List<String> reports = BugSenseHandler.getRecordedCalls();
        // Destroying the login screen must leave a flush as the most recent crash-reporting call.
        assertTrue(reports.get(reports.size() - 1).startsWith("flush"));
    }

    private static List<String> last(int n) {
        List<String> calls = GoogleAnalyticsTracker.getInstance().getRecordedCalls();
        // When fewer than n calls are recorded, all of them are returned.
        return calls.subList(Math.max(0, calls.size() - n), calls.size());
    }
}
