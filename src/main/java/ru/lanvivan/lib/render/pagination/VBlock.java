/*
 * Holds one laid-out line: its segments with their x positions, its pixel size, its vertical start
 * and its half-open range of raw text offsets. It also carries the labels and chapters anchored at
 * the line. The paginator fills these fields while a line is open and finalizes them when the line
 * is flushed.
 */
package ru.lanvivan.lib.render.pagination;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.lanvivan.lib.render.segments.Segment;

public class VBlock {
	/**
	 * Vertical position of the line's top in the whole text, in pixels.
	 */
	public int hStart;

	/**
	 * Sum of segment widths while the line is open; it includes spacers until layout trims
	 * trailing ones.
	 */
	int pxContentWidth = 0;
    public int pxContentHeight = 0;
	Set<String> segmentLabels = null;
	public List<String> segmentChapters = null;
    /**
     * -1 means no raw content has been seen yet; a flush then assigns a one-unit range.
     */
    public int rawStart = -1;
    public int rawEnd = -1;
	public ArrayList<Segment> segments = new ArrayList<Segment>();

    /**
     * Also returns true for an empty segment list.
     */
    public boolean isSpacer() {
		assert(segments != null);
		boolean result = true;
		if (segments != null) {
			for (Segment segment: segments) {
				if (!segment.isSpacer()) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

    @Override
    public String toString(){
    	// Debug dump of sizes, labels, chapters, positions and segments, joined by newlines and
    	// tabs.
    	String stringRepresentation = "\npxContentWidth: "+pxContentWidth+ "pxContentHeight: "+pxContentHeight;

		stringRepresentation += "\nSegment labels: ";
		if (segmentLabels != null) {
			Iterator<String> interator = segmentLabels.iterator();
			while(interator.hasNext())
			stringRepresentation += interator.next().toString()+"\t";
		}

		stringRepresentation += "\nSegment chapters: ";
		if (segmentChapters != null) {
			for(int i =0; i<segmentChapters.size(); i++)
				stringRepresentation +=segmentChapters.get(i).toString()+"\t";
		}

		stringRepresentation+="\nhStart: " + hStart+"\nrawStart: "+rawStart+"rawEnd: "+rawEnd;

		stringRepresentation+="\nSegments: ";
		for(int i =0; i< segments.size(); i++)
			stringRepresentation+= segments.get(i).toString()+"\t";

    	return stringRepresentation;
	}
}
