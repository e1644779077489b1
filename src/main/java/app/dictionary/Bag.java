package app.dictionary;

import java.util.Random;

import app.codec2.GameSettings;

/**
 * The robot game's tile bag: counts holds letters at 1..26 and blanks at 27, as app.ui.TileBagView lists them
 * per language. pointValues is indexed by tile code, blank codes (letter | 32) included, and holds the letter
 * values of app.model.Board for the bag's language; blanks are worth 0.
 */
public class Bag {
	private static final String ENGLISH_COUNTS = "8,2,2,3,11,2,2,2,8,1,1,3,2,5,7,2,1,5,3,5,3,2,2,1,3,1,2";
	private static final String FRENCH_COUNTS = "9,2,2,3,15,2,2,2,8,1,1,5,3,6,6,2,1,6,6,6,6,2,1,1,1,1,2";
	private static final String ITALIAN_COUNTS = "14,3,6,3,11,3,2,2,12,0,0,5,5,5,15,3,1,6,6,6,5,3,0,0,0,2,2";
	private static final String ENGLISH_VALUES = "1,4,4,2,1,5,2,5,1,8,6,1,4,1,1,4,12,1,1,2,1,5,5,8,5,12";
	private static final String FRENCH_VALUES = "1,4,4,2,1,5,2,5,1,10,12,1,2,1,1,3,8,1,1,1,1,5,12,12,12,12";
	private static final String ITALIAN_VALUES = "1,4,4,2,1,5,2,5,1,10,6,1,4,1,1,4,12,1,1,2,1,5,5,10,5,12";

	static byte[] pointValues = values(ENGLISH_VALUES);
	int[] counts = new int[28];
	private final Random random = new Random();

	public Bag(GameSettings.DictionaryType type) {
		String tiles = ENGLISH_COUNTS, values = ENGLISH_VALUES;
		if (type == GameSettings.DictionaryType.DICTIONARY_FR) {
			tiles = FRENCH_COUNTS;
			values = FRENCH_VALUES;
		} else if (type == GameSettings.DictionaryType.DICTIONARY_IT) {
			tiles = ITALIAN_COUNTS;
			values = ITALIAN_VALUES;
		}
		String[] n = tiles.split(",");
		for (int i = 0; i < 27; i++) counts[i + 1] = Integer.parseInt(n[i]);
		pointValues = values(values);
	}

	private static byte[] values(String list) {
		byte[] v = new byte[64];
		String[] n = list.split(",");
		for (int i = 0; i < 26; i++) v[i + 1] = Byte.parseByte(n[i]);
		return v;
	}

	public int remaining() {
		int n = 0;
		for (int i = 1; i <= 27; i++) n += counts[i];
		return n;
	}

	/**
	 * Takes one tile at random, each tile in the bag equally likely; returns its code (27 for a blank).
	 */
	public int draw() {
		int pick = random.nextInt(remaining());
		int code = 1;
		while (pick >= counts[code]) pick -= counts[code++];
		counts[code]--;
		return code;
	}

	public void removeLetter(int code) {
		if (counts[code] > 0) counts[code]--;
	}

	/**
	 * The value of a tile code: 0 for a blank (27 or a code with bit 32) and for any code out of range.
	 */
	public int pointOf(int code) {
		if (code < 1 || code > 26) return 0;
		return pointValues[code];
	}
}
