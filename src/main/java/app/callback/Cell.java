/*
 * Immutable grid position carrying a value; matches compares against a cached "row|col" key, where
 * the separator keeps (1, 23) and (12, 3) apart.
 */
package app.callback;

public class Cell {
    private int row;
    private int col;
    private int value;
    private String key = null;

    public Cell(int row, int col, int value) {
        this.row = row;
        this.col = col;
        this.value = value;
        this.key = this.row + "|" + this.col;
    }

    public int getCol() {
        return col;
    }

    public int getRow() {
        return row;
    }

    public int getValue() {
        return value;
    }

    public boolean matches(int row, int col) {
        if (key.equalsIgnoreCase(row + "|" + col)) return true;
        return false;
    }
}
