/*
 * Checks the two-day reading reminder end to end: starting a screen sets an alarm 48 hours ahead,
 * and firing it starts BMAlarmService. The service posts a self-cancelling notification with the
 * app's title and text, and that notification's intent opens CurrentBooks.
 */
package ru.lanvivan.reader.alarmnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.screens.CurrentBooks;
import ru.lanvivan.reader.screens.MainSettings;

/** J25: two days after the last screen started, the reminder is posted and opens the library. */
public class ReadingReminderTest extends Harness {

    @Test
    public void dueReminderPostsItsNotificationWhichOpensTheApp() throws Exception {
        signIn();
        // Taken before the screen starts, so the alarm's time can be checked against it.
        long now = System.currentTimeMillis();
        start(MainSettings.class, null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("the reminder is set", alarm);
        // 48 × 3600 × 1000 = 172,800,000 ms; the alarm may be off by up to a minute, allowing for
        // the time between taking now and scheduling.
        assertTrue(Math.abs(alarm.triggerAtTime - now - 48 * 3600 * 1000L) < 60000);

        alarms.fireAlarm(alarm);
        waitFor("the reminder service", () -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BMAlarmService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records the started service, so the test creates it and delivers the
        // command itself, with flags 0 and start id 1.
        Robolectric.buildService(BMAlarmService.class, service).create().startCommand(0, 1);

        // The reminder is expected under notification id 0.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertNotNull("the reminder is posted", n);
        assertEquals(app.getString(R.string.two_day_notification_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.two_day_notification_text), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CurrentBooks.class.getName(), opened.getComponent().getClassName());
    }
}
