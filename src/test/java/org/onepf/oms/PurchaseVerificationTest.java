/*
 * Checks that a store purchase whose signature does not verify unlocks nothing. The test opens the
 * paywall from the settings screen and has the store hand over a purchase. It then follows the
 * paywall's result back into settings and checks the server, the local settings and the screen.
 * The store's outcome is a static hook set inside the test and cleared after it, so it is shared
 * with any later test in the same sandbox.
 */
package org.onepf.oms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.screens.MainSettings;
import ru.lanvivan.reader.screens.PaymentScreen;

/**
 * J18, the paid branch: the store (set paid here, as only a test may) hands over a purchase whose
 * signature does not verify; it unlocks nothing.
 */
public class PurchaseVerificationTest extends Harness {

    @After
    public void unpaidAgain() {
        // The hook is static, so it is cleared here; otherwise a later test would still get this
        // test's purchase.
        OpenIabHelper.purchaseOutcome = null;
    }

    @Test
    public void paidPurchaseThatFailsVerificationUnlocksNothing() {
        String login = signIn();
        MainSettings settings = start(MainSettings.class, null);
        tap(find(settings, settings.getString(R.string.subscription)));
        ShadowActivity shadow = shadowOf(settings);
        // The settings screen started the paywall for a result, and the paywall is built from the
        // very intent it asked with, so the result can be handed back below.
        PaymentScreen paywall = start(PaymentScreen.class, shadow.getNextStartedActivityForResult().intent);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The offers show up in the paywall's dialog only after the store has answered, so the
        // main looper is run until the one-month row is shown.
        waitFor("the store's offers", () -> find(dialog, "One month for $0.99") != null);

        // This is set only after the offers are listed, so only the tap below meets it: each
        // purchase echoes the item type and sku it is asked for, with purchase data naming that
        // sku and a signature that does not verify.
        OpenIabHelper.purchaseOutcome = (itemType, sku) -> new Purchase(itemType, sku,
                "{\"orderId\":\"order-1\",\"productId\":\"" + sku + "\",\"purchaseState\":0}", "c2lnbmVk");
        tap(find(dialog, "One month for $0.99"));
        waitFor("the paywall to close", paywall::isFinishing);
        // A purchase that fails verification ends the paywall as cancelled, not as paid.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paywall).getResultCode());

        // The test host does not deliver activity results by itself, so the paywall's code is
        // handed to the settings screen as the system would hand it.
        shadow.receiveResult(paywall.getIntent(), shadowOf(paywall).getResultCode(), null);
        // Nothing may be unlocked anywhere: the server keeps no expiry for the user, the stored
        // expiration stays 0 and the subscribed-until label stays empty.
        assertEquals(0, server().subscriptionExpiry(login));
        assertEquals(0, Settings.getSubscriptionExpiration());
        assertTrue(((TextView) settings.findViewById(R.id.settings_subscribed_until)).getText().length() == 0);
    }
}
