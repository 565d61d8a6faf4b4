/*
 * Drives the rating prompt by writing its stored preferences directly and starting MainSettings as
 * if in a new process. It checks when the prompt appears and what a dislike does: it opens a
 * feedback form whose text reaches the server, marks the app rated and is tracked, unless there is
 * no network or the server refuses it. startProcess clears AppRater's once-per-process flags, and
 * feedbackSentEvents counts tracked events through the log.
 */
package ru.lanvivan.reader.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.mixpanel.MixpanelTracker;
import ru.lanvivan.reader.screens.MainSettings;

/** J22: the rating prompt when its time has come, and the feedback a dislike sends. */
public class AppRaterTest extends Harness {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void raterShowsWhenDueAndADislikeSendsFeedback() {
        String login = signIn();
        returningUser(8 * DAY, 0);
        Dialog rater = startProcess();
        assertNotNull("the rater shows after more than seven days", rater);
        // The negative answer leads to the feedback form rather than just closing the prompt.
        tap(rater.findViewById(R.id.btn_negative));
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(form.getWindow().getDecorView()).contains(app.getString(R.string.dmsg_feedback)));
        findEdit(form).setText("Bigger fonts, please");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server keeps each feedback as the login, a colon and the message.
        waitFor("the feedback on the server", () -> server().feedback().contains(login + ": Bigger fonts, please"));
        assertTrue(Settings.getBooleanPreference("rate_app_flag", false));
        waitFor("the sent feedback tracked", () -> feedbackSentEvents() > 0);
    }

    @Test
    public void raterTimingRules() {
        signIn();
        returningUser(8 * DAY, 14);
        // A stored version other than the current one makes the start count from scratch: no
        // prompt, and the count is reset to 0 despite 14 stored starts.
        Settings.setStringPreference("last_rated_version", "0.9");
        assertNull("a new version restarts the count and the clock", startProcess());
        assertEquals(0, Settings.getIntPreference("review_dialog_shown_count1", -1));

        // Six days and 13 starts: this start makes the fourteenth, which is too few; the next is
        // the fifteenth and prompts, after which the count is back to 0.
        returningUser(6 * DAY, 13);
        assertNull("under seven days and fourteen starts", startProcess());
        assertNotNull("the fifteenth start", startProcess());
        assertEquals(0, Settings.getIntPreference("review_dialog_shown_count1", -1));

        returningUser(8 * DAY, 0);
        Settings.setBooleanPreference("rate_app_flag", true);
        assertNull("an app already rated", startProcess());

        returningUser(8 * DAY, 0);
        Settings.setBooleanPreference("rate_app_flag", false);
        // With the login cleared, the prompt stays hidden even when the time and count are due.
        app.setLoginCredentials(null, null);
        assertNull("nobody logged in", startProcess());
    }

    @Test
    public void feedbackWithNoNetworkOrRefusedIsNotSent() {
        signIn();
        MainSettings settings = start(MainSettings.class, null);
        tap(find(settings, app.getString(R.string.about_program)));
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.send_review)));
        // The About dialog's send entry opens the same prompt, whose negative button brings up the
        // feedback form.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative));
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(form).setText("Sent while offline");
        // With no active network, the send must stop with a toast before reaching the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the toast", () -> app.getString(R.string.error_internet_unavailable).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server().feedback().toString().contains("Sent while offline"));
        assertFalse(Settings.getBooleanPreference("rate_app_flag", false));

        // Back online, an empty message goes out and the server refuses it: not tracked as sent.
        onMobileDataWithWifiUnjoined(app);
        findEdit(form).setText("");
        int tracked = feedbackSentEvents();
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The progress dialog replacing the form as the latest dialog marks the send as started;
        // its closing marks the server's answer as handled.
        waitFor("the send to start", () -> ShadowDialog.getLatestDialog() != form);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the refused send to end", () -> !progress.isShowing());
        assertEquals(tracked, feedbackSentEvents());
    }

    /** The "Feedback Sent" events that the app's tracker has handed on so far. */
    private int feedbackSentEvents() {
        // Queued events are dispatched first, so that all those handed on so far are in the log
        // before counting.
        MixpanelTracker.getInstance(app).dispatch();
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MixpanelTracker")) {
            count += item.msg.startsWith("Feedback Sent") ? 1 : 0;
        }
        return count;
    }

    private static EditText findEdit(Dialog dialog) {
        // Returns the first EditText found in the dialog's view tree.
        for (android.view.View v : allViews(dialog.getWindow().getDecorView())) {
            if (v instanceof EditText) {
                return (EditText) v;
            }
        }
        throw new AssertionError("no text field");
    }

    /** The stored state of a user who rated nothing, started the app count times since the last prompt. */
    private void returningUser(long sinceLastPrompt, int count) {
        // The current version is stored so the new-version rule does not interfere.
        Settings.setStringPreference("last_rated_version", LanvivanApp.getVersion());
        Settings.setLongPreference("review_dialog_shown_last_time", System.currentTimeMillis() - sinceLastPrompt);
        Settings.setIntPreference("review_dialog_shown_count1", count);
    }

    /** Starts a screen in a new process (AppRater's once-per-process state cleared); returns the rater, if shown. */
    private Dialog startProcess() {
        try {
            for (String name : new String[] { "called", "newVersion" }) {
                Field f = AppRater.class.getDeclaredField(name);
                f.setAccessible(true);
                // Null as the target means both fields are static; each start of MainSettings then
                // behaves like the first in a fresh process.
                f.setBoolean(null, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Dialog before = ShadowDialog.getLatestDialog();
        start(MainSettings.class, null);
        Dialog latest = ShadowDialog.getLatestDialog();
        // A dialog counts as the rater only if it is newly shown and has the prompt's negative
        // button; any other dialog gives null.
        return latest != before && latest != null && latest.isShowing() && latest.findViewById(R.id.btn_negative) != null ? latest : null;
    }
}
