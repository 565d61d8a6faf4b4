package ru.lanvivan.reader.views;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * A canvas for reading tests in the legacy graphics mode that remembers, for the bitmap it draws
 * on, the texts drawn there in order (those whose start lies on it), and "[image]" where a
 * picture is drawn into a part of it; drawing one bitmap whole onto another carries its texts
 * over. So the texts of a picture of the screen are those the screen shows.
 * Use with @Config(shadows = TextCanvas.class).
 */
@Implements(Canvas.class)
public class TextCanvas extends ShadowLegacyCanvas {

    private static final Map<Bitmap, List<String>> drawn = new WeakHashMap<Bitmap, List<String>>();

    /** The texts drawn on this bitmap so far. */
    public static synchronized List<String> textsOn(Bitmap bitmap) {
        List<String> texts = drawn.get(bitmap);
        if (texts == null) {
            texts = new ArrayList<String>();
            drawn.put(bitmap, texts);
        }
        return texts;
    }

    private Bitmap target() {
        return ReflectionHelpers.getField(realCanvas, "mBitmap");
    }

    @Implementation
    protected void drawText(String text, float x, float y, Paint paint) {
        super.drawText(text, x, y, paint);
        Bitmap target = target();
        if (target != null && x < target.getWidth() && y > 0 && y <= target.getHeight()) {
            textsOn(target).add(text);
        }
    }

    @Implementation
    protected void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        super.drawBitmap(bitmap, src, dst, paint);
        if (target() != null) {
            textsOn(target()).add("[image]");
        }
    }

    @Implementation
    protected void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        super.drawBitmap(bitmap, matrix, paint);
        if (target() != null) {
            textsOn(target()).addAll(textsOn(bitmap));
        }
    }
}
