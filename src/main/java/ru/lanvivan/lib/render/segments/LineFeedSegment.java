/*
 * Flushes the current line block every time, even when the line is empty.
 */
package ru.lanvivan.lib.render.segments;

import ru.lanvivan.lib.render.pagination.PaginationContext;

public class LineFeedSegment extends Segment {
    public LineFeedSegment() {
        super(null);
    }

    @Override
    public void paginate(PaginationContext pc) {
        pc.flushVBlock(false);
    }
}
