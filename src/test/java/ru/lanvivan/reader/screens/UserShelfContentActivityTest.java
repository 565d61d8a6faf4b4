/*
 * Tests of user shelves built on LibraryHarness. One opens a shelf from the My books tab and
 * removes a book from there. One reads back the kind a synced shelf was stored with. One recreates
 * the shelf screen to check its content appears once. Each shelf is created on the fake server
 * with addUserShelf before the app syncs or opens it.
 */
package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.data.UserShelf;

public class UserShelfContentActivityTest extends LibraryHarness {

	/** J8: a user shelf shows its books; removing one from there removes it from the library. */
	@Test
	public void aUserShelfShowsItsBooks() throws IOException {
		newReader("bk-clock");
		server().addUserShelf(login, "Sea stories", "bk-gull", "bk-pristan");
		CurrentBooks books = open(CurrentBooks.class, null);
		tap(find(books, "My books"));
		waitFor("the user's shelves", () -> shows(tabPage(books, 2), "Sea stories"));
		tap(find(tabPage(books, 2), "Sea stories"));
		Activity shelf = awaitNext();
		View content = shelf.findViewById(android.R.id.content);
		waitFor("the shelf's books", () -> shows(content, "The Keeper of Gull Point") && shows(content, "Тихая пристань"));
		// bk-clock, given to newReader, is on no shelf here, so its title must not show on this
		// one.
		assertFalse(shows(content, "The Clockmaker's Apprentice"));

		choose(shelf, content, "Тихая пристань", "Remove from library");
		// The card must still exist on the server, with its state turned to removed.
		waitFor("the card removed", () -> "removed".equals(server().card(login, "bk-pristan").state));
	}

	/** A user shelf stored by the sync reads back from the device with the kind the server gave it. */
	@Test
	public void aStoredUserShelfKeepsItsKind() {
		String login = signIn();
		server().addUserShelf(login, "Sea stories", "bk-gull");
		// sync is called directly, and the read that follows relies on the shelves being stored
		// once it returns.
		app.sync();
		String kind = null;
		for (UserShelf shelf : LanvivanApp.getRegistry().getAccountUserShelves()) {
			// Keeps the kind of the last stored shelf named Sea stories. It stays null if there is
			// none, and the assert then fails.
			kind = "Sea stories".equals(shelf.name) ? shelf.kind : kind;
		}
		assertEquals("user", kind);
	}

	/** A shelf made anew as the device turns lists its books once. */
	@Test
	public void aTurnedUserShelfListsItsBooksOnce() throws IOException {
		newReader();
		server().addUserShelf(login, "Sea stories", "bk-gull");
		CurrentBooks books = open(CurrentBooks.class, null);
		tap(find(books, "My books"));
		waitFor("the user's shelves", () -> shows(tabPage(books, 2), "Sea stories"));
		tap(find(tabPage(books, 2), "Sea stories"));
		// Waits only for the start request. The shelf is then built by open from that intent, so
		// the test holds a controller it can recreate.
		waitFor("the shelf", () -> shadowOf(app).peekNextStartedActivity() != null);
		Activity shelf = open(UserShelfContentActivity.class, shadowOf(app).getNextStartedActivity());
		// Recreating the activity plays a device rotation.
		Activity turned = controllerOf(shelf).recreate().get();
		ViewGroup content = (ViewGroup) turned.findViewById(android.R.id.content);
		waitFor("the shelf's book", () -> shows(content, "The Keeper of Gull Point"));
		// A single child under content means the new screen placed its layout once, not a second
		// copy beside the first.
		assertEquals(1, content.getChildCount());
	}
}
