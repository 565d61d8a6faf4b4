/*
 * Horizontal space sized from the draw width, remeasured on each pagination and added after
 * pending vertical margins.
 */
package ru.lanvivan.lib.render.segments;

import ru.lanvivan.lib.render.DrawContext;
import ru.lanvivan.lib.render.pagination.PaginationContext;

public class PercentHSpaceSegment extends Segment {
    private final float percentWidth;

    public PercentHSpaceSegment(float percentWidth) {
        super(null);
        this.percentWidth = percentWidth;
    }

    protected void measure(DrawContext dc) {
        height = 0;
        // The value multiplies the width directly and rounds up, e.g. 0.25 on a 1080px width gives
        // 270px.
        width = (int) Math.ceil(percentWidth * dc.width);
    }

    @Override
    public void paginate(PaginationContext pc) {
        measure(pc.dc);
        pc.applyVMargins();
        pc.addSegment(this);
    }
}
