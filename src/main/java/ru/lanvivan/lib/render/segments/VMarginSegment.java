/*
 * Reserves vertical space equal to size times the font's top-to-bottom height from the current
 * paint. paginate adds that height to the context's vertical margin, so consecutive margins add
 * up.
 */
package ru.lanvivan.lib.render.segments;

import android.graphics.Paint;

import ru.lanvivan.lib.render.DrawContext;
import ru.lanvivan.lib.render.TextProperties;
import ru.lanvivan.lib.render.pagination.PaginationContext;

class VMarginSegment extends Segment {

	private float size = 1.0f;

	public VMarginSegment(TextProperties tp, float size) {
		super(tp);
		this.size = size;
	}

	protected void measure(DrawContext dc) {
		assert dc != null;

		width = 0;
		Paint paint = textProperties.getPaint(dc);

		Paint.FontMetrics fontMetrics = paint.getFontMetrics();

		// For example, size 0.5 and a font spanning 30 pixels gives a margin of 15.
		height = (int) Math.ceil((size * (fontMetrics.bottom - fontMetrics.top)));
	}

	@Override
	public void paginate(PaginationContext pc) {
		measure(pc.dc);
		pc.vMargin += height;
	}
}
