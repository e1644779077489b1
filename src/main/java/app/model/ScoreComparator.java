/*
 * Orders Move objects by descending offset, so offsets 5 and 9 sort as 9 then 5, and equal offsets
 * compare as 0.
 */
package app.model;

import app.dictionary.Move;

import java.util.Comparator;

public class ScoreComparator implements Comparator<Move> {

	@Override
	public int compare(Move m1, Move m2) {
		if (m1.offset > m2.offset) return(-1);
		if (m1.offset < m2.offset) return (1);
		return(0);
	}
}
