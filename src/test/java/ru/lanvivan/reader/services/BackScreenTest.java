package ru.lanvivan.reader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Arrays;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.yotadevices.sdk.BSDrawer;
import com.yotadevices.sdk.BSMotionEvent;
import com.yotadevices.sdk.Constants;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.screens.CurrentBooks;
import ru.lanvivan.reader.screens.ReadingScreen;

/** J26: the reader's page on the YotaPhone back screen, turned by the back screen's gestures. */
@Config(application = YotaDeviceApp.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackScreenTest extends Harness {

    private ServiceController<BackScreenService> backScreen;
    private int starts;
    private ActivityController<ReadingScreen> reader;

    @After
    public void leave() {
        if (reader != null && !reader.get().isDestroyed()) {
            reader.pause().stop().destroy();
        }
        if (backScreen != null) {
            backScreen.destroy();
        }
    }

    /** Plays the system: each start of the back-screen service that the app asked for reaches it. */
    private void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!BackScreenService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (backScreen == null) {
                backScreen = Robolectric.buildService(BackScreenService.class, intent).create().startCommand(0, ++starts);
            } else {
                backScreen.withIntent(intent).startCommand(0, ++starts);
            }
        }
    }

    private ReadingScreen openReader() {
        server().addUserShelf(signIn(), "Shelf", "bk-gull");
        CurrentBooks library = start(CurrentBooks.class, null);
        waitFor("the library", () -> find(library.getWindow().getDecorView(), "The Keeper of Gull Point") != null);
        tap(find(library, "The Keeper of Gull Point"));
        waitFor("the reader to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        reader = Robolectric.buildActivity(ReadingScreen.class, shadowOf(app).getNextStartedActivity()).setup();
        ReadingScreen reading = reader.get();
        waitFor("the first page", () -> page(reading.getWindow().getDecorView()).startsWith("1 / "));
        return reading;
    }

    /** The options menu as the window builds it when the user opens it. */
    private static Menu openMenu(ReadingScreen reading) {
        Menu menu = new RoboMenu(reading);
        reading.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        reading.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static String page(View screen) {
        return ((TextView) screen.findViewById(R.id.page_number)).getText().toString();
    }

    /** The view the back screen's picture is taken from (the service keeps it to itself). */
    private View backScreenView() {
        try {
            Field field = BackScreenService.class.getDeclaredField("readingView");
            field.setAccessible(true);
            return (View) field.get(backScreen.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Bitmap backScreenBitmap() {
        return backScreen.get().getBSDrawer().getScreenBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The text area of the back screen, below the chapter line and above the page line. */
    private static int[] textArea(Bitmap bitmap) {
        int top = BSDrawer.SCREEN_HEIGHT / 10;
        int[] pixels = new int[BSDrawer.SCREEN_WIDTH * BSDrawer.SCREEN_HEIGHT * 7 / 10];
        bitmap.getPixels(pixels, 0, BSDrawer.SCREEN_WIDTH, 0, top, BSDrawer.SCREEN_WIDTH, pixels.length / BSDrawer.SCREEN_WIDTH);
        return pixels;
    }

    private static int ink(Bitmap bitmap) {
        int ink = 0;
        for (int pixel : textArea(bitmap)) {
            if (Color.red(pixel) < 128) {
                ink++;
            }
        }
        return ink;
    }

    /** Waits until the back screen shows the book at this page, as the reader (if open) does. */
    private void awaitPage(String what, String page, View front) {
        waitFor(what, () -> {
            deliverStarts();
            return backScreen != null && BackScreenService.isShowingBook() && backScreenView() != null
                    && page.equals(page(backScreenView())) && ink(backScreenBitmap()) > 8000
                    && (front == null || page.equals(page(front)));
        });
    }

    @Test
    public void readerPageShowsOnTheBackScreenAndItsGesturesTurnIt() {
        ReadingScreen reading = openReader();
        View front = reading.getWindow().getDecorView();

        // On a Yota device the reader's menu offers the back screen; choosing it starts the service.
        MenuItem toBackScreen = openMenu(reading).findItem(R.id.menu_to_back_screen);
        assertTrue(toBackScreen.isVisible());
        assertTrue(reading.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toBackScreen));
        String first = page(front);
        String second = "2" + first.substring(1);
        awaitPage("the page on the back screen", first, front);
        assertTrue(visibleTexts(backScreenView()).contains("I. The Lamp"));
        Bitmap firstPage = backScreenBitmap();

        // A right-to-left swipe turns both screens to the next page; left-to-right turns them back.
        assertTrue(backScreen.get().deliverBSTouchEvent(new BSMotionEvent(Constants.Gestures.GESTURES_BS_RL)));
        awaitPage("the next page", second, front);
        assertFalse(Arrays.equals(textArea(firstPage), textArea(backScreenBitmap())));
        assertTrue(backScreen.get().deliverBSTouchEvent(new BSMotionEvent(Constants.Gestures.GESTURES_BS_LR)));
        awaitPage("the first page again", first, front);
        assertArrayEquals(textArea(firstPage), textArea(backScreenBitmap()));
        firstPage = backScreenBitmap();

        // Leaving the reader leaves the book on the back screen, still turned by its gestures.
        reading.onBackPressed();
        assertTrue(reading.isFinishing());
        reader.pause().stop().destroy();
        assertTrue(firstPage.sameAs(backScreenBitmap()));
        assertTrue(backScreen.get().deliverBSTouchEvent(new BSMotionEvent(Constants.Gestures.GESTURES_BS_RL)));
        awaitPage("the next page after leaving", second, null);
    }

    @Test
    public void volumeKeysTurnPagesDoubleSwipesOpenTheReaderAndTheCoverStaysPut() {
        ReadingScreen reading = openReader();
        View front = reading.getWindow().getDecorView();
        reading.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, openMenu(reading).findItem(R.id.menu_to_back_screen));
        String first = page(front);
        awaitPage("the page on the back screen", first, front);
        BackScreenService service = backScreen.get();

        // Volume minus turns forward, volume plus back, on both screens.
        assertTrue(service.deliverVolumeButtonsEvent(Constants.VolumeButtonsEvent.VOLUME_MINUS_UP));
        awaitPage("the next page", "2" + first.substring(1), front);
        assertTrue(service.deliverVolumeButtonsEvent(Constants.VolumeButtonsEvent.VOLUME_PLUS_UP));
        awaitPage("the first page again", first, front);

        // Either double swipe opens the back screen's book in the reader on the front screen, reusing
        // a reader already open there.
        for (Constants.Gestures doubleSwipe : new Constants.Gestures[] { Constants.Gestures.GESTURES_BS_LRL, Constants.Gestures.GESTURES_BS_RLR }) {
            assertTrue(service.deliverBSTouchEvent(new BSMotionEvent(doubleSwipe)));
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(ReadingScreen.class.getName(), opened.getComponent().getClassName());
            assertEquals("bk-gull", ((Document) opened.getSerializableExtra(ReadingScreen.EXTRA_DOCUMENT)).uuid);
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
            assertEquals(flags, opened.getFlags() & flags);
        }

        // Scroll mode puts the cover on the back screen; a swipe then leaves the cover in place.
        Settings.setReadMode(0);
        waitFor("the cover", () -> {
            deliverStarts();
            return !BackScreenService.isShowingBook();
        });
        Bitmap cover = backScreenBitmap();
        assertTrue(ink(cover) < 8000);
        assertTrue(service.deliverBSTouchEvent(new BSMotionEvent(Constants.Gestures.GESTURES_BS_RL)));
        deliverStarts();
        assertTrue(cover.sameAs(backScreenBitmap()));
        assertFalse(BackScreenService.isShowingBook());
    }

    @Test
    public void fixedLandscapeChosenBeforeTheBackScreenStartsIsUsedAtOnce() {
        Settings.setAutorotation(2);
        ReadingScreen reading = openReader();
        assertTrue(reading.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, openMenu(reading).findItem(R.id.menu_to_back_screen)));
        waitFor("the book on the back screen", () -> {
            deliverStarts();
            return backScreen != null && BackScreenService.isShowingBook() && backScreenView() != null
                    && page(backScreenView()).startsWith("1 / ");
        });
        // The page is laid out landscape, wider than high, and turned to fill the screen.
        assertTrue(backScreenView().getWidth() > backScreenView().getHeight());
    }
}
