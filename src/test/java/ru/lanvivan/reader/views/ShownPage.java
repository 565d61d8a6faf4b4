package ru.lanvivan.reader.views;

import java.util.List;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import ru.lanvivan.lib.render.FootnoteRect;
import ru.lanvivan.reader.Harness;

/**
 * Reads what the reader shows: the RenderView is drawn as the screen draws it (needs the
 * TextCanvas shadow), and the texts that land on the screen are read in drawing order.
 */
public class ShownPage {

    /** The drawn pieces: lines or words, "[image]" for a picture. */
    public final List<String> texts;
    /** Where the footnote references and links were drawn. */
    public final List<FootnoteRect> footnotes;

    private ShownPage(List<String> texts, List<FootnoteRect> footnotes) {
        this.texts = texts;
        this.footnotes = footnotes;
    }

    /**
     * Lays the screen out, draws a frame, waits for the view to hold a laid-out page, draws
     * another frame and reads that.
     */
    public static ShownPage of(RenderView view) {
        Harness.waitFor("the screen to be laid out", () -> true);
        frame(view);
        Harness.waitFor("a page on the screen",
                () -> view.currentPage != null && view.currentPage.getLockedPage() != null);
        List<String> texts = frame(view);
        return new ShownPage(texts, view.currentPage.getFootnotes());
    }

    private static List<String> frame(RenderView view) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return TextCanvas.textsOn(screen);
    }

    /** The page's words as a reader reads them. */
    public String text() {
        return read(texts);
    }

    /** Drawn pieces as read: a hyphenated piece joined to the next without its hyphen. */
    public static String read(List<String> pieces) {
        StringBuilder b = new StringBuilder();
        for (String t : pieces) {
            if (b.length() > 0 && b.charAt(b.length() - 1) == '-') {
                b.setLength(b.length() - 1);
            } else if (b.length() > 0) {
                b.append(' ');
            }
            b.append(t.trim());
        }
        return b.toString();
    }
}
