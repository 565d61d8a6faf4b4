package ru.lanvivan.reader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.network.Session;
import ru.lanvivan.server.BookServer;

/**
 * Plays the host's and the user's parts for the tests: the book server runs in-process, and
 * activities are created as the system creates them when the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    private static BookServer server;
    private static int users;

    protected LanvivanApp app;

    public static synchronized BookServer server() {
        if (server == null) {
            server = BookServer.start(0);
        }
        // Every Robolectric sandbox (one per graphics mode) holds its own server, and the app
        // must talk to the one of the running test.
        System.setProperty(Session.SERVER_PROPERTY, server.baseUrl());
        return server;
    }

    @Before
    public void setUpHarness() {
        server();
        app = LanvivanApp.getDefault();
        // The screens that a test opens directly are those of an app already running, whose init
        // task (started as the app is created) has run; else each would start LoaderScreen over it.
        waitFor("the app to initialize", () -> app.isInitialized());
    }

    /**
     * A test ends as a device goes on: the main thread runs until the app's background download
     * has ended, and its other background tasks too (a cover being fetched, say). Those asleep
     * until their next try (a card sender after a refused send) try once more at once, with the
     * device online, and end; else one would wake in a later test and save into the storage that
     * all tests share. None of them then writes into the next test's storage or holds the task
     * executor.
     */
    @After
    public void awaitBackgroundWork() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the app's background work to end", () -> !app.isDownloadWorking()
                && tasks.getActiveCount() <= tasksAsleep().size() && shadowOf(Looper.getMainLooper()).isIdle());
        if (!tasksAsleep().isEmpty()) {
            Settings.setWiFiOnly(false);
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            tasksAsleep().forEach(Thread::interrupt);
            waitFor("the app's tasks asleep to try again and end", () -> !app.isDownloadWorking()
                    && tasks.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        }
    }

    /** The app's background tasks (of this test's sandbox) that sleep until their next try. */
    protected static List<Thread> tasksAsleep() {
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> thread.getValue().length > 0
                && thread.getKey().getContextClassLoader() == AsyncTask.class.getClassLoader()
                && thread.getValue()[0].getMethodName().startsWith("sleep")
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(AsyncTask.class.getName())))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /** A new user of the server, with the token that a log-in gives. */
    protected static synchronized String[] newUser() {
        String login = "user" + (++users) + "@example.com";
        return new String[] { login, server().createUser(login, "secret") };
    }

    /** A new user, logged in on this install the way a successful log-in leaves it. */
    protected String signIn() {
        String[] user = newUser();
        app.setLoginCredentials(user[1], user[0]);
        return user[0];
    }

    /** The device on mobile data, with Wi-Fi switched on but joined to no network. */
    public static void onMobileDataWithWifiUnjoined(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Creates the activity that the app asked to start last, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity startNext(LanvivanApp app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        try {
            return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app to start an activity, then creates it. */
    protected Activity awaitNext() {
        waitFor("an activity to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        return startNext(app);
    }

    /** The texts that the screen shows. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    public static List<View> allViews(View view) {
        List<View> views = new ArrayList<View>();
        views.add(view);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    views.add(group.getChildAt(j));
                }
            }
        }
        return views;
    }

    /** The shown view whose text or description is the given one, or null. */
    public static View find(View root, String text) {
        for (View v : allViews(root)) {
            if (showsText(v, text)) {
                return v;
            }
        }
        return null;
    }

    private static boolean showsText(View v, String text) {
        CharSequence shown = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        return v.isShown() && shown != null && text.contentEquals(shown);
    }

    public static View find(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("nothing shows \"" + text + "\"", view);
        return view;
    }

    /** Taps the view as a finger does: the nearest clickable view or list row takes it. */
    public static void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        fail("nothing takes a tap on " + view);
    }

    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** Runs the intent services that the app has started, in order, as the host does. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices(LanvivanApp app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<android.app.IntentService> cls = (Class<android.app.IntentService>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Draws the screen once as the host draws a frame, and gives the picture. */
    public static android.graphics.Bitmap drawFrame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(frame));
        return frame;
    }

    /**
     * The shown view with this text in the dialog open over the screen (the last one, as its rows
     * and buttons come after its title), else in the screen.
     */
    public static View findOnTop(Activity activity, String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View found = null;
        if (dialog != null && dialog.isShowing()) {
            for (View v : allViews(dialog.getWindow().getDecorView())) {
                if (showsText(v, text)) {
                    found = v;
                }
            }
        }
        return found != null ? found : find(activity, text);
    }
}
