/*
 * Soft vertical margin: paginate keeps only the largest soft margin rather than summing, so
 * adjacent soft margins do not stack.
 */
package ru.lanvivan.lib.render.segments;

import ru.lanvivan.lib.render.TextProperties;
import ru.lanvivan.lib.render.pagination.PaginationContext;

public class VSoftMarginSegment extends VMarginSegment {

	public VSoftMarginSegment(TextProperties tp, float size) {
		super(tp, size);
	}

	@Override
	public void paginate(PaginationContext pc) {
		measure(pc.dc);
		if (pc.vSoftMargin < height)
			pc.vSoftMargin = height;
	}
}
