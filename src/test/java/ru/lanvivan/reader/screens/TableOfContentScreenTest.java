/*
 * Opens Тихая пристань in ReaderHarness's reader and asks for the contents from the menu.
 * TableOfContentScreen is built from the requested intent while the reader is stopped. Its result
 * is handed back to the reader, which must then show the chosen chapter.
 */
package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import ru.lanvivan.reader.R;

/** J12: the reader's table of contents opens the chosen chapter's page. */
public class TableOfContentScreenTest extends ReaderHarness {

    @Test
    public void choosingAChapterOpensItsPage() {
        openFromLibrary("bk-pristan", "Тихая пристань");
        assertTrue(page().startsWith("Глава первая. Дом у реки"));

        shadowOf(reader.get()).clickMenuItem(R.id.menu_contents);
        ShadowActivity.IntentForResult asked = shadowOf(reader.get()).getNextStartedActivityForResult();
        // The reader is paused and stopped, as it would be under the contents screen. It is
        // restarted and gets the result before resuming, the order Android delivers activity
        // results in.
        reader.pause().stop();
        TableOfContentScreen contents = start(TableOfContentScreen.class, asked.intent);
        assertTrue(visibleTexts(contents).containsAll(java.util.Arrays.asList(
                "Глава первая. Дом у реки", "Глава вторая. Ярмарка", "Утро", "Вечер")));
        tap(find(contents, "Вечер"));
        // Choosing an entry finishes the contents screen, and its result code and intent are what
        // the reader receives next.
        assertTrue(contents.isFinishing());

        reader.restart();
        shadowOf(reader.get()).receiveResult(asked.intent, shadowOf(contents).getResultCode(), shadowOf(contents).getResultIntent());
        reader.resume();
        awaitPage("Вечер Домой возвращались, когда солнце уже садилось.");
    }
}
