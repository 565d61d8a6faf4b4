/*
 * Result of parsing one item: its id, its ordered segments and a raw length counter.
 */
package ru.lanvivan.lib.render;

import java.util.ArrayList;
import java.util.List;

import ru.lanvivan.lib.render.segments.Segment;
import ru.lanvivan.lib.render.segments.TextSegment;

public class ParsedText {

	private static final String TAG = "ParsedText";
	public String itemId = null;
	public List<Segment> segments = new ArrayList<Segment>();
	public int rawLength=0;

	/**
	 * Joins the toString of every segment, each prefixed by a newline.
	 */
	public String toString() {

		String res = "";
		for (Segment s : segments) {
			res += "\n"+s.toString();
		}
		
		return res;
	}
	
	
	/**
	 * Concatenates the toString of only the TextSegment entries, with no separators, so other
	 * segments add nothing.
	 */
	public String getItemText(){
		String itemText = "";
		for(Segment s : segments){
			if (s instanceof TextSegment){
				itemText += s.toString();
			}
		}
		return itemText; 
	}

}
