/*
 * Orders games newest first by lastUpdateMillis; comparing instead of subtracting keeps large long
 * gaps from overflowing int, and equal times return zero.
 */
package app.ui;

import java.util.Comparator;

import app.model.Game;

public class GameDateComparator implements Comparator<Game>
{
	@Override
	public int compare(Game mGame, Game mGame2)
	{
		long firstMilliSecond = mGame.lastUpdateMillis;
		long secondMilliSecond = mGame2.lastUpdateMillis;

		if (firstMilliSecond > secondMilliSecond)
			return -1;
		if (firstMilliSecond < secondMilliSecond)
			return 1;

		return 0;
	}

}
