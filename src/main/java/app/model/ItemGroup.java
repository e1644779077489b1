/*
 * Pairs a label and an index with a vector of Tile2 items. The vector is stored by reference, not
 * copied.
 */
package app.model;

import java.util.Vector;

public class ItemGroup {
	
	public String label = "";
	public int index = 0;
	public Vector<Tile2> items = null;

	public ItemGroup(int index, Vector<Tile2> items, String label) {
		this.index = index;
		this.label = label;
		this.items = items;
	}
}
