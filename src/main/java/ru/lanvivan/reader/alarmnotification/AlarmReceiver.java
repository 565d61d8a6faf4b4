/*
 * Reacts to any broadcast it receives by starting BMAlarmService with a new explicit intent, so
 * the incoming intent's action and extras are never passed on.
 */
package ru.lanvivan.reader.alarmnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver()
    {
        super();
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent serviceIntent = new Intent(context, BMAlarmService.class);

        context.startService(serviceIntent);
    }
}
