package com.garnera.dranenix;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dranenix.models.LockableScrollView;
import java.util.Collections;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import app.codec2.GameSettings;
import app.dictionary.Dictionary;
import app.dictionary.Rack;
import app.model.BoardCell;
import app.model.GameListManager;
import app.model.GameState;
import app.model.Game;
import app.model.GridCell;
import app.model.ItemConfig;
import app.model.Tile;
import app.model.TileLayout;
import app.model.TileView;
import network.HttpClient;
import app.ui.TutorialTip;

/**
 * Board screen of one game. The grid is 15 by 15, indexed 0 to 14, with the center square at
 * (7,7); the move checks and scoring below depend on these bounds.
 */
public class GameBoardActivity extends MainActivity implements
        View.OnLongClickListener {

    private Rack rack = null;
    private String currentWord = null;

    // GLOBALS
    public static float boardScale = 1f;
    public static float boardScaleY = 1f;

    // Zoom level, 1 or 2
    private int boardMode = 1;

    public RelativeLayout boardLayout = null;
    public ViewGroup rootLayout = null;
    public ImageView boardImage2 = null;
    private ImageView overlayImage = null;
    private final Handler uiHandler = new Handler();
    private Bitmap centerTileBitmap = null;
    public Vector<GridCell> placedTiles = null;
    private int wordMultiplier = 1;
    private int busyFlag = 0;
    private int crossScore = 0;
    private int hitCount = 0;
    private int direction = 0;
    private int scoreValue = 0;
    private LinearLayout bottomBarLayout = null;
    private LinearLayout archivePanel = null;
    private LinearLayout actionLayout = null;
    private LinearLayout boardRow = null;
    private LockableScrollView boardScrollView = null;

    // help balloon
    private TutorialTip bottomDialog = null;
    private boolean boardScrollLocked = false;

    private StringBuilder moveBuilder = null;
    private Animation fadeAnim = null;

    private String playedLetters = "";
    private String playedPositions = "";
    private boolean boardReady = false;

    /**
     * Shows the board bitmap for the current zoom level once the zoom animation ends.
     */
    public class BoardAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // When the zoom level is not 1, boardBitmapAlt is shown if it exists, otherwise
            // boardBitmap2.
            boardImage2.invalidate();
            boardImage2.setImageBitmap(getZoomLevel() == 1 ?
                    boardBitmap2 : (boardBitmapAlt != null ?
                    boardBitmapAlt : boardBitmap2));
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    DictionaryDialog tileAdapter = null;

    /**
     * Collects the tiles placed in the current move and checks the words they form.
     * Returns the placed tiles as "letter|column|row" entries, or null after showing an error.
     */
    public String collectPlayedWord() {
        // Reset on every call so entries from an earlier, rejected move do not carry over.
        playedLetters = "";
        playedPositions = "";
        // collect tiles in current move
        StringBuilder playedTiles = new StringBuilder();
        // collect words formed by the current move
        StringBuilder currentWords = new StringBuilder();
        // collect newly played tiles on the current move
        Vector<Tile> newTiles = new Vector<Tile>();
        // get board grid
        TileLayout cells = appStorage.getTileLayout();
        // stays true until a tile already on the board is found on the center square
        boolean beginning = true;
        // Set only when a tile placed in this move covers the center square.
        boolean centerFound = false;

        // iterate through rows
        for (int row = 0; row < 15; row++) {

            // Each pass reads row "row" through cells[row][col] and the transposed line through
            // cells[col][row], so one pass builds one word of each axis.
            StringBuilder horizontalWord = new StringBuilder();
            StringBuilder verticalWord = new StringBuilder();

            boolean tilesInCollection = false;
            boolean tileInCollection = false;

            // iterate through columns
            for (int col = 0; col < 15; col++) {

                // standard tile collection (horizontal)
                Tile hTile = cells.cells[row][col].getTile();
                if (hTile != null) {

                    // Blanks are kept as the lowercase letter they stand for and other tiles as
                    // uppercase, so the word strings tell the two apart.
                    char hTileSymbol = hTile.blank ? Character.toLowerCase(hTile.originalLetter) : Character.toUpperCase(hTile.letter);
                    horizontalWord.append(hTileSymbol);

                    // A tile whose horizontal flag is false counts as laid in this move; a tile
                    // with the flag set is already fixed on the board.
                    if (!hTile.horizontal) {

                        if (!centerFound && hTile.column == 7 && hTile.row == 7) {
                            // center tile!
                            centerFound = true;
                        }

                        newTiles.add(hTile);

                        if (playedTiles.length() > 0) {
                            playedTiles.append(",");
                        }

                        // Entries are letter, column, row, joined by commas. For example, a tile A
                        // at (7,7) and a blank used as t at (8,7) give "A|7|7,t|8|7".
                        playedTiles.append((hTile.blank ? Character.toLowerCase(hTile.originalLetter) : hTile.letter) + "|" + hTile.column + "|" + hTile.row);
                        playedLetters += hTile.blank ? Character.toLowerCase(hTile.originalLetter) : hTile.letter;

                        // The reference comparison holds only while the reset above assigns this
                        // same literal. Any other empty string would take the else branch.
                        if (playedPositions == "") {
                            playedPositions += hTile.column + "," + hTile.row;
                        } else {
                            playedPositions += "," + hTile.column + "," + hTile.row;
                        }

                        tilesInCollection = true;
                    } else if (beginning && hTile.column == 7 && hTile.row == 7) {
                        beginning = false;
                    }

                    // collect horizontal word into a group for dictionary lookup
                    if (horizontalWord.length() > 1 && hTile.row == 14 && tilesInCollection) {
                        currentWords.append(horizontalWord.toString());
                        currentWords.append(",");
                        horizontalWord.delete(0, horizontalWord.length());
                        tilesInCollection = false;
                    }
                } else {

                    // An empty cell ends a run. The run is kept only if it has at least two
                    // letters and includes a tile from this move.
                    if (horizontalWord.length() > 1 && tilesInCollection) {
                        currentWords.append(horizontalWord.toString());
                        currentWords.append(",");
                    }

                    horizontalWord.delete(0, horizontalWord.length());
                    tilesInCollection = false;
                }

                // begin collection logic for vertical words
                hTile = cells.cells[col][row].getTile();
                if (hTile != null) {

                    char hTileSymbol = hTile.blank ? Character.toLowerCase(hTile.originalLetter) : Character.toUpperCase(hTile.letter);
                    verticalWord.append(hTileSymbol);

                    if (!hTile.horizontal) {
                        if (!tileInCollection) {
                            tileInCollection = true;
                        }
                    }

                    // collect vertical word into a group for dictionary lookup
                    if (verticalWord.length() > 1 && hTile.column == 14) {
                        if (tileInCollection) {
                            currentWords.append(verticalWord.toString());
                            currentWords.append(",");
                            verticalWord.delete(0, verticalWord.length());
                            tileInCollection = false;
                        }
                    }
                } else {

                    if (verticalWord.length() > 1) {
                        if (tileInCollection) {
                            currentWords.append(verticalWord.toString());
                            currentWords.append(",");
                        }
                    }

                    verticalWord.delete(0, verticalWord.length());
                    tileInCollection = false;
                }
            }
        }

        // sort collected tile list
        Collections.sort(newTiles, appStorage.getWordHelper().new ColumnComparator());

        // Both checks see the list in column-comparator order.
        boolean hasColumn = appStorage.getWordHelper().isSingleColumn(newTiles);
        boolean hasRow = appStorage.getWordHelper().isSingleRow(newTiles);
        int wordCount;
        int longestWord = 0;

        // Counts the new tiles in the unbroken run after the leading tile, where fixed tiles
        // bridge gaps but do not add to the count. With new tiles at 3, 4 and 6 and a fixed tile
        // at 5, the count is 3. If 5 is empty, the run stops and the count is 2.
        if (hasColumn) {
            // count the new tiles that follow the leading tile without a gap
            wordCount = 1;
            // An empty list throws on elementAt(0). The catch leaves wordCount at 1, and the empty
            // move is reported below.
            try {
                Tile tilex = newTiles.elementAt(0);
                for (int j = tilex.row + 1; j < 15; j++) {
                    Tile rx = cells.cells[tilex.column][j].getTile();
                    if (rx != null) {
                        if (!rx.horizontal) {
                            ++wordCount;
                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception ex) {
            }
        } else if (hasRow) {
            // count the new tiles that follow the leading tile without a gap
            wordCount = 1;
            try {
                // re-sort before taking the leading tile
                Collections.sort(newTiles, appStorage.getWordHelper().new RowComparator());
                Tile tilex = newTiles.elementAt(0);

                for (int j = tilex.column + 1; j < 15; j++) {
                    Tile rx = cells.cells[j][tilex.row].getTile();
                    if (rx != null) {
                        if (!rx.horizontal) {
                            ++wordCount;
                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception ex) {
            }
        } else {
            // When the tiles share neither a row nor a column, a count of 1 means sameAxis holds
            // only if a single tile was placed.
            wordCount = 1;
        }

        // This is true only when every new tile lies in the one unbroken run counted above.
        boolean sameAxis = wordCount == newTiles.size();
        boolean touchesBoard = hasAdjacentTile(newTiles);
        boolean valid = true;
        String value = null;

        // Errors are checked in a fixed order: no tiles, then the first-move rules, then the axis,
        // then contact with the board. Only the first failure is shown.
        if (newTiles.size() != 0) {
            // first move rules
            if (beginning) {
                if (newTiles.size() < 2) {
                    valid = false;
                    value = getString(R.string.use_two_tiles) + ".";
                } else if (!centerFound) {
                    valid = false;
                    value = getString(R.string.first_word) + ".";
                }
            }
        } else {
            valid = false;
            value = getString(R.string.no_tiles_placed) + ".";
        }

        if (valid) {
            if (!sameAxis) {
                valid = false;
                value = getString(R.string.same_axis) + ".";
            } else if (!touchesBoard && !beginning) {
                valid = false;
                value = getString(R.string.touch_letter_on_board) + ".";
            }
        }

        // perform dictionary search on words
        if (valid && currentWords.length() > 1) {
            String[] words = currentWords.toString().split(",");
            String tiles = abbreviateWords(playedTiles.toString());
            boolean foundWord = false;
            for (int i = 0; i <= words.length - 1; i++) {
                // The longest word becomes currentWord only when the abbreviated tile string has
                // length 1. Otherwise the first word is used.
                if ((longestWord < words[i].length()) && !foundWord && tiles.length() == 1) {
                    longestWord = words[i].length();
                    currentWord = words[i];
                }

                if (!foundWord && tiles.length() > 1) {
                    currentWord = words[i];
                    foundWord = true;
                }

                // The lookup is lowercase, and checking stops at the first word not found, which
                // is then named in the error.
                if (!Dictionary.isWord(words[i].toLowerCase())) {
                    valid = false;
                    value = getString(R.string.invalid_word) + " " + words[i];
                    break;
                }
            }
        }

        if (!valid) {
            showErrorDialog(R.string.d_oops, value);
        }

        // A null return means the error dialog has already been shown.
        return (valid ? playedTiles.toString() : null);
    }

    public void removeTileAt(int row, int col) {
        // Only the first matching entry is removed. The break also stops the loop from skipping an
        // element after the removal shifts the indices.
        for (int i = 0; i < placedTiles.size(); i++) {
            if (placedTiles.get(i).matches(row, col)) {
                placedTiles.remove(i);
                break;
            }
        }
    }

    public void invalidateBoardView() {
        rootLayout.invalidate();
    }

    public void handleSubmitResponse(final JSONObject response, final String playedWord) {

        // The Thread object serves only as a Runnable. runOnUiThread runs it on the UI thread, and
        // no new thread is started.
        Thread responseThread = new Thread() {
            @Override
            public void run() {

                if (response != null) {
                    // On success the turn passes to the opponent and the game is stored under the
                    // played word before returning.
                    if (response.optString("check").equalsIgnoreCase("SUCCESS")) {
                        appStorage.getGameListManager().lastGame.myTurn = false;
                        appStorage.getItems().put(playedWord, new ItemConfig(null, false, null, true, null, null, appStorage.getGameListManager().lastGame));
                        returnToPreviousScreen();
                    } else {
                        if (response.optString("msg").equals("Invalid user")) {
                            showErrorDialog(R.string.d_message, response.optString("msg"));
                        } else {
                            showErrorDialog(R.string.d_message, response.optString("msg"));
                        }
                    }
                } else {
                    // A null response is treated as a network failure.
                    session.setStatus(GameSettings.errorCount);
                    showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
                }
            }
        };
        runOnUiThread(responseThread);
    }

    /**
     * Calculates the score that will result from laying down the tile. Returns the score
     */
    public int calculatePlacementScore(int row, int col, int horicon, int verticon) {
        // These fields feed the total below after scoreAndExtendWord, so they must start fresh on
        // every call.
        hitCount = 1;
        busyFlag = 0;
        crossScore = 0;
        wordMultiplier = 1;
        direction = 0;
        scoreValue = 0;

        // Out-of-range cells or a non-contiguous placement score 0.
        if (row < 15 && row > -1 && col < 15 && col > -1 && isPlacementContiguous()) {
            scoreAndExtendWord(row, col, horicon, verticon);

            // calculate total score based on direction
            if (direction == 0) {
                scoreValue += (busyFlag + crossScore);
            } else {
                if (direction == 1) {
                    scoreValue += (busyFlag * wordMultiplier);
                } else {
                    scoreValue += busyFlag;
                }

                if (direction == 2) {
                    scoreValue += (crossScore * wordMultiplier);
                } else {
                    scoreValue += crossScore;
                }
            }

            // bonus for a count of 7 or 8
            if (hitCount == 7) {
                // hitCount starts at 1 above. Exactly 7 adds 40, exactly 8 adds 50, and any other
                // count adds nothing.
                scoreValue += 40;
            }

            if (hitCount == 8) {
                scoreValue += 50;
            }
        }

        return scoreValue;
    }

    /**
     * Builds the player info texts of both players and then discards them.
     */
    public void buildPlayerInfoText() {
        GameState state = appStorage.getGameState();
        moveBuilder = new StringBuilder();
        moveBuilder.append(state.player1Id);
        moveBuilder.append(" (");
        moveBuilder.append(state.player1Tiles);
        moveBuilder.append(")");
        moveBuilder = null;

        moveBuilder = new StringBuilder();
        moveBuilder.append("(");
        moveBuilder.append(state.player2Tiles);
        moveBuilder.append(") ");
        moveBuilder.append(state.player2Id);
        moveBuilder = null;

    }

    /**
     * sends a request to swap tiles to the server
     *
     * @param swapTiles the String representation of the tiles chosen
     */
    public void sendSwapRequest(final String swapTiles) {
        // swap tiles

        Thread theThread = new Thread(new Runnable() {
            // This runs off the main thread because HttpClient.send is a blocking network call,
            // which Android does not allow on the UI thread.
            @Override
            public void run() {
                // A null swapTiles does nothing and shows no dialog.
                if (swapTiles != null) {
                    showLoadingDialog();
                    JSONObject output = new JSONObject();
                    GameListManager gameManager = appStorage.getGameListManager();
                    // Without a game manager, the loading dialog is shown and dismissed with no
                    // request sent.
                    if (gameManager != null) {
                        try {
                            Game game = gameManager.lastGame;
                            output.put("gid", game.gameId);
                            output.put("pid", game.getPidForUid(game.getMyGuid()));
                            output.put("swaptiles", swapTiles);
                            output.put("action", "swap");
                            output.put("uid", GameSettings.userName);
                            output.put("channel", "wdsr");
                            output.put("uuid", GameSettings.dictionaryName);
                            output.put("guid", GameSettings.userName);
                            // At most 3 attempts are made, so the byte counter cannot overflow.
                            byte count = 0;

                            boolean shouldLoop = true;
                            JSONObject response = null;

                            // try communicating with server up to 3 times before giving up
                            while (shouldLoop) {
                                response = HttpClient.send("https://api.wordgame.example/api/game?", output);

                                count++;

                                // Only a null response is retried. The third result goes to
                                // handleTurnResponse even when it is still null.
                                if (count < 3 && response == null) {
                                    shouldLoop = true;
                                } else {
                                    handleTurnResponse(response, swapTiles);
                                    shouldLoop = false;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            MainActivity.logError(e);
                        }
                    }
                    // This is reached after a caught exception too, so the loading dialog never
                    // stays up.
                    dismissLoadingDialogOnUi();
                }
            }
        });

        theThread.start();
    }

    /**
     * Sends a request to the server to resign the game and performs appropriate UI changes and notifications
     * based on the server's response.
     */
    public void sendResignRequest() {

        // This also runs on a background thread, for the same network reason as the swap request.
        Thread theThread = new Thread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog();
                JSONObject output = new JSONObject();
                try {
                    if (appStorage.getGameListManager() != null) {
                        GameListManager gameManager = appStorage.getGameListManager();
                        Game game = gameManager.lastGame;
                        output.put("gid", game.gameId);
                        output.put("pid", game.getPidForUid(game.getMyGuid()));
                        output.put("action", "resign");
                        output.put("uuid", GameSettings.dictionaryName);
                        output.put("guid", GameSettings.userName);
                        output.put("uid", GameSettings.userName);
                        output.put("channel", "wdsr");

                        byte count = 0;

                        boolean shouldLoop = true;
                        JSONObject response = null;

                        // try communicating with server up to 3 times before giving up
                        while (shouldLoop) {
                            response = HttpClient.send("https://api.wordgame.example/api/game?", output);

                            count++;

                            // Only a null response is retried. A server rejection stops after the
                            // first attempt.
                            if (count < 3 && response == null) {
                                shouldLoop = true;
                            } else {
                                if (response != null) {
                                    if (response.optString("check").equalsIgnoreCase("SUCCESS")) {
                                        onGameFinished(response, true);
                                        // The player resigning loses, so the winner is set to the
                                        // other player number.
                                        if (appStorage.getGameListManager().lastGame.getPlayerNumber() == 1) {
                                            appStorage.getGameState().gameOverReason = appStorage.getGameState().player2Name;
                                            appStorage.getGameState().winnerTurnId = "2";
                                            appStorage.getGameState().winnerId = appStorage.getGameState().player2Id;
                                        } else {
                                            appStorage.getGameState().gameOverReason = appStorage.getGameState().player1Name;
                                            appStorage.getGameState().winnerTurnId = "1";
                                            appStorage.getGameState().winnerId = appStorage.getGameState().player1Id;
                                        }

                                        appStorage.getGameState().finishReason = GameSettings.GameEndReason.RESIGN.getLabel();
                                        // "F" marks the game as finished.
                                        appStorage.getGameState().gameStatus = "F";

                                        appStorage.getGameListManager().lastGame.myTurn = false;
                                        appStorage.getGameListManager().lastGame.winnerUid = appStorage.getGameListManager().lastGame.getCurrentPlayer().getLabel();
                                        appStorage.getItems().put(game.gameId, new ItemConfig(game.getCurrentPlayer().getId(), false, "won!", true, null, null, appStorage.getGameListManager().lastGame));

                                        finishGameTurn();
                                        break;
                                    } else {
                                        if (response.optString("msg").equalsIgnoreCase("Invalid user")) {
                                            showErrorDialog(R.string.d_message, response.optString("msg"));
                                        } else {
                                            session.setStatus(GameSettings.rejectCount);
                                            showErrorDialog(R.string.d_oops, response.optString("msg"));
                                        }
                                    }
                                } else {
                                    session.setStatus(GameSettings.errorCount);
                                    showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
                                }
                                break;
                            }
                        }
                    }

                } catch (Exception e) {
                    MainActivity.logError(e);
                }
                // This is reached after a caught exception too.
                dismissLoadingDialogOnUi();
            }
        });

        theThread.start();
    }

    /**
     * Toggles the board zoom between its two levels.
     */
    public void toggleZoom() {

        // update board object
        setDirection(getZoomLevel() == 1 ? 2 : 1);

        // The branch reads the level after setDirection. This branch scales from 2 down to that
        // level, and the other scales from 1 up to it. A pivot type of 1 is
        // Animation.RELATIVE_TO_SELF, so the pivots are fractions of the image's own size.
        if (getZoomLevel() == 1) {

            // shrink
            fadeAnim = new ScaleAnimation(Float.parseFloat("2.0"), getZoomLevel(),
                    Float.parseFloat("2.0"), getZoomLevel(), 1, getScaleFactor(), 1, getBoardFractionY());

            // enable scrolling
            if (!boardScrollLocked)
                boardScrollView.setScrollingEnabled(true);

        } else {
            // unshrink
            fadeAnim = new ScaleAnimation(Float.parseFloat("1.0"), getZoomLevel(),
                    Float.parseFloat("1.0"), getZoomLevel(), 1, getScaleFactor(), 1, getBoardFractionY());

            // no scrolling while zoomed in
            if (!boardScrollLocked)
                boardScrollView.setScrollingEnabled(false);

            // hide help balloon
            if (bottomDialog != null)
                bottomDialog.hide();
        }

        // Without fillAfter the image would snap back to its original scale when the animation
        // ends.
        fadeAnim.setDuration(500);
        fadeAnim.setFillEnabled(true);
        fadeAnim.setFillAfter(true);
        fadeAnim.setInterpolator(new AccelerateInterpolator());
        // The bitmap for the new level is swapped in only when the animation ends.
        fadeAnim.setAnimationListener(new BoardAnimationListener());
        boardImage2.startAnimation(fadeAnim);

        // Tile rectangles and tiles update at once, not after the animation.
        scaleTileRects(getZoomLevel());

        refreshTiles();
    }

    /**
     * Places the tiles of the last moves from the game data on the board.
     */
    public void restoreBoardState() {
        // This runs on the UI thread because it removes views from boardLayout.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshBoard2();

                // Any failure, such as a malformed entry, skips the rest of this block, including
                // the status, scroll and button updates.
                try {
                    JSONArray moveTiles = appStorage.getGameState().moveTiles;
                    if (moveTiles != null) {
                        TileLayout tileLayout = appStorage.getTileLayout();
                        for (int i = 0; i < moveTiles.length(); ++i) {
                            JSONArray tileList = moveTiles.getJSONArray(i);
                            for (int j = 0; j < tileList.length(); ++j) {
                                CharSequence letterItem = tileList.getString(j);
                                // positions 1 and 2 hold the cell indices, 3 the letter
                                String[] elements = letterItem.toString().split(",");
                                // For example, an entry "x,3,5,A" places A at row 3, column 5.
                                // Element 0 is not used.
                                int row = Integer.parseInt(elements[1]);
                                int col = Integer.parseInt(elements[2]);
                                TileView space = tileLayout.tiles[row][col];
                                if (space != null) {
                                    // Existing tile views are removed only when it is not this
                                    // player's turn.
                                    if (!appStorage.getGameState().isMyTurn) {
                                        boardLayout.removeView(space);
                                        space.releaseCache();
                                        tileLayout.tiles[row][col] = null;
                                    }
                                }

                                Tile tile = new Tile(elements[3].charAt(0), row, col, false, false);
                                BoardCell boardSpace = tileLayout.cells[row][col];
                                boardSpace.setTile(tile);
                                tileLayout.cells[row][col] = boardSpace;
                            }
                        }

                        // The second pass makes the restored tiles fixed ones. Tiles already fixed
                        // are redrawn with found cleared. Unfixed tiles without a view become
                        // fixed and found, so collectPlayedWord no longer counts them as new.
                        for (int i = 0; i < 15; ++i) {
                            for (int j = 0; j < 15; ++j) {
                                Tile tile = tileLayout.cells[i][j].getTile();
                                if (tile != null) {
                                    if (tile.horizontal) {
                                        if (tile.found == true) {
                                            tile.found = false;
                                        }
                                        refreshCellAt(i, j);
                                    } else if (tileLayout.tiles[i][j] == null) {
                                        tile.horizontal = true;
                                        tile.found = true;
                                        refreshCellAt(i, j);
                                    }
                                }
                            }
                        }
                    }

                    session.setStatus(GameSettings.rackTileCount);
                    scrollBoardDelayed();
                    updateButtonVisibility();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    public int getZoomLevel() {
        // Holds 1 or 2.
        return boardMode;
    }

}
