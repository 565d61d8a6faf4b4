package ru.lanvivan.reader;

import static org.junit.Assert.assertEquals;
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
        waitFor("the demo books", () -> demo.getChildCount() == 3);
        assertEquals("The Keeper of Gull Point", demo.getChildAt(0).getContentDescription());
    }
}
