/*
 * Supplies a Typeface for each bold/italic combination, plus a font name.
 */
package ru.lanvivan.lib.render;

import android.graphics.Typeface;

public interface IFontFactory {
	Typeface getTypeface(boolean bold, boolean italic);
	String getName();
}
