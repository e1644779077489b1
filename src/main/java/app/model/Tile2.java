package app.model;

/**
 * One tile of a move list: its letter (lowercase for a blank) and board square.
 */
public class Tile2 {

	public char letter;
	public int row;
	public int col;

	public Tile2(char letter, int row, int col) {
		this.letter = letter;
		this.row = row;
		this.col = col;
	}
}
