/*
 * Draws a text selection as filled rectangles, one per text line, from static from/to points and a
 * line height set by setHighlighterParams. setHighlighterParams must run before either highlight
 * method, since both read its points and paints. While either point is null, or the start x is not
 * right of the left edge, nothing is drawn.
 */
package ru.lanvivan.reader.texthighlight;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

public class Highlighter {

  public static final String TAG = "Highlighter";
  /**
   * Inset from the canvas's left and right edges, used where a row starts or ends at the margin.
   */
  public static int padding;

  private static Point from;
  private static Point to;
  private static int color;
  private static int width;

  private static Paint paint;
  private static Paint epdPaint;

  public static void setHighlighterParams(Point fromP, Point toP, int colorP, int widthP) {

    from = fromP;
    to = toP;
    color = colorP;
    width = widthP;

    paint = new Paint();
    paint.setColor(colorP);

    epdPaint = new Paint();
    // highlightOnEpd always draws with this fixed color, independent of colorP.
    epdPaint.setColor(0x40A2A2A2);
  }

  public static void highlight(Canvas canvas,
                               boolean whileBeingCreated) {
    highlight(canvas, whileBeingCreated, paint);
  }

  public static void highlightOnEpd(Canvas canvas,
                                    boolean whileBeingCreated) {
    highlight(canvas, whileBeingCreated, epdPaint);
  }

  private static void highlight(Canvas canvas,
                                boolean whileBeingCreated, Paint paint) {
    if ((from == null) || (to == null)) {
      return;
    }

    ArrayList<Rect> lines = generateRects(canvas, whileBeingCreated);

    if (lines != null) {
      for (Rect r : lines) {
        canvas.drawRect(r, paint);
      }
    }


  }


private static ArrayList<Rect> generateRects(
    Canvas canvas,
    boolean whileBeingCreated){

  ArrayList<Rect> rects = new ArrayList<>();

  int x_start = from.x;
  int y_start = from.y;

  int x_end = to.x;
  int y_end = to.y;

  // nothing is drawn unless the start point lies right of the left edge
  if (x_start <= 0) {
    return null;
  }

  // Emits one full-width row per line height until the next row would pass to.y; e.g. from
  // (50,100), to (80,160), width 30 gives rows y 100–130 from x 50 and y 130–160 from padding,
  // leaving y_start at 160.
  while (y_start + width <= y_end) {
    Rect r = new Rect(x_start, y_start, canvas.getWidth() - padding,
        y_start + width);
    rects.add(r);
    if (y_start + width != from.y) {
      x_start = 0 + padding;
    }
    y_start = y_start + width;
  }

  if (whileBeingCreated) {
    // While the selection is still being made, the end is pushed right by the last word's length
    // so that word is covered.
    x_end = x_end + HighlightHelper.lastWordLenght;
  }

  // Clamps the end so the last row never passes the right inset.
  if (x_end >= canvas.getWidth() - padding) {
    x_end = canvas.getWidth() - padding;
  }

  // A selection on one line keeps its start x; e.g. from.y 100, to.y 110, width 30 gives one rect
  // from from.x to x_end. Otherwise the last row starts at the left padding, as with the earlier
  // example's final rect from y 160 to 160 plus textYShift.
  if (from.y + width >= to.y) {
    rects.add(new Rect(x_start,
        y_start,
        x_end,
        y_end + HighlightHelper.textYShift
        ));
  } else {
    rects.add(new Rect(
        0 + padding,
        y_start,
        x_end,
        y_end + HighlightHelper.textYShift
    ));
  }

  return rects;
}



}
