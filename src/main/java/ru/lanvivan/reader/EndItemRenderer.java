package ru.lanvivan.reader;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;

import ru.lanvivan.lib.render.DrawContext;
import ru.lanvivan.lib.render.DrawTarget;
import ru.lanvivan.lib.render.IItemRenderer;

/**
 * Implementation of the {@link IItemRenderer} which renders end message at the final item of book.
 */
public class EndItemRenderer implements IItemRenderer {
	/**
	 * Constant fake height of this item when NOT paginating; i.e. scrolling mode.
	 * Fixed to arbitrary value that seems to be suitable for the final item height 
	 * in order to get the finish smooth scrolling behaviour. 
	 */
	private static final int pxScrollingHeight = 100;	// arbitrary value that seems smooth enough
	/**
	 * Used only to look up the end-of-book message string.
	 */
	private final Context context;

	/**
	 * Construct this instance.
	 * @param context
	 *            Context to use.
	 */
	public EndItemRenderer(Context context) {
		this.context = context;
	}

	@Override
	public int getPageByPosition(DrawContext dc, float pos) {
		// The end item has a single page, so every position within it maps to page 0.
		assert 0.0f <= pos;
		assert pos <= 1.0f;
		return 0;
	}

	@Override
	public float getPositionByPage(DrawContext dc, int page) {
		assert page >= 0;
		assert page <= 1;
		// Page 0 is the start of the item; page 1, the only other page the asserts allow, is its
		// end.
		return (page == 0) ? 0.0f : 1.0f;
	}
	
	@Override
	public int getYByPosition(DrawContext dc, float pos) {
		final int height = getTextHeight(dc);
		assert height > 0;
		// Rounds to the nearest pixel: height 100 and pos 0.255 give 25.5 + 0.5, truncated to 26.
		// The guard still returns 0 when asserts are disabled and the height is not positive.
		return (height <= 0) ? 0 : (int)(0.5f + (height * pos));
	}
	
	@Override
	public float getPositionByY(DrawContext dc, int pxY) {
		float pos = 0.0f;
		if (pxY >= 0) {
			final int height = getTextHeight(dc);
			assert height > 0;
			// Y at or past the item bottom clamps to 1.0, and negative Y stays 0.0: height 100 and
			// pxY 40 give 0.4.
			if (height > 0) pos = (pxY >= height) ? 1.0f : ((float)pxY / (float)height);
		}
		return pos;
	}

	@Override
	public float getPositionByLabel(DrawContext dc, String label) {
		// hyperlinks are not expected to point to the end of book
		assert false;
		return 0.0f;
	}
	
	@Override
	public int getNumberOfPages(DrawContext dc) {
		return 1;
	}

	@Override
	public int getTextHeight(DrawContext dc) {
		// When paginated the item fills a whole page; when scrolling it has the fixed fake height.
		return (dc.paginated) ? dc.height : pxScrollingHeight;
	}

	private void drawMessage(DrawTarget dt, DrawContext dc, int pxOffsetTop) {
		final String msg = context.getString(R.string.end_of_book);
		final TextPaint textPaint = new TextPaint(dc.paint);
		// create bold typeface
		textPaint.setTypeface(dc.font.getTypeface(true, false));
		{
			// 1.5x text size
			final float origSize = textPaint.getTextSize();
			textPaint.setTextSize(1.5f * origSize);
		}
		// text bounds
		final int pxFullHeight = getTextHeight(dc);
		final int pxFullWidth = dc.width;
		final int pxTextWidth = (int) (textPaint.measureText(msg) + 0.5f);
		final Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		// The line height includes leading, and adding 0.5 rounds it to the nearest pixel.
		final int pxTextHeight = (int) (0.5f + fontMetrics.bottom - fontMetrics.top + fontMetrics.leading);
		// render
		dt.canvas.drawText(msg, 
							(pxFullWidth - pxTextWidth) / 2, 
							(pxFullHeight - pxTextHeight) / 2 + pxOffsetTop - fontMetrics.top, 
							textPaint);
	}
	
	@Override
	public void renderPage(DrawTarget dt, DrawContext dc, int page) {
		drawMessage(dt, dc, 0);
	}

	@Override
	public void renderScroll(DrawTarget dt, DrawContext dc, int pxItemY, int pxStartY) {
		// Shifts the message by the distance between the scroll start and the item's Y, so it is
		// drawn where the item currently sits.
		final int pxOffsetTop = pxStartY - pxItemY;
		drawMessage(dt, dc, pxOffsetTop);
	}

	@Override
	public String getParsedText() {
		return null;
	}

	@Override
	public String getChapterIdPaginated(DrawContext dc, int page) {
		return null;
	}

	@Override
	public String getChapterIdScroll(DrawContext dc, int pxItemY, int pxStartY) {
		return null;
	}

	@Override
	public int getScreenRawSizePaginated(DrawContext dc, int page) {
		return 0;	// end item has no raw text
	}

	@Override
	public int getScreenRawSizeScroll(DrawContext dc, int pxItemY, int pxStartY) {
		return 0;	// end item has no raw text
	}
}
