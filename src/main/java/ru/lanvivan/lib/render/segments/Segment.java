/*
 * Base unit of layout, where each subclass measures itself in paginate and then adds itself to the
 * pagination context or updates it; added segments later draw at the coordinates they are given.
 * By default a segment is a spacer that counts one raw character, has no split points and draws
 * nothing.
 */
package ru.lanvivan.lib.render.segments;

import ru.lanvivan.lib.render.DrawContext;
import ru.lanvivan.lib.render.DrawTarget;
import ru.lanvivan.lib.render.TextProperties;
import ru.lanvivan.lib.render.pagination.PaginationContext;

public abstract class Segment {
    public int xOffset;
    /**
     * Stays -1 until assigned from outside this base class.
     */
    public int rawOffset = -1;
    /**
     * Stays -1 for segments that never measure or set a width, such as the chapter and label
     * markers.
     */
    public int width = -1;
    public int height = 0;
    public int layoutWidth = -1;
    /**
     * Null for segments built with super(null); only subclasses that passed properties may read
     * it.
     */
    public TextProperties textProperties;

    public Segment(TextProperties textProperties) {
        this.textProperties = textProperties;
    }

    public abstract void paginate(PaginationContext pc);

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void draw(DrawTarget dt, int x, int y, DrawContext dc) {
    }

    public int getRawLength() {
        return 1;
    }

    public boolean isSpacer() {
        return true;
    }

    /**
     * @return Количество точек разбиения сегмента.
     */
    public int getNSplitPoints() {
        return 0;
    }
}
