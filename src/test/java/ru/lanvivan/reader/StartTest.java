/*
 * Checks a fresh install's launch: the loader hands over to MainScreen and finishes itself, and
 * the main screen offers sign-in and fills its demo row with the server's three demo books.
 */
package ru.lanvivan.reader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import org.junit.Test;

import ru.lanvivan.reader.screens.MainScreen;

/** J1: the launcher opens MainScreen for a new install, with the server's demo books. */
public class StartTest extends Harness {

    @Test
    public void loggedOutStartShowsMainScreenWithDemoBooks() {
        LoaderScreen loader = start(LoaderScreen.class, null);
        Activity screen = awaitNext();
        assertTrue(screen instanceof MainScreen);
        assertTrue(loader.isFinishing());
        assertTrue(visibleTexts(screen).contains(app.getString(R.string.sign_in)));
        LinearLayout demo = (LinearLayout) screen.findViewById(R.id.demo_books);
        // The row fills only once the server answers, so the test waits; requiring exactly three
        // children rules out extra or leftover rows.
        waitFor("the server's demo books", () -> demo.getChildCount() == 3
                && find(demo, "The Keeper of Gull Point") != null && find(demo, "Тихая пристань") != null
                && find(demo, "The Clockmaker's Apprentice") != null);
    }
}
