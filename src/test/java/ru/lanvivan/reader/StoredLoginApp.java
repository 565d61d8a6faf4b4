package ru.lanvivan.reader;

import android.content.Context;

/**
 * The app as it starts on a device where an earlier session left a login and token in the
 * preferences: the user named by the system property launch.login (password launch.password,
 * default "secret"). Without that property it starts as a fresh install. The book server is
 * started first, as it runs before the device does.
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
        super.onCreate();
    }
}
