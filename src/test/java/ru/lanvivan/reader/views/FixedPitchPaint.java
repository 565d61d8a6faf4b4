package ru.lanvivan.reader.views;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowTypeface;

/**
 * The font engine for reading tests in Robolectric's legacy graphics mode, which measures one
 * pixel a character, never breaks a line and has no font metrics. Here a character is half the
 * text size wide in the app's own faces (read from its font files) and 0.6 of it in the system's
 * face, and a line is 1.3 text sizes high, so text is laid out into lines and pages the same way
 * on every machine. A copied paint keeps its text size, which the legacy shadow drops.
 * Use with @Config(shadows = {FixedPitchPaint.class, FixedPitchPaint.OfText.class}): TextPaint
 * is named too, or its objects keep the shadow an earlier test gave them.
 */
@Implements(Paint.class)
public class FixedPitchPaint extends ShadowPaint {

    @Implementation
    protected void __constructor__(Paint other) {
        super.__constructor__(other);
        setTextSize(other.getTextSize());
    }

    private float charWidth() {
        Typeface face = getTypeface();
        String file = face == null ? null : ((ShadowTypeface) Shadow.extract(face)).getFontDescription().getFamilyName();
        return getTextSize() * (file != null && file.startsWith("fonts/") ? 0.5f : 0.6f);
    }

    @Implementation
    protected float measureText(char[] text, int index, int count) {
        return count * charWidth();
    }

    @Implementation
    protected float measureText(String text) {
        return text.length() * charWidth();
    }

    @Implementation
    protected int breakText(char[] text, int index, int count, float maxWidth, float[] measuredWidth) {
        int fit = Math.min(count, (int) (maxWidth / charWidth()));
        if (measuredWidth != null) {
            measuredWidth[0] = fit * charWidth();
        }
        return fit;
    }

    @Implementation
    protected float getFontMetrics(Paint.FontMetrics metrics) {
        float size = getTextSize();
        if (metrics != null) {
            metrics.top = -size;
            metrics.ascent = -0.9f * size;
            metrics.descent = 0.25f * size;
            metrics.bottom = 0.3f * size;
            metrics.leading = 0;
        }
        return 1.3f * size;
    }

    @Implements(TextPaint.class)
    public static class OfText extends FixedPitchPaint {
    }
}
