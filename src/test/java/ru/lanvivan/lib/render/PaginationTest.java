/*
 * Checks the rules that reading rests on, by building a book depot over one parsed HTML item with
 * a given text size, width, hyphenation and justification. The helpers walk its pages forward from
 * the first position until the next page raises a render exception. They draw each page onto a
 * bitmap and read the drawn texts back through the text-recording canvas shadow. The tests compare
 * those texts across layouts, against label lookups and between walking forward and walking back.
 * Other tests measure drawn baselines, the scrolled mode and a parser used twice. One test writes
 * text through the cipher streams and reads it back.
 */
package ru.lanvivan.lib.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.lanvivan.lib.render.parsers.BMHtmlParser;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.XorCipherInputStream;
import ru.lanvivan.lib.util.XorCipherOutputStream;
import ru.lanvivan.reader.BMFonts;
import ru.lanvivan.reader.BMHyphenator;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.views.FixedPitchPaint;
import ru.lanvivan.reader.views.ShownPage;
import ru.lanvivan.reader.views.TextCanvas;

/** The rules reading rests on: how an item is cut into pages and where a chapter label leads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FixedPitchPaint.class, FixedPitchPaint.OfText.class, TextCanvas.class})
public class PaginationTest {

    // This one item holds long words that force breaks, inline emphasis, a footnote mark whose
    // uuid f1 matches the note given in depot(), two headings with ids c1 and c2 for the label
    // test, and centred and right-aligned paragraphs.
    static final String ITEM = "<html><body><h1 id=\"c1\">The Long Words</h1>"
            + "<p>Incomprehensibilities and counterrevolutionaries met the Donaudampfschifffahrtsgesellschaftskapitaenswitwe"
            + " on a <em>rather</em> windy day<sup class=\"footnote\" uuid=\"f1\">1</sup>, while "
            + "<strong>uncharacteristically</strong> the internationalization committee slept.</p>"
            + "<h2 id=\"c2\">Second Part</h2><p>Short words go here and there, one after another, until the"
            + " page is full of them and then some more words follow to fill another page of text.</p>"
            + "<p class=\"center\">A centred line</p><p class=\"right\">A right line at the end</p></body></html>";

    // A progressor with nothing overridden, passed wherever a page is loaded.
    static final Progressor LOADING = new Progressor() {};

    @Test
    public void pagesHoldEveryCharacterOnceAndInOrder() throws Exception {
        // Expected text is the item with its tags stripped and all whitespace dropped, so line
        // breaks and justification spacing never count in the comparison.
        String text = squeezed(ITEM.replaceAll("<[^>]*>", ""));
        // Three sizes, two widths and both settings of hyphenation and justification make 24
        // layouts, each named in any failure message.
        for (int size : new int[] {16, 27, 45}) {
            for (int width : new int[] {320, 180}) {
                for (boolean hyphenated : new boolean[] {true, false}) {
                    for (boolean justified : new boolean[] {true, false}) {
                        BookDepot depot = depot(size, width, hyphenated, justified);
                        List<List<String>> pages = pages(depot);
                        String layout = size + "px " + width + "px hyphenated " + hyphenated + " justified " + justified;
                        // Reading every page's texts in order must give the whole item, so no
                        // character may be lost, repeated or moved between pages.
                        assertEquals(layout, text, squeezed(ShownPage.read(all(pages))));
                        List<List<String>> back = new ArrayList<List<String>>();
                        LockedPage page = pageAt(depot, pages.size() - 1);
                        // The walk starts from the last page reached going forward and steps back
                        // with getPrevPage, inserting each page at the front. With 3 pages i runs
                        // 2, 1, 0, and after i reaches 0 page becomes null instead of asking for a
                        // page before the first.
                        for (int i = pages.size(); --i >= 0; page = i > 0 ? depot.getPrevPage(page.getPosition()).getBookPage(LOADING) : null) {
                            back.add(0, texts(page));
                        }
                        // Walking back must cut the pages at exactly the same places as walking
                        // forward.
                        assertEquals(layout, pages, back);
                    }
                }
            }
        }
    }

    @Test
    public void aChapterLabelLeadsToThePageWhereItsHeadingStarts() throws Exception {
        for (int size : new int[] {16, 27, 45, 60}) {
            for (int width : new int[] {320, 180}) {
                BookDepot depot = depot(size, width, true, true);
                List<List<String>> pages = pages(depot);
                int heading = 0;
                // The second heading is found as the first page whose squeezed text contains
                // "Sec"; if no page holds it, pages.get throws.
                while (!squeezed(ShownPage.read(pages.get(heading))).contains("Sec")) {
                    heading++;
                }
                // The label c2 must resolve to exactly that page, at every size and width tried,
                // including 60px where pages hold the fewest words.
                assertEquals(size + "px " + width + "px", pages.get(heading),
                        texts(depot.getLabelPage(0, "c2").getBookPage(LOADING)));
                // The first heading opens the item, so its label leads to the first page.
                assertEquals(pages.get(0), texts(depot.getLabelPage(0, "c1").getBookPage(LOADING)));
            }
        }
    }

    @Test
    public void aParserUsedAgainCountsTheNewItemFromItsStart() {
        BMHtmlParser parser = new BMHtmlParser();
        // The same parser instance parses the item twice, with empty maps both times.
        ParsedText first = parser.parse(new StringReader(ITEM), new HashMap<String, String>(), new HashMap<String, String>());
        ParsedText again = parser.parse(new StringReader(ITEM), new HashMap<String, String>(), new HashMap<String, String>());
        assertEquals(first.rawLength, again.rawLength);
        // The second parse must give the same raw length, and its first segment must start at raw
        // offset 0 and not carry on from the first parse.
        assertEquals(0, again.segments.get(0).rawOffset);
    }

    @Test
    public void preformattedLinesBreakOnlyWhereTheTextBreaks() throws Exception {
        // The item has an inline bold and an italic inside pre, split by a newline; each key is
        // the trimmed string that was drawn, mapped to its baseline y.
        Map<String, Float> at = baselines(depot("<html><body><p>Before</p><pre>ab <b>cd</b> ef\n<i>gh</i></pre></body></html>", false));
        // Tags inside pre do not break the line: ab, cd and ef share a baseline.
        assertEquals(at.get("ab"), at.get("cd"));
        assertEquals(at.get("ab"), at.get("ef"));
        // Only the newline moves gh down to a later line.
        assertTrue(at.toString(), at.get("gh") > at.get("ab"));
        // The step from the ab line to the gh line must equal the step from "Before" to ab, within
        // 1.5 pixels.
        assertEquals(at.toString(), at.get("gh") - at.get("ab"), at.get("ab") - at.get("Before"), 1.5f);
    }

    @Test
    public void superscriptIsRaisedAndSubscriptLowered() throws Exception {
        Map<String, Float> at = baselines(depot("<html><body><p>a<sup>up</sup>b<sub>down</sub>c</p></body></html>", false));
        assertEquals(at.get("a"), at.get("b"));
        // Canvas y grows downward, so a raised superscript has a smaller baseline than the text
        // around it, and a lowered subscript a larger one.
        assertTrue(at.toString(), at.get("up") < at.get("a"));
        assertTrue(at.toString(), at.get("down") > at.get("a"));
    }

    @Test
    public void aScrolledScreenBelowTheTextHoldsNoneOfIt() throws Exception {
        BookDepot depot = depot(ITEM, false);
        // Turning pagination off gives the scrolled mode, where the screen's offset into the
        // item's text height is what is measured.
        depot.setPaginated(false);
        LockedPage page = depot.getCurrentPage(new Position(0, 0)).getBookPage(LOADING);
        IItemRenderer item = page.chunks.get(0).renderer;
        // With the screen scrolled to offset 0 some raw text is on it, but once the offset reaches
        // the text's full height the screen lies below the text and holds none.
        assertTrue(item.getScreenRawSizeScroll(page.dc, 0, 0) > 0);
        assertEquals(0, item.getScreenRawSizeScroll(page.dc, item.getTextHeight(page.dc), 0));
    }

    @Test
    public void textWrittenThroughTheCipherReadsBackOnceTheWriterIsClosed() throws Exception {
        File file = File.createTempFile("item", ".it1");
        file.deleteOnExit();
        // The text is encoded as UTF-16, ciphered with the key and buffered on its way to the
        // temporary file.
        Writer writer = new OutputStreamWriter(new XorCipherOutputStream(new BufferedOutputStream(new FileOutputStream(file)), "key"), "UTF16");
        writer.write(ITEM);
        // Closing the writer flushes the encoder and the buffer through the cipher to the file;
        // the read below comes only after that.
        writer.close();
        StringBuilder read = new StringBuilder();
        // The reader must use the same key and charset; it reads char by char until read() returns
        // -1 at end of stream.
        try (Reader reader = new InputStreamReader(new XorCipherInputStream(new FileInputStream(file), "key"), "UTF16")) {
            for (int c; (c = reader.read()) >= 0; ) {
                read.append((char) c);
            }
        }
        assertEquals(ITEM, read.toString());
    }

    /** Each text drawn on the first page, trimmed, with the baseline it was drawn at. */
    private static Map<String, Float> baselines(BookDepot depot) throws Exception {
        // Only the first page is rendered, from position 0, 0.
        LockedPage page = depot.getCurrentPage(new Position(0, 0)).getBookPage(LOADING);
        // Insertion order follows drawing order, so a failure message lists texts top to bottom; a
        // string drawn twice keeps only its later baseline.
        final Map<String, Float> at = new LinkedHashMap<String, Float>();
        Bitmap bitmap = Bitmap.createBitmap(page.dc.width, page.dc.height, Bitmap.Config.ARGB_8888);
        // The canvas subclass records each drawText call's string and y, then still draws it.
        page.render(new DrawTarget(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                at.put(text.trim(), y);
                super.drawText(text, x, y, paint);
            }
        }, 0, 0xffffff));
        return at;
    }

    private static List<List<String>> pages(BookDepot depot) throws Exception {
        List<List<String>> pages = new ArrayList<List<String>>();
        LockedPage page = depot.getCurrentPage(new Position(0, 0)).getBookPage(LOADING);
        while (page != null) {
            pages.add(texts(page));
            try {
                // A render exception from getNextPage marks the end of the item, so the walk stops
                // there.
                page = depot.getNextPage(page.getPosition()).getBookPage(LOADING);
            } catch (RenderException end) {
                page = null;
            }
        }
        return pages;
    }

    // Steps n pages forward from the first; unlike pages(), it does not catch the end exception,
    // so n must be less than the page count.
    private static LockedPage pageAt(BookDepot depot, int n) throws Exception {
        LockedPage page = depot.getCurrentPage(new Position(0, 0)).getBookPage(LOADING);
        while (n-- > 0) {
            page = depot.getNextPage(page.getPosition()).getBookPage(LOADING);
        }
        return page;
    }

    private static List<String> all(List<List<String>> pages) {
        List<String> all = new ArrayList<String>();
        for (List<String> page : pages) {
            all.addAll(page);
        }
        return all;
    }

    private static List<String> texts(LockedPage page) {
        Bitmap bitmap = Bitmap.createBitmap(page.dc.width, page.dc.height, Bitmap.Config.ARGB_8888);
        // The page is drawn onto a fresh page-sized bitmap, and the text-recording canvas shadow
        // then gives back the texts drawn on it.
        page.render(new DrawTarget(new Canvas(bitmap), 0, 0xffffff));
        return TextCanvas.textsOn(bitmap);
    }

    private static String squeezed(String text) {
        return text.replaceAll("\\s+", "");
    }

    private static BookDepot depot(String item, boolean hyphenated) {
        // Texts use 27px at 320px wide and are not justified.
        return depot(item, 27, 320, hyphenated, false);
    }

    private static BookDepot depot(int size, int width, boolean hyphenated, boolean justified) {
        return depot(ITEM, size, width, hyphenated, justified);
    }

    private static BookDepot depot(String item, int size, int width, boolean hyphenated, boolean justified) {
        // The footnote map ties uuid f1 to its note text; the other map is empty.
        final ParsedText text = new BMHtmlParser().parse(new StringReader(item), new HashMap<String, String>(),
                Collections.singletonMap("f1", "A note."));
        List<ItemTextGetter> getters = new ArrayList<ItemTextGetter>();
        // The depot's single item loads as the same parsed text every time.
        getters.add(new ItemTextGetter() {
            public ParsedText load(Progressor progressor) {
                return text;
            }
        });
        BookDepot depot = new BookDepot(getters, new NullImageResolver(), BMHyphenator.getInstance("en"), null);
        BMFonts fonts = LanvivanApp.getDefault().getFonts();
        depot.setFont(fonts.get(BMFonts.PT_SERIF));
        depot.setMonospaceFont(fonts.getMonospaceFont());
        depot.setTextSize(size);
        depot.setInterlineSpace(3);
        depot.setTextHMargin(12);
        depot.setTextVMargin(20);
        depot.setPaginated(true);
        depot.setHyphenated(hyphenated);
        depot.setFitToWidth(justified);
        // The surface height is 300 at every width, so page count depends on size and width alone.
        depot.setSurfaceSize(width, 300);
        return depot;
    }
}
