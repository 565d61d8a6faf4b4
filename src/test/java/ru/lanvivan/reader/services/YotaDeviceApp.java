package ru.lanvivan.reader.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.LanvivanApp;

/**
 * The app as it starts on a YotaPhone: the device's framework package is installed before the app
 * starts, as the phone ships it. The book server is started first, as it runs before the device does.
 */
public class YotaDeviceApp extends LanvivanApp {

    @Override
    public void onCreate() {
        Harness.server();
        PackageInfo framework = new PackageInfo();
        framework.packageName = "com.yotadevices.framework";
        shadowOf(getPackageManager()).installPackage(framework);
        super.onCreate();
    }
}
