package ru.lanvivan.lib.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.lanvivan.lib.render.parsers.BMHtmlParser;
import ru.lanvivan.lib.util.Progressor;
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

    static final String ITEM = "<html><body><h1 id=\"c1\">The Long Words</h1>"
            + "<p>Incomprehensibilities and counterrevolutionaries met the Donaudampfschifffahrtsgesellschaftskapitaenswitwe"
            + " on a <em>rather</em> windy day<sup class=\"footnote\" uuid=\"f1\">1</sup>, while "
            + "<strong>uncharacteristically</strong> the internationalization committee slept.</p>"
            + "<h2 id=\"c2\">Second Part</h2><p>Short words go here and there, one after another, until the"
            + " page is full of them and then some more words follow to fill another page of text.</p>"
            + "<p class=\"center\">A centred line</p><p class=\"right\">A right line at the end</p></body></html>";

    static final Progressor LOADING = new Progressor() {};

    @Test
    public void pagesHoldEveryCharacterOnceAndInOrder() throws Exception {
        String text = squeezed(ITEM.replaceAll("<[^>]*>", ""));
        for (int size : new int[] {16, 27, 45}) {
            for (int width : new int[] {320, 180}) {
                for (boolean hyphenated : new boolean[] {true, false}) {
                    for (boolean justified : new boolean[] {true, false}) {
                        BookDepot depot = depot(size, width, hyphenated, justified);
                        List<List<String>> pages = pages(depot);
                        String layout = size + "px " + width + "px hyphenated " + hyphenated + " justified " + justified;
                        assertEquals(layout, text, squeezed(ShownPage.read(all(pages))));
                        List<List<String>> back = new ArrayList<List<String>>();
                        LockedPage page = pageAt(depot, pages.size() - 1);
                        for (int i = pages.size(); --i >= 0; page = i > 0 ? depot.getPrevPage(page.getPosition()).getBookPage(LOADING) : null) {
                            back.add(0, texts(page));
                        }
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
                while (!squeezed(ShownPage.read(pages.get(heading))).contains("Sec")) {
                    heading++;
                }
                assertEquals(size + "px " + width + "px", pages.get(heading),
                        texts(depot.getLabelPage(0, "c2").getBookPage(LOADING)));
                assertEquals(pages.get(0), texts(depot.getLabelPage(0, "c1").getBookPage(LOADING)));
            }
        }
    }

    private static List<List<String>> pages(BookDepot depot) throws Exception {
        List<List<String>> pages = new ArrayList<List<String>>();
        LockedPage page = depot.getCurrentPage(new Position(0, 0)).getBookPage(LOADING);
        while (page != null) {
            pages.add(texts(page));
            try {
                page = depot.getNextPage(page.getPosition()).getBookPage(LOADING);
            } catch (RenderException end) {
                page = null;
            }
        }
        return pages;
    }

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
        page.render(new DrawTarget(new Canvas(bitmap), 0, 0xffffff));
        return TextCanvas.textsOn(bitmap);
    }

    private static String squeezed(String text) {
        return text.replaceAll("\\s+", "");
    }

    private static BookDepot depot(int size, int width, boolean hyphenated, boolean justified) {
        final ParsedText text = new BMHtmlParser().parse(new StringReader(ITEM), new HashMap<String, String>(),
                Collections.singletonMap("f1", "A note."));
        List<ItemTextGetter> getters = new ArrayList<ItemTextGetter>();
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
        depot.setSurfaceSize(width, 300);
        return depot;
    }
}
