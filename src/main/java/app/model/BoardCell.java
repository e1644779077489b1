package app.model;

/**
 * One square of the 15x15 board: its rectangle on the board canvas, its rectangle on the second
 * (zoomed) canvas, its bonus type ('L' 2L, 'B' 3L, 'P' 2W, 'R' 3W, 'C' centre, 'W' plain) and
 * the tile placed on it, null when empty.
 */
public class BoardCell {

	public int left, top, right, bottom;
	public int altLeft, altTop, altRight, altBottom;
	public char bonusType;
	private Tile tile = null;

	public BoardCell(int left, int top, int right, int bottom, char bonusType) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.bonusType = bonusType;
	}

	/**
	 * Sets the rectangle on the second canvas; the board canvas rectangle stays.
	 */
	public void setBounds(int left, int top, int right, int bottom) {
		altLeft = left;
		altTop = top;
		altRight = right;
		altBottom = bottom;
	}

	public Tile getTile() {
		return tile;
	}

	public void setTile(Tile tile) {
		this.tile = tile;
	}
}
