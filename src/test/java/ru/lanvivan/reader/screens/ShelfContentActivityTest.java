package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.lanvivan.reader.R;

public class ShelfContentActivityTest extends LibraryHarness {

	/**
	 * J7: a catalogue shelf pages in its books, two at a time, to its end; a book added from it
	 * shows in the library and stays there through the next sync.
	 */
	@Test
	public void aShelfPagesInAndAnAddedBookJoinsTheLibrary() throws IOException {
		newReader();
		CurrentBooks books = open(CurrentBooks.class, null);
		tap(find(books, "Library"));
		waitFor("the catalogue", () -> shows(tabPage(books, 3), "Popular"));
		tap(find(tabPage(books, 3), "Popular"));
		Activity shelf = awaitNextOver(books);
		ListView list = (ListView) shelf.findViewById(android.R.id.list);
		waitFor("the last page", () -> shows(list, "The Clockmaker's Apprentice") && list.getAdapter().getCount() == 3);

		choose(shelf, list, "The Clockmaker's Apprentice", "Add to library");
		// The app has added it once it says so; the server holds the card by then.
		waitFor("the book added", () -> app.getString(R.string.book_added).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(server().card(login, "bk-clock"));
		back(shelf, books);
		tap(find(books, "Unread"));
		waitFor("the added book", () -> shows(tabPage(books, 1), "The Clockmaker's Apprentice"));
		refresh(books);
		assertTrue(shows(tabPage(books, 1), "The Clockmaker's Apprentice"));
	}
}
