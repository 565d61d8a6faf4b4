/*
 * Hands out one IHyphenator per language, cached in a static map, that finds where a word may be
 * broken. Patterns come through a resolver that opens hyph/<language>.hyp from the app assets.
 * Each hyphenate call returns the latest break point before a limit.
 */
package ru.lanvivan.reader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.fop.hyphenation.Hyphenation;
import org.apache.fop.hyphenation.HyphenationTreeResolver;
import org.apache.fop.hyphenation.Hyphenator;

import ru.lanvivan.lib.render.IHyphenator;

public class BMHyphenator {
    private final static String defaultLanguage = "ru";

    static private final Map<String, IHyphenator> hyphenators = new HashMap<String, IHyphenator>();

    static private HyphenationTreeResolver resolver =
        new HyphenationTreeResolver() {
            @Override
            public InputStream resolve(String language) {
                InputStream inputStream = null;
                // If the asset cannot be opened, the stream stays null and resolve returns null.
                try {
                    inputStream = LanvivanApp.getDefault().getAssets().open("hyph/"+language+".hyp");
                } catch (IOException e) {
                }
                return inputStream;
            }
        };

    private static IHyphenator createHyphenator(final String language)
    {
        // A null language is the only case that yields no hyphenator, so getInstance falls back to
        // the default language only for a null request.
        if (language == null)
            return null;

        return new IHyphenator() {
            @Override
            public int hyphenate(char[] buffer, int offset, int length, int breakLimit) {
                Hyphenation hyphenation = Hyphenator.hyphenate(
                        language, null, resolver, buffer, offset, length, 2, 2);
                // A missing hyphenation result is reported as 0, the same value returned when no
                // point lies below breakLimit.
                if (hyphenation == null)
                    return 0;
                int[] hyphenPositions = hyphenation.getHyphenationPoints();
                assert(hyphenPositions != null);
                // last hyphenation point that still fits before breakLimit
                if (hyphenPositions != null)
                    for (int i = hyphenPositions.length;;) {
                        // Scans from the last element backwards and returns the first point below
                        // breakLimit; with points {2, 5, 7} and breakLimit 6 it returns 5.
                        if (--i >= 0) {
                            if (hyphenPositions[i] < breakLimit)
                                return hyphenPositions[i];
                        } else
                            break;
                    }
                return 0;
            }
        };
    }

    public static IHyphenator getInstance(String language)
    {
        IHyphenator instance;

        if(hyphenators.containsKey(language))
            instance = hyphenators.get(language);
        else {
            instance = createHyphenator(language);
            if (instance == null) {
                instance = createHyphenator(defaultLanguage);
            }
            // The cache is keyed by the requested value, so a null request stores the
            // default-language hyphenator under the null key and later null requests reuse it.
            hyphenators.put(language, instance);
        }

        return instance;
    }
}
