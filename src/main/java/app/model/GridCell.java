/*
 * Stores a grid position with a layer. matches compares only row and column, through the cached
 * "row|col" key, and ignores the layer.
 */
package app.model;

public class GridCell {

	private int layer = 0;
	private int row = 0;
	private int col = 0;
	private String key = null;

	public GridCell(int r, int c, int l) {
		row = r;
		col = c;
		layer = l;
		key = "" + row + "|" + col;
	}

	public int getCol() { return col; }
	public int getRow() { return row; }
	public int getLayer() { return layer; }

	public boolean matches(int r, int c) {
		boolean match = false;
		if (key.equalsIgnoreCase("" + r + "|" + c)) {
			match = true;
		}
		return match;
	}
}
