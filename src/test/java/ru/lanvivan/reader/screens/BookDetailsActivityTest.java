/*
 * Drives the library screen into the book details screen and checks what that screen shows for
 * books held on the test server. Both tests start from a fresh reader through newReader, open
 * CurrentBooks, switch to the Unread tab (page 1) and wait for its rows. They then pick "About the
 * book" from a row's menu, and awaitNext creates the details activity that the choice started. The
 * second test passes a later intent to the same running details activity instead of creating
 * another one.
 */
package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

import ru.lanvivan.reader.R;

public class BookDetailsActivityTest extends LibraryHarness {

	/** J9: the details of a book show its title, authors, annotation and cover. */
	@Test
	public void detailsShowTitleAuthorsAnnotationAndCover() throws IOException {
		newReader("bk-gull");
		CurrentBooks books = open(CurrentBooks.class, null);
		tap(find(books, "Unread"));
		// The rows come only after the library loads, so the check is polled through waitFor
		// instead of being asserted once.
		waitFor("the book", () -> shows(tabPage(books, 1), "The Keeper of Gull Point"));
		choose(books, tabPage(books, 1), "The Keeper of Gull Point", "About the book");
		Activity details = awaitNext();

		assertTrue(details instanceof BookDetailsActivity);
		assertEquals("The Keeper of Gull Point", ((TextView) details.findViewById(R.id.about_book_name)).getText().toString());
		assertEquals("Margaret Ellery", ((TextView) details.findViewById(R.id.about_author_name)).getText().toString());
		assertEquals("Thirty-one years of nights at a lighthouse, one storm, and a small wooden box from the mainland.",
				((TextView) details.findViewById(R.id.about_book_description)).getText().toString().trim());
		// BLUE is index 2 into the red, green and blue channels, so the centre pixel's blue must
		// be the largest channel and clearly stand out, which a placeholder picture does not pass.
		assertTrue(showsCover((ImageView) details.findViewById(R.id.about_book_cover), BLUE));
	}

	/** The details screen, given another book while it runs, shows that book. */
	@Test
	public void aNewIntentShowsItsBook() throws IOException {
		newReader("bk-gull", "bk-pristan");
		CurrentBooks books = open(CurrentBooks.class, null);
		tap(find(books, "Unread"));
		waitFor("the books", () -> shows(tabPage(books, 1), "The Keeper of Gull Point") && shows(tabPage(books, 1), "Тихая пристань"));
		choose(books, tabPage(books, 1), "The Keeper of Gull Point", "About the book");
		Activity details = awaitNext();
		choose(books, tabPage(books, 1), "Тихая пристань", "About the book");
		// The second choice only queues a started intent; here it is taken from the app's queue
		// and handed to the existing details screen through onNewIntent, so the name check proves
		// that the screen rebinds to the new book.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(details, shadowOf(app).getNextStartedActivity());
		assertEquals("Тихая пристань", ((TextView) details.findViewById(R.id.about_book_name)).getText().toString());
	}
}
