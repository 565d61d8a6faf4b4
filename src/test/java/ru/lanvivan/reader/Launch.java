package ru.lanvivan.reader;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the host. It starts the book server in-process, launches the manifest's
 * launcher activity as the system does, follows the activities the app starts, then taps, one
 * by one, the views showing the texts given in launch.taps (comma-separated), and prints the
 * texts of the screen it ends on and writes a picture of it to target/launch.png.
 * Run: mvn -q test -Dtest=Launch [-Dlaunch.login=reader@example.com] [-Dlaunch.taps=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoredLoginApp.class, shadows = HostActivity.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        LanvivanApp app = LanvivanApp.getDefault();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = settle(app, Harness.startNext(appWith(app, main)));
        String taps = System.getProperty("launch.taps", "");
        for (String text : taps.split(",")) {
            if (text.trim().length() > 0) {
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

    /** Follows the activities the app starts until it has been quiet for a while. */
    private static Activity settle(LanvivanApp app, Activity screen) {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            Harness.waitFor("the main looper", () -> true);
            if (shadowOf(app).peekNextStartedActivity() != null) {
                screen = Harness.startNext(app);
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return screen;
    }
}
