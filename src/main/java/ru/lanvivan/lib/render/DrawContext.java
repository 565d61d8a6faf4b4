package ru.lanvivan.lib.render;

import android.text.TextPaint;

import ru.lanvivan.reader.general.Settings;

/**
 * Layout settings that are copied into each page. Copies are shallow, so paint, fonts, resolver
 * and hyphenator are shared between instances.
 */
public class DrawContext {
	private static final String TAG = DrawContext.class.getSimpleName();
	/**
	 * This is static, so it affects every instance. BookDepot adds it to the height in
	 * setSurfaceSize().
	 */
	public static int bottomLayoutHeight = 0;

	/**
	 * BookDepot increments this on each layout-affecting setting change.
	 */
	public int timeStamp; 
	public TextPaint paint;
	public int width; // valid only for layout size 
	public int height; // valid only for layout size 
	public boolean paginated; // IF sets true - text will layout as pager (paginated = true), with full pages. IF false - scroll (paginated = false) with variable height page
	public boolean stretchToPageWidth; // valid only for layout size 
	public boolean hyphenated;  // valid only for layout size 
	public IImageResolver imageResolver;
	public IHyphenator hyphenator; // valid only for layout size 
	public IFontFactory font; // valid only for layout size 
	public IFontFactory monospaceFont; // valid only for layout size 
	public int pxBodyHMargin; // valid only for layout size 
	public int pxBodyVMargin; // valid only for layout size 
	public int pxInterlineSpace; // valid only for layout size 
	/**
	 * Every new no-argument instance reads this from Settings.getFontSize(), and the copy
	 * constructor overwrites it.
	 */
	public int pxTextSize = Settings.getFontSize(); // valid only for layout size 
	
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder()
			.append("\nWidth: " + width)
			.append("\nHeight: " + height)
			.append("\nPaginated: " + paginated)
			.append("\nTextSize: " + pxTextSize)
			.append("\nInterLIneSpace(px): " + pxInterlineSpace)
			.append("\nBodyMargin" + pxBodyHMargin)			
			.append("\nStretch to page width: " + stretchToPageWidth)
			.append("\nHyphenated: " + hyphenated)					
			.append("\nPaint: " + paint)
			.append("\nFont name: " + (font == null ? null : font.getName()))
		    .append("Monospace font name: " + (monospaceFont == null ? null : monospaceFont.getName()))
		    ;
		return result.toString();
	}
	
	public String readingSetingsToString() {
		final StringBuilder result = new StringBuilder()
			.append("pxBodyHorizontalMargin: " + pxBodyHMargin)
			.append("\npxBodyVerticalMargin: " + pxBodyVMargin)
			.append("\npxInterlineSpace: " + pxInterlineSpace)
			.append("\npxTextSize: " + pxTextSize);
		return result.toString();
	}
	
	public DrawContext() {
		this.timeStamp = 0;
		this.paint = null;
		// -1 never matches a real size, so the first setSurfaceSize() call always registers.
		this.width = -1; // unknown
		this.height = -1; // unknown
		this.paginated = true;
		this.stretchToPageWidth = true;
		this.hyphenated = true;
		this.imageResolver = null;
		this.hyphenator = null;
		this.font = null;
		this.monospaceFont = null;
	}
	
	/**
	 * Shallow copy: object fields are shared, not cloned.
	 */
	public DrawContext(DrawContext dc) {
		this.timeStamp = dc.timeStamp;
		this.paint = dc.paint;
		this.width = dc.width;
		this.height = dc.height;
		this.paginated = dc.paginated;
		this.stretchToPageWidth = dc.stretchToPageWidth;
		this.hyphenated = dc.hyphenated;
		this.imageResolver = dc.imageResolver;
		this.hyphenator = dc.hyphenator;
		this.font = dc.font;
		this.monospaceFont = dc.monospaceFont;
		this.pxBodyHMargin = dc.pxBodyHMargin;
		this.pxBodyVMargin = dc.pxBodyVMargin;
		this.pxInterlineSpace = dc.pxInterlineSpace;
		this.pxTextSize = dc.pxTextSize;
	}
}
