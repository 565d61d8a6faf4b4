/*
 * Draws a book page onto a canvas by recording it once into an Android Picture and replaying that
 * recording on later calls until invalidate() drops it. If there is no page, or its LockedPage is
 * not loaded yet, a "loading" picture with centred text is recorded instead. A fresh recording
 * first resets marker on-screen flags (and highlight points in highlight mode). It then renders
 * the LockedPage into a DrawTarget and hands the collected footnotes to the page. Finally it fires
 * the page's one-shot render handlers and paints the highlight selection and marker highlights
 * over the text.
 */
package ru.lanvivan.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Typeface;

import ru.lanvivan.lib.render.DrawTarget;
import ru.lanvivan.lib.render.LockedPage;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.texthighlight.HighlightHelper;
import ru.lanvivan.reader.texthighlight.Highlighter;
import ru.lanvivan.reader.texthighlight.MarkerConverter;

public class PictureRenderer implements Renderer{
	private Context context;

	public PictureRenderer(Context context) {
		this.context = context;
	}

    /**
     * Cached recording, shared by every draw() call; it is not tied to a page or size, so after
     * either changes the old recording is shown until invalidate() is called.
     */
    private Picture picture = null;
    public void invalidate() {
        picture = null;
    }

    @Override
    public void draw(Canvas canvas, RenderedPage page, int width, int height, int xShift, float textSize, Typeface typeface) {
        Picture pic = null;
        if (page != null) {
        	pic = render(page, width, height);
        }
        if (pic == null) {
        	// Reached both when page is null and when render() returns null because the page has
        	// not loaded; the loading picture is rebuilt on every such call.
        	pic = renderLoadingPage(width, height, textSize, typeface);
        }
        if (pic != null) {
        	canvas.save();
        	// The save/restore pair keeps the horizontal shift from leaking into whatever the
        	// caller draws next on this canvas.
        	canvas.translate(xShift, 0);
        	canvas.drawPicture(pic);
        	canvas.restore();
        }
    }

    private Picture render(RenderedPage page, int width, int height) {
        LockedPage lp = page.getLockedPage();
        if (lp == null) {
            return null;
        }
        // The page's load state is checked before the cache, so an unloaded page shows the loading
        // screen even if an old recording exists.
        if (picture != null) {
            return picture;
        }
        picture = new Picture();
        // The DrawTarget wraps the recording canvas with the text and background colours from
        // Settings, read at the moment of recording.
        DrawTarget dt = new DrawTarget(picture.beginRecording(width, height), Settings.getTextColor(), Settings.getBackgroundColor());
        
        resetMarkersAndHiglightPoints(); // We should do this at the beginning of a new CyDeR-rendering
        
        lp.render(dt);
        // Footnotes are taken from the DrawTarget only after lp.render has filled it, and render
        // handlers fire before highlights are drawn.
        page.setFootnotes(dt.footnotes);
        page.notifyRenderHandlers();
        drawHiglights(dt);
        
        return picture;
    }

	private Picture renderLoadingPage(int width, int height, float textSize, Typeface typeface) {
		Picture pic = new Picture();
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		paint.setColor(Settings.getBackgroundColor());
    	paint.setTypeface(typeface);
    	paint.setAntiAlias(true);
		Canvas c = pic.beginRecording(width, height);
		c.drawRect(0, 0, width, height, paint);
		paint.setColor(Settings.getTextColor());
		String str = context.getString(R.string.loading);
		// Adding 0.5 before the int cast rounds the measured width to the nearest pixel instead of
		// truncating it.
		int textWidth = (int)(0.5f + paint.measureText(str));
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		int textHeight = (int)(0.5f + fontMetrics.bottom - fontMetrics.top + fontMetrics.leading);
		// Centres the text: with width 480 and textWidth 100, x is 190. fontMetrics.top is
		// negative, so subtracting it moves the baseline down by the ascent; with height 800,
		// textHeight 40 and top -30, y is 380 + 30 = 410.
		c.drawText(str, (width - textWidth) / 2, (height - textHeight) / 2 - fontMetrics.top, paint);
		return pic;
	}
	
	
	
	private void resetMarkersAndHiglightPoints() {
		if( HighlightHelper.highlightMode  ) // If it's highlight mode, we clear all points
			HighlightHelper.resetFirstAndLastPoints();
		MarkerConverter.resetOnTheSCreenStatus();
	}
	
	/**
	 * The selection highlight is drawn only in highlight mode, between the two points in
	 * HighlightHelper.firstAndLast. The bar points are drawn on top of that highlight.
	 */
	private void drawHiglights(DrawTarget dt) { 
		if(HighlightHelper.highlightMode) {
			// Set the characteristics of the higlights
			HighlightHelper.setBarParams();
			Highlighter.setHighlighterParams(HighlightHelper.firstAndLast[0], HighlightHelper.firstAndLast[1], HighlightHelper.HIGHLIGHT_COLOR, HighlightHelper.textHeight);
			
			Highlighter.highlight(dt.canvas, true);
			HighlightHelper.drawHighlightPoints(dt.canvas);
		}
		
		// onTheScreen was cleared by resetOnTheSCreenStatus before lp.render, so only markers
		// flagged after that reset are painted, each in its own colour.
		for(Marker.SimpleMarker sMarker: MarkerConverter.sMarkers) {
			if( sMarker.onTheScreen ) {
				Highlighter.setHighlighterParams(sMarker.boundPoints[0], sMarker.boundPoints[1], sMarker.color, HighlightHelper.textHeight);
				Highlighter.highlight(dt.canvas, false);
				
			}
		}
	}
}
