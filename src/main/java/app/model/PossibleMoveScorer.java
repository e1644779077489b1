/*
 * Computes preview scores for tiles on the shared board and hands them to the activity for
 * display. refreshAll clears the score views and runs refreshCell on each placed tile view.
 * refreshCell finds where occupied runs end and calls scoreMove there, which picks one or both
 * line walks. Each walk starts at the given cell and moves toward index 0, so callers pass a
 * word's last cell.
 */
package app.model;

import com.garnera.dranenix.GameBoardActivity;

public class PossibleMoveScorer{

	private GameBoardActivity activity = null;
	public PossibleMoveScorer(GameBoardActivity activity){
		this.activity = activity;
	}

	/**
	 * Walks row rowIndex leftward from colIndex until it meets an empty cell or passes column 0,
	 * summing letter values. Word multipliers scale the sum, and then 40 is added for seven
	 * unlocked tiles or 50 for eight, unscaled. Example: unlocked values 1, 2 and 3 with one 'C'
	 * square give (1+2+3)*2 = 12.
	 */
	private int scoreVertical(int rowIndex, int colIndex){

		int score = 0;
		int multiplier = 1;
		int letterCount = 0;
		int r = colIndex;
		while (r >= 0){
			Tile tile = activity.appStorage.getTileLayout().cells[rowIndex][r].getTile();
			if (tile == null){
				break;
			}

			int tileVal = activity.appStorage.getLetterSet().getLetterScore(tile.letter);
			// Only tiles with locked false get premiums and count towards the bonus; the
			// others add their plain letter value.
			if (!tile.locked){
				letterCount++;
				int w = rowIndex;
				int h = r;
				// premium squares: B and L multiply the letter, C, P and R the word
				char cash = activity.defaultBoardSpec.charAt(w*15 +h);
				switch(cash) {
					case 'B':
						tileVal *= 3;
						break;
					case 'L':
						tileVal *= 2;
						break;
					case 'C':
						multiplier *= 2;
						break;
					case 'R':
						multiplier *= 3;
						break;
					case 'P':
						multiplier *= 2;
						break;
				}
			}

			score += tileVal;
			r--;
		}

		if (multiplier > 0){
			score *= multiplier;
		}
		if (letterCount == 7){
			score += 40;
		}
		if (letterCount == 8){
			score += 50;
		}
		return score;
	}

	/**
	 * Same scoring as scoreVertical, but walking up column colIndex from rowIndex toward row 0.
	 */
	private int scoreHorizontal(int rowIndex, int colIndex){
		int score = 0;
		int multiplier = 1;
		int letterCount = 0;
		int r = rowIndex;
		while (r >= 0){
			Tile tile = activity.appStorage.getTileLayout().cells[r][colIndex].getTile();
			if (tile == null){
				break;
			}

			int tileVal = activity.appStorage.getLetterSet().getLetterScore(tile.letter);
			if (!tile.locked){
				letterCount++;
				int w = r;
				int h = colIndex;
				char cash = activity.defaultBoardSpec.charAt(w*15 +h);
				switch(cash) {
					case 'B':
						tileVal *= 3;
						break;
					case 'L':
						tileVal *= 2;
						break;
					case 'C':
						multiplier *= 2;
						break;
					case 'R':
						multiplier *= 3;
						break;
					case 'P':
						multiplier *= 2;
						break;
				}
			}

			score += tileVal;
			r--;
		}

		if (multiplier > 0){
			score *= multiplier;
		}
		if (letterCount == 7){
			score += 40;
		}
		if (letterCount == 8){
			score += 50;
		}
		return score;

	}

	/**
	 * Zero scores are dropped, so a cell whose walks find nothing gets no score tile.
	 */
	private void showScore(boolean previewOnly, int rowIndex, int colIndex, int score){

		if (score == 0){
			return;
		}

		activity.addScoreTile(previewOnly, rowIndex, colIndex, score);
	}

	/**
	 * Returns 0 off the 15x15 board, when activity.isPlacementContiguous() is false, or for a
	 * wordType other than 0, 1 or 2. Type 0 reads the left and upper neighbours, so it is skipped
	 * on row 0 and column 0.
	 */
	public int scoreMove(int rowIndex, int colIndex, int wordType){

		int result = 0;
		if (rowIndex < 15 && rowIndex > -1 && colIndex < 15 && colIndex > -1){
			if (activity.isPlacementContiguous()){
				if (wordType == 0) {
					if (rowIndex != 0 && colIndex != 0) {
						// With both neighbours occupied, the cell ends a row word and a column
						// word, so both sums are added.
						if (activity.appStorage.getTileLayout().cells[rowIndex][colIndex-1].getTile() != null
								&& activity.appStorage.getTileLayout().cells[rowIndex-1][colIndex].getTile() != null) {
							result = scoreHorizontal(rowIndex, colIndex) + scoreVertical(rowIndex, colIndex);
						} else {
							if (activity.appStorage.getTileLayout().cells[rowIndex][colIndex-1].getTile() != null) {
								result = scoreVertical(rowIndex, colIndex);

							} else if (activity.appStorage.getTileLayout().cells[rowIndex-1][colIndex].getTile() != null) {
								result = scoreHorizontal(rowIndex, colIndex);

							}
						}
					}
				} else if (wordType == 1) {
					result = scoreHorizontal(rowIndex, colIndex);

				} else if (wordType == 2) {
					result = scoreVertical(rowIndex, colIndex);

				}
			}
		}
		return result;

	}

	/**
	 * Clearing first makes the rebuilt score tiles replace the old ones instead of adding to them.
	 */
	public void refreshAll(){
		activity.clearTileViews();
		TileLayout layout = activity.appStorage.getTileLayout();
		for (int i=0;i<15;i++) {
			for (int ii=0;ii<15;ii++) {
				if (layout.tiles[i][ii] == null) continue;
				refreshCell(i, ii);
			}
		}

	}

	/**
	 * Scans down and right from the cell through occupied cells. lastH and lastV keep a run's last
	 * index only when the run spans at least two cells, else -1. Example: rows 3, 4 and 5 occupied
	 * with row 6 empty give lastH = 5, while a lone tile at row 3 gives -1.
	 */
	public void refreshCell(int rowIndex, int colIndex){

		int firstH = -1;
		int lastH = -1;
		TileLayout layout = activity.appStorage.getTileLayout();
		for (int h=rowIndex;h<15;h++){
			if(layout.tiles[h][colIndex] != null){
				firstH++;
				if(rowIndex == 14){
					lastH = -1;
					break;
				}
			} else if(layout.cells[h][colIndex].getTile() != null) {
				firstH++;
			} else {
				if(firstH <= 0){
					lastH = -1;
				}
				break;
			}
			lastH = h;
		}

		int firstV = -1;
		int lastV = -1;
		for (int v=colIndex;v<15;v++){
			if(layout.tiles[rowIndex][v] != null){
				firstV++;
				if(colIndex == 14){
					lastV = -1;
					break;
				}
			} else if(layout.cells[rowIndex][v].getTile() != null) {
				firstV++;
			} else {
				if(firstV <= 0){
					lastV = -1;
				}
				break;
			}
			lastV = v;
		}

		if(lastV != -1 && lastH != -1) {
			showScore(false, rowIndex, lastV, scoreMove(rowIndex, lastV, 2));
			showScore(false, lastH, colIndex, scoreMove(lastH, colIndex, 1));
		}else if(lastV == -1 && lastH == -1){

			showScore(false, rowIndex, colIndex, scoreMove(rowIndex, colIndex, 0));

		} else {
			// With a single run, the cell's other line is also scored when the neighbour before it
			// is occupied, since the cell then ends a word in that direction.
			if(lastV != -1){
				showScore(false, rowIndex, lastV, scoreMove(rowIndex, lastV, 2));
				if(rowIndex != 0 && layout.cells[rowIndex-1][colIndex].getTile() != null){
					showScore(false, rowIndex, colIndex, scoreMove(rowIndex, colIndex, 1));
				}
			}
			if(lastH != -1){
				showScore(false, lastH, colIndex, scoreMove(lastH, colIndex, 1));
				if(colIndex != 0 && layout.cells[rowIndex][colIndex-1].getTile() != null){
					showScore(false, rowIndex, colIndex, scoreMove(rowIndex, colIndex, 2));
				}
			}
		}

	}


}
