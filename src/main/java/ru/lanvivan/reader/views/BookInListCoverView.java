/*
 * Draws a two-layer shadow behind a list cover image, sized to where the image matrix places the
 * drawable. The shadow rects are recomputed whenever the image or layout changes, and onDraw also
 * computes them if they are still missing. No shadow is drawn while there is no drawable or while
 * it is an ImageDownloader.DownloadedDrawable.
 */
package ru.lanvivan.reader.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.lanvivan.reader.ImageDownloader;

public class BookInListCoverView extends ImageView {

  private Paint shadow;
  private Paint shadow2;
  private RectF innerRect;
  private RectF outerRect;

  public BookInListCoverView(Context context, AttributeSet attrs) {
    super(context, attrs);
    shadow = new Paint();
    shadow.setColor(0x0D000000);
    shadow2 = new Paint();
    shadow2.setColor(0x1A000000);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (outerRect == null || innerRect == null) {
      updateShadowRects();
    }
    // The outer rect is painted first, then the inner one over it, and the image last so it covers
    // both.
    if (outerRect != null) {
      canvas.drawRect(outerRect, shadow2);
    }
    if (innerRect != null) {
      canvas.drawRect(innerRect, shadow);
    }
    super.onDraw(canvas);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Layout sets the image matrix, so the rects follow the image as it is drawn.
    updateShadowRects();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    updateShadowRects();
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    super.setImageBitmap(bm);
    updateShadowRects();
  }

  @Override
  public void setImageResource(int resId) {
    super.setImageResource(resId);
    updateShadowRects();
  }

  private void updateShadowRects() {
    Drawable d = getDrawable();
    if (d == null || d instanceof ImageDownloader.DownloadedDrawable) {
      outerRect = null;
      innerRect = null;
      return;
    }
    int padTop = getPaddingTop();
    int padBottom = getPaddingBottom();
    int padLeft = getPaddingLeft();
    int padRight = getPaddingRight();
    // The image matrix is copied and the drawable bounds mapped through it to get where the image
    // lands, before padding is added.
    Matrix m = new Matrix(getImageMatrix());
    RectF originalRect = new RectF(getDrawable().getBounds());
    RectF targetRect = new RectF();
    m.mapRect(targetRect, originalRect);

    innerRect = new RectF(targetRect);
    // The inner shadow is the image rect moved right by the left padding and down by the top
    // padding plus 2 px; e.g. padTop 4 and padLeft 6 move it 6 down and 6 right.
    innerRect.top += padTop + 2;
    innerRect.bottom += padTop + 2;
    innerRect.left += padLeft;
    innerRect.right += padLeft;

    outerRect = new RectF(innerRect);
    // The outer rect is the inner one shifted up 1 px and widened by 1 px on each side.
    outerRect.top += -1;
    outerRect.bottom += -1;
    outerRect.left += -1;
    outerRect.right += 1;
  }
}
