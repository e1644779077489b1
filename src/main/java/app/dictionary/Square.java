package app.dictionary;

import java.util.Vector;

/**
 * The robot's move generator for one line of the board: a row (across, layer 0) or a column (layer 1), with its
 * neighbour lines, the cross-check letter sets (bits 1..26 of crossMask; -1 allows any letter), the anchors and
 * the bonus squares. Cells hold tile codes: the letter in the low 5 bits, bit 32 for a blank.
 * Every move found is appended to Board.pendingMoves with its score; Board.placeMove checks its words again.
 */
class Square {
	private final byte[] line, prevLine, nextLine, anchors, wordMult, letterMult;
	private final int[] crossMask;
	private final boolean across;
	private final byte index;
	private final byte[][] layer;
	private final Vector<Tile> tiles = new Vector<Tile>(8);
	private boolean centerMove;

	Square(byte[] line, byte[] prevLine, byte[] nextLine, int[] crossMask, byte[] anchors, byte[] wordMult,
			byte[] letterMult, boolean across, byte index, byte[][] layer) {
		this.line = line;
		this.prevLine = prevLine;
		this.nextLine = nextLine;
		this.crossMask = crossMask;
		this.anchors = anchors;
		this.wordMult = wordMult;
		this.letterMult = letterMult;
		this.across = across;
		this.index = index;
		this.layer = layer;
	}

	/** Moves on an empty board: along this line, through its centre square 8. */
	void findCenterMove(Move scratch, Rack rack) {
		centerMove = true;
		for (int start = 2; start <= 8; start++) extend(start, Dictionary.rootIndex, rack, 0, 1, 0, false);
		centerMove = false;
	}

	/** Every move of this line that touches a tile on the board. */
	void findAnchorMoves(Move scratch, Rack rack) {
		for (int start = 1; start <= 15; start++) {
			if (line[start - 1] == 0) extend(start, Dictionary.rootIndex, rack, 0, 1, 0, false);
		}
	}

	/**
	 * Walks from pos in dir over tiles to the first empty square. Its mask holds the letters that make the tiles
	 * on both sides of that square, with the letter between them, a word; letter 1 marks it an anchor.
	 */
	Mask maskFor(int pos, int dir) {
		int e = pos + dir;
		while (e >= 1 && e <= 15 && line[e] != 0) e += dir;
		if (e < 1 || e > 15) return new Mask((byte) e, (byte) 0, 0);
		String before = run(e, -1), after = run(e, 1);
		int mask = 0;
		for (int l = 1; l <= 26; l++) {
			if (Dictionary.isWord(before + (char) ('a' + l - 1) + after)) mask |= 1 << l;
		}
		return new Mask((byte) e, (byte) 1, mask);
	}

	private String run(int e, int dir) {
		StringBuilder word = new StringBuilder();
		for (int k = e + dir; k >= 1 && k <= 15 && line[k] != 0; k += dir) {
			if (dir < 0) word.insert(0, letterOf(line[k]));
			else word.append(letterOf(line[k]));
		}
		return word.toString();
	}

	private static char letterOf(int code) {
		return (char) ('a' + (code & 31) - 1);
	}

	private static int valueOf(int code) {
		return (code & 32) != 0 ? 0 : Bag.pointValues[code & 31];
	}

	private static int step(int node, int letter) {
		return Dictionary.walkDictionary(node, String.valueOf((char) ('a' + letter - 1)));
	}

	/** The tiles above and below (or left and right of) square pos in the other direction. */
	private boolean hasCross(int pos) {
		return prevLine[pos] != 0 || nextLine[pos] != 0;
	}

	private int crossSum(int pos) {
		int sum = 0;
		for (int k = index - 1; k >= 1 && layer[k][pos] != 0; k--) sum += valueOf(layer[k][pos]);
		for (int k = index + 1; k <= 15 && layer[k][pos] != 0; k++) sum += valueOf(layer[k][pos]);
		return sum;
	}

	/**
	 * Extends the word that reaches square pos with dictionary node node. sum is the letter total of the word so
	 * far, mult its word multiplier, crossScore the score of the cross words of the tiles placed.
	 */
	private void extend(int pos, int node, Rack rack, int sum, int mult, int crossScore, boolean touches) {
		if ((pos > 15 || line[pos] == 0) && !tiles.isEmpty() && touches && (node & 0x40) != 0) {
			int score = sum * mult + crossScore + (tiles.size() == 7 ? 40 : tiles.size() == 8 ? 50 : 0);
			Board.pendingMoves.addElement(new Move(new Vector<Tile>(tiles), score));
		}
		if (pos > 15) return;
		if (line[pos] != 0) {
			int next = step(node, line[pos] & 31);
			if (next != 0) extend(pos + 1, next, rack, sum + valueOf(line[pos]), mult, crossScore, true);
			return;
		}
		for (int l = 1; l <= 26; l++) {
			if ((crossMask[pos] & (1 << l)) == 0) continue;
			int next = step(node, l);
			if (next == 0) continue;
			int code = rack.takeTile(l);
			if (code == 0) continue;
			int value = valueOf(code) * letterMult[pos];
			int cross = hasCross(pos) ? (crossSum(pos) + value) * wordMult[pos] : 0;
			tiles.addElement(new Tile(across ? new Position(index, pos) : new Position(pos, index), code));
			extend(pos + 1, next, rack, sum + value, mult * wordMult[pos], crossScore + cross,
					touches || anchors[pos] != 0 || hasCross(pos) || (centerMove && pos == 8));
			tiles.removeElementAt(tiles.size() - 1);
			rack.putBack(code);
		}
	}
}
