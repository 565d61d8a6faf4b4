/*
 * Carries the canvas and colors for one drawing pass, and collects rectangles marked as footnotes
 * or hyperlinks, each with its id and target.
 */
package ru.lanvivan.lib.render;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;

import ru.lanvivan.lib.util.Calc;

public class DrawTarget {
	private static final String TAG = DrawTarget.class.getSimpleName();
	
	public ArrayList<FootnoteRect> footnotes;
	
	public final Canvas canvas;
	public final int textColor;
	public final int backColor;
	public final int footnoteColor;
	
	public DrawTarget(Canvas _canvas, int _textColor, int _backColor) {
		this.canvas = _canvas;
		// OR-ing with 0xff000000 forces full alpha, so 0x00FF0000 becomes 0xFFFF0000.
		// footnoteColor is mixed from the inputs as given, before this masking.
		this.textColor = 0xff000000 | _textColor;
		this.backColor = 0xff000000 | _backColor;
		this.footnoteColor = Calc.mixColorsWithAlpha(_textColor, _backColor, Constants.footnoteAlpha);
	}
	
	private void addFRect(Rect rect, int type, String id, String ref) {
		assert rect != null;
		assert ref != null;
		assert ref.length() > 0;
		// Rectangles with a null or empty ref are dropped. The list is created only on the first
		// accepted rectangle, so footnotes stays null when none were added.
		if (ref == null || ref.length() == 0) {
			return;
		}
		if (footnotes == null) {
			footnotes = new ArrayList<FootnoteRect>();
		}
		footnotes.add(new FootnoteRect(rect, type, id, ref));
	}
	
	public void addFootnote(Rect rect, String id, String ref) {
		// type 1: footnote
		addFRect(rect, FootnoteRect.FOOTNOTE, id, ref);
	}
	
	public void addHref(Rect rect, String id, String ref) {
		// type 2: hyperlink
		addFRect(rect, FootnoteRect.HREF, id, ref);
	}
	
}
