/*
 * Checks that the reader's place in a book and its progress reach the server and come back: on
 * reopening on the same install and on a fresh one, after another user's places were queued
 * offline, and while sends are refused. The first test drives the screens through ReaderHarness
 * (launch, openBook, turn, leaveReader). The others call the app directly through read(), which
 * hands a made-up reading to the app's progress update. Each test waits on the server's card for
 * the user and book, since the card fills in only after the test has moved on.
 */
package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;

import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.Reading;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.server.BookServer;

/** J13: the reading place and progress go to the server and come back on reopening. */
public class ReadingPositionTest extends ReaderHarness {

    @Test
    public void reopeningResumesAtTheSamePlaceAlsoOnAnotherInstall() throws InterruptedException {
        String login = signIn();
        server().addUserShelf(login, "Shelf", "bk-gull");
        launch();
        openBook("The Keeper of Gull Point");
        // Nine taps go far enough into the book that the place lands in its second item and
        // chapter, as the card checks below.
        for (int i = 0; i < 9; i++) {
            turn(false);
        }
        // This is the page that the reopened reader must show again, both here and on the fresh
        // install.
        String left = page();
        leaveReader();
        openBook("The Keeper of Gull Point");
        assertEquals(left, page());

        Thread.sleep(3100); // the page is read
        // The progress label must match the card's percent; a card progress of 37 shows as "37%".
        String progress = ((TextView) reader.get().findViewById(R.id.book_progress_text)).getText().toString();
        leaveReader();
        // Leaving the reader is followed by polling until the card holds a fragment, because the
        // place is not yet on the server when leaveReader returns.
        waitFor("the server to hold the place", () -> server().card(login, "bk-gull").fragment != null);
        BookServer.Card card = server().card(login, "bk-gull");
        // The fragment names the document and the item, then a position after the colon; on
        // failure the message shows the whole fragment.
        assertTrue(card.fragment, card.fragment.startsWith("d=bk-gull&i=bk-gull-i2:"));
        assertEquals("bk-gull-ch2", card.chapterUuid);
        assertEquals(progress, card.progress + "%");

        // Another install: nothing stored on the device, the same user logs in and syncs.
        app.logout();
        // The same login gets fresh credentials from the server, so the place can come back only
        // from the server's card.
        app.setLoginCredentials(server().logIn(login, "secret"), login);
        launch();
        openBook("The Keeper of Gull Point");
        assertEquals(left, page());
    }

    /** A reading of the book's first item as the reader reports it, a page further each time. */
    private void read(String docUuid, int page) throws Exception {
        // The reading is built for the first item of the document.
        Document doc = app.getDocument(docUuid, false);
        Reading reading = new Reading();
        reading.itemUuid = doc.getItemInfos()[0].uuid;
        reading.timestamp = System.currentTimeMillis() / 1000;
        // Each page spans ten units out of a size of 100: page 1 covers 10 to 20, and page 3
        // covers 30 to 40.
        reading.from = page * 10;
        reading.to = page * 10 + 10;
        reading.size = 100;
        app.updateReadProgress(doc, reading.itemUuid, null, reading);
    }

    @Test
    public void placesQueuedOfflineBeforeALogoutDoNotHoldUpTheNextUsersPlaces() throws Exception {
        String first = signIn();
        server().addUserShelf(first, "Shelf", "bk-pristan");
        app.sync();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the first user's reading cannot reach the server and stays
        // queued.
        shadowOf(cm).setActiveNetworkInfo(null);
        read("bk-pristan", 1);
        app.logout();
        // The network comes back only after the logout, so the first user's place is still queued
        // when the second user signs in.
        shadowOf(cm).setActiveNetworkInfo(online);

        String second = signIn();
        server().addUserShelf(second, "Shelf", "bk-gull");
        app.sync();
        read("bk-gull", 1);
        // The second user's place must still reach the server; its fragment names item i1, because
        // read() always reports the first item.
        waitFor("the second user's place on the server", () -> server().card(second, "bk-gull").fragment != null);
        assertTrue(server().card(second, "bk-gull").fragment.startsWith("d=bk-gull&i=bk-gull-i1:"));
    }

    @Test
    public void readingOnWhileTheSendsAreRefusedKeepsOneSenderTrying() throws Exception {
        String login = signIn();
        server().addUserShelf(login, "Shelf", "bk-gull");
        app.sync();
        app.getDocument("bk-gull", false).getItemInfos();
        // The number of sleeping tasks before any send is refused serves as the baseline.
        long before = tasksAsleep().size();
        onMobileDataWithWifiUnjoined(app);
        Settings.setWiFiOnly(true);
        try {
            for (int page = 1; page <= 3; page++) {
                read("bk-gull", page);
                // Each reading waits until the number of sleeping tasks is above the baseline.
                waitFor("the sender to wait for its next try", () -> tasksAsleep().size() > before);
            }
            Thread.sleep(500);
            // After three readings and a half-second pause there is exactly one more sleeping
            // task, so the later readings did not each start a sender of their own.
            assertEquals(before + 1, tasksAsleep().size());
        } finally {
            // The Wi-Fi-only setting is turned back off here because freshProcess resets other
            // statics but not this one.
            Settings.setWiFiOnly(false);
        }
    }
}
