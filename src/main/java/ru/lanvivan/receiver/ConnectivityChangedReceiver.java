package ru.lanvivan.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.lanvivan.reader.services.SendMarkerUpdatesService;

/**
 * A receiver for the connectivity changed event
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    { 
        // getActiveNetworkInfo returns null when no network is active, which counts as no network
        // here.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        boolean isNetworkExist = (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting());
        //if network exist, start SendMarkerUpdatesService to send pending marker updates
        if (isNetworkExist)
        {
            //reset this receiver to its default enabled state after firing
            PackageManager pm = context.getPackageManager();
            ComponentName compName = new ComponentName(context, ConnectivityChangedReceiver.class);
            // Returns this receiver to its manifest default state. DONT_KILL_APP keeps the running
            // process alive while the setting changes.
            pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
            
        	// now time to fire our own service
    		Intent sendMarkers = new Intent(context, SendMarkerUpdatesService.class);
    		sendMarkers.putExtra(SendMarkerUpdatesService.EXTRA_FORCE_REFRESH, true);
    		context.startService(sendMarkers);
        }
    }
}
