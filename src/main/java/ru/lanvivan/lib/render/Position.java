/*
 * Immutable pair of an item index and a float offset within that item; the no-argument constructor
 * gives item 0 at offset 0.
 */
package ru.lanvivan.lib.render;

public class Position {
	private static final String TAG = "Position";
	public final int item;
	public final float itemPosition;

	public Position() {
		this.item = 0;
		this.itemPosition = 0;
	}

	public Position(int item, float itemPosition) {
		this.item = item;
		this.itemPosition = itemPosition;
	}

	public String toString() {
		return "item = " + item + " itemPosition = " + itemPosition;
	}
}
