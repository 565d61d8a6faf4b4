/*
 * Builds laid-out lines (VBlock) from a parsed text's segments and records where pages break, for
 * both drawing and navigation. paginage creates the paginator and passes it to each segment's
 * paginate method. The overridden PaginationContext callbacks collect segments into the open line,
 * attach labels and chapters, and insert margin lines. flushVBlock closes a line: it lays out the
 * segments horizontally, appends the line, advances the running text height and records page
 * starts. After the pass, paginage fills hStarts and rawOffsets as arrays parallel to vBlocks.
 */
package ru.lanvivan.lib.render.pagination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.lanvivan.lib.render.Constants;
import ru.lanvivan.lib.render.DrawContext;
import ru.lanvivan.lib.render.ParsedText;
import ru.lanvivan.lib.render.TextProperties;
import ru.lanvivan.lib.render.segments.FixedHSpaceSegment;
import ru.lanvivan.lib.render.segments.Segment;
import ru.lanvivan.lib.util.Task;

public class ItemPaginator extends PaginationContext {
    private static final String TAG = "ItemPaginator";
	/**
	 * The line being filled; null between a flush and the next segment, label-bearing line or
	 * margin.
	 */
	private VBlock nextVBlock = null;

    /**
     * Height left on the current page. It starts at 0, so the first non-spacer line of positive
     * height always opens a page.
     */
    private int restPageHeight = 0;
    
    /**
     * End of the raw range of the last flushed line that had raw content; lines without raw
     * content get a one-unit range starting here.
     */
    private int offset = 0;
    /**
     * Labels and chapters that arrived while no line was open; startNewLine hands them to the next
     * line.
     */
    private Set<String> nextLabels = null;
    private List<String> nextChapters = null;

    /**
     * Sum of line heights, excluding empty lines before the first counted one; paginage later adds
     * the body margins and removes trailing empty lines.
     */
    public int textHeight = 0;
    
    public ArrayList<VBlock> vBlocks = new ArrayList<VBlock>();
    public int[] hStarts = null;
    public int[] rawOffsets = null;

    /**
     * Indices into vBlocks of the lines that begin a page.
     */
    public ArrayList<Integer> pageStarts = new ArrayList<Integer>();

    /**
     * Maps each label to the index its line has, or will have, in vBlocks.
     */
    public Map<String, Integer> mapLabel2VBlockIndex = new HashMap<String, Integer>();
    
    public ItemPaginator(DrawContext dc) {
        super(dc);
    }
    
    @Override
    public boolean isEmptyLine() {
    	return nextVBlock == null || nextVBlock.segments.size() == 0;
    }

	@Override
	public int getFreeContentSpace(TextProperties tp) {
        // The tp argument is ignored. The open line's content width counts every segment still in
        // it, including spacers and inserted alignment spaces.
        return (nextVBlock != null) ? dc.width - nextVBlock.pxContentWidth - pxLeftMargin - pxRightMargin : dc.width - pxLeftMargin - pxRightMargin;
	}

    private void startNewLine() {
		assert(nextVBlock == null);
        nextVBlock = new VBlock();
        nextVBlock.segmentLabels = nextLabels;
        // The new line is appended only on flush, so the current size is the index it will
        // receive.
        int nBlock = vBlocks.size();
        if (nextLabels != null) {
			for (String label: nextLabels) {
				mapLabel2VBlockIndex.put(label, nBlock);
			}
            nextLabels = null;
        }
		nextVBlock.segmentChapters = nextChapters;
        nextChapters = null;
    }
    
    @Override
    public void addSegment(Segment segment) {
    	if (nextVBlock == null) {
    		startNewLine();
    	}
    	nextVBlock.pxContentWidth += segment.width;
    	if (segment.height > nextVBlock.pxContentHeight) {
    		nextVBlock.pxContentHeight = segment.height;
    	}
        // Segments without a raw position must carry no raw text; they leave the line's raw range
        // untouched.
        assert(segment.rawOffset >= 0 || segment.getRawLength() == 0);
        if (segment.rawOffset >= 0) {
            assert(nextVBlock.rawStart < 0 || nextVBlock.rawStart <= segment.rawOffset);
            if (nextVBlock.rawStart < 0 || nextVBlock.rawStart > segment.rawOffset) {
                nextVBlock.rawStart =  segment.rawOffset;
            }
            int rawEnd = segment.rawOffset + segment.getRawLength();
            if (nextVBlock.rawEnd < rawEnd) {
                nextVBlock.rawEnd = rawEnd;
            }
        }
    	nextVBlock.segments.add(segment);
    }

	@Override
	public void applyVMargins() {
		// The larger of the hard and soft margins wins, and both are reset in flushVBlock.
		if (vSoftMargin > vMargin) vMargin = vSoftMargin;
    	if (vMargin > 0) {
    		assert(nextVBlock == null);
    		// Labels waiting for the next line stay for it, so a label lands on its text.
    		Set<String> labels = nextLabels;
    		nextLabels = null;
            // Emits an empty line whose height is the margin; its empty segment list marks it as a
            // spacer for page breaking.
            startNewLine();
    		nextVBlock.pxContentHeight = Math.round(vMargin);
    		flushVBlock(false);
    		nextLabels = labels;
    	}
	}
	
    /**
     * Drops trailing spacers and their width so they do not take up free space or justification.
     */
    private void layoutVBlock_trim() {
    	while(!nextVBlock.segments.isEmpty()) {
    		int last = nextVBlock.segments.size() - 1;
    		Segment segment = nextVBlock.segments.get(last);
    		if (!segment.isSpacer()) break;
    		nextVBlock.pxContentWidth -= segment.width;
    		nextVBlock.segments.remove(last);
    	}
    }
    
    /**
     * Marks with xOffset 0 the segments where free space is inserted: the start of a right-aligned
     * run, and every entry into or exit from a centered run; all others get -1.
     */
    private int layoutVBlock_findWideners() {
        boolean prevRightAligned = false;
        boolean prevCentered = false;
        int nWideners = 0;
    	for(Segment segment: nextVBlock.segments) {
            TextProperties tp = segment.textProperties;
            boolean rightAligned = (!segment.isSpacer() && tp != null && tp.isRightAligned());
            boolean centered = (!segment.isSpacer() && tp != null && tp.isCentered());
            boolean widener = (!prevRightAligned && rightAligned) ||
               (prevCentered != centered);
            if (!widener) {
                segment.xOffset = -1;
            } else {
                segment.xOffset = 0;
                ++nWideners;
            } 
            prevRightAligned = rightAligned;
            prevCentered = centered;
        }
        // A line that ends centered needs a closing gap. For example, left text followed by a
        // centered run yields one widener before the run plus this zero-width one, so the free
        // space is split around it.
        if (prevCentered) {
            Segment fake = new FixedHSpaceSegment(0);
            fake.xOffset = 0;
            nextVBlock.segments.add(fake);
            ++nWideners;
        }
        return nWideners;
    }
    
    /**
     * Splits the free space among the wideners, with integer remainders going to later ones. For
     * example, 101 px over 2 wideners gives 50, then 51. Spacers are positioned and then removed
     * from the list.
     */
    private void layoutVBlock_layoutSolid(int nWideners) {
		int freeSpace = getFreeContentSpace(null);
        int x = pxLeftMargin;
        ArrayList<Segment> segments = new ArrayList<Segment>();
    	for(Segment segment: nextVBlock.segments) {
            if (segment.xOffset == 0) {
                assert(nWideners > 0);
                int space = freeSpace / nWideners;
                x += space;
                freeSpace -= space;
                --nWideners;
            }
            segment.xOffset = x;
    		x += segment.width;
    		if (!segment.isSpacer()) {
    			segment.layoutWidth = -1;
    			segments.add(segment);
    		}
    	}
    	assert(nWideners == 0);
    	nextVBlock.segments = segments;
    }
    
    /**
     * Justifies the line by sharing free space in proportion to split points. For example, 100 px
     * over three segments with one split point each gives 33, 33, 34, because each share is taken
     * from the remaining space and count. layoutWidth -1 means the segment keeps its natural
     * width.
     */
    private void layoutVBlock_layoutSparsed() {
		int freeSpace = getFreeContentSpace(null);
        int x = pxLeftMargin;

        int splits = 0;
    	for(Segment segment: nextVBlock.segments) {
    		splits += segment.getNSplitPoints();
    	}
    	ArrayList<Segment> segments = new ArrayList<Segment>();
    	for(Segment segment: nextVBlock.segments) {
    		segment.xOffset = x;
			int segmentSplits = segment.getNSplitPoints();
    		if (segmentSplits != 0 && splits > 0) {
    			int space = freeSpace*segmentSplits/splits;
    			segment.layoutWidth = segment.width + space;
    			x += segment.layoutWidth;
    			freeSpace -= space;
    			splits -= segmentSplits;
    		} else {
    			x += segment.width;
    			segment.layoutWidth =-1;
    		}
    		if (!segment.isSpacer()) {
    			segments.add(segment);
    		}
    	}
    	nextVBlock.segments = segments;    	
    }
    
    private void layoutVBlock(boolean carryOver) {
    	assert(nextVBlock != null);
        layoutVBlock_trim();
        int nWideners = layoutVBlock_findWideners();
    	// Justification applies only to lines broken mid-flow (carryOver), without alignment gaps,
    	// and when the draw context asks for stretching; paragraph ends stay unjustified.
    	if (nWideners > 0 || !carryOver || !dc.stretchToPageWidth) {
            layoutVBlock_layoutSolid(nWideners);
    	} else {
            assert(carryOver);
            layoutVBlock_layoutSparsed();
        }
    }

	@Override
	public void flushVBlock(boolean carryOver) {
		if (nextVBlock == null) return;
        if (nextVBlock.rawStart >= 0) {
            assert(offset <= nextVBlock.rawStart);
            offset = nextVBlock.rawEnd;
            assert(nextVBlock.rawEnd > nextVBlock.rawStart);
            // Extends the previous line's raw range up to this one, so consecutive ranges touch
            // with no gaps.
            if (!vBlocks.isEmpty()) {
                assert(nextVBlock.rawStart > 0);
                VBlock prevBlock = vBlocks.get(vBlocks.size() - 1);
                assert(prevBlock.rawEnd <= nextVBlock.rawStart);
                prevBlock.rawEnd = nextVBlock.rawStart;
            }
        } else {
            nextVBlock.rawStart = offset;
            nextVBlock.rawEnd = offset + 1;
        }

        layoutVBlock(carryOver);
		vBlocks.add(nextVBlock);

		nextVBlock.hStart = textHeight;

        // Layout has removed spacers, so an empty list means the line held only spacers or was a
        // margin line.
        boolean hSpacer = nextVBlock.segments.isEmpty();

        // Empty lines before the first counted line add no height, so leading margins do not push
        // text down.
        if (textHeight > 0 || !hSpacer) {
            textHeight += nextVBlock.pxContentHeight;
        }

        // For example, with page height 800 and body margin 20, a 30 px line that does not fit
        // opens a page and leaves 800-30-40 = 730.
        if (restPageHeight < nextVBlock.pxContentHeight  && !hSpacer) {
            pageStarts.add(vBlocks.size() - 1);
            restPageHeight = dc.height - nextVBlock.pxContentHeight - dc.pxBodyVMargin*2;
        } else {
            restPageHeight -= nextVBlock.pxContentHeight;
        }

        vMargin = 0;
		vSoftMargin = 0;

		nextVBlock = null;
        assert(nextLabels == null);
		assert(nextChapters == null);
	}
	
    @Override
    public void onLabel(String label) {
        assert(label != null);
        if (nextVBlock == null) {
            // newline not started
            if (nextLabels == null) {
                nextLabels = new HashSet<String>();
            }
            nextLabels.add(label);
        } else {
            // The open line will receive index vBlocks.size() when it is flushed.
            mapLabel2VBlockIndex.put(label, vBlocks.size());
            if (nextVBlock.segmentLabels == null) {
                nextVBlock.segmentLabels = new HashSet<String>();
            }
            nextVBlock.segmentLabels.add(label);
        }
    }

    @Override
    public void onChapter(String chaperId) {
        assert(chaperId != null);
        if (nextVBlock == null) {
            // newline not started
            if (nextChapters == null) {
            	nextChapters = new ArrayList<String>();
            }
            // A line carries at most one chapter; the final check in paginage relies on this.
            assert(nextChapters.isEmpty());
            nextChapters.add(chaperId);
        } else {
        	if (nextVBlock.segmentChapters == null) {
        		nextVBlock.segmentChapters = new ArrayList<String>();
            }
        	assert(nextVBlock.segmentChapters.isEmpty());
        	nextVBlock.segmentChapters.add(chaperId);
        }
    }

    /**
     * step limits the pass to a fraction of the segments. With 200 segments and step 0.5, segments
     * are processed while the counter is at most 100, which is 101 segments. A cancelled task also
     * stops the pass, and the partial result is still finalized.
     */
    public static ItemPaginator paginage(ParsedText parsedText, DrawContext dc, float step, Task task) {
        assert(dc != null);
        assert(dc.width > 0);
        assert(dc.height > 0);
        ItemPaginator pc = new ItemPaginator(dc);
        
        pc.pxLeftMargin = dc.pxBodyHMargin;
        pc.pxRightMargin = dc.pxBodyHMargin;
        int breaker =0;
            
        for(Segment segment: parsedText.segments) {
        	if(breaker > parsedText.segments.size() * step)
        		break;
        	breaker ++;
        	if(task !=null && task.isCancelled()){
        		break;
        	}
        	boolean addRighAlignmentMargin = false;
        	// A right-aligned segment that opens a line (no line, an empty one, or content no
        	// wider than the left margin) is preceded by a fixed space. Its width is a fraction of
        	// the page width plus the body margin.
        	if (segment.textProperties != null && segment.textProperties.isRightAligned() && !segment.isSpacer()) {
        		if (pc.nextVBlock == null) {
        			addRighAlignmentMargin = true;
        		} else if (pc.nextVBlock.segments.isEmpty()){
        			addRighAlignmentMargin = true;
        		} else if (pc.nextVBlock.pxContentWidth <= pc.pxLeftMargin){
        			addRighAlignmentMargin = true;
        		}
        	}
        	if (addRighAlignmentMargin) {
        		int align = (int)Math.ceil(dc.width * Constants.percentRightAlignedBodyHMargin) + dc.pxBodyHMargin;
        		new FixedHSpaceSegment(align).paginate(pc);
        	}
        	segment.paginate(pc);
        }
        // The final line is flushed without carry-over, so it is not justified.
        if (pc.nextVBlock != null) {
        	pc.flushVBlock(false);
        }
        pc.textHeight += dc.pxBodyVMargin * 2;
        
        pc.hStarts = new int[pc.vBlocks.size()];
        pc.rawOffsets = new int[pc.vBlocks.size()];
        for (int i = pc.vBlocks.size(); --i >= 0; ) {
			VBlock vblock = pc.vBlocks.get(i);
			pc.hStarts[i] = vblock.hStart;
            assert(vblock.rawStart >= 0);
            pc.rawOffsets[i] = vblock.rawStart;
        }

        // Removes the height of trailing spacer or zero-height lines from textHeight, so the total
        // ends at the last visible line.
        for (int i = pc.vBlocks.size(); --i >= 0; ) {
        	VBlock vBlock = pc.vBlocks.get(i);
			if (vBlock.segments.isEmpty() || vBlock.pxContentHeight <= 0) {
				pc.textHeight -= vBlock.pxContentHeight;
			} else {
				break;
			}
        }

            // Consists only of assertions: raw offsets and heights must not decrease, and each
            // line has at most one chapter. It has no effect when assertions are disabled.
            int offset = 0, y = 0;
            assert(pc.vBlocks != null);
            assert(pc.hStarts != null);
            assert(pc.rawOffsets != null);
            assert(pc.vBlocks.size() == pc.hStarts.length);
            for (int i = 0; i < pc.vBlocks.size(); ++i) {
                VBlock vBlock = pc.vBlocks.get(i);
                assert(vBlock.segmentChapters == null || 1 == vBlock.segmentChapters.size());
                assert(pc.rawOffsets[i] >= offset);
                assert(i == 0 || pc.rawOffsets[i-1] <= pc.rawOffsets[i]);
                int hStart = pc.hStarts[i];
                assert(hStart >= y);
                y = hStart;
                assert(vBlock.pxContentHeight >= 0);
                assert(vBlock.pxContentWidth >= 0);
            }
        return pc;
    }
}
