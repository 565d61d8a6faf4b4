package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertFalse;

import java.io.IOException;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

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
		assertFalse(shows(content, "The Clockmaker's Apprentice"));

		choose(shelf, content, "Тихая пристань", "Remove from library");
		waitFor("the card removed", () -> "removed".equals(server().card(login, "bk-pristan").state));
	}
}
