package com.garnera.dranenix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import app.model.GridCell;
import app.model.Tile;
import app.model.TileView;
import app.model.Tile2;
import app.model.ItemGroup;
import app.model.ItemList;
import app.model.ScoreTile;
import app.model.Game;
import app.model.GameState;
import app.model.PlayedWordList;
import app.model.ShareLinkBuilder;
import app.model.TileLayout;

import app.ui.BingoShareDialog;

import app.dictionary.Rack;
import app.dictionary.Dictionary;
import app.codec2.GameSettings;
import net.HttpClient;

/**
 * This activity is used for game board screen.
 */
public class GameBoardActivity  extends MainActivity implements View.OnLongClickListener {
    // these are shared between games
    public static float boardScale = 1;

    private Rack rack = null;
    private int boardMode = 1;
    public RelativeLayout boardLayout = null;
    public RelativeLayout rackLayout = null;
    public ImageView boardImage2 = null;
    private ImageView overlayImage = null;
    private ImageView musicIcon = null;
    public Vector<GridCell> placedTiles = null;
    private int busyFlag = 0;
    private int scoreValue = 0;
    private LinearLayout bottomBarLayout = null;
    private LinearLayout archivePanel = null;
    private LinearLayout hintPanel = null;
    private LinearLayout actionLayout = null;
    private LinearLayout boardControlsLayout = null;
    private LinearLayout lineLayout14 = null;
    private LinearLayout lineLayout15 = null;
    private LinearLayout archiveControls = null;
    private LinearLayout helpBar = null;
    private TextView leftLabel = null;
    private TextView nextLabel = null;
    private Vector<ScoreTile> rackTiles = null;
    private Vector<String> wordList = null;
    public int archiveIndex = 0;
    private BingoShareDialog bingoDialog = null;
    private String errorMessage = null;
    private String moveString = "";
    private AlertDialog.Builder passDialogBuilder = null;

    /**
     * {-1,-1} means no best cell has been found.
     */
    private int[] bestCell = new int[]{-1,-1};
    boolean gameLoaded = false;
    GameController gameController = null;

    /**
     * Orders cells by ascending column.
     */
    public class ColumnComparator implements Comparator<GridCell> {
        @Override
        public int compare(GridCell a, GridCell b) {
            return new Integer(a.getCol()).compareTo(new Integer(b.getCol()));
        }
    }

    /**
     * Orders cells by ascending row.
     */
    public class RowComparator implements Comparator<GridCell> {
        @Override
        public int compare(GridCell a, GridCell b) {
            return new Integer(a.getRow()).compareTo(new Integer(b.getRow()));
        }
    }

    /**
     * This method removes from the rack the tiles used by a word
     *
     * @param i - the index of the word
     */
    public void removeWordTilesFromRack(int i) {
        int j;
        int k;

        TileLayout bt = appStorage.getTileLayout();
        ItemList iList = appStorage.getPlayableWords().moves.get(i);
        // Each word tile removes at most one rack tile: a lower-case letter takes the first blank,
        // an upper-case one the first tile with that letter, scanning slots 0 to 7.
        for (j = 0; j < iList.getItems().size(); j++) {
            Tile2 wti = (Tile2) iList.getItems().get(j);
            for (k = 0; k < 8; k++) {
                TileView rtv = bt.rackTiles[k];
                if (rtv != null) {
                    if ((Character.isLowerCase(wti.letter) && rtv.blank) ||
                            (Character.isUpperCase(wti.letter) && wti.letter == rtv.letter)) {
                        // Clearing the slot keeps a later word tile with the same letter from
                        // matching this view again.
                        bt.rackTiles[k] = null;
                        rackLayout.removeView(rtv);
                        rtv.refreshCache();
                        break;
                    }
                }
            }
        }

    }

    /**
     * Computes the score of the tiles placed so far, or 0 when they do not form one line.
     *
     * @return the score
     */
    public int updateLiveScore() {

        GridCell cell = null;

        scoreValue = 0;
        if (placedTiles.size() > 0) {
            // Only the last non-null cell is scored. The loop stops there whether or not the
            // placement is contiguous, leaving 0 when it is not.
            for (int i = placedTiles.size() - 1; i >= 0; i--) {

                cell = placedTiles.get(i);
                if (cell != null) {

                    boolean isContiguous = isPlacementContiguous();
                    if (isContiguous) {
                        scoreValue = calculatePlacementScore(cell.getRow(), cell.getCol(),
                                cell.getLayer(), 0);
                    }
                    break;
                }
            }
        }
        return scoreValue;
    }

    /**
     * This method moves every board tile that is not on the rack back to the rack
     */
    public void redrawUnlockedTiles() {
        TileView tView = null;

        TileLayout bt = appStorage.getTileLayout();

        for (int j = 0; j < 15; j++) {
            for (int i = 0; i < 15; i++) {

                tView = bt.tiles[j][i];
                if (tView != null) {
                    if (!tView.onRack) {
                        moveTileToRack(tView.col, tView.row);
                    }
                }
            }
        }
    }

    /**
     * Draw the move selected in Move archive to board
     *
     * @param move
     */
    public void drawPlayedWord(int move) {
        int j;
        Tile2 w = null;

        // Does nothing when the archive entry at archiveIndex has no words or move is past its
        // last index.
        if (((PlayedWordList) appStorage.getMoveArchive().get(archiveIndex)).words.size() > 0 &&
                move < ((PlayedWordList) appStorage.getMoveArchive().get(archiveIndex)).words.size()) {
            ItemGroup iGrp = ((PlayedWordList) appStorage.getMoveArchive().get(archiveIndex)).words.get(move);
            for (j = 0; j < iGrp.items.size(); j++) {
                w = iGrp.items.get(j);
                placeLetterTile(w.letter, w.col, w.row, true);
            }
        }
    }

    public String createNewGameKey() {
        ShareLinkBuilder slb = new ShareLinkBuilder();
        return slb.buildWebsiteLink();
    }
    /**
     * This method sets the play and next buttons to their enabled or disabled look.
     */
    public void updatePlayButtons() {

        // Nothing changes until a dictionary is loaded.
        if (Dictionary.dictionary != null) {
            if (isValidPlacement()) {

                // Only the visible bar is restyled: the play button in helpBar or the next button
                // in archiveControls. With neither visible, nothing changes. All view updates are
                // posted to the UI thread.
                if (helpBar.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            overlayImage.setImageResource(R.xml.select_play_btn_green);
                            leftLabel.setTextColor(Color.parseColor("#25ae5f"));
                        }
                    });
                } else if (archiveControls.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            musicIcon.setImageResource(R.xml.select_play_next_green);
                            nextLabel.setTextColor(Color.parseColor("#25ae5f"));
                        }
                    });
                }
            }
            else {
                if (helpBar.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            overlayImage.setImageResource(R.xml.select_play_btn_red);
                            leftLabel.setTextColor(Color.parseColor("#ec8a8b"));
                        }
                    });
                } else if (archiveControls.getVisibility() == View.VISIBLE) {

                    // An invalid placement with no unconfirmed tile is not an error, so the next
                    // button returns to its neutral grey look.
                    if (hasUnconfirmedTile()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                musicIcon.setImageResource(R.xml.select_play_next_red);
                                nextLabel.setTextColor(Color.parseColor("#ec8a8b"));
                            }
                        });
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                musicIcon.setImageResource(R.xml.select_next_btn);
                                nextLabel.setTextColor(Color.parseColor("#69717e"));
                            }
                        });
                    }

                }
            }
        }
    }
    /**
     * Requests the game feed for the given game on a background thread
     *
     * @param g
     * @param showLoading whether to show the loading dialog first
     */
    public void sendMoveAsync(final Game g, final boolean showLoading) {

        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (showLoading) {
                    showLoadingDialog();
                }

                GameState gs = appStorage.getGameState();
                if (gs != null) {
                    gs.requestGameFeed(g, false, GameBoardActivity.class);

                }

                // Dismissed even when showLoading is false and whether or not a game state exists.
                dismissLoadingDialogOnUi();

            }
        })).start();
    }

    /**
     * This method redraws every board cell that holds a tile.
     */
    public void redrawPlacedTiles() {

        TileLayout tl = appStorage.getTileLayout();
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {

                if (tl.cells[i][j].getTile() != null) {
                    drawPlacedTile(i, j);
                }
            }
        }
    }
    /**
     * Asks the user to confirm passing the turn.
     */
    public void showPassTurnDialog() {
        runOnUiThread(new Thread() {
            public void run() {

                try {
                    passDialogBuilder = new AlertDialog.Builder(GameBoardActivity.this);
                    passDialogBuilder.setMessage(R.string.passtmsg)
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.pass_turn),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            // This dialog calls passTurn; showSkipTurnDialog shows
                                            // the same message but calls sendPassTurn.
                                            passTurn();
                                            dialog.cancel();
                                            // The builder field is cleared on either button.
                                            passDialogBuilder = null;
                                        }
                                    })
                            .setNegativeButton(getString(R.string.CANCEL),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            dialog.cancel();
                                            passDialogBuilder = null;
                                        }
                                    });

                    AlertDialog alert11 = passDialogBuilder.create();

                    alert11.show();
                } catch (Exception exr) {
                    // no Log here
                }
            }
        });
    }
    /**
     * Shows the controls that belong to the given move mode.
     *
     * @param mode
     */
    public void updateModeLayout(final GameSettings.MoveMode mode) {
        runOnUiThread(new Thread() {
            public void run() {


                switch (mode) {
                case MODE_PASS:
                    lineLayout15.setVisibility(View.GONE);
                    archiveControls.setVisibility(View.VISIBLE);
                    boardControlsLayout.setVisibility(View.GONE);
                    lineLayout14.setVisibility(View.VISIBLE);
                    break;
                case MODE_PLACE_ON_BOARD:
                    archivePanel.setVisibility(View.GONE);
                    hintPanel.setVisibility(View.VISIBLE);

                    // The help bar appears only while the game status is not F and it is this
                    // player's turn.
                    if (!appStorage.getGameState().gameStatus.equalsIgnoreCase("F")) {

                        if (appStorage.getGameState().isMyTurn) {

                            lineLayout15.setVisibility(View.GONE);
                            helpBar.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case MODE_PLACE_ON_RACK:

                    // Rack mode changes nothing while a tile is still unconfirmed.
                    if (!hasUnconfirmedTile()) {
                        archivePanel.setVisibility(View.VISIBLE);
                        hintPanel.setVisibility(View.GONE);

                        musicIcon.setImageResource(R.xml.select_next_btn);
                        nextLabel.setTextColor(Color
                                .parseColor("#69717e"));

                        if (!appStorage.getGameState().gameStatus.equalsIgnoreCase("F")) {

                            if (appStorage.getGameState().isMyTurn) {

                                // Against the robot, lineLayout15 stays hidden in SOLITAIRE mode;
                                // every other case shows it.
                                if ((appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN) ||
                                        (appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST)) {

                                    if (appStorage.getRobotSettings().getMode().equalsIgnoreCase("SOLITAIRE")) {
                                        lineLayout15.setVisibility(View.GONE);
                                    }
                                    else {
                                        lineLayout15.setVisibility(View.VISIBLE);
                                    }
                                }
                                else {
                                    lineLayout15.setVisibility(View.VISIBLE);
                                }
                                helpBar.setVisibility(View.GONE);
                            }
                        }
                        // The shown score is reset to 0 on return to the rack.
                        showMoveScore(0);
                    }
                    break;
                default:
                    break;
                }
            }
        });
    }

    public void refreshBoardAfterMove() {

        runOnUiThread(new Thread() {
            public void run() {

                try {
                    // The board image is redrawn before the tile views are cleared and rebuilt by
                    // refreshBoard2; any exception silently skips the remaining steps.
                    boardImage2.invalidate();
                    drawBoard(getZoomLevel());
                    clearBoardViews();
                    refreshBoard2();

                } catch (Exception ignored) {
                    // no log here
                }
            }
        });
    }

    public void showSkipTurnDialog() {
        runOnUiThread(new Thread() {
            public void run() {

                try {
                    passDialogBuilder = new AlertDialog.Builder(GameBoardActivity.this);
                    passDialogBuilder.setMessage(R.string.passtmsg)
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.pass_turn),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int id) {
                                            sendPassTurn();
                                            dialog.cancel();
                                            passDialogBuilder = null;
                                        }
                                    })
                            .setNegativeButton(getString(R.string.CANCEL),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int id) {
                                            dialog.cancel();
                                            passDialogBuilder = null;
                                        }
                                    });

                    AlertDialog alert11 = passDialogBuilder.create();

                    alert11.show();
                } catch (Exception exr) {
                    // no Log here
                }
            }
        });
    }

    public void refreshPendingWord() {

        // collectPlayedWord yields null when there is nothing to report; otherwise the board is
        // rebuilt before the message is shown.
        errorMessage = collectPlayedWord();
        if (errorMessage != null) {
            refreshBoard2();
            reportError();
        }
    }

    /**
     * Removes all tile views from the board.
     */
    public void clearBoardViews() {
        TileView tView = null;

        if (appStorage.getTileLayout() == null) {
            return;
        }


        int i, j;

        for (i = 0; i < 15; i++) {
            for (j = 0; j < 15; j++) {

                // Both the cell's tile model and the tile view are cleared, so later scans of
                // cells and tiles see an empty board.
                if (appStorage.getTileLayout().cells[i][j].getTile() != null) {
                    appStorage.getTileLayout().cells[i][j].setTile(null);
                }
                tView = appStorage.getTileLayout().tiles[i][j];

                if (tView != null) {
                    boardLayout.removeView(tView);
                    // The cache is released only after the view is detached from boardLayout.
                    tView.releaseCache();
                    appStorage.getTileLayout().tiles[i][j] = null;
                }
            }
        }
    }


    /**
     * Submit move to server
     */
    public void submitMove() {
        (new Thread(new Runnable() {

            @Override
            public void run() {
                showLoadingDialog();
                // buildMoveArray shows its own error dialog and returns null; then nothing is
                // posted, but the loading dialog is still dismissed.
                JSONArray moveArr = buildMoveArray();
                if (moveArr != null) {
                    try {

                        byte count = 0;
                        GameState gs = appStorage.getGameState();
                        // Without a game holder nothing is sent.
                        if (appStorage.getGameHolder() != null) {
                            JSONObject json = null;
                            JSONObject nvPairs = new JSONObject();

                            Game game = appStorage.getGameHolder().game;
                            // When the holder has no game, the game id and player id fall back to
                            // the stored game state.
                            nvPairs.put("gid", game != null ? game.gameId
                                    : gs.gameId);
                            nvPairs.put("pid",
                                    game != null ? game.getPidForUid(game.getMyGuid())
                                            : gs.lastPlayerId);
                            nvPairs.put("action", "move");
                            nvPairs.put("uuid", GameSettings.deviceUuid);
                            nvPairs.put("guid", GameSettings.userGuid);
                            nvPairs.put("uid", GameSettings.userGuid);
                            nvPairs.put("move", moveArr);
                            nvPairs.put("channel", "wdsr");
                            // up to three attempts
                            do {
                                json = HttpClient.postJson("https://api.boardgame.example/api/game?", nvPairs
                                );
                            } while (++count < 3 && (json == null));

                            // Called even when all three attempts returned null; count is
                            // pre-incremented, so the loop posts at most three times and stops at
                            // the first non-null reply.
                            handleServerResponse(json);

                        }
                    } catch (Exception exc) {
                        // An exception skips handleServerResponse but not the dismissal below.
                        logError(exc);
                    }
                }
                dismissLoadingDialogOnUi();
            }

        })).start();
    }

    public void showBingoDialog(String count, String userName) {

        bingoDialog = new BingoShareDialog(this, getString(R.string.played_bingo), count,
                userName, userSession.getProfile());

        // handle callback when dismissed
        bingoDialog.setOnDismissListener(new BingoShareDialog.OnDismissListener() {
            @Override
            public void onDismiss() {

                bingoDialog = null;

            }
        });
        bingoDialog.show();
    }

    /**
     * This method stores the given message and shows it.
     *
     * @param msg
     */
    public void setPendingWord(String msg) {
        // A null message is ignored and leaves the stored one in place.
        if (msg != null) {
            errorMessage = msg;
            reportErrorOnUi();

        }
    }
    /**
     * Removes all tile views from the rack.
     */
    public void clearRackViews() {
        TileView tView = null;

        if (appStorage.getTileLayout() != null) {
            try {
                for (int i = 0; i < 8; i++) {

                    tView = appStorage.getTileLayout().rackTiles[i];

                    if (tView != null) {
                        rackLayout.removeView(tView);
                        appStorage.getTileLayout().rackTiles[i] = null;
                        tView.releaseCache();
                    }
                }
            } catch (Exception exc) {
                logError(exc);
            }
        }
        // placedTiles is cleared even when there is no tile layout or removing a view threw.
        placedTiles.clear();
    }

    /**
     * Builds the move from the tiles placed on the board, or shows an error and returns null.
     *
     * @return the move, or null
     */
    public JSONArray buildMoveArray() {
        moveString = "";
        // This local list shadows the field placedTiles, so the field is neither read nor changed
        // here; the local errorMessage below likewise hides the field of that name.
        Vector<Tile> placedTiles = new Vector<Tile>();
        TileLayout bt = appStorage.getTileLayout();
        JSONArray moveArr = new JSONArray();

        int i, j;
        StringBuilder str = null;
        // Stays true unless a tile with the horizontal flag set covers the centre cell (7,7); the
        // checks below treat true as the opening move.
        boolean isNotInCenter = true;

        boolean errorFound = false;
        String errorMessage = null;
        // Set when a move tile, one with the horizontal flag clear, covers the centre cell (7,7).
        boolean oneNotInCenter = false;

        for (i = 0; i < 15; i++) {
            for (j = 0; j < 15; j++) {
                str = new StringBuilder();

                Tile t = bt.cells[i][j].getTile();

                if (t != null) {

                    // Only tiles with the horizontal flag clear go into the move; the others are
                    // looked at solely for the centre cell.
                    if (!t.horizontal) {
                        if (!oneNotInCenter) {

                            if (t.column == 7 && t.row == 7) {

                                oneNotInCenter = true;
                            }
                        }

                        placedTiles.add(t);
                        // Each entry reads column,row,letter. A blank is sent as the lower-case
                        // form of its originalLetter, so a blank standing for E on the centre
                        // gives 7,7,e.
                        str.append(t.column).append(",").append(t.row).append(",").
                                append(t.blank ? Character
                                        .toLowerCase(t.originalLetter) : t.letter);
                        moveString += (t.blank ? Character
                                .toLowerCase(t.originalLetter) : t.letter);

                        moveArr.put(str);

                    } else {
                        if (isNotInCenter) {
                            if (t.column == 7 && t.row == 7) {
                                isNotInCenter = false;
                            }
                        }
                    }
                }
            }
        }

        // The sort order decides which tile is elementAt(0), where the run count starts; the
        // column branch re-sorts with ColumnOrder before using it.
        Collections.sort(placedTiles, appStorage.getPlacementChecker().new RowOrder());

        boolean isHorizontalPlacement = appStorage.getPlacementChecker().isHorizontal(placedTiles);
        boolean isVerticalPlacement = appStorage.getPlacementChecker().isVertical(placedTiles);

        // number of new tiles in an unbroken line from the first one
        j = 1;
        // Walks from the first tile until an empty cell, counting only tiles with the horizontal
        // flag clear; tiles with it set bridge gaps but add nothing. Example: move tiles at
        // indexes 3, 4 and 6 with a flagged tile at 5 give j = 3, matching a size of 3. With cell
        // 5 empty, the walk stops at j = 2 and the move fails the same-line check.
        try {
            if (isHorizontalPlacement) {

                Tile first = placedTiles.elementAt(0);

                for (i = first.row + 1; i < 15; i++) {

                    Tile t = bt.cells[first.column][i].getTile();
                    if (t == null) {
                        break;
                    }
                    if (!t.horizontal) {

                        j++;
                    }
                }

            } else if (isVerticalPlacement) {

                Collections.sort(placedTiles, appStorage.getPlacementChecker().new ColumnOrder());

                Tile first = placedTiles.elementAt(0);
                for (i = first.column + 1; i < 15; i++) {

                    Tile t = bt.cells[i][first.row].getTile();
                    if (t == null) {
                        break;
                    }
                    if (!t.horizontal) {

                        j++;
                    }
                }
            }
        } catch (Exception exc) {
            // keep the count reached so far
        }
        // True only when every move tile lies in that one unbroken run.
        boolean isSameRowOrCol = (j == placedTiles.size());

        boolean adjacent = hasAdjacentTile(placedTiles);

        // Opening-move rules: at least two tiles, one of them on the centre cell. With no move
        // tiles at all the message is no_tiles_placed.
        if (placedTiles.size() != 0) {
            if (isNotInCenter) {
                if (placedTiles.size() < 2) {
                    errorFound = true;
                    errorMessage = getString(R.string.use_two_tiles) + ".";
                } else {
                    if (!oneNotInCenter) {
                        errorFound = true;
                        errorMessage = getString(R.string.first_word) + ".";
                    }
                }
            }
        } else {
            errorFound = true;
            errorMessage = getString(R.string.no_tiles_placed) + ".";

        }

        boolean showError = true;
        final GameState gs = appStorage.getGameState();
        if (!errorFound) {
            if (!isSameRowOrCol) {
                errorMessage = getString(R.string.same_axis) + ".";
            } else {
                // Touching a tile already on the board is demanded only when a flagged tile covers
                // the centre.
                if (!adjacent) {
                    if (!isNotInCenter) {

                        errorMessage = getString(R.string.touch_letter_on_board) + ".";
                    } else {
                        showError = false;
                    }
                } else {
                    if (!gs.isMyTurn) {
                        errorMessage = getString(R.string.not_your_turn) + ".";
                    } else if ((gs.gameStatus
                            .equalsIgnoreCase("F"))) {
                        errorMessage = getString(R.string.game_not_in_progress) + ".";
                    } else {
                        showError = false;

                    }
                }
            }
        }

        // On any error the dialog is shown here and null is returned, so callers only need to
        // check for null.
        if (showError) {
            showErrorDialog(R.string.d_oops, errorMessage);
            moveArr = null;
        }
        return moveArr;
    }
    /**
     * Shows the tutorial when a best cell was found, else clears the rack tile views
     */
    public void updatePlacementState(){
        findBestCell();
        // -1 in either coordinate means findBestCell found no cell.
        if (bestCell[0] != -1 && bestCell[1] != -1) {
            showTutorial();
        }
        else if (rackTiles != null) {
            clearTileViews();
        }
    }

    public void setPlacementLocked(boolean locked){
        gameLoaded = locked;
    }

    public byte parseBonusCode(String bStr) {
        // Matching ignores case, so 3l gives 6 like 3L. Word bonuses 2w to 5w map to 1 to 4,
        // letter bonuses 2L to 5L to 5 to 8, and any other string to 0; bStr must not be null.
        if (bStr.equalsIgnoreCase("2w")) {
            return 1;
        } else if (bStr.equalsIgnoreCase("3w")) {
            return 2;
        } else if (bStr.equalsIgnoreCase("4w")) {
            return 3;
        } else if (bStr.equalsIgnoreCase("5w")) {
            return 4;
        } else if (bStr.equalsIgnoreCase("2L")) {
            return 5;
        } else if (bStr.equalsIgnoreCase("3L")) {
            return 6;
        } else if (bStr.equalsIgnoreCase("4L")) {
            return 7;
        } else if (bStr.equalsIgnoreCase("5L")) {
            return 8;
        }

        return 0;
    }

    /**
     * Checks whether the placed tiles form one unbroken line in a row or a column.
     *
     * @return true when they do
     */
    public boolean isPlacementContiguous() {
        boolean placementOkay = true;
        // Sorting a copy leaves the order of the placedTiles field unchanged.
        Vector<GridCell> gCells = new Vector<>();
        for (int i = 0; i < placedTiles.size(); i++) {

            gCells.add(placedTiles.get(i));
        }

        // First try a single row. Sorted by column, every tile must share the first tile's row and
        // have a tile, new or existing, in the previous column. Example: new tiles at columns 2, 3
        // and 5 of one row pass only if column 4 already holds a tile.
        Collections.sort(gCells, new ColumnComparator());
        int prevCol = 0;
        int prevRow = 0;

        boolean first = true;
        for (int j = 0; j < gCells.size(); j++) {
            GridCell gc = gCells.get(j);

            if (first) {
                prevRow = gc.getRow();
                // the first tile must have a tile on its right unless it is alone
                if ((gc.getCol() + 1) < 15
                        && appStorage.getTileLayout().cells[gc.getRow()][gc.getCol() + 1].getTile() == null
                        && gCells.size() > 1) {
                    placementOkay = false;
                    break;
                }
                first = false;
            } else if (prevRow != gc.getRow() || ((gc.getCol() - 1) > -1
                    && appStorage.getTileLayout().cells[gc.getRow()][gc.getCol() - 1].getTile() == null)) {
                // not next to anything
                placementOkay = false;
                break;
            }
        }

        // If the row test fails, the same test runs down a single column sorted by row, and any
        // failure there returns false at once.
        if (!placementOkay) {

            Collections.sort(gCells, new RowComparator());

            boolean firstY = true;
            for (int k = 0; k < gCells.size(); k++) {
                GridCell gc = gCells.get(k);
                if (firstY) {
                    prevCol = gc.getCol();
                    // the first tile must have a tile below it unless it is alone
                    if ((gc.getRow() + 1) < 15
                            && appStorage.getTileLayout().cells[gc.getRow() + 1][gc.getCol()].getTile() == null
                            && gCells.size() > 1) {
                        return false;
                    }

                    firstY = false;

                } else if (prevCol != gc.getCol() || ((gc.getRow() - 1) > -1
                        && appStorage.getTileLayout().cells[gc.getRow() - 1][gc.getCol()].getTile() == null)) {
                    // not next to anything
                    return false;
                }
            }
            placementOkay = true;
        }

        // An empty list or a lone tile passes.
        return placementOkay;
    }

}
