/*
 * Mutable holder for one visible span of an item: its begin and end positions and its raw size,
 * with a readable toString.
 */
package ru.lanvivan.lib.render;

public class ItemChunk{
	public Position begin;
	public Position end;
	public int rawSize;
	
	public String toString(){
		return  "Position begin: " + begin 
			+ "\tPoisiton end: " + end
			+ "\tRawSize: " + rawSize;
	}
}
