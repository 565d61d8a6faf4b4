/*
 * Horizontal space of a pixel width set once in the constructor, with no text properties, zero
 * height and no raw characters counted.
 */
package ru.lanvivan.lib.render.segments;

import ru.lanvivan.lib.render.pagination.PaginationContext;

public class FixedHSpaceSegment extends Segment {
    public FixedHSpaceSegment(int width) {
        super(null);
        assert width >= 0;
        this.width = width;
    }

    @Override
    public void paginate(PaginationContext pc) {
        pc.applyVMargins();
        pc.addSegment(this);
    }

    @Override
    public int getRawLength() {
        return 0;
    }
}
