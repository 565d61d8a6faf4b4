/*
 * Horizontal gap of a fixed number of ems, remeasured against the current font on each pagination
 * and added after pending vertical margins.
 */
package ru.lanvivan.lib.render.segments;

import ru.lanvivan.lib.render.DrawContext;
import ru.lanvivan.lib.render.TextProperties;
import ru.lanvivan.lib.render.pagination.PaginationContext;

public class EmHSpaceSegment extends Segment {
    private final float size;

    public EmHSpaceSegment(TextProperties textProperties, float size) {
        super(textProperties);
        this.size = size;
    }

    /**
     * The width is size ems rounded up, e.g. size 0.5 with a 15px em gives ceil(7.5) = 8.
     */
    protected void measure(DrawContext dc) {
        height = 0;
        width = (int) Math.ceil(size * textProperties.getEm(dc));
    }

    @Override
    public void paginate(PaginationContext pc) {
        measure(pc.dc);
        pc.applyVMargins();
        pc.addSegment(this);
    }
}
