/*
 * Reads a book in the reader as a user would: page by page to its end, by tapping a footnote, and
 * through a drag that the system cancels. The shown text is compared with the server's book file
 * through bookText. Spaces are squeezed out before the comparison, since line breaks on the page
 * differ from the file's spacing. The server card's state is watched to see the book marked
 * finished and then read again.
 */
package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.lanvivan.reader.R;
import ru.lanvivan.reader.views.ShownPage;

/** J11: reading a book from the library in the reader. */
public class ReadingScreenTest extends ReaderHarness {

    @Test
    public void pagesShowTheBooksTextInOrderToItsEnd() {
        String login = openFromLibrary("bk-gull", "The Keeper of Gull Point");
        String end = app.getString(R.string.end_of_book);
        List<String> pages = new ArrayList<String>();
        // The loop stops at the end-of-book page, which is never added to the list.
        for (String shown = page(); !shown.equals(end); shown = page()) {
            pages.add(shown);
            // This guards against a book that never ends by failing at fifty pages.
            assertTrue("the book has an end", pages.size() < 50);
            // Tap and key alternate: after an odd count of pages the turn is a tap, and after an
            // even count it is the right arrow key.
            turn(pages.size() % 2 == 0);
        }
        assertTrue(pages.size() > 10);
        // Every page in order, joined and squeezed, must equal the whole book's text.
        assertEquals(squeezed(bookText("bk-gull")), squeezed(ShownPage.read(pages)));

        waitFor("the book to be marked read", () -> "finished".equals(server().card(login, "bk-gull").state));

        // Volume up on the end page goes back to the book's last page, and the card's state then
        // returns to reading.
        pressKey(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(pages.get(pages.size() - 1), page());
        waitFor("the book to be read again", () -> "reading".equals(server().card(login, "bk-gull").state));
    }

    @Test
    public void tappingAFootnoteShowsItsText() {
        openFromLibrary("bk-gull", "The Keeper of Gull Point");
        // Turns continue until the page holding the first footnote mark, which shows as the number
        // 1 after "wick".
        while (!page().contains("wick 1 , and wound")) {
            turn(false);
        }
        // The tap lands at the centre of the rectangle of the first footnote on the shown page.
        Rect note = ShownPage.of(view).footnotes.get(0).rect;
        tapAt(note.exactCenterX(), note.exactCenterY());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.footnotes), shadowOf(dialog).getTitle());
        assertEquals("In the old lamps the wick was trimmed flat and square; a ragged wick gave a smoky, uneven flame.",
                dialog.getListView().getAdapter().getItem(0).toString().trim());
    }

    @Test
    public void aDragTheSystemCancelsLeavesThePageAndTheNextTapTurnsIt() {
        openFromLibrary("bk-gull", "The Keeper of Gull Point");
        String first = page();
        // This is the same wait that turn() uses, so an unchanged page cannot be caused by the
        // next page not being ready.
        waitFor("the next page", () -> {
            try {
                return view.canFlip(true);
            } catch (ru.lanvivan.lib.util.ReportableException e) {
                throw new AssertionError(e);
            }
        });
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2;
        // A finger goes down at 80% of the width and moves to the middle, then the system cancels
        // it, so the gesture never ends with a lift.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * 0.8f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, view.getWidth() * 0.5f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_CANCEL, view.getWidth() * 0.5f, y, 0));
        // The cancelled drag must leave the first page in place, and the next tap must still turn
        // it.
        assertEquals(first, page());
        turn(false);
        assertNotEquals(first, page());
    }
}
