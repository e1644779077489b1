package app.dictionary;

/**
 * Tile counts by code: letters at 1..26, blanks at 27.
 */
public class TileHolder {
	protected int[] counts = new int[28];

	public int tileCount() {
		int n = 0;
		for (int i = 1; i <= 27; i++) n += counts[i];
		return n;
	}

	/**
	 * The held tiles as lower-case letters, a blank as '?'.
	 */
	char[] letters() {
		char[] letters = new char[tileCount()];
		int p = 0;
		for (int i = 1; i <= 27; i++) {
			for (int n = 0; n < counts[i]; n++) letters[p++] = i == 27 ? '?' : (char) ('a' + i - 1);
		}
		return letters;
	}

	public String toString() {
		return new String(letters());
	}
}
