/*
 * Holds one tappable area of a page together with its kind (the FOOTNOTE or HREF constant), a
 * title and a text.
 */
package ru.lanvivan.lib.render;

import android.graphics.Rect;

import java.io.Serializable;

public class FootnoteRect implements Serializable {
	public static final int FOOTNOTE = 1;
	public static final int HREF = 2;
	/**
	 * Marked transient because android.graphics.Rect is not Serializable, so after deserialization
	 * this final field comes back null.
	 */
	public final transient Rect rect;
	public final int kind;
	public final String title;
	public final String text;
	public FootnoteRect(Rect rect, int kind, String title, String text) {
		this.rect = rect;
		this.kind = kind;
		this.title = title;
		this.text = text;
	}
}
