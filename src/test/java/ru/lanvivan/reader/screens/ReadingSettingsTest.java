/*
 * Changes reading settings while a book is open and checks that the reader's page follows. From
 * the font sheet it changes the face, size, brightness and night mode; from the additional
 * settings screen it changes hyphenation and orientation. Page text and background colour are read
 * before and after each change. Text that gets shorter but still starts the same shows that the
 * type is larger. hyphenPoints asks the Russian patterns directly, so each hyphen on the page can
 * be checked against them. Each settings screen is started by hand from the intent the reader
 * asked for, with the reader paused under it.
 */
package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.lanvivan.reader.BMHyphenator;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.dialogs.SettingsDialog;
import ru.lanvivan.reader.views.ShownPage;

/** J14: reading settings change the open page. */
public class ReadingSettingsTest extends ReaderHarness {

    @Test
    public void fontAndPageSettingsRedrawTheOpenPage() {
        openFromLibrary("bk-gull", "The Keeper of Gull Point");
        String first = page();
        int day = pageColor();
        int chapterPages = chapterPages();

        // The centre tap comes first; the font and background button is then found by its label.
        tapPage(0.5f);
        tap(find(reader.get(), app.getString(R.string.font_and_background)));
        // The reader only asks for the settings screen, so the test starts it from that intent and
        // pauses the reader itself.
        Intent asked = shadowOf(app).getNextStartedActivity();
        reader.pause();
        FontSettingsActivity settings = start(FontSettingsActivity.class, asked);
        // The settings appear as a dialog, and its decor view is the root searched for controls.
        View sheet = ((SettingsDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView();

        // The reader stays in sight under the sheet and draws each change.
        one(sheet, Spinner.class).setSelection(app.getFonts().size() - 1);
        // With the last font in the list, the page holds less text than the first page yet starts
        // the same once a trailing hyphen is dropped.
        String systemFace = page();
        assertTrue(systemFace.length() < first.length() && first.startsWith(systemFace.replaceAll("-$", "")));
        // The sixth size button must cut the text to less than half of what the new face showed.
        one(sheet, RadioGroup.class).getChildAt(5).performClick();
        String biggest = page();
        assertTrue(biggest.length() < systemFace.length() / 2 && first.startsWith(biggest.replaceAll("-$", "")));
        // Brightness set to 30 and then night mode must each lower the red channel: day is above
        // dim, and dim is above night.
        one(sheet, SeekBar.class).setProgress(30);
        int dim = pageColor();
        one(sheet, ImageButton.class).performClick();
        int night = pageColor();
        assertTrue(Color.red(night) < Color.red(dim) && Color.red(dim) < Color.red(day));

        ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Closing the sheet and resuming the reader must keep the last page and colour, and the
        // chapter must now have more than twice its pages.
        waitFor("the settings to close", settings::isFinishing);
        reader.resume();
        assertEquals(biggest, page());
        assertEquals(night, pageColor());
        assertTrue(chapterPages() > 2 * chapterPages);
    }

    @Test
    public void hyphenationBreaksWordsAtThePatternsPointsAndOtherSettingsRelayThePage() {
        openFromLibrary("bk-pristan", "Тихая пристань");
        List<String> pieces = ShownPage.of(view).texts;
        int hyphens = 0;
        // A piece that ends in a hyphen joins its letters after the last non-letter with the
        // leading letters of the next piece. For example, "the ri-" and "ver," give the head "ri"
        // and the word "river", so ",2," must be among the word's points.
        for (int i = 0; i + 1 < pieces.size(); i++) {
            String piece = pieces.get(i);
            if (piece.endsWith("-")) {
                String head = piece.substring(0, piece.length() - 1).replaceAll("^.*[^\\p{L}]", "");
                String word = head + pieces.get(i + 1).replaceAll("[^\\p{L}].*$", "");
                assertTrue(word + " breaks after " + head, hyphenPoints(word).contains("," + head.length() + ","));
                hyphens++;
            }
        }
        // The first page must carry at least three hyphens.
        assertTrue(hyphens >= 3);

        shadowOf(reader.get()).clickMenuItem(R.id.menu_settings);
        Intent asked = shadowOf(app).getNextStartedActivity();
        // The reader is stopped as well as paused, because the settings screen covers it fully.
        reader.pause().stop();
        AdditionalSettingsScreen settings = start(AdditionalSettingsScreen.class, asked);
        // The effect of the hyphenation tap is checked by the landscape page showing no trailing
        // hyphen.
        tap(find(settings, app.getString(R.string.hyphenation)));
        tap(find(settings, app.getString(R.string.settings_autorotation_dlg_title)));
        // Item 2 of the rotation dialog asks for landscape, as the next assertion confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settings.finish();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.get().getRequestedOrientation());

        // The device turns as asked while the reader comes back.
        reader.restart();
        // The qualifiers turn the device, and the configuration change makes the reader lay out
        // the page again before it resumes.
        RuntimeEnvironment.setQualifiers("+land");
        reader.configurationChange();
        reader.resume();
        List<String> landscape = ShownPage.of(view).texts;
        for (String piece : landscape) {
            assertFalse(piece, piece.endsWith("-"));
        }
        turn(false);
        // The first landscape page plus the next must together start the book's squeezed text, so
        // the new layout lost nothing at the start.
        String shown = ShownPage.read(landscape) + " " + page();
        assertTrue(shown, shown.startsWith("Глава первая. Дом у реки"));
        assertTrue(shown, squeezed(bookText("bk-pristan")).startsWith(squeezed(shown)));
    }

    /** The hyphenation points the Russian patterns give for a word, as ",2,4,". */
    private static String hyphenPoints(String word) {
        StringBuilder points = new StringBuilder(",");
        char[] chars = word.toCharArray();
        // Each call gets the last point found as its limit, and each point goes on the front;
        // breaks 4 and then 2 build ",4," and then ",2,4,".
        for (int limit = chars.length; (limit = BMHyphenator.getInstance("ru").hyphenate(chars, 0, chars.length, limit)) > 0; ) {
            points.insert(0, "," + limit);
        }
        return points.toString();
    }

    /** The chapter's page count that the page indicator shows. */
    private int chapterPages() {
        String shown = ((TextView) reader.get().findViewById(R.id.page_number)).getText().toString();
        // The indicator reads like "3 / 12"; everything up to the last "/ " is removed, which
        // leaves 12.
        return Integer.parseInt(shown.replaceAll(".*/ ", ""));
    }

    private int pageColor() {
        // Calling page() first makes sure the screen has drawn before the background colour is
        // read.
        page();
        return ((ColorDrawable) reader.get().findViewById(R.id.book_page).getBackground()).getColor();
    }

    /**
     * Returns the first view of the type in allViews order, and fails if there is none.
     */
    private static <T extends View> T one(View root, Class<T> type) {
        for (View v : allViews(root)) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
