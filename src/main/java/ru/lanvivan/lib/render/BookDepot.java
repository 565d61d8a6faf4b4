/*
 * Turns a list of book items into pages, either paginated or as one continuous scroll. Each item's
 * text is loaded on demand through its ItemTextGetter and wrapped in a TextItemRenderer. The
 * renderer is cached behind a SoftReference, so the garbage collector may drop it and the next
 * access reloads it. An optional end renderer follows the last item. One saved DrawContext holds
 * the layout settings: setters change it and bump its time stamp, and prepareDC rebuilds the paint
 * when the stamp has moved, then hands out a copy. The public page methods only return
 * IBookPageGetter objects; loading and layout run later, when getBookPage is called with a
 * Progressor.
 */
package ru.lanvivan.lib.render;

import android.text.TextPaint;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.reader.R;

public class BookDepot implements IBookDepot {
	
	private static final String TAG = BookDepot.class.getSimpleName();
	
	/**
	 * When non-null, this renderer takes index itemGetters.size(), one past the last loaded item.
	 */
	private final IItemRenderer bookEndRenderer;
	private final List<ItemTextGetter> itemGetters;
	/**
	 * Runs parallel to itemGetters. A null slot, or a reference the collector has cleared, means
	 * the item must be loaded again.
	 */
	private final Vector<SoftReference<IItemRenderer> > renderers;
	
	/**
	 * This is the master copy of the settings; callers only ever get copies from prepareDC.
	 */
	private final DrawContext savedDC = new DrawContext();
	/**
	 * Starts at -1 so it never equals the initial timeStamp of 0, which makes the first prepareDC
	 * build a paint.
	 */
	private int savedDCTimestamp = -1;
	
	public BookDepot(List<ItemTextGetter> itemGetters, IImageResolver imageResolver, IHyphenator hyphenator, IItemRenderer bookEndRenderer) {
		
		assert itemGetters != null;
		
		// Asserts may be disabled at run time, so null is rejected explicitly as well.
		if (itemGetters == null) throw new NullPointerException();
		
		this.bookEndRenderer = bookEndRenderer;
		
		this.itemGetters = itemGetters;
		this.renderers = new Vector<SoftReference<IItemRenderer> >();
		// setSize pads the vector with nulls, so get(nItem) is valid for every item before
		// anything is loaded.
		this.renderers.setSize(itemGetters.size());
		
		this.savedDC.imageResolver = imageResolver;
		this.savedDC.hyphenator = hyphenator;
	}
	
	/**
	 * The paint is rebuilt only when the time stamp has changed, and it takes the regular face of
	 * savedDC.font, so a font must be set before the first call. The copy shares the same
	 * TextPaint object, so the setTextSize below also reaches copies handed out earlier.
	 */
	private DrawContext prepareDC() {
		if (savedDCTimestamp != savedDC.timeStamp) {
			// time stamp have changed. Fix that
			TextPaint paint = new TextPaint();
			paint.setFlags(TextPaint.ANTI_ALIAS_FLAG);	
			paint.setTypeface(savedDC.font.getTypeface(false, false));

			savedDC.paint = paint;
			savedDCTimestamp = savedDC.timeStamp;
		}
		savedDC.paint.setTextSize(savedDC.pxTextSize);
		
		// return copy, because it can be modified
		return new DrawContext(savedDC);
	}

	/**
	 * Any setter that affects layout calls this. Callers compare getDCTimestamp against an earlier
	 * value to notice the change.
	 */
	private void invalidateDC() {
		savedDC.timeStamp++;
	}
	
	@Override
	public int getDCTimestamp() {
		return savedDC.timeStamp;
	}
	
	@Override
	public void touch() {
		invalidateDC();
	}
	
	@Override
	public void setSurfaceSize(int width, int height) {
		// The stored height includes the static bottomLayoutHeight, and the comparison adds it the
		// same way. Example: with bottomLayoutHeight 40, a height of 760 is stored as 800, and a
		// repeated call with 760 matches, so nothing is invalidated.
		if (width != savedDC.width || height + DrawContext.bottomLayoutHeight != savedDC.height) {
			invalidateDC();
			savedDC.width = width;
			savedDC.height = height + DrawContext.bottomLayoutHeight;
		}
	}

	@Override
	public void setTextSize(float textSize) {
		invalidateDC();
		// The cast truncates, so 17.8f becomes 17.
		savedDC.pxTextSize = (int) textSize;
	}

	@Override
	public void setFont(IFontFactory font) {
		invalidateDC();
		savedDC.font = font;
	}
	
	@Override
	public void setMonospaceFont(IFontFactory font) {
		invalidateDC();
		savedDC.monospaceFont = font;
	}
	
	@Override
	public void setFitToWidth(boolean fitToWidth) {
		invalidateDC();
		savedDC.stretchToPageWidth = fitToWidth;
	}

	@Override
	public void setHyphenated(boolean hyphenated) {
		invalidateDC();
		savedDC.hyphenated = hyphenated;
	}
	
	@Override
	public void setPaginated(boolean paginated) {
		invalidateDC();
		this.savedDC.paginated = paginated;
	}
	
	@Override
	public void setTextHMargin(int pxBodyHMargin) {
		invalidateDC();
		savedDC.pxBodyHMargin = pxBodyHMargin;
	}

	@Override
	public void setInterlineSpace(float spSpace) {
		invalidateDC();
		// The value is truncated to int and stored as is, with no unit conversion here.
		savedDC.pxInterlineSpace = (int) spSpace;
	}

	@Override
	public void setTextVMargin(int pxTextVMargin) {
		savedDC.pxBodyVMargin = pxTextVMargin;
		// do not invalidate context here
	}

	private int getNItems() {
		assert renderers != null;
		// Example: with five getters and an end renderer this returns 6, and the end renderer
		// answers index 5.
		return (bookEndRenderer == null) ? renderers.size() : renderers.size() + 1;
	}
	
	// may returns null
	private IItemRenderer getItemRenderer(int nItem, Progressor progressor) throws ReportableException {
		// Returns null when nItem is out of range, or when the item is not cached and no
		// progressor is given. Otherwise it loads the item, caches it and returns it; text that
		// fails to load becomes an empty item instead of an error.
		assert nItem >= 0;
		assert nItem < getNItems();
		
		if (nItem < 0 || nItem >= getNItems()) {
			return null;
		}
		IItemRenderer r;
		
		// Checked before the cache lookup because the renderers vector has no slot at this index.
		if (bookEndRenderer != null && itemGetters.size() == nItem) {
			return bookEndRenderer;
		}
		
		SoftReference<IItemRenderer> srr = renderers.get(nItem);
		r = srr == null ? null: srr.get();
		if (r == null) {
			if (progressor == null) {
				// if progressor is null then load() will do nothing, 
				// so make sure operation stops
				return null;
			}

			ItemTextGetter itemTextGetter = itemGetters.get(nItem);

			ParsedText text = itemTextGetter.load(progressor);
			
			if (text == null) {
				// failed to load text!
				// use empty item instead!
				
				text = new ParsedText();
			}

			r = new TextItemRenderer(text);
			// Stores a fresh soft reference, replacing a cleared one if there was one.
			renderers.set(nItem, new SoftReference<IItemRenderer>(r));
		} 
		return r;
	}
	
	private LockedPage getCurrentPagePaged(Position position, Progressor progressor) throws ReportableException {
		IItemRenderer r = getItemRenderer(position.item, progressor);
		
		if (r == null) {
			// current page is null, so return null
			return null;
		}
		
		// A paged result always holds exactly one chunk: the page of the item that contains
		// position.itemPosition.
		LockedPage result = new LockedPage();
		result.position = position;
		// hack: if some chunk will be stretched, multiple layout calculations will be done
		// so remember current config
		result.dc = new DrawContext(prepareDC());
		assert result.dc.paginated;
		// The assert only works with assertions enabled, so the flag is also forced here.
		result.dc.paginated = true;

		result.chunks = new ArrayList<LockedPage.Chunk>();
		
		LockedPage.Chunk chunk = new LockedPage.Chunk(position.item, r, r.getPageByPosition(result.dc, position.itemPosition));
		
		result.chunks.add(chunk);
		
		return result;
	}
	
	private LockedPage getCurrentPageScroll(Position position, Progressor progressor) throws ReportableException {
		IItemRenderer r = getItemRenderer(position.item, progressor);
		
		if (r == null) {
			// current page is null, so return null
			return null;
		}
		
		LockedPage result = new LockedPage();
		result.position = position;
		// hack: if some chunk will be stretched, multiple layout calculations will be done
		// so remember current config
		result.dc = new DrawContext(prepareDC());		
		assert !result.dc.paginated;
		result.dc.paginated = false;

		result.chunks = new ArrayList<LockedPage.Chunk>();

		// The first chunk shows the item from itemY down to its end. Each following whole item is
		// stacked below it at the running height y, until y reaches the screen height or the items
		// run out.
		int itemY = r.getYByPosition(result.dc, position.itemPosition);
		// copy data (first chunk is only drawed a part)
		int y = r.getTextHeight(result.dc) - itemY;
		result.chunks.add(new LockedPage.Chunk(position.item, r, itemY, y, 0));
		
		// if screen is full then do not add anything
		for (int i = position.item + 1; y < result.dc.height && i < getNItems(); ++i)
		{
			// load next chunk
			r = getItemRenderer(i, progressor);

			// Check. IF renderer not found, this page are incorrect
			if (r == null) {
				// One item that fails to load makes the whole scrolled page null rather than
				// partly filled.
				return null;
			}
			int dy = r.getTextHeight(result.dc);
			result.chunks.add(new LockedPage.Chunk(i, r, 0, dy, y));
			y += dy;
		}
		return result;
	}
	
	private LockedPage getNextPagePaged(Position pos, Progressor progressor) throws RenderException, ReportableException {
		IItemRenderer r = getItemRenderer(pos.item, progressor);
		
		if (r == null) {
			return null;
		}

		DrawContext dc = prepareDC();
		
		int page = r.getPageByPosition(dc, pos.itemPosition);
		
		assert page >= 0;
		assert page < r.getNumberOfPages(dc);
		
		// Example: an item with 3 pages, currently on page index 2, gives page 3, which is not
		// below 3, so the code moves to the next item. Items with zero pages are skipped, and
		// running past the last item, including the end renderer, throws InvalidPositionException.
		++page;
		if (page >= r.getNumberOfPages(dc)) {
			// go to next item, except end
			for (int i = pos.item + 1; i < getNItems(); ++i) {
				r = getItemRenderer(i, progressor);
				if (r == null) 
				{
					// item have failed to load, so return null
					return null;
				}
				final int nPages = r.getNumberOfPages(dc);
				if (nPages != 0) 
					return getCurrentPagePaged(new Position(i, 0), progressor);
			}
			// reached end of book
			throw new InvalidPositionException();
		}
		return getCurrentPagePaged(new Position(pos.item, r.getPositionByPage(dc, page)), progressor);
	}

	private LockedPage getPrevPagePaged(Position pos, Progressor progressor) throws RenderException, ReportableException {
		IItemRenderer r = getItemRenderer(pos.item, progressor);
		
		if (r == null) {
			return null;
		}

		DrawContext dc = prepareDC();
		
		int page = r.getPageByPosition(dc, pos.itemPosition);
		
		assert page >= 0;
		assert page < r.getNumberOfPages(dc);
		
		// On the first page of an item, the code goes to the last page of the nearest earlier item
		// that has any pages. Running past item 0 throws InvalidPositionException.
		if (page <= 0) {
			// we can't get pervious page inside item
			// go to previous item, except start
			for (int i = pos.item - 1; i >= 0; --i) {
				r = getItemRenderer(i, progressor);
				if (r == null) 
				{
					// item have failed to load, so return null
					return null;
				}
				final int nPages = r.getNumberOfPages(dc);
				if (nPages != 0) 
					return getCurrentPagePaged(new Position(i, r.getPositionByPage(dc, nPages - 1)), progressor);
			}
			// reached start of book
			throw new InvalidPositionException();
		}
		return getCurrentPagePaged(new Position(pos.item, r.getPositionByPage(dc, page - 1)), progressor);
	}

	private LockedPage getScrolledPageScroll(Position position, int dy, Progressor progressor) throws ReportableException {
		IItemRenderer r = getItemRenderer(position.item, progressor);
		
		if (r == null) {
			return null;
		}

		DrawContext dc = prepareDC();
		int itemY = r.getYByPosition(dc, position.itemPosition);
		int itemHeight = r.getTextHeight(dc);
		// Going up, y starts one item height below itemY + dy. Each step adds the height of the
		// current item, then of earlier items, until y is no longer negative. Example: itemY 100,
		// dy -300, current height 1000 gives y = -1200. Adding 1000 gives -200; adding a previous
		// item of height 500 gives 300, so the page starts 300 px into that item. At item 0 the
		// loop stops even if y is still negative.
		if (itemY + dy < 0) {
			// going up
			int y = itemY + dy - itemHeight; 

			int i = position.item;
			
			for (; ; ) {
				r = getItemRenderer(i, progressor);
				if (r == null) {
					return null;
				}
				y += r.getTextHeight(dc);
				if (y >= 0) break;
				if (i == 0) break;
				--i;
			}
			return getCurrentPageScroll(new Position(i, r.getPositionByY(dc, y)), progressor);
		}

		// else going down

		int docHeight = itemHeight - itemY;
		
		int i = position.item + 1;
		// Measures text from the current position down through the following items until there is
		// enough to fill the screen after scrolling by dy. The increment adds the height of the
		// item just loaded.
		for (; docHeight < dc.height + dy && i < getNItems(); ++i, docHeight += r.getTextHeight(dc)) {
			r = getItemRenderer(i, progressor);
			if (r == null) 
			{
				// item have failed to load, so return null
				return null;
			}
		}

		// we can not behind of end, so set it
		if (docHeight < dc.height + dy) {
			// render from end
			dy = docHeight - dc.height;
		}
		
		int y = itemY + dy;
		
		i = position.item;

		// Walks forward from the current item, subtracting item heights from y until y falls
		// inside an item. The last item stops the walk even when y goes past its end.
		for (; ; ) {
			r = getItemRenderer(i, progressor);
			if (r == null) {
				return null;
			}
			itemHeight = r.getTextHeight(dc);
			if (y < itemHeight || i + 1 == getNItems()) break;
			y -= itemHeight;
			++i;
		}
		return getCurrentPageScroll(new Position(i, r.getPositionByY(dc, y)), progressor);
	}
	
	@Override
	public IBookPageGetter getCurrentPage(final Position position) {
		assert position != null;
		// The mode is read from the settings only when getBookPage runs, so a change made between
		// creating the getter and calling it is honored. OutOfMemoryError during loading or layout
		// is turned into a ReportableException.
		return (position == null) ? null: 
			new IBookPageGetter() {
				@Override
				public LockedPage getBookPage(Progressor progressor) throws ReportableException {
					try{
						return (prepareDC().paginated) ? 
							getCurrentPagePaged(position, progressor) : 
							getCurrentPageScroll(position, progressor);
					}catch(OutOfMemoryError e){
						throw new ReportableException(R.string.error, R.string.out_of_memory);
					}
				}
			};
	}

	@Override
	public IBookPageGetter getNextPage(final Position position) throws RenderException {
		assert position != null;
		// Unlike getCurrentPage, a null position fails at once with an exception instead of
		// returning null.
		if (position == null) throw new InvalidPositionException();

		return new IBookPageGetter() {
			@Override
			public LockedPage getBookPage(Progressor progressor) throws RenderException,
					ReportableException {
				// This getter always takes the paged path, whatever the current mode.
				return getNextPagePaged(position, progressor);
			}
		};
	}

	@Override
	public IBookPageGetter getPrevPage(final Position position) throws RenderException {
		assert position != null;
		if (position == null) throw new InvalidPositionException();

		return new IBookPageGetter() {
			@Override
			public LockedPage getBookPage(Progressor progressor) throws RenderException,
					ReportableException {
				return getPrevPagePaged(position, progressor);
			}
		};
	}

	@Override
	public IBookPageGetter getScrolledPage(final Position position, final int dy) {
		assert position != null;
		return (position == null) ? null:
			new IBookPageGetter() {
				@Override
				public LockedPage getBookPage(Progressor progressor) throws ReportableException {
					return getScrolledPageScroll(position, dy, progressor);
				}
			};	
	}

	@Override
	public IBookPageGetter getLabelPage(final int nItem, final String label) {
		assert label != null;
		
		return (label == null) ? null:
			new IBookPageGetter() {
				@Override
				public LockedPage getBookPage(Progressor progressor) throws ReportableException {
					IItemRenderer r = getItemRenderer(nItem, progressor);
					if (r == null) {
						return null;
					}
					DrawContext dc = prepareDC();
					// Resolves the label to a position inside item nItem, then builds the page in
					// the current mode. An out-of-range nItem makes getItemRenderer return null,
					// so getBookPage returns null.
					final Position p = new Position(nItem, r.getPositionByLabel(dc, label));
					return dc.paginated ? getCurrentPagePaged(p, progressor) : getCurrentPageScroll(p, progressor);
				}
			};	
	}

}
