/*
 * Posts a single auto-cancelling notification each time it is started, then stops itself. onStart
 * picks the screen the notification opens from the app's login state. It wraps that screen's
 * intent in a pending intent, builds the notification and hands it to the notification manager
 * under a fixed id.
 */
package ru.lanvivan.reader.alarmnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import ru.lanvivan.lib.render.Constants;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.LoaderScreen;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.screens.CurrentBooks;

public class BMAlarmService extends Service
{
    private NotificationManager mManager;

    public BMAlarmService()
    {
        super();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind, so the service is only ever started.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);

        // A null intent skips the notification, but stopSelf below still runs.
        if(intent != null)
        {
            mManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent;
            if(LanvivanApp.getDefault().isLoggedIn())
            {
                notificationIntent = new Intent(this.getApplicationContext(), CurrentBooks.class);
                notificationIntent.putExtra( Constants.INTENT_FROM_REGISTRATION_SCREEN, true );
            }
            else
            {
                notificationIntent = new Intent(this.getApplicationContext(), LoaderScreen.class);
            }

            Notification notification = new Notification(R.drawable.ic_stat_notify_subscription, getString(R.string.two_day_notification_text), System.currentTimeMillis());

            // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the target
            // activity and removes the activities above it, instead of stacking a new copy.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent left from an
            // earlier start gets its extras replaced rather than kept.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // recoverBuilder keeps the icon, ticker text, timestamp and auto-cancel flag set
            // above, then adds the title, the text and the tap action.
            notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(getString(R.string.two_day_notification_title)).setContentText(getString(R.string.two_day_notification_text)).setContentIntent(pendingNotificationIntent).build();

            // The fixed id 0 makes each new notification replace the previous one instead of
            // adding another.
            mManager.notify(0, notification);
        }
        // Its one job is done.
        stopSelf(startId);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
