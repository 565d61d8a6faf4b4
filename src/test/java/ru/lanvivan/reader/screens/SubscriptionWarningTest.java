/*
 * Checks the subscription warning in CurrentBooks. After a signed-in start, the expiry is set to
 * just under three days ahead and checkSubscription is called directly. The notification's title,
 * text and tap target are then checked. A second call, made after all notifications are cancelled,
 * must post nothing.
 */
package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.general.Settings;

/** J18: a subscription that ends within a week is announced once, by a notification that opens the settings. */
public class SubscriptionWarningTest extends Harness {

    @Test
    public void endingSubscriptionIsAnnouncedOnce() throws Exception {
        signIn();
        CurrentBooks library = start(CurrentBooks.class, null);
        // Waits until the refresh control shows before the expiry is changed.
        waitFor("the sync", () -> find(library.getWindow().getDecorView(), app.getString(R.string.refresh)) != null);
        // Expiry is in seconds: now plus 3 * 86400 = 259200 seconds, less 60. The end falls just
        // under three days away, and the title still reads 3 days.
        Settings.setSubscriptionExpiration((int) (System.currentTimeMillis() / 1000) + 3 * 86400 - 60);
        library.checkSubscription();

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification n = notifications.getNotification(CurrentBooks.NOTIFICATION_ID);
        assertEquals("Your subscription ends in 3 days", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.subscription_expired_hint), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Firing the notification's intent must start CurrentBooks with openSettings set to true.
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CurrentBooks.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("openSettings", false));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The expiry is unchanged, so this repeated check must not post the warning again.
        library.checkSubscription();
        assertNull("announced only once", notifications.getNotification(CurrentBooks.NOTIFICATION_ID));
    }
}
