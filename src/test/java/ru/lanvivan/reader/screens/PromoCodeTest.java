/*
 * Enters promo codes through the settings dialog and checks both the dialog's answer and the
 * expiry stored on the server. It then syncs the library and checks that a new settings screen
 * shows the server's date. enterPromoCode fills each EditText of the latest dialog and presses the
 * positive button. It then waits until a different dialog is the latest and returns that dialog's
 * visible texts.
 */
package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.general.Settings;

/** J19 and the subscription line of J18: a promo code from the settings, and what the server then reports. */
public class PromoCodeTest extends Harness {

    @Test
    public void validCodeExtendsTheSubscriptionAndAWrongOneIsRefused() {
        String login = signIn();
        MainSettings settings = start(MainSettings.class, null);
        long before = System.currentTimeMillis() / 1000;

        List<String> answer = enterPromoCode(settings, "WELCOME30");
        assertEquals(app.getString(R.string.promo_code_success), answer.get(0));
        assertTrue(answer.toString(), answer.get(1).startsWith("Subscription extended until "));
        long expiry = server().subscriptionExpiry(login);
        // A 30-day extension is 30 × 86400 = 2,592,000 seconds past before; up to 60 seconds off
        // is allowed for time spent.
        assertTrue(Math.abs(expiry - before - 30 * 86400) < 60);

        assertEquals(app.getString(R.string.promo_code_fail), enterPromoCode(settings, "NO-SUCH-CODE").get(0));
        // An unchanged expiry shows that the refused code left the subscription alone.
        assertEquals(expiry, server().subscriptionExpiry(login));

        // After the library's next sync the settings show the subscription the server reports.
        CurrentBooks library = start(CurrentBooks.class, null);
        waitFor("the library", () -> find(library.getWindow().getDecorView(), app.getString(R.string.refresh)) != null);
        tap(find(library, app.getString(R.string.refresh)));
        // Polled until the sync stores exactly the server's expiry, so the settings screen started
        // next reads the synced value.
        waitFor("the sync", () -> Settings.getSubscriptionExpiration() == expiry);
        MainSettings again = start(MainSettings.class, null);
        assertEquals(app.getString(R.string.subscribed_until) + DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(expiry * 1000)),
                ((TextView) again.findViewById(R.id.settings_subscribed_until)).getText().toString());
    }

    /** Types the code into the promo dialog and returns the texts of the answer the app shows. */
    private List<String> enterPromoCode(MainSettings settings, String code) {
        tap(find(settings, app.getString(R.string.promo_code_dlg_title)));
        // Kept as input so that the wait below can tell when a newer dialog has replaced it.
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        for (View v : allViews(input.getWindow().getDecorView())) {
            if (v instanceof EditText) {
                ((EditText) v).setText(code);
            }
        }
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Any dialog other than input being the latest counts as the answer; it is compared by
        // identity.
        waitFor("the answer", () -> ShadowDialog.getLatestDialog() != input);
        Dialog answer = ShadowDialog.getLatestDialog();
        return visibleTexts(answer.getWindow().getDecorView());
    }
}
