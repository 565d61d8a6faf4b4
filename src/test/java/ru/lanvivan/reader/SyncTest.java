/*
 * Drives the app's own request code against the book server that Harness runs: logging in and
 * syncing library cards, storing and reading back book items, passing on server errors, the
 * Wi-Fi-only refusal, JSON reading of empty rights and bookmarks, and replacing a renamed shelf.
 * Two helpers add a document to the app's list and look one up by uuid. The tests read results
 * through the app, Settings and the registry.
 */
package ru.lanvivan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.lib.util.DownloadDeniedException;
import ru.lanvivan.reader.api3.auth.RegisterLoginRequest;
import ru.lanvivan.reader.data.BookDocument;
import ru.lanvivan.reader.data.Chapter;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.reader.data.ItemInfo;
import ru.lanvivan.reader.data.LanvivanRegistry;
import ru.lanvivan.reader.data.LibraryCard;
import ru.lanvivan.reader.data.UserShelf;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.network.Session;

/** The network layer and the library sync, through the app's own request code. */
public class SyncTest extends Harness {

    /**
     * Builds the document in the registry's folder for the uuid, and fails the test at once if the
     * app refuses to add it.
     */
    private Document add(String uuid) throws DownloadDeniedException {
        Document doc = new Document(LanvivanApp.getRegistry().getFolderForDocument(uuid, false), uuid, false, true);
        assertTrue(app.addUserDocument(doc));
        return doc;
    }

    /**
     * Linear search of the app's documents; null when the uuid is absent, so callers can assert
     * that a sync brought it.
     */
    private Document find(String uuid) {
        for (Document doc : app.getDocuments()) {
            if (doc.uuid.equals(uuid)) {
                return doc;
            }
        }
        return null;
    }

    @Test
    public void logInTokenGoesWithTheSyncThatBringsTheCards() throws Exception {
        String[] user = newUser();
        RegisterLoginRequest.Result result = RegisterLoginRequest.registerLoginEntrance(new Session(), user[0], "secret", null);
        assertTrue(result.success);
        // The token is stored before the sync so the sync's requests go out with it.
        app.setLoginCredentials(result.token, user[0]);
        add("bk-gull");
        app.sync();
        // The counter after the first sync, kept as the baseline that the second sync must exceed.
        long counter = Settings.getSyncCounter();
        assertTrue(counter > 0);
        assertNotNull(find("bk-gull").getLibraryCard());

        // A card added elsewhere arrives with the next sync, which moves the counter on.
        server().addUserShelf(user[0], "Later", "bk-pristan");
        app.sync();
        assertNotNull(find("bk-pristan"));
        assertTrue(Settings.getSyncCounter() > counter);

        // Without the token the same call is refused.
        app.setLoginCredentials(null, user[0]);
        // Clearing only the token while keeping the login isolates the token as what the server
        // checks; the 401 is read from the answer's error, not caught as an exception.
        assertEquals(401, new Session().requestGetData("/a/3/sync/l.json", null).error.code);
    }

    @Test
    public void bookStructureAndItemsAreStoredAsTheReaderReadsThem() throws Exception {
        signIn();
        add("bk-gull");
        app.sync();
        Document doc = find("bk-gull");
        // The server's copy of bk-gull has three items, and the first chapter points at the first
        // of them.
        ItemInfo[] items = doc.getItemInfos();
        assertEquals(3, items.length);
        Chapter first = doc.getChapters().iterator().next();
        assertEquals(items[0].uuid, first.itemUuid);

        LanvivanRegistry registry = LanvivanApp.getRegistry();
        String text = IOUtils.toString(registry.getItemTextReader(doc, items[0], LanvivanRegistry.PRIORITY_INTERACTIVE));
        // The chapter's fragment must appear as an element id inside its item's text.
        assertTrue(text.contains("id=\"" + first.fragment + "\""));

        // At rest the text is enciphered, and it reads back without the server.
        File stored = new File(LanvivanApp.getRegistry().getFolderForDocument("bk-gull", false), "items/" + items[0].uuid + ".it1");
        // If the item were stored as plain UTF-16 text, the chapter title would show up here.
        assertFalse(new String(Files.readAllBytes(stored.toPath()), "UTF-16").contains(first.title));
        String server = System.getProperty(Session.SERVER_PROPERTY);
        // With the server property pointed away from the book server, the document and its text
        // have to come from what the first read stored.
        System.setProperty(Session.SERVER_PROPERTY, "http://127.0.0.1:9");
        try {
            Document again = LanvivanApp.getRegistry().getDocument("bk-gull", false);
            Reader reader = registry.getItemTextReader(again, again.getItemInfos()[0], LanvivanRegistry.PRIORITY_INTERACTIVE);
            assertEquals(text, IOUtils.toString(reader));
        } finally {
            // Restored in finally so later tests still reach the book server when an assertion
            // here fails.
            System.setProperty(Session.SERVER_PROPERTY, server);
        }
    }

    @Test
    public void applicationErrorReachesTheCallerWithTheServersMessage() {
        String[] user = newUser();
        // The same kind of new user logs in with "secret" above; "wrong" is refused, and the
        // server's own text arrives in result.message.
        RegisterLoginRequest.Result result = RegisterLoginRequest.registerLoginEntrance(new Session(), user[0], "wrong", null);
        assertFalse(result.success);
        assertEquals("Wrong password", result.message);
    }

    @Test
    public void wifiOnlyRefusesWithoutWifiBeforeAnyRequest() throws Exception {
        onMobileDataWithWifiUnjoined(app);
        Session session = new Session();
        // A first request with the default setting gets through, which shows the network answers,
        // so the later exception comes from the Wi-Fi-only setting alone.
        assertNull(session.requestGetData("/a/3/lists.json", null).error);
        Settings.setWiFiOnly(true);
        try {
            session.requestGetData("/a/3/lists.json", null);
            fail("a request went out over mobile data");
        } catch (DownloadDeniedException expected) {
        }
    }

    /**
     * Moves the reader onto the first token, where readFrom is then called.
     */
    private static BMJsonReader json(String text) throws Exception {
        BMJsonReader reader = new BMJsonReader(new ByteArrayInputStream(text.getBytes("UTF-8")));
        reader.nextToken();
        return reader;
    }

    @Test
    public void bookMembersAfterEmptyRightsAndTheCardsBookmarkAreRead() throws Exception {
        // Rights that are null, or a right that is null, leave the book's other members read.
        BookDocument book = BookDocument.readFrom(json("{\"uuid\":\"bk-gull\",\"rights\":null,\"title\":\"The Keeper\"}"));
        assertEquals("The Keeper", book.title);
        assertTrue(book.rights.isEmpty());
        // A null right is dropped from the map, while an expiry of zero is kept as the value 0.
        book = BookDocument.readFrom(json("{\"rights\":{\"free\":null,\"full_reading\":{\"expires_at\":0}},\"title\":\"The Keeper\"}"));
        assertEquals("The Keeper", book.title);
        assertEquals(Long.valueOf(0), book.rights.get(BookDocument.RIGHT_FULL_READING));
        assertFalse(book.rights.containsKey(BookDocument.RIGHT_FREE));

        // A card's bookmark is read under its own name.
        LibraryCard card = LibraryCard.readFrom(json("{\"uuid\":\"lc-1\",\"bookmark_fragment\":\"d=bk-gull&i=bk-gull-i2:5\"}"));
        assertEquals("d=bk-gull&i=bk-gull-i2:5", card.bookmark_fragment);
    }

    private static List<String> names(UserShelf[] shelves) {
        List<String> names = new ArrayList<String>();
        for (UserShelf shelf : shelves) {
            names.add(shelf.name);
        }
        return names;
    }

    @Test
    public void aShelfChangedElsewhereTakesThePlaceOfTheHeldOne() {
        String login = signIn();
        String shelf = server().addUserShelf(login, "Shelf", "bk-gull");
        String all = app.getString(R.string.category_all);
        assertEquals(Arrays.asList(all, "Shelf"), names(app.getUserShelves()));

        server().renameUserShelf(login, shelf, "Sea books");
        app.sync();
        assertEquals(Arrays.asList(all, "Sea books"), names(app.getUserShelves()));
        // Both the app's shelf list and its locally held one show only the new name, so the
        // renamed shelf replaced the old entry instead of sitting beside it.
        assertEquals(Arrays.asList(all, "Sea books"), names(app.getLocalUserShelves()));
    }
}
