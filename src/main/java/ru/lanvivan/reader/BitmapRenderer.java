/*
 * Renders a book page into an off-screen bitmap, keeps that bitmap until invalidate() drops it,
 * and copies it onto the view's canvas at a horizontal offset. When no page is ready, a freshly
 * drawn loading screen is shown instead. Text selection and saved markers are painted onto the
 * same bitmap after the page text. When the e-ink flag is set, the selection is skipped and
 * markers use a different drawing call.
 */
package ru.lanvivan.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import ru.lanvivan.lib.render.DrawTarget;
import ru.lanvivan.lib.render.LockedPage;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.texthighlight.HighlightHelper;
import ru.lanvivan.reader.texthighlight.Highlighter;
import ru.lanvivan.reader.texthighlight.MarkerConverter;

public class BitmapRenderer implements Renderer {
    static public String TAG = "BitmapRenderer";
    /**
     * Cached page image; while it is non-null, render() returns it unchanged whatever page or
     * frame size it is given, so invalidate() must be called when either changes.
     */
    private Bitmap bitmap = null;
    private Matrix identityMatrix = new Matrix();
    private boolean einkScreen = false;

    private Context context;
    protected Context getContext() {
        return context;
    }

    public BitmapRenderer(Context context) {
        this.context = context;
    }

    @Override
    public void invalidate() {
        bitmap = null;
    }

    @Override
    public void draw(Canvas canvas, RenderedPage renderedPage, int frameWidth, int frameHeight,
            int xShift, float textSize, Typeface typeface) {

        Bitmap pageBitmap = null;
        if (renderedPage != null) {
            pageBitmap = render(renderedPage, frameWidth, frameHeight);
        }

        // Reached both for a null renderedPage and for a page whose locked page is not yet
        // available.
        if (pageBitmap == null) {
            pageBitmap = renderLoadingPage(frameWidth, frameHeight, textSize, typeface);
        }

        if (pageBitmap != null) {
            canvas.save();
            // save/restore keep the translation from affecting later drawing on the same canvas.
            canvas.translate(xShift, 0);
            canvas.drawBitmap(pageBitmap, identityMatrix, null);
            canvas.restore();
        }
    }

    protected Bitmap render(RenderedPage renderedPage, int frameWidth, int frameHeight) {
        LockedPage lockedPage = renderedPage.getLockedPage();
        // Checked before the cache, so an unavailable locked page yields the loading screen even
        // when a cached bitmap exists.
        if (lockedPage == null)
            return null;

        Bitmap pageBitmap;
        if (bitmap != null)
            pageBitmap = bitmap;
        else {
            DrawTarget drawTarget;

            bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            drawTarget = new DrawTarget(new Canvas(bitmap), getTextColor(), getBackgroundColor());
            // Cleared before rendering because drawHiglights reads these points and on-screen
            // flags after the page is drawn, and values from an earlier page would otherwise be
            // used.
            resetMarkersAndHiglightPoints();
            lockedPage.render(drawTarget);
            // Footnotes collected while drawing are handed to the page before its handlers are
            // notified; highlights come last so they lie on top of the text.
            renderedPage.setFootnotes(drawTarget.footnotes);
            renderedPage.notifyRenderHandlers();
            drawHiglights(drawTarget);
            pageBitmap = bitmap;
        }
        return pageBitmap;
    }

    protected int getTextColor() {
        return Settings.getTextColor();
    }

    protected int getBackgroundColor() {
        return Settings.getBackgroundColor();
    }

    protected Bitmap renderLoadingPage(int frameWidth, int frameHeight, float textSize, Typeface typeface) {
        // Not cached: each call allocates a new frame-sized bitmap.
        Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(Settings.getBackgroundColor());
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawRect(0, 0, frameWidth, frameHeight, paint);
        paint.setColor(Settings.getTextColor());

        String message = context.getString(R.string.loading);
        int textWidth = (int) (0.5f + paint.measureText(message));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Adding 0.5 before the int cast rounds these positive sizes to the nearest pixel.
        int textHeight = (int) (0.5f + metrics.bottom - metrics.top + metrics.leading);

        // metrics.top is negative, so subtracting it moves the baseline down until the text's top
        // edge sits at the centred position; a 600x800 frame with text 200 wide and 40 tall gives
        // x 200 and a top edge at y 380.
        canvas.drawText(message, (frameWidth-textWidth)/2, (frameHeight-textHeight)/2 - metrics.top, paint);

        return bitmap;
    }

    public void setEinkOnOff(boolean value) {
        einkScreen = value;
    }

    public boolean getEinkStatus()
    {
        return einkScreen;
    }

    private void resetMarkersAndHiglightPoints()
    {
        if(HighlightHelper.highlightMode)
        {
            HighlightHelper.resetFirstAndLastPoints();
        }

        MarkerConverter.resetOnTheSCreenStatus();
    }

    private void drawHiglights(DrawTarget drawTarget)
    {
        // On e-ink the selection highlight and its highlight points are not drawn; the saved
        // markers below are drawn in both modes, using the e-paper call on e-ink.
        if(!einkScreen)
        {
            if(HighlightHelper.highlightMode)
            {
                HighlightHelper.setBarParams();
                Highlighter.setHighlighterParams(HighlightHelper.firstAndLast[0], HighlightHelper.firstAndLast[1], HighlightHelper.HIGHLIGHT_COLOR, HighlightHelper.textHeight);
                Highlighter.highlight(drawTarget.canvas, true);

                HighlightHelper.drawHighlightPoints(drawTarget.canvas);
            }
        }

        for(Marker.SimpleMarker sMarker : MarkerConverter.sMarkers)
        {
            if(sMarker.onTheScreen)
            {
                Highlighter.setHighlighterParams(sMarker.boundPoints[0], sMarker.boundPoints[1],
                                                 sMarker.color, HighlightHelper.textHeight);

                if(einkScreen)
                {
                	Highlighter.highlightOnEpd(drawTarget.canvas, false);
                }
                else
                {
                    Highlighter.highlight(drawTarget.canvas, false);
                }
            }
        }
    }
}
