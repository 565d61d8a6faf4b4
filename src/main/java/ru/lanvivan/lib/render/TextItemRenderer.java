/*
 * Maps a parsed text item onto screen geometry for both page-by-page and continuous-scroll
 * reading, and draws it. Reading positions are fractions from 0 to 1 of the raw text length. The
 * paginator supplies vertical blocks with their raw start offsets (rawOffsets), their pixel starts
 * (hStarts) and the first block of each page (pageStarts). Every public query first calls
 * ensurePagination so those arrays match the given DrawContext, then converts position to raw
 * offset to block index to page or Y, or back. For items with more than 5000 segments, pagination
 * may first be built only part way, then rebuilt in a background task.
 */
package ru.lanvivan.lib.render;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;

import ru.lanvivan.lib.render.pagination.ItemPaginator;
import ru.lanvivan.lib.render.pagination.VBlock;
import ru.lanvivan.lib.render.segments.Segment;
import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.screens.ReadingScreen;

public class TextItemRenderer implements IItemRenderer {

    private static final String TAG = "ItemRenderer";

    public final ParsedText parsedText;

    /**
     * Fraction of the item added past the requested reading position. For a big item read from the
     * start, it is also the limit of the first partial pagination.
     */
    private static final float POSITION_INCREMENT = 0.05f;

    /**
     * Shared by every renderer: the last context time stamp above 10 that any instance paginated
     * for. ensurePagination keeps an existing paginator whose stamp equals it, even when the
     * passed context's stamp differs.
     */
    public static int lastDcTimeStamp = -1;
    /**
     * Time stamp of the DrawContext the current paginator was built for; -1 until the first
     * pagination.
     */
    private int dcTimeStamp = -1;

    /**
     * Replaced in ensurePagination and in the onFinish callback of the task started by bgPaginage.
     */
    private volatile ItemPaginator paginator = null;

    /**
     * Set by getPageByPosition and read by ensurePagination to choose how far the first pagination
     * of a big item goes.
     */
    private boolean fromTheStart = false;
    private float fromPosition = 0f;
    private boolean bigItem = false;

    public TextItemRenderer (ParsedText parsedText) {
        // A null argument becomes an empty ParsedText, so later reads of segments and rawLength
        // need no null checks.
        this.parsedText = parsedText == null ? new ParsedText():parsedText;
        if (this.parsedText.segments.size() > 5000)
        	bigItem = true;
    }

    // рассчитывает номер блока опираясь на номер символа в raw-строке
    private int getBlockIndexByOffset(int rawOffset) {
        // rawOffsets holds the ascending raw start offset of each block.
        int nBlock = Arrays.binarySearch(paginator.rawOffsets, rawOffset); // ищем блок, начинающийся с этого символа
        if (nBlock < 0) {
            // точного попадания нет. Ищем нижний ближайший блок
            int lowerHit = -nBlock - 1; // Смещение в массиве для номера блока, подходящего под наш символ
            // Example: rawOffsets {0, 100, 250} and rawOffset 120 give a search result of -3, so
            // lowerHit is 2 and the block is 1. An offset before the first start yields -1.
            nBlock  = lowerHit - 1;
        }
        return nBlock;
    }

    // рассчитывает Position на начало заданного блока
    private float getPositionByBlockIndex(int nBlock) {
        float p = 0f;
        assert nBlock >= 0;
        assert nBlock < paginator.vBlocks.size();
        // With assertions disabled, these branches clamp out-of-range indices to the item's start
        // and end.
        if (nBlock < 0) {
            p = 0;
        }
        else if (nBlock >= paginator.vBlocks.size()) {
            p = 1;
        }
        else {
            int r = paginator.rawOffsets[nBlock];
            // Example: block start 250 with rawLength 1000 gives 0.25; an item with no raw text
            // gives 0.
            p = parsedText.rawLength > 0 ? (float)r / ((float)parsedText.rawLength) : 0f;
            Log.d("Reader TextItemRenderer", "getPositionByBlockIndex "+p);
        }
        return p;
    }

    private int getPageByBlockIndex(int nBlock) {
        // pageStarts is the ascending list of each page's first block index.
        int i = Collections.<Integer>binarySearch(paginator.pageStarts, nBlock);
        if (i < 0) {
            // Example: pageStarts [0, 5, 12] and nBlock 7 give -3, then 2, then page 1. An exact
            // hit is the page that begins with that block; an index before the first page start
            // stays 0.
            i = -i - 1;
            if (i > 0) {
                i -= 1;
            }
            Log.d("Reader TextItemRenderer", "getPageByBlockIndex "+i);
        }
        return i;
    }

    public int getPageByPosition(DrawContext dc, float position) {
        
        // A position below 0.001 marks reading from the beginning. It must be set before
        // ensurePagination so a big item's first pagination starts there.
        if (position < 1f/1000f)
        	fromTheStart = true;
        
        // Stored before ensurePagination because it bounds how far a big item is paginated
        // synchronously.
        fromPosition = position + POSITION_INCREMENT;
        
        ensurePagination(dc);
        
        int result = 0;
        // The offset is rounded, e.g. 0.25 × 1001 = 250.25 becomes 250.
        int nBlock = getBlockIndexByOffset((int) (0.5f + position*parsedText.rawLength));
        if (nBlock >= paginator.vBlocks.size()) {
            result = Math.max(getNumberOfPages(dc)-1, 0);
        }
        else {
            // Blocks 0 and -1 (offset before the first block) leave the result at page 0.
            if (nBlock > 0) {
                result = getPageByBlockIndex(nBlock);
                Log.d("Reader TextItemRenderer", "getPageByPosition "+result);
            }
        }
        
        return result;
    }

    // возвращает позицию в числе от 0 до 1, соответствующую всему началу страницы
    public float getPositionByPage(DrawContext dc, int nPage) {
        assert(nPage >= 0);
        ensurePagination(dc);
        float result = 0f;
        // Page 0 and an empty text both give position 0. A page past the last one gives 1.
        if (parsedText.rawLength != 0 && nPage != 0) {
            if (nPage >= paginator.pageStarts.size()) {
                result = 1f;
            }
            else {
                int nBlock = paginator.pageStarts.get(nPage);
                result = getPositionByBlockIndex(nBlock);
                Log.d("Reader TextItemRenderer", "getPositionByPage("+nPage+")=>"+result);
            }
        }
        return result;
    }

    public int getYByPosition(DrawContext dc, float position) {
        assert(position >= 0);
        assert(position <= 1);
        // Non-positive positions return before any pagination is built.
        if (0 >= position) {
            return 0;
        }
        ensurePagination(dc);
        // Unlike getPageByPosition, the offset here is truncated, not rounded.
        int nBlock = getBlockIndexByOffset((int) (parsedText.rawLength * position));
        if (nBlock >= paginator.vBlocks.size()) {
            return paginator.textHeight > 0 ? paginator.textHeight-1 : 0;
        }
        if (nBlock < 0) { // ничего не нашли
            return 0;
        }
        VBlock vb = paginator.vBlocks.get(nBlock);
        assert (vb != null);
        assert (vb.rawStart >= 0);
        // A block's vertical span: every block but the first starts one pxBodyVMargin below its
        // hStart. The end includes one margin, and the last block gets a second margin for the
        // bottom of the item.
        int beginY = vb.hStart;
        int endY = beginY + vb.pxContentHeight;
        endY += dc.pxBodyVMargin;
        if (nBlock == 0) {
            assert(beginY == 0);
        }
        else {
            beginY += dc.pxBodyVMargin;
        }

        if (nBlock+1 == paginator.vBlocks.size()) {
            endY += dc.pxBodyVMargin;
        }
        float p = position * (float)parsedText.rawLength;
        if (vb.rawStart >= p) {
            return beginY;
        }
        else
        if (vb.rawEnd <= p) {
            return endY-1;
        }
        if (vb.rawStart == vb.rawEnd) { // нет данных в блоке
            return beginY;
        }
        // Linear interpolation inside the block. Example: rawStart 100, rawEnd 200 and p 150 give
        // dp 0.5; with beginY 410 and endY 510 the result is 460.
        float dp = (p-vb.rawStart) / (vb.rawEnd-vb.rawStart);
        int blockHeight = (endY-beginY);
        return (int)(beginY + blockHeight*dp);
    }

    /**
     * Inverse of getYByPosition, using the same block span rules.
     */
    public float getPositionByY(DrawContext dc, int y) {
        if (y <= 0) {
            return 0;
        }
        ensurePagination(dc);
        if (y >= paginator.textHeight) {
            return 1f;
        }
        if (paginator.vBlocks.isEmpty()) {
            return 0f; // ничего нет в разметке
        }
        if (parsedText.rawLength == 0) {
            return 0f; // одни тэги, без текста
        }
        float result = 0;
        // Shifted up by the margin because hStarts do not include the item's top margin.
        int nBlock = getBlockIndexByY(dc, y-dc.pxBodyVMargin);
        assert (nBlock >= 0);
        assert (nBlock < paginator.vBlocks.size());
        VBlock vb = paginator.vBlocks.get(nBlock);
        assert(vb != null);
        assert(vb.rawStart >= 0);
        assert(vb.rawEnd > vb.rawStart);
        int rawLength = vb.rawEnd - vb.rawStart;
        assert(vb.pxContentHeight > 0);
        if (vb.pxContentHeight > 0 && rawLength > 0) {
            int beginY = vb.hStart;
            if (nBlock == 0) {
                assert(beginY == 0);
            }
            else {
                beginY += dc.pxBodyVMargin;
            }
            int endY = vb.hStart + vb.pxContentHeight + dc.pxBodyVMargin;
            if (nBlock+1 == paginator.vBlocks.size()) {
                endY += dc.pxBodyVMargin;
            }
            int blockHeight = endY - beginY;
            assert (y >= beginY);
            float pos = y - beginY;
            // Example: y 460, beginY 410, blockHeight 100, rawStart 100 and rawLength 100 give
            // offset 150, which is 0.15 of a 1000-character text.
            float offset = vb.rawStart + pos * rawLength / (float)blockHeight;
            result = offset / (float)parsedText.rawLength;
        }
        else {
            // A block with zero height or no raw text maps to its start.
            result = (float)vb.rawStart / (float)parsedText.rawLength;
        }
        return result;
    }
    
    
    /**
     * A null or unknown label gives 0, the same as the item's start.
     */
    public float getPositionByLabel(DrawContext dc, String id) {
        ensurePagination(dc);
    	float p = 0f;
    	if (id != null) {
    		Integer nBlock = paginator.mapLabel2VBlockIndex.get(id);
    		if (nBlock != null)
    			p = getPositionByBlockIndex(nBlock);
    	}
    	return p;
    }
    
    public int getNumberOfPages(DrawContext dc) {
        ensurePagination(dc);
        assert(paginator != null);
        assert(paginator.pageStarts != null);
        // A null pageStarts list counts as zero pages.
        return paginator.pageStarts == null ? 0 : paginator.pageStarts.size();
    }

    public int getTextHeight(DrawContext dc) {
        ensurePagination(dc);
        return paginator.textHeight;
    }
    
    /** Variant of Arrays.binarySearch() to return block index by y offset */ 
    private int getBlockIndexByY(DrawContext dc, int y) {
        int nBlock = 0;
        if (paginator.vBlocks.isEmpty()) {
            nBlock = 0; // нет блоков в разметке
        }
        else {
            // позиция на, или НИЖЕ указанной нами
            nBlock = Arrays.binarySearch(paginator.hStarts, y);
            if (nBlock < 0) {
                // -result-2 selects the block starting above y. Example: hStarts {0, 300, 600} and
                // y 450 give -3, then block 1. A y above the first start gives -1, which is
                // clamped to 0; a y past the last start gives the last block.
                nBlock = -nBlock - 2;
            }
            if (nBlock < 0) {
                nBlock = 0;
            }
            else {
                assert(nBlock < paginator.vBlocks.size());
                if (nBlock >= paginator.vBlocks.size()) {
                	nBlock = paginator.vBlocks.size() - 1;
                }
                else {
	                VBlock block = paginator.vBlocks.get(nBlock);
	                assert(block.hStart <= y);
	                // Надо еще убедиться что блок покрывает именно наш Y
	                assert(y <= block.hStart + block.pxContentHeight + (((nBlock+1) == paginator.vBlocks.size()) ? dc.pxBodyVMargin : 0));
                }
            }
        }
        return nBlock;
    }

    // Гарантирует что paginator построен для текущего контекста. Разметка строится лениво.
    private void ensurePagination(DrawContext dc) {
        // paginator == null - разметки еще нет
        // dcTimeStamp != dc.timeStamp - разметка построена при другом контексте
        if ((paginator == null || dcTimeStamp != dc.timeStamp) && (paginator == null || dcTimeStamp != lastDcTimeStamp)) {
            paginator = null; // сброс разметки
            // Big items: when reading from the start, only up to POSITION_INCREMENT is paginated
            // now. A position past 0.8 is paginated fully right away. Otherwise pagination goes up
            // to fromPosition now. The partial cases then paginate the whole item in the
            // background.
            if (bigItem) {
		    	if (fromTheStart) {
		    		paginator = ItemPaginator.paginage(parsedText, dc, POSITION_INCREMENT, null);
		    		bgPaginage(dc, 1f);
		    	}
		    	else 
		    	if (fromPosition > 0.8f) {
		    		paginator = ItemPaginator.paginage(parsedText, dc, 1.0f, null);
		    	}
		    	else {
		    		paginator = ItemPaginator.paginage(parsedText, dc, fromPosition, null);
		    		bgPaginage(dc, 1f);
		    	}
            }
            else {
            	paginator = ItemPaginator.paginage(parsedText, dc, 1.0f, null);
            }
            dcTimeStamp = dc.timeStamp;
            // Stamps of 10 or less are never published to the shared field.
            if (dcTimeStamp > 10) lastDcTimeStamp = dcTimeStamp;
        }
    }

    /**
     * Returns -1 when there are no blocks or no page list. An out-of-range page trips the
     * assertion and also yields -1.
     */
    private int getFirstPageBlockIndex(DrawContext dc, int nPage) {
        ensurePagination(dc);
        assert(paginator.pageStarts != null);
        if (paginator.pageStarts != null) {
            assert(paginator.vBlocks != null);
            if (paginator.vBlocks != null && !paginator.vBlocks.isEmpty()) {
                if (nPage < 0 || nPage >= paginator.pageStarts.size()) {
                    assert(false);
                }
                else {
                    return paginator.pageStarts.get(nPage);
                }
            }
        }
        return -1;
    }
    
    private interface VBlockHandler {
    	/**
    	 * @param nBlock номер V-блока в наборе всех V-блоков
    	 * @param vb V-блок
    	 * @param y координата Y, в которой нужно начать рисовать сегменты блока
    	 * @return false если дальше обходить блоки не нужно
    	 */
    	public boolean onVBlock(int nBlock, VBlock vb, int y);
    }

    /**
     * Вызывает callback-функцию для левого верхнего угла каждого блока на странице
     */
    private void passThroughPaginated(DrawContext dc, int nPage, VBlockHandler blockHandler) {
        int nBlock = getFirstPageBlockIndex(dc, nPage);
        if (nBlock >= 0) {
            int nLastBlock = 0;
            // ищем следующий номер блока, чтобы определить кол-во блоков на данной страничке
            if (nPage+1 < paginator.pageStarts.size()) {
                // Blocks on a page run from its first block up to, but not including, the next
                // page's first block, or to the end for the last page.
                nLastBlock = paginator.pageStarts.get(nPage+1);
            }
            else {
                nLastBlock = paginator.vBlocks.size();
            }
            int y = 0; // текущая позиция отрисовки
            assert(paginator.vBlocks != null);
            while (nBlock < nLastBlock) {
                VBlock vb = paginator.vBlocks.get(nBlock);
                assert(vb != null);
                // While drawing is still at y 0, a block that fits on screen together with the top
                // margin moves drawing down by pxBodyVMargin. A taller leading block starts flush
                // at the top. Later blocks stack by pxContentHeight with no gap.
                if (y == 0 && vb.pxContentHeight + dc.pxBodyVMargin <= dc.height) {
                    y = dc.pxBodyVMargin;
                }
                if (!blockHandler.onVBlock(nBlock, vb, y)) {
                    return;
                }
                y += vb.pxContentHeight;
                ++nBlock;
            }
        }
    }
    
    private void passThroughScroll(DrawContext dc, 
                                   int y, 
                                   int y0, 
                                   VBlockHandler blockHandler) {
        ensurePagination(dc);
        assert(paginator.vBlocks != null);
        if (paginator.vBlocks != null && !paginator.vBlocks.isEmpty()) {
            int nBlock = getBlockIndexByY(dc, y - dc.pxBodyVMargin);
            while (nBlock < paginator.vBlocks.size()) {
                // Screen Y of a block: its start in the item, plus y0, minus the scroll offset y,
                // plus the top margin. Example: hStart 900, y0 0, y 800 and margin 20 give 120.
                int by = paginator.hStarts[nBlock] + y0 - y + dc.pxBodyVMargin;
                // Walking stops at the first block starting at or below the screen bottom, or when
                // the handler returns false.
                if (by >= dc.height || !blockHandler.onVBlock(nBlock, paginator.vBlocks.get(nBlock), by)) {
                	break;
                }
                ++nBlock;
            }
        }
    }

    /**
     * Отрисовка страницы
     */
    @Override
    public void renderPage(final DrawTarget dt, final DrawContext dc, final int nPage) {
        passThroughPaginated(dc, nPage, new VBlockHandler() {
			@Override
			public boolean onVBlock(int nBlock, VBlock vb, int y) {
				for (Segment seg: vb.segments) { // рисуем все сегменты одного блока
					// Each segment is drawn at its own xOffset on the block's Y.
					seg.draw(dt, seg.xOffset, y, dc);
				}
				return true;
			}
		});
        
    }

    /**
     * Отрисовка скроллинга
     */
    @Override
    public void renderScroll(final DrawTarget dt, final DrawContext dc, int y, int y0) {
        passThroughScroll(dc, y, y0, new VBlockHandler() {
			@Override
			public boolean onVBlock(int nBlock, VBlock vb, int y) {
				for (Segment seg: vb.segments) { // рисуем все сегменты одного блока
					seg.draw(dt, seg.xOffset, y, dc);
				}
				return true;
			}
		});
    }

    private String getChapterIdByLastBlock(int nLastBlock) {
        // Walks back from the given block to the nearest block carrying chapter ids and returns
        // its first id. Returns null if none is found down to block 0.
        for (int nBlock = nLastBlock; nBlock >= 0; --nBlock) {
            VBlock vBlock = paginator.vBlocks.get(nBlock);
            assert(vBlock != null);
            if (vBlock.segmentChapters != null && !vBlock.segmentChapters.isEmpty()) {
                return vBlock.segmentChapters.get(0);
            }
        }
        return null; // не вышло
    }
    
    @Override
    public String getChapterIdPaginated(final DrawContext dc, final int nPage) {
        // A one-element array lets the anonymous handler hand its result back.
        final int[] theFirstNonEmptyBlock = { -1 };
        passThroughPaginated(dc, nPage, new VBlockHandler() {
			@Override
			public boolean onVBlock(int nBlock, VBlock vb, int y) {
				// Spacer blocks are skipped; returning false stops the walk at the first block
				// with content.
				if (vb.isSpacer()) {
					return true; // пустой блок, ищем дальше
				}
				else {
					theFirstNonEmptyBlock[0] = nBlock; // первый непустой блок найден
					return false;
				}
			}
		});
        // Returns null when the page holds only spacers.
        return theFirstNonEmptyBlock[0] < 0 ? null :
        		getChapterIdByLastBlock(theFirstNonEmptyBlock[0]);
    }

    @Override
    public String getChapterIdScroll(final DrawContext dc, int y, int y0) {
        final int[] theFirstNonEmptyBlock = { -1 };
        passThroughScroll(dc, y, y0, new VBlockHandler() {
			@Override
			public boolean onVBlock(int nBlock, VBlock vb, int y) {
				if (vb.isSpacer()) {
					return true; // пустой блок, ищем дальше
				}
				else {
					theFirstNonEmptyBlock[0] = nBlock; // первый непустой блок найден
					return false;
				}
			}
		});
        // Returns an empty string when no block with content is visible.
        return theFirstNonEmptyBlock[0] < 0 ? "" :
        	getChapterIdByLastBlock(theFirstNonEmptyBlock[0]);
    }

    // обратный расчет: на какую длину RAW-строки приходится заданная страница
    public int getScreenRawSizePaginated(DrawContext dc, int nPage) {
        ensurePagination(dc);
        assert(nPage >= 0);
        // An empty text or a page past the end gives 0.
        if (parsedText.rawLength == 0 || nPage >= paginator.pageStarts.size()) { // нет текста или нет такой страницы
            return 0;
        }
        int nBeginBlock = paginator.pageStarts.get(nPage);
        int beginOffset = paginator.rawOffsets[nBeginBlock];
        assert(beginOffset >= 0);
        if (nPage+1 >= paginator.pageStarts.size()) { // последняя страница
            assert(parsedText.rawLength>=0);
            assert(parsedText.rawLength >= beginOffset);
            // The last page runs to the end of the raw text.
            return parsedText.rawLength - beginOffset;
        }
        
        int nEndBlock = paginator.pageStarts.get(nPage+1);
        int endOffset = paginator.rawOffsets[nEndBlock];
        assert(endOffset >= 0);
        assert(endOffset >= beginOffset);
        // Example: pages starting at raw offsets 300 and 780 give 480 characters.
        return endOffset - beginOffset;
    }

    @Override
    public int getScreenRawSizeScroll(DrawContext dc, int y, int y0) {
        ensurePagination(dc);

        if (paginator.vBlocks.size() == 0)
            return 0;

        int topY = y - dc.pxBodyVMargin;

        // The margin is subtracted again here, so with y 500 and margin 20 the first block is
        // looked up at 460.
        int nBeginBlock = getBlockIndexByY(dc, topY - dc.pxBodyVMargin);
        assert (nBeginBlock >= 0);
        assert (nBeginBlock < paginator.vBlocks.size());
        int beginOffset = paginator.rawOffsets[nBeginBlock];
        assert (beginOffset >= 0);

        // The item's part drawn from screen y0 down to the screen's bottom.
        int nEndBlock = getBlockIndexByY(dc, topY - dc.pxBodyVMargin + dc.height - y0);
        int endOffset = paginator.rawOffsets[nEndBlock];
        assert (endOffset >= 0);
        assert (endOffset >= beginOffset);

        // Counts raw characters from the first visible block's start to the start of the block at
        // the bottom edge, so that bottom block's own text is excluded.
        return endOffset - beginOffset;
    }
    
    @Override
    public String getParsedText() {
    	return parsedText.segments.toString();
    }
    
    @Override
    public String toString() {
    	return parsedText.toString();
    }

    /**
     * Paginates up to maxStart in a Task that passes itself to paginage as the progress reporter,
     * and registers the task in ReadingScreen.paginationTasks.
     */
    private void bgPaginage(final DrawContext dc, final float maxStart) {
        Task paginationTask = new Task("Pagination task") {

            ItemPaginator newPaginator;

            @Override
            public boolean perform(Progressor progressor) {

                newPaginator = ItemPaginator.paginage(TextItemRenderer.this.parsedText, dc, maxStart, this);

                return true;
            }

            @Override
            protected void onFinish(boolean succeed) {
                // The new pagination is installed only if the renderer is still on the context the
                // task was started for; otherwise the result is dropped.
                if (TextItemRenderer.this.dcTimeStamp == dc.timeStamp) {
                    TextItemRenderer.this.paginator = newPaginator;
                }
                ReadingScreen.paginationTasks.remove(this);
            }
        };
        ReadingScreen.paginationTasks.add(paginationTask);
        ReadingScreen.paginationTasks.add(paginationTask);
        paginationTask.launch();
    }


}
