package app.callback;

import com.garnera.playlive.GameBoardLiveActivity;

import app.model.Tile;

/**
 * Scores words on the board. layoutCode is read as a row-major 15x15 string, index row * 15 +
 * column.
 */
public class ScoreCalculator {
    private GameBoardLiveActivity activity = null;

    public ScoreCalculator(GameBoardLiveActivity activity) {
        this.activity = activity;
    }

    /**
     * Walks left from (row, column) to the first empty cell, so (row, column) must be the word's
     * last letter. Premiums count only for tiles that are not locked. B triples and L doubles a
     * letter; C and P double and R triples the word, and these multiply together. Example: letters
     * 1, 2, 3 with the 3 on L and a new tile on C gives (1 + 2 + 6) × 2 = 18.
     */
    private int scoreAcross(int row, int column) {
        int score = 0;
        int multiple = 1;
        int count = 0;

        // across score
        for (int index = column; index >= 0; --index) {
            Tile tile = activity.appStorage.getBoard().cells[row][index].getTile();
            if (tile == null) break;
            int val = activity.appStorage.getLetterSet().getLetterScore(tile.letter);
            if (!tile.locked) {
                ++count;
                switch (activity.layoutCode.charAt(row * 15 + index)) {
                    case 'C':
                        multiple *= 2;
                        break;
                    case 'B':
                        val *= 3;
                        break;
                    case 'L':
                        val *= 2;
                        break;
                    case 'R':
                        multiple *= 3;
                        break;
                    case 'P':
                        multiple *= 2;
                        break;
                }
            }
            score += val;
        }

        // account for multipliers
        if (multiple > 0) score *= multiple;

        // bonus when seven or eight letters are used
        if (count == 7) {
            score += 40;
        } else if (count == 8) {
            score += 50;
        }

        return score;
    }

    /**
     * Same rules as scoreAcross, walking upward from (row, column) to the first empty cell.
     */
    private int scoreDown(int row, int column) {
        int score = 0;
        int count = 0;
        int multiple = 1;

        for (int index = row; index >= 0; --index) {
            Tile tile = activity.appStorage.getBoard().cells[index][column].getTile();
            if (tile == null) break;
            int val = activity.appStorage.getLetterSet().getLetterScore(tile.letter);
            if (!tile.locked) {
                ++count;
                switch (activity.layoutCode.charAt(index * 15 + column)) {
                    case 'C':
                        multiple *= 2;
                        break;
                    case 'B':
                        val *= 3;
                        break;
                    case 'L':
                        val *= 2;
                        break;
                    case 'R':
                        multiple *= 3;
                        break;
                    case 'P':
                        multiple *= 2;
                        break;
                }
            }
            score += val;
        }
        if (multiple > 0) score *= multiple;

        // bonus when seven or eight letters are used
        if (count == 7) {
            score += 40;
        } else if (count == 8) {
            score += 50;
        }

        return score;
    }

    /**
     * The last argument is the score from scoreAt. A zero score shows no popup.
     */
    private void showScorePopup(boolean score, int row, int column, int position) {
        if (position == 0) return;
        activity.addScoreView(score, row, column, position);
    }

    /**
     * Returns 0 off the board or when the placement is not in one line. Offset 1 scores down, 2
     * scores across, and 0 scores whichever words end at this cell from the left and from above.
     * Offset 0 on row 0 or column 0 always gives 0.
     */
    public int scoreAt(int row, int column, int offset) {
        if (row >= 15 || row <= -1 || column >= 15 || column <= -1 || !activity.isPlacementInLine()) {
            return 0;
        } else if (offset == 0) {
            if (row == 0 || column == 0) {
                return 0;
            } else if (activity.appStorage.getBoard().cells[row][column - 1].getTile() != null && activity.appStorage.getBoard().cells[row - 1][column].getTile() != null) {
                return scoreDown(row, column) + scoreAcross(row, column);
            } else if (activity.appStorage.getBoard().cells[row][column - 1].getTile() != null) {
                return scoreAcross(row, column);
            } else if (activity.appStorage.getBoard().cells[row - 1][column].getTile() != null) {
                return scoreDown(row, column);
            }
        } else if (offset == 1)
            return scoreDown(row, column);
        else if (offset == 2)
            return scoreAcross(row, column);
        return 0;
    }

    /**
     * Clears all popups first, then recomputes them for every cell that holds a TileView.
     */
    public void rescoreBoard() {
        activity.clearScoreViews();
        BoardView tileMaker = activity.appStorage.getBoard();
        for (int row = 0; row < 15; row++) {
            for (int column = 0; column < 15; column++) {
                if (tileMaker.tiles[row][column] != null) { // tile exists on the board
                    showHints(row, column);
                }
            }
        }
    }

    /**
     * Finds the last occupied row below and column to the right of (row, column), counting
     * TileViews and cell tiles. Each stays -1 when no other tile follows. Score popups are placed
     * at the end cell of each word.
     */
    public void showHints(int row, int column) {
        BoardView diag = activity.appStorage.getBoard();

        int down = -1; // down
        int across = -1; // across
        int cpt = -1;

        // cpt starts at -1 so it is 0 after the starting tile. A break with cpt 0 means the run is
        // that tile alone.
        cpt = -1; // count tiles
        for (int index = row; index < 15; ++index) {
            if (diag.tiles[index][column] != null) { // if tile already exists then score tiles
                ++cpt;
                if (row == 14) {
                    down = -1;
                    continue;
                }
            } else if (diag.cells[index][column].getTile() != null) ++cpt;
            else {
                if (cpt <= 0) down = -1;
                break;
            }
            down = index;
        }

        cpt = -1;
        for (int index = column; index < 15; ++index) {
            if (diag.tiles[row][index] != null) { // if tile already exists then score tiles
                ++cpt;
                if (column == 14) {
                    across = -1;
                    continue;
                }
            } else if (diag.cells[row][index].getTile() != null) ++cpt;
            else {
                if (cpt <= 0) across = -1;
                break;
            }
            across = index;
        }

        if (across != -1 && down != -1) { // new tile placed both horizontally and vertically
            showScorePopup(false, row, across, scoreAt(row, across, 2));
            showScorePopup(false, down, column, scoreAt(down, column, 1));
        } else if (across == -1 && down == -1) { //new tile placed independently
            showScorePopup(false, row, column, scoreAt(row, column, 0));
        } else if (across != -1) { // new tile placed horizontally
            showScorePopup(false, row, across, scoreAt(row, across, 2));
            // if it is not the first row and there is a tile above it (vertical word formed so show down score)
            if (row != 0 && diag.cells[row - 1][column].getTile() != null) {
                showScorePopup(false, row, column, scoreAt(row, column, 1));
            }
        } else if (down != -1) { // new tile placed vertically
            showScorePopup(false, down, column, scoreAt(down, column, 1));
            if (column != 0 && diag.cells[row][column - 1].getTile() != null) {
                showScorePopup(false, row, column, scoreAt(row, column, 2));
            }
        }
    }
}
