/*
 * Draws a marker text that ends at its placement point, while taking zero width and height in
 * layout, so content placed after it starts at that same point. It is not a spacer.
 */
package ru.lanvivan.lib.render.segments;

import android.graphics.Paint;
import android.text.TextPaint;

import ru.lanvivan.lib.render.DrawContext;
import ru.lanvivan.lib.render.DrawTarget;
import ru.lanvivan.lib.render.TextProperties;
import ru.lanvivan.lib.render.pagination.PaginationContext;

public class ListItemSegment extends Segment {
    private final String text;
    private int textWidth = 0;
    private int textYShift;

    public ListItemSegment(TextProperties tp, String text) {
        super(tp);
        // Null text fails at once, while empty text is caught only when assertions are on.
        if (text == null) throw new NullPointerException();
        assert text.length() > 0;
        this.text = text;
    }

    @Override
    public void paginate(PaginationContext pc) {
        TextPaint paint = textProperties.getPaint(pc.dc);
        width = 0;
        height = 0;
        // The measured width is subtracted in draw to right-align the text at x, e.g. 24.3px wide
        // gives 25, so the text starts at x - 25.
        textWidth = (int) Math.ceil(paint.measureText(text));
        final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Negated FontMetrics.top rounded up is the offset from the box top to the baseline.
        textYShift = (int) Math.ceil(-fontMetrics.top);
        pc.addSegment(this);
    }

    @Override
    public void draw(DrawTarget dt, int x, int y, DrawContext dc) {
        Paint paint = textProperties.getPaint(dc);
        dt.canvas.drawText(text, x - textWidth, textYShift + y, paint);
    }

    @Override
    public boolean isSpacer() {
        return false;
    }
}
