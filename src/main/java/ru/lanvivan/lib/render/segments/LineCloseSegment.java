/*
 * Flushes the current line block only when the line holds content, so a close on an empty line
 * does nothing.
 */
package ru.lanvivan.lib.render.segments;

import ru.lanvivan.lib.render.pagination.PaginationContext;

public class LineCloseSegment extends Segment {
    public LineCloseSegment() { super(null); }

    @Override
    public void paginate(PaginationContext pc) {
        if (! pc.isEmptyLine()) {
            pc.flushVBlock(false);
        }
    }
}
