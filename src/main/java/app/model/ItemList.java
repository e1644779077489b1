/*
 * Owns a Tile2 vector that getItems returns directly, so callers change the list itself.
 */
package app.model;

import java.util.Vector;

public class ItemList {
	
	private Vector<Tile2> items = new Vector<Tile2>();
	
	public int getCount() {
		return items.size();
	}
	
	public Vector<Tile2> getItems() {
		return items;
	}
}
