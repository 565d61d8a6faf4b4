package ru.lanvivan.reader.screens;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.lanvivan.lib.render.DrawContext;
import ru.lanvivan.lib.render.TextItemRenderer;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.LoaderScreen;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.LanvivanRegistry;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.views.FixedPitchPaint;
import ru.lanvivan.reader.views.RenderView;
import ru.lanvivan.reader.views.ShownPage;
import ru.lanvivan.reader.views.TextCanvas;

/**
 * Plays the user at the reader: opens a book from the library, reads the page shown, taps and
 * presses keys; and the host's part of pausing the reader while another screen covers it. Text
 * is laid out by the fixed-pitch font engine, so pages break alike on every machine.
 */
@Config(shadows = {FixedPitchPaint.class, FixedPitchPaint.OfText.class, TextCanvas.class})
public abstract class ReaderHarness extends Harness {

    protected ActivityController<Activity> first;
    protected ActivityController<ReadingScreen> reader;
    protected RenderView view;

    /** The reader's statics as a process starts with them: each test is a fresh device. */
    @Before
    public void freshProcess() {
        Settings.textIndexInUse = 2;
        TextItemRenderer.lastDcTimeStamp = -1;
        DrawContext.bottomLayoutHeight = 0;
    }

    /** Books stored on the device go with it (the storage path is fixed for the whole run). */
    @After
    public void clearStorage() throws IOException {
        Path storage = Paths.get(LanvivanRegistry.STORAGE_PATH);
        if (Files.exists(storage)) {
            try (Stream<Path> files = Files.walk(storage)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** A new user with this book in the library, who opens it there; returns the login. */
    protected String openFromLibrary(String docUuid, String title) {
        String login = signIn();
        server().addUserShelf(login, "Shelf", docUuid);
        launch();
        openBook(title);
        return login;
    }

    /** Starts the app from the launcher and keeps the screen it opens (library or landing). */
    @SuppressWarnings("unchecked")
    protected void launch() {
        start(LoaderScreen.class, null);
        waitFor("the first screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            first = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the book on the first screen; the reader opens over it. */
    protected void openBook(String title) {
        tapWhenShown(first.get(), title);
        first.pause();
        awaitReader();
        first.stop();
    }

    protected static void tapWhenShown(final Activity screen, final String text) {
        waitFor(text, () -> find(screen.getWindow().getDecorView(), text) != null);
        tap(find(screen, text));
    }

    /** Creates the reader that the app started, as the system does. */
    protected ReadingScreen awaitReader() {
        waitFor("the reader to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        reader = Robolectric.buildActivity(ReadingScreen.class, intent).setup();
        view = (RenderView) reader.get().findViewById(R.id.render_view);
        return reader.get();
    }

    /** The user leaves the reader with the back key, back to the screen below. */
    protected void leaveReader() {
        reader.get().onBackPressed();
        reader.pause();
        first.restart().resume();
        reader.stop().destroy();
    }

    /** The text of the page on the screen, after the screen has drawn it. */
    protected String page() {
        return ShownPage.of(view).text();
    }

    /** Waits for the screen to show a page with this text, and returns the page's text. */
    protected String awaitPage(String text) {
        long end = System.currentTimeMillis() + 30000;
        String shown = page();
        while (!shown.contains(text)) {
            if (System.currentTimeMillis() > end) {
                fail("the page shows \"" + shown + "\", not \"" + text + "\"");
            }
            shown = page();
        }
        return shown;
    }

    /** Turns to the next page once it is ready: a tap on the right of the page, or a key. */
    protected void turn(boolean byKey) {
        waitFor("the next page", () -> {
            try {
                return view.canFlip(true);
            } catch (ReportableException e) {
                throw new AssertionError(e);
            }
        });
        if (byKey) {
            pressKey(KeyEvent.KEYCODE_DPAD_RIGHT);
        } else {
            tapPage(0.9f);
        }
    }

    /** A finger tap on the page at this share of its width, half way down. */
    protected void tapPage(float share) {
        tapAt(view.getWidth() * share, view.getHeight() / 2);
    }

    protected void tapAt(float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        waitFor("the tap", () -> true);
    }

    protected void pressKey(int code) {
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        waitFor("the key", () -> true);
    }

    /** Text without spaces: how words are laid out aside, the same characters in the same order. */
    protected static String squeezed(String text) {
        return text.replaceAll("\\s+", "");
    }

    /**
     * A book's text as the server's book file gives it: titles and paragraphs in order, markup
     * dropped, each footnote as its number in the chapter and each picture as "[image]".
     */
    protected static String bookText(String docUuid) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get("stubs/server/files/books.txt"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        StringBuilder text = new StringBuilder();
        boolean inBook = false;
        int notes = 0;
        for (String line : lines) {
            if (line.startsWith("@book ")) {
                inBook = line.startsWith("@book " + docUuid + "|");
            } else if (inBook && !line.isEmpty()) {
                if (line.startsWith("@chapter ")) {
                    notes = 0;
                }
                line = line.replaceFirst("^(@chapter |## )", "").replaceAll("\\{img:[^}]*\\}", "[image]");
                while (line.contains("{fn:")) {
                    line = line.replaceFirst("\\{fn:[^}]*\\}", String.valueOf(++notes));
                }
                text.append(line.replaceAll("<[^>]*>", "")).append(' ');
            }
        }
        return text.toString().trim();
    }
}
