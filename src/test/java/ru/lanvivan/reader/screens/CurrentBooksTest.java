package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;

import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.Document;

public class CurrentBooksTest extends LibraryHarness {

	/** J6: the reader's books show on their tabs with covers; refresh brings what changed elsewhere. */
	@Test
	public void libraryShowsTheBooksOnTheirTabsWithCoversAndRefreshSyncs() throws IOException {
		newReader("bk-gull", "bk-pristan");
		changeCard("bk-gull", "state", "reading");
		server().addUserShelf(login, "Sea stories", "bk-gull");
		CurrentBooks books = open(CurrentBooks.class, null);

		waitFor("the book being read", () -> shows(tabPage(books, 0), "The Keeper of Gull Point"));
		assertFalse(shows(tabPage(books, 0), "Тихая пристань"));
		ImageView cover = (ImageView) row(tabPage(books, 0), "The Keeper of Gull Point").findViewById(R.id.book_cover);
		waitFor("the cover", () -> showsCover(cover, BLUE));
		waitFor("the unread books", () -> shows(tabPage(books, 1), "Тихая пристань"));
		tap(find(books, "My books"));
		waitFor("the user's shelves", () -> shows(tabPage(books, 2), "Sea stories"));
		tap(find(books, "Library"));
		waitFor("the catalogue", () -> shows(tabPage(books, 3), "Free books"));

		// Elsewhere a book is added and another one removed; a sync drops the removed card.
		server().addUserShelf(login, "Later", "bk-clock");
		changeCard("bk-pristan", "state", "removed");
		tap(find(books, "Unread"));
		refresh(books);
		waitFor("the book added elsewhere", () -> shows(tabPage(books, 1), "The Clockmaker's Apprentice"));
		assertFalse(shows(tabPage(books, 1), "Тихая пристань"));
		assertTrue(shows(tabPage(books, 1), "The Keeper of Gull Point"));
	}

	/** J17: marking a book read, removing one and showing one to friends change the cards on the server. */
	@Test
	public void markingReadRemovingAndShowingABookChangeTheCards() throws IOException {
		newReader("bk-gull", "bk-pristan");
		CurrentBooks books = open(CurrentBooks.class, null);
		tap(find(books, "Unread"));
		waitFor("the unread books", () -> shows(tabPage(books, 1), "Тихая пристань") && shows(tabPage(books, 1), "The Keeper of Gull Point"));

		choose(books, tabPage(books, 1), "The Keeper of Gull Point", "Mark as read");
		waitFor("the card marked read", () -> "finished".equals(server().card(login, "bk-gull").state));
		choose(books, tabPage(books, 1), "Тихая пристань", "Remove from library");
		waitFor("the card removed", () -> "removed".equals(server().card(login, "bk-pristan").state));
		assertFalse(shows(tabPage(books, 1), "Тихая пристань"));

		// The book's actions in the reader's settings: show the reading to friends.
		Intent intent = new Intent(app, AdditionalSettingsScreen.class)
				.putExtra(AdditionalSettingsScreen.EXTRA_DOCUMENT_KEY, app.getDocument("bk-gull", false));
		AdditionalSettingsScreen settings = open(AdditionalSettingsScreen.class, intent);
		tap(settings.findViewById(R.id.book_actions));
		waitFor("the book actions", () -> true);
		tap(findOnTop(settings, "Show to friends"));
		waitFor("the card made public", () -> server().card(login, "bk-gull").isPublic);
	}

	/** J6/J13: a book whose document is saved again meanwhile (as on leaving the reader) never drops out of a load. */
	@Test
	public void aDocumentSavedMeanwhileIsNeverLostToALoad() throws Exception {
		newReader("bk-gull");
		app.sync();
		Document doc = app.getDocument("bk-gull", false);
		AtomicBoolean done = new AtomicBoolean();
		Thread saver = new Thread(() -> {
			while (!done.get()) {
				doc.save();
			}
		});
		saver.start();
		try {
			for (int i = 0; i < 300; i++) {
				Document[] loaded = app.getLocalDocuments();
				assertTrue("load " + i + " lost the book", loaded != null && loaded.length == 1);
			}
		} finally {
			done.set(true);
			saver.join();
		}
	}
}
