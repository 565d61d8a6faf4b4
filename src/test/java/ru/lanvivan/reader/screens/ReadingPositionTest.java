package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import ru.lanvivan.reader.R;
import ru.lanvivan.server.BookServer;

/** J13: the reading place and progress go to the server and come back on reopening. */
public class ReadingPositionTest extends ReaderHarness {

    @Test
    public void reopeningResumesAtTheSamePlaceAlsoOnAnotherInstall() throws InterruptedException {
        String login = signIn();
        server().addUserShelf(login, "Shelf", "bk-gull");
        launch();
        openBook("The Keeper of Gull Point");
        for (int i = 0; i < 9; i++) {
            turn(false);
        }
        String left = page();
        leaveReader();
        openBook("The Keeper of Gull Point");
        assertEquals(left, page());

        Thread.sleep(3100); // the page is read
        String progress = ((TextView) reader.get().findViewById(R.id.book_progress_text)).getText().toString();
        leaveReader();
        waitFor("the server to hold the place", () -> server().card(login, "bk-gull").fragment != null);
        BookServer.Card card = server().card(login, "bk-gull");
        assertTrue(card.fragment, card.fragment.startsWith("d=bk-gull&i=bk-gull-i2:"));
        assertEquals("bk-gull-ch2", card.chapterUuid);
        assertEquals(progress, card.progress + "%");

        // Another install: nothing stored on the device, the same user logs in and syncs.
        app.logout();
        app.setLoginCredentials(server().logIn(login, "secret"), login);
        launch();
        openBook("The Keeper of Gull Point");
        assertEquals(left, page());
    }
}
