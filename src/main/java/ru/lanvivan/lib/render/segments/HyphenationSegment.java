/*
 * Draws a hyphen glyph while taking zero width and height in layout, so it paints outside its own
 * box. It counts for no raw characters and is not a spacer.
 */
package ru.lanvivan.lib.render.segments;

import android.graphics.Paint;
import android.text.TextPaint;

import ru.lanvivan.lib.render.DrawContext;
import ru.lanvivan.lib.render.DrawTarget;
import ru.lanvivan.lib.render.TextProperties;
import ru.lanvivan.lib.render.pagination.PaginationContext;

public class HyphenationSegment extends Segment {
    private static final String text = "-";
    private int textYShift;

    public HyphenationSegment(TextProperties tp) {
        super(tp);
    }

    @Override
    public void paginate(PaginationContext pc) {
        TextPaint paint = textProperties.getPaint(pc.dc);
        width = 0;
        height = 0;
        final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // FontMetrics.top lies above the baseline and is negative, so negating and rounding up
        // gives the offset from the box top to the baseline that drawText needs, e.g. top -18.4
        // gives 19.
        textYShift = (int) Math.ceil(-fontMetrics.top);
        pc.addSegment(this);
    }

    @Override
    public void draw(DrawTarget dt, int x, int y, DrawContext dc) {
        Paint paint = textProperties.getPaint(dc);
        dt.canvas.drawText(text, x, textYShift + y, paint);
    }

    @Override
    public int getRawLength() {
        return 0;
    }

    @Override
    public boolean isSpacer() {
        return false;
    }
}
