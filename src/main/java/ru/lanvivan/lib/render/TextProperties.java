/*
 * Holds the styling of a text run as a bit-flag word plus font scale, footnote and link, and turns
 * it into a TextPaint. Bits 0–1 hold the alignment, bits 4–6 a heading level from 1 to 6, and bits
 * 8–18 independent style marks. getPaint picks the monospace or normal font from the DrawContext
 * by the CODE/PRE, BOLD/STRONG and ITALIC/STRESS bits, then scales the base text size.
 */
package ru.lanvivan.lib.render;

import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * Работа с шрифтами
 * 
 */
public class TextProperties {
	
	// Визуализация и семантика
	public static final int HEADING1 = 1 << 4;
	/**
	 * Heading levels are a 3-bit number shifted by 4, not separate bits. For example, HEADING3 is
	 * 48, the same as HEADING1|HEADING2, so compare (flags & MASK_HEADING) with a level instead of
	 * testing a single bit.
	 */
	public static final int HEADING2 = 2 << 4;
	public static final int HEADING3 = 3 << 4;
	public static final int HEADING4 = 4 << 4;
	public static final int HEADING5 = 5 << 4;
	public static final int HEADING6 = 6 << 4;
	public static final int NO_HEADING = 0;
	public static final int MASK_HEADING = HEADING1 | HEADING2 | HEADING3 | HEADING4 | HEADING5 | HEADING6;

	// Тоже визуализация и семантика
	public static final int ALIGN_RIGHT = 1;
	/**
	 * Alignment values share bits 0–1. If both bits are set, neither isRightAligned nor isCentered
	 * matches.
	 */
	public static final int ALIGN_CENTER = 2;
	public static final int MASK_ALIGN = ALIGN_RIGHT | ALIGN_CENTER;

    public static final int BOLD          = 1 << 8;
	public static final int ITALIC        = 1 << 9;
	public static final int SUP           = 1 << 10;
	public static final int SUB           = 1 << 11;
	public static final int FOOTNOTE      = 1 << 12;
	public static final int STRESS        = 1 << 13; // курсив
	public static final int STRONG        = 1 << 14; // <strong> тэг - жирный
	public static final int CODE          = 1 << 15; // <code>
	public static final int PRE           = 1 << 16;
	public static final int HREF          = 1 << 17; // <a href=...>
	public static final int INSIDE_BLOCK  = 1 << 18;

   /**
    * Параметры отрисовки заголовков, выделений
    */
	
	public int flags = TextProperties.NO_HEADING; ///< заголовки, выделения, шрифты
    public float fontScale = 1f; ///< масштабирование 
    public String footnote = null;
    public String href = null; ///< ссылка
    
	public TextProperties() {
	}
	
	/**
	 * Copies all four fields; the footnote and href strings are shared, not copied.
	 */
	public TextProperties(TextProperties other) {
        flags = other.flags;
        fontScale = other.fontScale;
        footnote = other.footnote;
        href = other.href;
	}
	
	/**
	 * Возвращает пэйнт со шрифтом, соответствующим флагам
	 */
	public TextPaint getPaint(DrawContext dc) {
		// A new TextPaint built from dc.paint, so the context's paint keeps its own settings.
		TextPaint result = new TextPaint(dc.paint);
        boolean isMonospace = ((flags & (CODE|PRE)) != 0);
        boolean isItalic = ((flags & (ITALIC|STRESS)) != 0);
        boolean isBold = ((flags & (BOLD|STRONG)) != 0);
        Typeface typeface = isMonospace ? dc.monospaceFont.getTypeface(isBold, isItalic) : dc.font.getTypeface(isBold, isItalic);
		result.setTypeface(typeface);
		float t = result.getTextSize();
        // Example: a base size of 20 with fontScale 1.5 gives 30.
        result.setTextSize(t * fontScale);
		return result;
	}
	
	public float getEm(DrawContext dc) {
		TextPaint p = getPaint(dc);
		// The width of "x" in the styled paint serves as the em unit.
		return p.measureText("x");
	}

    public boolean isRightAligned() {
        return ALIGN_RIGHT == (flags & MASK_ALIGN);
    }

    public boolean isCentered() {
        return ALIGN_CENTER == (flags & MASK_ALIGN);
    }
}
