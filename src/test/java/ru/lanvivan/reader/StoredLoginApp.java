package ru.lanvivan.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app as it starts on a device where an earlier session left a login and token in the
 * preferences: the user named by the system property launch.login (password launch.password,
 * default "secret"). Without that property it starts as a fresh install. The book server is
 * started first, as it runs before the device does. With the system property lanvivan.camera
 * (the picture that the stand-in scanner reads as its frame) the device has a camera.
 */
public class StoredLoginApp extends LanvivanApp {

    @Override
    public void onCreate() {
        String login = System.getProperty("launch.login");
        Harness.server();
        if (login != null) {
            String token = Harness.server().logIn(login, System.getProperty("launch.password", "secret"));
            getSharedPreferences("lanviVanPrefs", Context.MODE_PRIVATE).edit()
                    .putString("login", login).putString("token", token).commit();
        }
        if (System.getProperty("lanvivan.camera") != null) {
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        }
        super.onCreate();
    }
}
