/*
 * Declares the callbacks through which segments lay themselves out, together with the margin state
 * they share. A segment requests vertical space in vMargin or vSoftMargin; applyVMargins turns
 * that space into a spacer line, and flushVBlock resets both fields.
 */
package ru.lanvivan.lib.render.pagination;

import ru.lanvivan.lib.render.DrawContext;
import ru.lanvivan.lib.render.TextProperties;
import ru.lanvivan.lib.render.segments.Segment;

public abstract class PaginationContext {
    public int vMargin = 0;
    public int vSoftMargin = 0; // w8 for text to apply margin or ignore
    /**
     * Horizontal margins, in pixels, subtracted from the page width to give the space a line can
     * use.
     */
    public int pxLeftMargin = 0;
    public int pxRightMargin = 0;
    public final DrawContext dc;

    public PaginationContext(DrawContext dc) {
    	this.dc = dc;
    }
    
	public abstract boolean isEmptyLine();
    public abstract int getFreeContentSpace(TextProperties tp);
	public abstract void addSegment(Segment segment);
	public abstract void applyVMargins();
    public abstract void flushVBlock(boolean carryOver);
    public abstract void onLabel(String label);
	public abstract void onChapter(String chaperId);
}
