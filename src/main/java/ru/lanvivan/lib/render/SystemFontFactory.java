/*
 * Font factory backed by the platform's default typefaces.
 */
package ru.lanvivan.lib.render;

import android.graphics.Typeface;

public class SystemFontFactory implements IFontFactory {
	
	@Override
	public String getName() {
		return "Droid Sans";
	}

	@Override
	public Typeface getTypeface(boolean bold, boolean italic) {
		// Combines the style flags: bold plus italic gives BOLD|ITALIC, which is BOLD_ITALIC, and
		// neither gives 0, the normal style.
		return Typeface.defaultFromStyle((bold?Typeface.BOLD:0) | (italic?Typeface.ITALIC:0));
	}

}
