/*
 * Checks the About dialog opened from settings: it shows the version line, and its help entry
 * opens an AboutProgramDlg whose web view gets the help page from the book server. A second test
 * loads the page once, then makes the server unavailable and opens it again. It expects the same
 * text, taken from what the first load kept.
 */
package ru.lanvivan.reader.dialogs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import ru.lanvivan.reader.Harness;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.screens.MainSettings;

/** J23: settings, About: the version, then the help page from the book server. */
public class AboutProgramDlgTest extends Harness {

    @Test
    public void aboutShowsTheVersionAndTheServersHelpPage() {
        signIn();
        MainSettings settings = start(MainSettings.class, null);
        tap(find(settings, app.getString(R.string.about_program)));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(about.getWindow().getDecorView()).contains("1.0 [main : 1]"));
        ShadowWebView web = shadowOf(helpPage(about));
        // The page is loaded after the server answers, so the test waits for data to reach the web
        // view.
        waitFor("the help page", () -> web.getLastLoadData() != null);
        assertTrue(web.getLastLoadData().data, web.getLastLoadData().data.contains("Tap the right edge of a page to turn forward"));
    }

    /** A server answering with an error status leaves the stored help page, which shows. */
    @Test
    public void anErrorAnswerShowsTheStoredHelpPage() {
        signIn();
        MainSettings settings = start(MainSettings.class, null);
        tap(find(settings, app.getString(R.string.about_program)));
        Dialog about = ShadowDialog.getLatestDialog();
        WebView first = helpPage(about);
        waitFor("the help page", () -> shadowOf(first).getLastLoadData() != null);
        // The first load must finish before the server goes down, or there is nothing stored to
        // fall back on.
        server().unavailable = true;
        try {
            WebView again = helpPage(about);
            waitFor("the help page again", () -> shadowOf(again).getLastLoadData() != null);
            assertTrue(shadowOf(again).getLastLoadData().data, shadowOf(again).getLastLoadData().data.contains("Tap the right edge of a page to turn forward"));
        } finally {
            server().unavailable = false;
        }
    }

    /** Opens the help page from the About dialog; returns its web view. */
    private WebView helpPage(Dialog about) {
        tap(find(about.getWindow().getDecorView(), app.getString(R.string.about_lanvivan_dlg_title)));
        // Older dialogs stay in the shown list, so reduce keeps the last AboutProgramDlg, the one
        // this tap opened; get throws if there is none.
        return (WebView) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AboutProgramDlg)
                .reduce((a, b) -> b).get().findViewById(R.id.about_program_description);
    }
}
