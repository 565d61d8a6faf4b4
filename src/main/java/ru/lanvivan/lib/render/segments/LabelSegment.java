/*
 * Marker segment that only passes its label to the pagination context; it adds nothing to the
 * line.
 */
package ru.lanvivan.lib.render.segments;

import ru.lanvivan.lib.render.pagination.PaginationContext;

public class LabelSegment extends Segment {
    private final String label;

    public LabelSegment(String label) {
        super(null);
        this.label = label;
    }

    @Override
    public void paginate(PaginationContext pc) {
        pc.onLabel(label);
    }
}
