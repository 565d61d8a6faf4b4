/*
 * Shifts the pagination context's left and right pixel margins by em amounts; it adds nothing to
 * the line, so only later segments see the change.
 */
package ru.lanvivan.lib.render.segments;

import ru.lanvivan.lib.render.TextProperties;
import ru.lanvivan.lib.render.pagination.PaginationContext;

public class EmMarginsShiftSegment extends Segment {
    private final float emLeftMarginShift, emRightMarginShift;

    public EmMarginsShiftSegment(TextProperties textProperties, float emLeftMarginShift, float emRightMarginShift) {
        super(textProperties);
        this.emLeftMarginShift = emLeftMarginShift;
        this.emRightMarginShift = emRightMarginShift;
    }

    @Override
    public void paginate(PaginationContext pc) {
        // Each side is rounded on its own, e.g. a 1.5 em shift with a 15px em adds round(22.5) =
        // 23px; negative shifts reduce a margin.
        float em = textProperties.getEm(pc.dc);
        pc.pxLeftMargin += Math.round(emLeftMarginShift * em);
        pc.pxRightMargin += Math.round(emRightMarginShift * em);
    }
}
