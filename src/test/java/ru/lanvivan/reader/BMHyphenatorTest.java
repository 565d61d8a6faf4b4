package ru.lanvivan.reader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lanvivan.lib.render.IHyphenator;

/** Hyphen points come from the language's patterns in the assets (hyph/en.hyp, hyph/ru.hyp). */
@RunWith(RobolectricTestRunner.class)
public class BMHyphenatorTest {

    @Test
    public void hyphenPointsComeFromTheLanguagesPatterns() {
        assertEquals("in-ter-na-tion-al-iza-tion", hyphenated("en", "internationalization"));
        assertEquals("light-house", hyphenated("en", "lighthouse"));
        assertEquals("са-мо-со-вер-шен-ство-ва-ние", hyphenated("ru", "самосовершенствование"));
        // A language without patterns breaks nowhere; no language at all is taken for Russian.
        assertEquals("Schifffahrt", hyphenated("de", "Schifffahrt"));
        assertEquals("са-мо-со-вер-шен-ство-ва-ние", hyphenated(null, "самосовершенствование"));
    }

    /**
     * The word, set inside a longer line, with a hyphen at every point the hyphenator gives:
     * each is the last point before the limit, found limit by limit.
     */
    private static String hyphenated(String language, String word) {
        StringBuilder b = new StringBuilder(word);
        char[] chars = ("  " + word + " ").toCharArray();
        IHyphenator hyphenator = BMHyphenator.getInstance(language);
        for (int limit = word.length(); (limit = hyphenator.hyphenate(chars, 2, word.length(), limit)) > 0; ) {
            b.insert(limit, '-');
        }
        return b.toString();
    }
}
