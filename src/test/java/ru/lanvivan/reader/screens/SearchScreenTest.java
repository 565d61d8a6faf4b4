package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import ru.lanvivan.reader.R;
import ru.lanvivan.reader.data.Document;
import ru.lanvivan.zxing.client.android.CaptureActivity;


public class SearchScreenTest extends LibraryHarness {

	private static void search(Activity screen, String query) {
		((EditText) screen.findViewById(R.id.search_text)).setText(query);
		tap(screen.findViewById(R.id.search_button));
	}

	/** J10: search finds in the whole catalogue, paging to the end, and in the reader's own books. */
	@Test
	public void searchFindsInTheCatalogueAndInMyBooks() throws Exception {
		newReader("bk-gull");
		CurrentBooks books = open(CurrentBooks.class, null);
		tap(find(books, "Search"));
		Activity screen = awaitNext();
		assertNull("no camera, no scan row", find(screen.getWindow().getDecorView(), "Scan a barcode"));
		ListView found = (ListView) screen.findViewById(R.id.found_books);

		search(screen, "978");
		waitFor("the last page", () -> shows(found, "The Clockmaker's Apprentice") && found.getAdapter().getCount() == 3);
		// A found book's menu adds it to the library (here with no barcode row above the results).
		choose(screen, found, "Тихая пристань", "Add to library");
		waitFor("the book added", () -> app.getString(R.string.book_added).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(server().card(login, "bk-pristan"));

		tap(screen.findViewById(R.id.search_type_button));
		waitFor("the search areas", () -> true);
		tap(findOnTop(screen, "My books"));
		waitFor("the reader's books", () -> shows(found, "The Keeper of Gull Point") && shows(found, "Тихая пристань") && found.getAdapter().getCount() == 2);
		assertFalse(shows(found, "The Clockmaker's Apprentice"));

		// A found book opens in the reader (here with no barcode row above the results).
		tap(find(found, "The Keeper of Gull Point"));
		Intent read = shadowOf(app).getNextStartedActivity();
		assertEquals(ReadingScreen.class.getName(), read.getComponent().getClassName());
		assertEquals("bk-gull", ((Document) read.getSerializableExtra("ru.lanvivan.reader.screens.ReadingScreen.document")).uuid);
	}

	/** J12 from a result's menu: contents asked for while the server is down show its error. */
	@Test
	public void contentsOfAFoundBookWhileTheServerIsDownShowTheError() throws Exception {
		newReader();
		SearchScreen screen = open(SearchScreen.class, null);
		ListView found = (ListView) screen.findViewById(R.id.found_books);
		search(screen, "978");
		waitFor("a found book", () -> shows(found, "Тихая пристань"));
		choose(screen, found, "Тихая пристань", "Contents");
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		server().unavailable = true;
		try {
			TableOfContentScreen contents = open(TableOfContentScreen.class, asked.intent);
			assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.fetch_item_error)));
			assertEquals(0, ((ListView) contents.findViewById(R.id.table_of_content_list_layout)).getCount());
		} finally {
			server().unavailable = false;
		}
	}

	@Test
	public void aQueryMatchingNothingShowsTheNothingFoundPage() throws Exception {
		newReader();
		SearchScreen screen = open(SearchScreen.class, null);
		search(screen, "no such book");
		waitFor("the nothing-found page", () -> shows(screen.getWindow().getDecorView(), "Nothing found"));
	}

	/** J10: with a camera, the scan row reads a book's EAN-13 barcode, whose code becomes the query. */
	@Test
	public void aScannedBarcodeBecomesTheQuery() throws Exception {
		newReader();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// The first twelve digits of the book's ISBN; the writer adds the check digit.
		BitMatrix code = new MultiFormatWriter().encode("978000000001", BarcodeFormat.EAN_13, 300, 100);
		BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < code.getWidth(); x++) {
			for (int y = 0; y < code.getHeight(); y++) {
				image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		File picture = File.createTempFile("barcode", ".png");
		ImageIO.write(image, "png", picture);
		System.setProperty("lanvivan.camera", picture.getPath());
		try {
			SearchScreen screen = open(SearchScreen.class, null);
			// The scan row is the list's header, which takes the tap itself.
			tap(find(screen, "Scan a barcode"));
			ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
			Activity scanner = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
			shadowOf(screen).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

			assertEquals("9780000000019", ((EditText) screen.findViewById(R.id.search_text)).getText().toString());
			ListView found = (ListView) screen.findViewById(R.id.found_books);
			waitFor("the book with that code", () -> shows(found, "The Keeper of Gull Point"));
		} finally {
			System.clearProperty("lanvivan.camera");
			picture.delete();
		}
	}
}
