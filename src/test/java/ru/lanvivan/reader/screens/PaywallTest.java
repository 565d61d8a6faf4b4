/*
 * Runs a paid book in the reader with native graphics and plays both PaymentScreen launches by
 * hand. Each request the reader makes for a result is taken from its shadow, started as its own
 * activity, and its result is fed back with receiveResult. First a suggestion (request code 4) is
 * closed so that the preview can be read. Then key events turn pages until the paywall (request
 * code 3) is requested. The paywall's offers, an unpaid purchase and the return to the library are
 * checked, ending with the reader closed and no subscription on the server.
 */
package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.api3.BookInListRequest;
import ru.lanvivan.reader.data.Document;

/** J18: reading a paid book without a subscription up to the preview share opens the paywall. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaywallTest extends Harness {

    @Test
    public void previewShareOpensThePaywallAndBuyingEndsUnpaid() throws Exception {
        String login = signIn();
        Document clock = null;
        // The "new" list is scanned for bk-clock; clock stays null if the book is not listed.
        for (Document d : app.fetchInfiniteListRequest(new BookInListRequest("new"), false, false, true)) {
            clock = "bk-clock".equals(d.uuid) ? d : clock;
        }
        ReadingScreen reading = start(ReadingScreen.class, new Intent(app, ReadingScreen.class).putExtra(ReadingScreen.EXTRA_DOCUMENT, clock));
        ShadowActivity reader = shadowOf(reading);

        // At the start of the book the subscription is only suggested; the user reads the preview.
        waitFor("the suggestion", () -> reader.peekNextStartedActivityForResult() != null);
        assertEquals(4, reader.peekNextStartedActivityForResult().requestCode);
        PaymentScreen suggestion = start(PaymentScreen.class, reader.getNextStartedActivityForResult().intent);
        tap(find(dialogOf(suggestion), app.getString(R.string.read_book_preview)));
        waitFor("the suggestion to close", suggestion::isFinishing);
        // The reader learns that the suggestion closed only through this call, which carries the
        // suggestion's own intent and result code.
        reader.receiveResult(suggestion.getIntent(), shadowOf(suggestion).getResultCode(), null);

        // Turning pages up to the preview share.
        for (int i = 0; i < 50 && reader.peekNextStartedActivityForResult() == null; i++) {
            // The loop ends after 50 key presses or as soon as an activity for result is pending;
            // the sleep gives each page time before the next check.
            reading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
            waitFor("the page", () -> true);
            Thread.sleep(100);
        }
        assertNotNull("the paywall opens at the preview share", reader.peekNextStartedActivityForResult());
        assertEquals(3, reader.peekNextStartedActivityForResult().requestCode);
        PaymentScreen paywall = start(PaymentScreen.class, reader.getNextStartedActivityForResult().intent);
        // The store's offers arrive after the dialog opens, so the month offer is waited for
        // before the texts are checked.
        waitFor("the store's offers", () -> find(dialogOf(paywall), "One month for $0.99") != null);
        assertTrue(visibleTexts(dialogOf(paywall)).contains(app.getString(R.string.subscription_needed_to_continue)));
        assertTrue(visibleTexts(dialogOf(paywall)).contains("One year for $0.99"));

        // The store ends the purchase unpaid: the paywall stays with its message, nothing unlocks.
        tap(find(dialogOf(paywall), "One month for $0.99"));
        waitFor("the store", () -> true);
        // Still not finishing after the unpaid purchase means that the paywall stays open for
        // another choice.
        assertFalse(paywall.isFinishing());
        assertTrue(visibleTexts(dialogOf(paywall)).contains(app.getString(R.string.subscription_needed_to_continue)));

        tap(find(dialogOf(paywall), app.getString(R.string.return_to_the_library)));
        waitFor("the paywall to close", paywall::isFinishing);
        // This cancelled result, passed back below, is what the reader answers by finishing; an
        // expiry of 0 means that the server recorded no subscription.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paywall).getResultCode());
        reader.receiveResult(paywall.getIntent(), shadowOf(paywall).getResultCode(), null);
        assertTrue("the reader closes", reading.isFinishing());
        assertEquals(0, server().subscriptionExpiry(login));
    }

    /**
     * Returns the decor view of the most recently shown dialog, so lookups reach the payment
     * dialog only while it is the latest one shown.
     */
    private static android.view.View dialogOf(Activity payment) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }
}
