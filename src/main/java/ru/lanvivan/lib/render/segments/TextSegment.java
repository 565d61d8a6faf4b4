/*
 * Lays out and draws one run of text from a shared character buffer, with word-end offsets that
 * mark where the run may be broken. measure computes the width, the line height and the baseline
 * and underline offsets from the paint. paginate places the run on lines through the
 * PaginationContext, splitting it into new TextSegment pieces at word ends, at hyphenation points,
 * or at any character when the line is empty. draw renders a piece plainly or with justified
 * spacing, registers footnote and link boxes, and feeds the text and its coordinates to the static
 * highlighting helpers.
 */
package ru.lanvivan.lib.render.segments;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import ru.lanvivan.lib.render.Constants;
import ru.lanvivan.lib.render.DrawContext;
import ru.lanvivan.lib.render.DrawTarget;
import ru.lanvivan.lib.render.TextProperties;
import ru.lanvivan.lib.render.pagination.PaginationContext;
import ru.lanvivan.reader.texthighlight.HighlightHelper;
import ru.lanvivan.reader.texthighlight.Highlighter;
import ru.lanvivan.reader.texthighlight.MarkerConverter;

public class TextSegment extends Segment {
	private static final String TAG = "TextSegment";

	/**
	 * All pieces split from one run share textBase and wordEnds; a piece covers
	 * textBase[textStart, textEnd) and the word-end entries at indices [wordEndsStart,
	 * wordEndsEnd).
	 */
	private final char[] textBase;
	private final int textStart, textEnd;
	private final int[] wordEnds;
	private final int wordEndsStart, wordEndsEnd;
	private final boolean hyphenated;
	/**
	 * Distance from the segment top to the text baseline; the footnote fields give the top offset
	 * and height used for the underline and the tap box.
	 */
	private int textYShift;
	private int footnoteYShift;
	private int footnoteHeight;
	Paint footnotePaint;

	/**
	 * Per-word pixel widths for justified drawing, built on first use in draw and dropped by
	 * measure because they depend on the paint.
	 */
	private int[] sparsedWidths = null;
	private int numOfSegment = 0;

	protected void measure(DrawContext dc) {
		TextPaint paint = textProperties.getPaint(dc);
		boolean sub = (textProperties.flags & TextProperties.SUB) != 0;
		boolean sup = (textProperties.flags & TextProperties.SUP) != 0;
		Paint.FontMetrics baseFontMetrics;
		if (sub || sup) {
			Paint basePaint = new Paint(paint);
			// For sub and sup the paint already has a reduced size, so dividing by emSubSupSize
			// recovers the base size; the line height then matches surrounding normal text.
			basePaint.setTextSize(paint.getTextSize() / Constants.emSubSupSize);
			baseFontMetrics = basePaint.getFontMetrics();
		} else {
			baseFontMetrics = paint.getFontMetrics();
		}
		width = (int) (0.5f + paint.measureText(textBase, textStart, textEnd - textStart));
		height = (int) Math.ceil(baseFontMetrics.bottom - baseFontMetrics.top + baseFontMetrics.leading + dc.pxInterlineSpace);

		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		if (sup) {
			textYShift = (int) Math.ceil(-fontMetrics.top);
			footnoteYShift = -(int) Math.ceil(fontMetrics.leading / 2);
			footnoteHeight = (int) Math.ceil(fontMetrics.bottom - fontMetrics.top + fontMetrics.leading);
		} else if (sub) {
			// Pushes the smaller subscript glyphs down so their descent ends the leading above the
			// bottom of the full-size line box.
			textYShift = (int) Math.ceil(height - fontMetrics.leading - fontMetrics.bottom);
			footnoteHeight = (int) Math.ceil(fontMetrics.bottom - fontMetrics.top + fontMetrics.leading);
			footnoteYShift = height - footnoteHeight - (int) Math.ceil(fontMetrics.leading / 2);
		} else {
			textYShift = (int) Math.ceil(-fontMetrics.top);
			footnoteYShift = -(int) Math.ceil(fontMetrics.leading / 2);
			footnoteHeight = (int) Math.ceil(fontMetrics.bottom - fontMetrics.top + fontMetrics.leading);
		}
		sparsedWidths = null; // relayout required
	}

	@Override
	public void paginate(PaginationContext pc) {
		// Static padding read by the highlighter, set from the current left margin before any text
		// of this segment is placed.
		Highlighter.padding = pc.pxLeftMargin;
		pc.applyVMargins();

		assert rawOffset >= 0;
		int restWidth = pc.getFreeContentSpace(textProperties);

		measure(pc.dc);
		if (width <= restWidth) {
			// simple case
			pc.addSegment(this);
		} else {
			// split
			int nextOffset = rawOffset; // offset of the next segment
			assert nextOffset >= 0;
			int restTextStart = textStart;
			int restWordEndsStart = wordEndsStart;
			TextPaint paint = textProperties.getPaint(pc.dc);

			while (restTextStart < textEnd) {
				restWidth = pc.getFreeContentSpace(textProperties);

				// Number of characters from restTextStart whose width fits into the space left on
				// the current line.
				int fitChars = paint.breakText(textBase, restTextStart, textEnd - restTextStart, restWidth, null);
				if (fitChars > 0) {
					if (fitChars >= textEnd - restTextStart) {
						// all the remaining data fits into the current line
						TextSegment next = new TextSegment(textProperties, textBase, restTextStart, textEnd, wordEnds, restWordEndsStart,
								wordEndsEnd, false, numOfSegment);
						next.measure(pc.dc);
						// Gives rawOffset + (textEnd - textStart) - (textEnd - restTextStart),
						// that is rawOffset + restTextStart - textStart, the same value kept in
						// nextOffset.
						next.rawOffset = rawOffset + getRawLength() - next.getRawLength();
						assert nextOffset == next.rawOffset;
						pc.addSegment(next);
						return; // done
					} else {
						// may split at one of the word ends or hyphenate
						boolean splitBySpace = false;
						boolean splitByHyphenation = false;
						int nextFragmentLength = 0; // length of the next fragment (a word or part of a word)
						int offFragmentEnd = 0; // offset to the end of the next fragment
						int nextLastWord = restWordEndsStart;
						// Finds the first word end at or past the fitting limit; e.g. with
						// restTextStart 0, wordEnds {5, 11} and fitChars 8, index 0 is skipped (5
						// < 8) and index 1 ends beyond the limit, so that word crosses the line
						// edge.
						for (; nextLastWord < wordEndsEnd; nextLastWord++) {
							offFragmentEnd = wordEnds[nextLastWord];
							nextFragmentLength = offFragmentEnd - restTextStart;
							if (nextFragmentLength < fitChars) {
								continue;
							} else if (nextFragmentLength == fitChars) {
								splitBySpace = true;
								break;
							} else {
								// nextFragmentLength > fitChars
								int offWordStart;
								// The word begins one character after the previous word end,
								// skipping the separator.
								if (nextLastWord > 0) {
									offWordStart = wordEnds[nextLastWord - 1] + 1;
								} else {
									offWordStart = restTextStart;
								}

								int hyphenatedAt = 0;
								if (pc.dc.hyphenated && pc.dc.hyphenator != null
										&& (textProperties.flags & TextProperties.MASK_HEADING) == 0
										&& (textProperties.flags & TextProperties.PRE) == 0
								) {
									// Asks for a break inside the word, passing the word range and
									// how many of its characters fit; in the example, word [6, 11)
									// with 8 - 6 + 0 = 2 fitting characters.
									hyphenatedAt = pc.dc.hyphenator.hyphenate(textBase, offWordStart, offFragmentEnd - offWordStart, fitChars
											- offWordStart + restTextStart);
								}
								// A hyphenation point is accepted only if it leaves at least one
								// character on this line.
								if (hyphenatedAt != 0 && offWordStart + hyphenatedAt > restTextStart) {
									splitByHyphenation = true;
								} else {
									splitByHyphenation = false;
								}
								if (splitByHyphenation) {
									// there are free characters at the line break, redistribute them
									splitBySpace = false;
									fitChars = offWordStart - restTextStart + hyphenatedAt;
								} else {
									// Without hyphenation the line ends at the previous word end
									// (5 in the example), as long as that word belongs to this
									// piece; otherwise nothing is split here.
									if (nextLastWord > restWordEndsStart) {
										splitBySpace = true;
										nextLastWord--;
									}
								}
								break;
							}
						}

						if (splitBySpace) {
							assert nextLastWord >= restWordEndsStart;
							TextSegment next = new TextSegment(textProperties, textBase, restTextStart,
									wordEnds[nextLastWord], wordEnds, restWordEndsStart, nextLastWord + 1, false, numOfSegment);
							restTextStart = wordEnds[nextLastWord] + 1;
							restWordEndsStart = nextLastWord + 1;

							next.measure(pc.dc);
							next.rawOffset = nextOffset;
							// Raw offset of the text still to place: one past the separator after
							// the word just emitted.
							nextOffset = rawOffset + restTextStart - textStart;
							assert restWidth >= next.width;
							pc.addSegment(next);
							if (restTextStart >= textEnd) {
								return;
							}
						} else if (splitByHyphenation || pc.isEmptyLine()) {
							TextSegment next = new TextSegment(textProperties, textBase, restTextStart, restTextStart + fitChars, wordEnds,
									restWordEndsStart, splitByHyphenation ? nextLastWord + 1 : nextLastWord, splitByHyphenation, numOfSegment);
							restTextStart += fitChars;
							restWordEndsStart = nextLastWord;

							next.measure(pc.dc);
							next.rawOffset = nextOffset;
							nextOffset = rawOffset + restTextStart - textStart;
							assert restWidth >= next.width;
							pc.addSegment(next);
							if (restTextStart >= textEnd) {
								return;
							}
						} else {
							// nothing will fit into the line, but the line already has some content
							// flush the line and move to the next one
						}
					}
				} else {
					// no single character can fit into the line
					if (pc.isEmptyLine()) {
						// something wrong happened: number of allowed characters does not fit into the empty line!
						assert false : "Cannot fit even single character into an empty line!";
						return;
					}
				}

				// flush the line if we've reached this point
				pc.flushVBlock(true);
			}
		}
	}

	@Override
	public void draw(DrawTarget dt, int x, int y, DrawContext dc) {
		HighlightHelper.setTextYShift(textYShift);
		HighlightHelper.setTextHeight(height);
		assert width > 0;
		Paint paint = textProperties.getPaint(dc);
		// A non-negative layoutWidth means the line was justified and the word gaps must be
		// widened to fill it.
		boolean sparsed = layoutWidth >= 0;
		boolean footnote = (textProperties.flags & TextProperties.FOOTNOTE) != 0;
		boolean href = (textProperties.flags & TextProperties.HREF) != 0;
		if (footnote || href) {
			float startX = x - Constants.pxBoundingRectXBorder;
			// The underline and tap box extend pxBoundingRectXBorder past both ends; the line is
			// drawn along the bottom edge of the box.
			float endX = (sparsed ? layoutWidth : width) + x + Constants.pxBoundingRectXBorder;
			float endY = footnoteYShift + y + footnoteHeight;
			float startY = endY;

			Rect boundingBox = new Rect((int) startX, footnoteYShift + y, (int) endX, (int) endY);
			footnotePaint.setColor(dt.textColor);
			// Integer division of the canvas density, so 320 gives a stroke of 2 pixels.
			footnotePaint.setStrokeWidth(dt.canvas.getDensity() / 160);
			dt.canvas.drawLine(startX, startY, endX, endY, footnotePaint);
			if (footnote && textProperties.footnote != null) {
				dt.addFootnote(boundingBox, new String(textBase, textStart, textEnd - textStart), textProperties.footnote);
			}
			if (href && textProperties.href != null) {
				dt.addHref(boundingBox, new String(textBase, textStart, textEnd - textStart), textProperties.href);
			}
		}
		if (sparsed) {
			int chunks;
			{
				assert wordEndsEnd - wordEndsStart > 1;
				if (sparsedWidths == null) {
					sparsedWidths = new int[wordEndsEnd - wordEndsStart];
					int wordStart = textStart;
					for (int i = wordEndsStart; i < wordEndsEnd; ++i) {
						int wordEnd = wordEnds[i];
						// The last word end can lie past textEnd, so it is clipped to the piece.
						if (wordEnd > textEnd)
							wordEnd = textEnd;
						int chunkWidth = (int) Math.ceil(paint.measureText(textBase, wordStart, wordEnd - wordStart));
						wordStart = wordEnd + 1;
						sparsedWidths[i - wordEndsStart] = chunkWidth;
					}
				}
				int dryWidth = 0;
				for (int sw : sparsedWidths)
					dryWidth += sw;
				// Pixels to add between words, the justified width minus the summed word widths.
				int freeSpace = layoutWidth - dryWidth;
				assert freeSpace > 0;
				chunks = wordEndsEnd - wordEndsStart;

				// spread the free space evenly between the remaining chunks
				int wordStart = textStart;
				// After each word but the last, the gap is the remaining free space divided by the
				// words still to draw; e.g. 3 words with 11 free pixels get gaps of 5 and 6, so
				// the remainder lands in later gaps.
				for (int nChunk = 0; ; ++nChunk) {
					int wordEnd = wordEnds[wordEndsStart + nChunk];
					if (wordEnd > textEnd)
						wordEnd = textEnd;

					// Only the last word of a hyphenated piece gets the trailing hyphen.
					drawText(dt, paint, wordStart, wordEnd, x, y, 1 == chunks && hyphenated);

					wordStart = wordEnd + 1;
					x += sparsedWidths[nChunk];

					if (--chunks <= 0)
						break;
					int space = freeSpace / chunks;
					x += space;
					freeSpace -= space;
				}
				return;
			}
		} else {
			drawText(dt, paint, textStart, textEnd, x, y, hyphenated);
		}
	}

	/**
	 * Draws at the baseline y + textYShift, then passes the drawn string and its position to the
	 * tap, quote and highlight checks.
	 */
	private void drawText(DrawTarget dt, Paint paint, int start, int end, float x, float y, boolean hyphenated) {
		String text;
		if (hyphenated) {
			text = new String(textBase, start, end - start) + "-";
			dt.canvas.drawText(text, x, y + textYShift, paint);
		} else {
			text = new String(textBase, start, end - start);
			dt.canvas.drawText(text, x, y + textYShift, paint);
		}
		checkIfWordUnderFirstTap(x, y, text, paint);
		MarkerConverter.isQuotedText(numOfSegment, start, end, (int) x, (int) y, (int) paint.measureText(text));
		catchTextIfHighlighted((int) x, (int) y, text, start, end, paint);
	}

	@Override
	public int getRawLength() {
		return textEnd - textStart;
	}

	@Override
	public boolean isSpacer() {
		return false;
	}

	@Override
	public int getNSplitPoints() {
		// Counts the gaps between words in this piece, which justification can widen; zero when
		// the piece has no word ends.
		return wordEndsEnd <= wordEndsStart ? 0 : (wordEndsEnd - wordEndsStart - 1);
	}

	public TextSegment(TextProperties textProperties, char[] textBase, int textStart, int textEnd,
                       int[] wordEnds, int wordEndsStart, int wordEndsEnd, boolean hyphenated, int textSegNum) {
		super(textProperties);

		assert textBase != null;
		// Asserts may be disabled at run time, so a null buffer is rejected explicitly.
		if (textBase == null) {
			throw new NullPointerException();
		}

		assert textEnd > textStart;
		assert textEnd > 0;
		assert textStart >= 0;
		assert textBase.length >= textEnd;
		assert wordEnds != null;
		assert wordEndsStart >= 0;
		assert wordEndsEnd >= 0;
		assert wordEnds.length > 0;
		assert wordEnds.length >= wordEndsEnd - wordEndsStart;
		assert wordEndsEnd >= wordEndsStart;
		assert wordEndsEnd > 0 || textEnd < wordEnds[wordEndsEnd];
		assert wordEnds[wordEndsStart] > textStart;

		this.textBase = textBase;
		this.textStart = textStart;
		this.textEnd = textEnd;
		this.wordEnds = wordEnds;
		this.wordEndsStart = wordEndsStart;
		this.wordEndsEnd = wordEndsEnd;
		this.hyphenated = hyphenated;
		this.numOfSegment = textSegNum;
		footnotePaint = new Paint();
		footnotePaint.setStyle(Paint.Style.STROKE);

	}

	@Override
	public String toString() {
		return new String(textBase, textStart, textEnd - textStart) + "   "
				+ numOfSegment;
	}

	/**
	 * For a highlighted position, appends the text to the shared builder; a hyphenated piece
	 * ending in '-' is appended without the hyphen and without a space, so the word joins the next
	 * piece, while other pieces are followed by a space.
	 */
	private void catchTextIfHighlighted(int x, int y, String text, int start,
			int end, Paint paint) {
		if (HighlightHelper.isHighlighted(x, y)) {
			if (hyphenated) {
				if (text.charAt(text.length() - 1) == '-')
					HighlightHelper.stringBuilder.append(text.substring(0,
							text.length() - 1));
				else
					HighlightHelper.stringBuilder.append(text + " ");
			} else
				HighlightHelper.stringBuilder.append(text + " ");
			HighlightHelper.setFitCoords(x, y, (int) (0.5f + paint
					.measureText(text)));
			HighlightHelper.refreshMarker(numOfSegment, start, end);
		}
	}

	/**
	 * On the first tap in highlight mode, if this piece spans the tapped x range within half a
	 * line of the tapped rows, snaps the selection to the piece: x_1 and y_1 are lowered to its
	 * left and top, y_2 becomes the baseline, x_2 is the piece's right edge, and firstTap is
	 * cleared so only one piece is matched.
	 */
	private void checkIfWordUnderFirstTap(float x, float y, String text, Paint paint) {
		if (HighlightHelper.highlightMode && HighlightHelper.firstTap) {
			if (y >= HighlightHelper.y_1 - height/2 && y <= HighlightHelper.y_2 + height/2 && x <= HighlightHelper.x_1
					&& paint.measureText(text) + x >= HighlightHelper.x_2) {
				while (HighlightHelper.y_1 > y)
					HighlightHelper.y_1--;
				HighlightHelper.y_2 = (int) (textYShift + y);
				while (HighlightHelper.x_1 > x)
					HighlightHelper.x_1--;
				HighlightHelper.x_2 = (int) (HighlightHelper.x_1 + paint
						.measureText(text));
				HighlightHelper.firstTap = false;
			}
		}
	}
}
