/*
 * Holds one prepared screen: the position it shows, the DrawContext it was laid out with, and the
 * renderer chunks that fill it. In paginated mode there is a single chunk naming a page number. In
 * scroll mode each chunk names an item's start y and the canvas y where it is drawn. render paints
 * the background and then hands drawing to the renderers, while the other getters ask the chunk
 * renderers for page counts, the chapter id or the page spans shown. The fields are
 * package-private and start null, so they must be set before most methods run.
 */
package ru.lanvivan.lib.render;

import java.util.List;
import java.util.Vector;

public class LockedPage {
	public static final String TAG = "LockedPage";
	/**
	 * One renderer slice of the screen; the first constructor makes a paginated slice (pageNumber
	 * set) and the second a scroll slice (itemY, itemHeight, canvasY set), with the unused fields
	 * left at -1.
	 */
	public static class Chunk {
		final int item;
		final IItemRenderer renderer;
		final int pageNumber;
		final int itemY;
		final int itemHeight;
		final int canvasY;

		public Chunk(int item, IItemRenderer renderer, int pageNumber) {
			this.item = item;
			this.renderer = renderer;
			this.pageNumber = pageNumber;
			this.itemY = -1;
			this.itemHeight = -1;
			this.canvasY = -1;
		}

		public Chunk(int item, IItemRenderer renderer, int itemY, int itemHeight, int canvasY) {
			this.item = item;
			this.renderer = renderer;
			this.pageNumber = -1;
			this.itemY = itemY;
			this.itemHeight = itemHeight;
			this.canvasY = canvasY;
		}
		
		public String toString(){
			return 	"\nItem: "			+ item
				+ "\tPageNumber: " 	+ pageNumber
				+ "itemY: " 		+ itemY
                + "\titemHeight: "	+ itemHeight 
				+ "\tCanvasY: "		+ canvasY
                + "\nRenderer: "	+ renderer.toString();
            
		}
		
	}
	/**
	 * getCurrentItemPage maps itemPosition to a page, and in paginated mode item labels the
	 * visible span.
	 */
	Position position = null;
	DrawContext dc = null;
	List<Chunk> chunks = null;
	/**
	 * Cache filled on the first getVisibleItemChunks call and never reset in this class.
	 */
	private List<ItemChunk> visibleItemChunks = null;
	
	public LockedPage() {
	}

	public Position getPosition() {
		return position;
	}

	public int getDCTimestamp() {
		return dc.timeStamp;
	}

	/**
	 * Clears the whole dc.width by dc.height area with the back color, then switches the shared
	 * paint to the text color, so separators and renderers draw in that color.
	 */
	public void render(DrawTarget dt) {
		dc.paint.setColor(dt.backColor);
		dt.canvas.drawRect(0, 0, dc.width, dc.height, dc.paint);
		dc.paint.setColor(dt.textColor);
		assert chunks != null;
		if (chunks != null) {
			assert !chunks.isEmpty();
			if (!chunks.isEmpty()) {
				// Paginated mode draws only the first chunk's page; scroll mode draws every chunk
				// in list order.
				if (dc.paginated) {
					assert chunks.size() == 1;
					Chunk chunk = chunks.get(0);
					chunk.renderer.renderPage(dt, dc, chunk.pageNumber);
				} else {
					boolean first = true;
					for (Chunk chunk:chunks) {
						if (first) {
							first = false;
						} else {
							// separator line above every chunk after the first
							int pxChunkTop = chunk.canvasY - 1;
							dt.canvas.drawLine(0, pxChunkTop, dc.width, pxChunkTop, dc.paint);
						}
						assert chunk.renderer != null;
						// Each renderer draws its item from offset itemY into the canvas at
						// canvasY.
						chunk.renderer.renderScroll(dt, dc, chunk.itemY, chunk.canvasY);
					}
				}
			}
		}
	}

	/**
	 * Page count of the first chunk's item, or 0 when there are no chunks; a null chunk list fails
	 * here.
	 */
	public int getCurrentItemPages() {
		int res=0;
		assert chunks.size()>0;
		if (!chunks.isEmpty()) {
			Chunk chunk = chunks.get(0);
			assert chunk != null;
			if (chunk != null) {
				assert chunk.renderer != null;
				if (chunk.renderer != null) {
					res = chunk.renderer.getNumberOfPages(dc);
				}
			}
		}
		return res;
	}

	/**
	 * Page index of position.itemPosition within the first chunk's item, or 0 when there are no
	 * chunks.
	 */
	public int getCurrentItemPage() {
		int res=0;
		assert chunks.size()>0;
		if (!chunks.isEmpty()) {
			Chunk chunk = chunks.get(0);
			assert chunk != null;
			if (chunk != null) {
				assert chunk.renderer != null;
				if (chunk.renderer != null) {
					res = chunk.renderer.getPageByPosition(dc, position.itemPosition);
				}
			}
		}
		return res;
	}

	/**
	 * Built once; later calls return the same list even if chunks has changed since.
	 */
	public List<ItemChunk> getVisibleItemChunks() {
		if(visibleItemChunks == null){
			visibleItemChunks = collectVisibleItemChunks();
			assert visibleItemChunks != null;
		}
		return visibleItemChunks;
	}

	/**
	 * Turns chunks into page-aligned spans: each span runs from the start of a page to the start
	 * of the next page, with the raw size from the paginated measure.
	 */
	private List<ItemChunk> collectVisibleItemChunks() {
		List<ItemChunk> itemChunks = null;
		// Paginated case: one span for chunk.pageNumber, tagged with position.item rather than
		// chunk.item; a null first chunk leaves the result null.
		if (dc.paginated) {
			Chunk chunk = chunks.get(0);
			if (chunk != null) {
				assert chunk.renderer != null;
				if (chunk.renderer != null) {
					itemChunks = new Vector<ItemChunk>();
					ItemChunk itemChunk = new ItemChunk();
					itemChunk.begin = new Position(position.item,chunk.renderer.getPositionByPage(dc, chunk.pageNumber));
					// The end is the start of the following page, so page 3 spans
					// getPositionByPage(3) to getPositionByPage(4).
					itemChunk.end = new Position(itemChunk.begin.item, chunk.renderer.getPositionByPage(dc, chunk.pageNumber + 1));
					itemChunk.rawSize = chunk.renderer.getScreenRawSizePaginated(dc, chunk.pageNumber);
					itemChunks.add(itemChunk);
				}
			}
		} else {
			itemChunks = new Vector<ItemChunk>();
			// Scroll case: takes the position at each chunk's top y and finds the page that
			// contains it, then reports that whole page, so a span may begin above the visible
			// top.
			for (Chunk chunk:chunks) {
				Position pos = new Position(chunk.item, chunk.renderer.getPositionByY(dc, chunk.itemY));
				int page = chunk.renderer.getPageByPosition(dc, pos.itemPosition);
				ItemChunk itemChunk = new ItemChunk();
				itemChunk.begin = new Position (chunk.item, chunk.renderer.getPositionByPage(dc, page));
				itemChunk.end = new Position(itemChunk.begin.item, chunk.renderer.getPositionByPage(dc, page + 1));
				itemChunk.rawSize = chunk.renderer.getScreenRawSizePaginated(dc, page);
				itemChunks.add(itemChunk);
			}
		}
		return itemChunks;
	}

	/**
	 * Takes the chapter id from the first chunk only: by page number when paginated, otherwise by
	 * its itemY with a canvas offset of 0; returns an empty string when there are no chunks.
	 */
	public String getCurrentChapterId() {
		String currentChapterId;
		if ( chunks.isEmpty() ) {
			currentChapterId = "";
		} else {
			Chunk chunk = chunks.get(0);
			if (dc.paginated) {
				assert chunks.size() == 1;
				currentChapterId = chunk.renderer.getChapterIdPaginated(dc, chunk.pageNumber);
			} else {
				currentChapterId = chunk.renderer.getChapterIdScroll(dc, chunk.itemY, 0);
			}
		}
		return currentChapterId;
	}
	
	/**
	 * Debug dump of every chunk and of any cached visible span, followed by the cached list's own
	 * toString.
	 */
	public String chunkVSvisibleChink(){
		String chunksVSvisiblechunks = "";
		if(chunks != null){
			for(Chunk chunk : chunks){
				chunksVSvisiblechunks += chunk.toString();	
			}
		}

		if(visibleItemChunks != null){
			for (ItemChunk vC : visibleItemChunks){
				chunksVSvisiblechunks += vC.toString();
			}
		}
		return chunksVSvisiblechunks + "\n" + "visibleItemChunks is: " + visibleItemChunks; 
	}
}
