package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.LoaderScreen;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.texthighlight.HighlightHelper;
import ru.lanvivan.reader.texthighlight.MarkerConverter;
import ru.lanvivan.reader.views.RenderView;
import ru.lanvivan.server.BookServer;

/** J15 and J16: quotes and notes made in the text, kept by the server, and shared. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuotesTest extends Harness {

    private String login;

    /** A user who has the book on a shelf, logged in on this device. */
    @Before
    public void logIn() {
        login = signIn();
        server().addUserShelf(login, "Shelf", "bk-gull");
    }

    /** A finger on the page at (x, y) of the render view, given to the screen as the host does. */
    private static void touch(Activity screen, View page, int action, int x, int y) {
        int[] at = new int[2];
        page.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, at[0] + x, at[1] + y, 0);
        screen.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tapPage(Activity screen, View page, int x, int y) {
        touch(screen, page, MotionEvent.ACTION_DOWN, x, y);
        touch(screen, page, MotionEvent.ACTION_UP, x, y);
        waitFor("the tap to be handled", () -> true);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void answer(AlertDialog dialog, String comment, int button) {
        for (View v : allViews(dialog.getWindow().getDecorView())) {
            if (v instanceof EditText && comment != null) {
                ((EditText) v).setText(comment);
            }
        }
        dialog.getButton(button).performClick();
        waitFor("the dialog to close", () -> true);
    }

    /** The red in a box of the picture; the blue of a highlight lowers it. */
    private static long red(Bitmap frame, int left, int top, int right, int bottom) {
        long sum = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                sum += Color.red(frame.getPixel(x, y));
            }
        }
        return sum;
    }

    private List<BookServer.Share> shares() {
        List<BookServer.Share> mine = new ArrayList<BookServer.Share>();
        for (BookServer.Share share : server().shares()) {
            if (share.login.equals(login)) {
                mine.add(share);
            }
        }
        return mine;
    }

    private ReadingScreen openBook() {
        start(LoaderScreen.class, null);
        Activity books = awaitNext();
        waitFor("the book", () -> visibleTexts(books).contains("The Keeper of Gull Point"));
        tap(find(books, "The Keeper of Gull Point"));
        ReadingScreen screen = (ReadingScreen) awaitNext();
        waitFor("the first page", () -> visibleTexts(screen).contains("I. The Lamp"));
        return screen;
    }

    /** A long press on a word selects it; lifting the finger shows the bar. */
    private static void select(Activity screen, View page) {
        int x = page.getWidth() / 3, y = page.getHeight() / 3;
        touch(screen, page, MotionEvent.ACTION_DOWN, x, y);
        waitFor("the selection", () -> HighlightHelper.highlightMode);
        drawFrame(screen);
        touch(screen, page, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void quoteIsMadeInTheTextListedEditedAndDeleted() {
        ReadingScreen screen = openBook();
        RenderView page = (RenderView) screen.findViewById(R.id.render_view);
        Bitmap before = drawFrame(screen);

        // A long press on a word selects it; dragging the end handle takes in the rest of the line.
        select(screen, page);
        int hx = HighlightHelper.x_2, hy = HighlightHelper.y_2 + HighlightHelper.textYShift;
        touch(screen, page, MotionEvent.ACTION_DOWN, hx, hy);
        touch(screen, page, MotionEvent.ACTION_MOVE, hx + 40, hy + HighlightHelper.textHeight);
        drawFrame(screen);
        touch(screen, page, MotionEvent.ACTION_UP, hx + 40, hy + HighlightHelper.textHeight);
        assertTrue(HighlightHelper.quoteBtn.isShown());

        tap(HighlightHelper.quoteBtn);
        String quote = visibleTexts(dialog().getWindow().getDecorView()).get(0);
        assertTrue(quote, quote.trim().split(" ").length > 3);
        answer(dialog(), "Worth keeping", DialogInterface.BUTTON_POSITIVE);
        runStartedServices(app);
        List<BookServer.Marker> held = server().markers(login);
        assertEquals(1, held.size());
        assertEquals(quote, held.get(0).content);
        assertEquals("Worth keeping", held.get(0).comment);
        assertEquals(Marker.DEFAULT_COLOR, held.get(0).color);

        // The quote shows highlighted where it stands in the text.
        Bitmap after = drawFrame(screen);
        int[] at = new int[2];
        page.getLocationInWindow(at);
        Point from = MarkerConverter.sMarkers.get(0).boundPoints[0];
        assertTrue(red(after, at[0] + from.x, at[1] + from.y, at[0] + from.x + 40, at[1] + from.y + 10)
                < red(before, at[0] + from.x, at[1] + from.y, at[0] + from.x + 40, at[1] + from.y + 10));

        // A long press on the quote opens it to edit the note.
        touch(screen, page, MotionEvent.ACTION_DOWN, from.x + 5, from.y + 5);
        waitFor("the quote", () -> dialog().isShowing() && visibleTexts(dialog().getWindow().getDecorView()).contains("Worth keeping"));
        touch(screen, page, MotionEvent.ACTION_UP, from.x + 5, from.y + 5);
        answer(dialog(), "Kept for the storm", DialogInterface.BUTTON_POSITIVE);
        runStartedServices(app);
        held = server().markers(login);
        assertEquals(1, held.size());
        assertEquals("Kept for the storm", held.get(0).comment);

        // The list of quotes shows it with its note; there it is deleted.
        tapPage(screen, page, page.getWidth() / 2, page.getHeight() / 2);
        tap(find(screen, "Quotes"));
        Activity list = awaitNext();
        assertTrue(visibleTexts(list).contains("Kept for the storm"));
        tap(find(list, quote));
        answer(dialog(), null, DialogInterface.BUTTON_NEGATIVE);
        runStartedServices(app);
        assertEquals("removed", server().markers(login).get(0).state);
        waitFor("the list to empty", () -> !visibleTexts(list).contains(quote));
    }

    /** J16: a share the server refuses for want of a linked account opens the linking; then it goes through. */
    @Test
    public void quoteSharedAfterLinkingTheAccount() throws Exception {
        ReadingScreen screen = openBook();
        View page = screen.findViewById(R.id.render_view);
        select(screen, page);
        tap(HighlightHelper.shareBtn);
        tap(HighlightHelper.fbShareBtn);
        runStartedServices(app);
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestDialog() != null
                && visibleTexts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).contains("Sharing failed"));
        assertTrue(shares().isEmpty());

        // "Connect" opens the sign-in page in the browser; the test plays the browser.
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the browser", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String html = new String(new URL(browser.getDataString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]+)\"").matcher(html);
        assertTrue(html, allow.find());
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(allow.group(1).replace("&amp;", "&")));
        assertEquals(ReadingScreen.class.getName(), app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        String token = Settings.getToken();
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(screen, callback);
        waitFor("the account to be linked", () -> !token.equals(Settings.getToken()));

        select(screen, page);
        tap(HighlightHelper.shareBtn);
        tap(HighlightHelper.fbShareBtn);
        runStartedServices(app);
        waitFor("the share", () -> "The quote was shared on Facebook".equals(ShadowToast.getTextOfLatestToast()));
        List<BookServer.Share> shares = shares();
        assertEquals(1, shares.size());
        assertEquals("facebook", shares.get(0).provider);
        assertEquals(server().markers(login).get(1).uuid, shares.get(0).uuid);
        assertEquals("Marker", shares.get(0).type);
    }

    /** Dragging the selection's start into a row takes that row in only from the start's word on. */
    @Test
    public void selectionStartDraggedDownStartsAtItsWordInItsRow() {
        ReadingScreen screen = openBook();
        RenderView page = (RenderView) screen.findViewById(R.id.render_view);
        select(screen, page);
        int top = HighlightHelper.y_1, start = HighlightHelper.x_1;
        int shift = HighlightHelper.textYShift, row = HighlightHelper.textHeight;
        // The end goes three rows down.
        int hx = HighlightHelper.x_2, hy = HighlightHelper.y_2 + shift;
        touch(screen, page, MotionEvent.ACTION_DOWN, hx, hy);
        touch(screen, page, MotionEvent.ACTION_MOVE, hx, hy + 3 * row);
        drawFrame(screen);
        touch(screen, page, MotionEvent.ACTION_UP, hx, hy + 3 * row);
        // The start goes a row down, the finger below that row's baseline.
        touch(screen, page, MotionEvent.ACTION_DOWN, HighlightHelper.x_1, HighlightHelper.y_1 + shift);
        touch(screen, page, MotionEvent.ACTION_MOVE, start, top + row + shift + (row - shift) / 2);
        drawFrame(screen);
        assertTrue(HighlightHelper.firstAndLast[0].x + " from " + start, HighlightHelper.firstAndLast[0].x >= start);
    }

    /** A press held on a quote just after quick taps opens the quote once. */
    @Test
    public void quoteHeldJustAfterTapsOpensOnce() throws InterruptedException {
        ReadingScreen screen = openBook();
        RenderView page = (RenderView) screen.findViewById(R.id.render_view);
        select(screen, page);
        tap(HighlightHelper.quoteBtn);
        answer(dialog(), "Once", DialogInterface.BUTTON_POSITIVE);
        drawFrame(screen);
        Point from = MarkerConverter.sMarkers.get(0).boundPoints[0];

        // Two taps show the bars and hide them again; then the press is held on the quote.
        tapPage(screen, page, page.getWidth() / 2, page.getHeight() / 2);
        tapPage(screen, page, page.getWidth() / 2, page.getHeight() / 2);
        touch(screen, page, MotionEvent.ACTION_DOWN, from.x + 5, from.y + 5);
        waitFor("the quote", () -> dialog().isShowing() && visibleTexts(dialog().getWindow().getDecorView()).contains("Once"));
        Thread.sleep(700);
        waitFor("the timers", () -> true);
        touch(screen, page, MotionEvent.ACTION_UP, from.x + 5, from.y + 5);
        int open = 0;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && visibleTexts(shown.getWindow().getDecorView()).contains("Once")) {
                open++;
            }
        }
        assertEquals(1, open);
    }
}
