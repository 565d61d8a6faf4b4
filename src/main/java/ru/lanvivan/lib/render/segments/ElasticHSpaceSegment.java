/*
 * Horizontal space one em wide and zero high, added to the line after pending vertical margins are
 * applied; it is the only segment here reporting one split point.
 */
package ru.lanvivan.lib.render.segments;

import ru.lanvivan.lib.render.TextProperties;
import ru.lanvivan.lib.render.pagination.PaginationContext;

public class ElasticHSpaceSegment extends Segment {
    public ElasticHSpaceSegment(TextProperties tp) {
        super(tp);
    }

    @Override
    public void paginate(PaginationContext pc) {
        pc.applyVMargins();
        height = 0;
        width = (int) Math.ceil(textProperties.getEm(pc.dc));
        pc.addSegment(this);
    }

    @Override
    public int getNSplitPoints() {
        return 1;
    }
}
