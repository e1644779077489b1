package app.dictionary;

/**
 * A square of the robot's board: row and col are 1..15 in layer-0 coordinates (the border is 0 and 16).
 */
public class Position {
	public int row;
	public int col;

	public Position(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public int row() {
		return row;
	}

	public int col() {
		return col;
	}

	public String toString() {
		return "Position " + row + "," + col;
	}
}
