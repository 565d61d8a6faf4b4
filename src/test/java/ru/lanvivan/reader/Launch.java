package ru.lanvivan.reader;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: plays the host. It starts the book server in-process, launches the manifest's
 * launcher activity as the system does, follows the activities the app starts, then taps, one
 * by one, the views showing the texts given in launch.taps (comma-separated; "[back]" presses
 * the back key), and prints the texts of the screen it ends on and writes a picture of it to
 * target/launch.png.
 * Run: mvn -q test -Dtest=Launch [-Dlaunch.login=reader@example.com] [-Dlaunch.taps=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoredLoginApp.class, shadows = HostActivity.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** The host's record of the screens it runs, and of those paused under the top one. */
    private static final Map<Activity, ActivityController<Activity>> screens = new HashMap<>();
    private static final Deque<Activity> under = new ArrayDeque<>();
    private static final Set<Activity> askedForResult = new HashSet<>();

    @Test
    public void launch() throws Exception {
        LanvivanApp app = LanvivanApp.getDefault();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = settle(appWith(app, main), null);
        String taps = System.getProperty("launch.taps", "");
        for (String text : taps.split(",")) {
            if (text.trim().equals("[back]")) {
                screen.onBackPressed();
                screen = settle(app, screen);
            } else if (text.trim().length() > 0) {
                Harness.tap(Harness.findOnTop(screen, text.trim()));
                screen = settle(app, screen);
            }
        }
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Harness.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top: " + Harness.visibleTexts(dialog.getWindow().getDecorView()));
        }
        Bitmap bitmap = Harness.drawFrame(screen);
        File png = new File("target/launch.png");
        OutputStream os = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** Hands the launcher intent to the system as a home screen tap does. */
    private static LanvivanApp appWith(LanvivanApp app, Intent main) {
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(main);
        return app;
    }

    /**
     * Follows the activities the app starts until it has been quiet for a while: the screen
     * under a new one is paused, and when the top one finishes the one under it comes back with
     * the result it asked for.
     */
    @SuppressWarnings("unchecked")
    private static Activity settle(LanvivanApp app, Activity screen) throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            Harness.waitFor("the main looper", () -> true);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (screen != null && !screen.isFinishing()) {
                    screens.get(screen).pause();
                    under.push(screen);
                }
                ShadowActivity.IntentForResult asked = screen == null ? null : shadowOf(screen).getNextStartedActivityForResult();
                ActivityController<Activity> started = Robolectric.buildActivity(
                        (Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
                screen = started.get();
                screens.put(screen, started);
                if (asked != null && asked.intent.filterEquals(next)) {
                    askedForResult.add(screen);
                }
                quietSince = System.currentTimeMillis();
            } else if (screen.isFinishing() && !under.isEmpty()) {
                Activity done = screen;
                screens.get(done).pause();
                do {
                    screen = under.pop();
                } while (screen.isFinishing() && !under.isEmpty());
                if (askedForResult.remove(done)) {
                    shadowOf(screen).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                screens.get(screen).resume();
                screens.remove(done).stop().destroy();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        return screen;
    }
}
