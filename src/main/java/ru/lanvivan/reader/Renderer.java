/*
 * Draws a page onto a canvas at a horizontal shift; invalidate() discards whatever the
 * implementation has cached.
 */
package ru.lanvivan.reader;

import android.graphics.Canvas;
import android.graphics.Typeface;

public interface Renderer {
	void invalidate();
	void draw(Canvas canvas, RenderedPage page, int width, int height, int xShift, float textSize, Typeface typeface);
}
