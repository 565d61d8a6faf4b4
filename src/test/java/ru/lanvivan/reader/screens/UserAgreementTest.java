/*
 * Opens the sign-in screen from MainScreen and taps the user_agreement link. It then waits for a
 * showing dialog that also contains that text. The WebView inside the dialog is found by walking
 * its views, and the HTML it was given through loadDataWithBaseURL must hold the agreement's text.
 * The LoadingWebView shadow is configured for the whole class.
 */
package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.LoadingWebView;
import ru.lanvivan.reader.R;

/** J4: the terms link on RegistrationLoginScreen shows the server's user agreement. */
@Config(shadows = LoadingWebView.class)
public class UserAgreementTest extends Harness {

    @Test
    public void termsLinkShowsTheServersAgreement() {
        MainScreen main = start(MainScreen.class, null);
        tap(find(main, app.getString(R.string.sign_in)));
        RegistrationLoginScreen login = (RegistrationLoginScreen) startNext(app);
        tap(find(login, app.getString(R.string.user_agreement)));
        waitFor("the agreement", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.user_agreement)) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The loop keeps the last WebView met in allViews's order.
        WebView page = null;
        for (View v : allViews(dialog.getWindow().getDecorView())) {
            if (v instanceof WebView) {
                page = (WebView) v;
            }
        }
        // The page is loaded as data rather than from an address, so the shadow's record of that
        // last call carries the HTML to check.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("The books of the catalogue are for your personal reading."));
    }
}
