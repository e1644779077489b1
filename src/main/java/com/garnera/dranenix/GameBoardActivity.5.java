package com.garnera.dranenix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenix.models.LockableScrollView;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import app.model.BoardCell;
import app.model.GameSession;
import app.model.PlayedWordList;
import app.model.GameData;
import app.model.Game;
import app.model.RackStore;
import app.model.GameState;

import app.ui.TipPopup;
import app.ui.ResignGameOverDialog;
import app.ui.TcpClient;
import app.ui.ReviewPrompt;

import app.dictionary.Dictionary;
import app.dictionary.Rack;

import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.codec2.GameSettings.DictionaryState;
import app.codec2.GameSettings.DictionaryType;
import app.codec2.GameSettings.SyncTarget;

public class GameBoardActivity extends MainActivity implements View.OnLongClickListener {

    public static float        boardScale     = 1.0f;
    TcpClient gameState;
    private Vector<String> menuItems;
    private Rack leftBoardView = null;
    private Rack rightRack = null;
    public  GameSession gameType = null;
    private TextView               hiddenTitleView           = null, scoreLabelView = null, lastMoveText = null;
    private int                    boardMode2                = 0;
    public  RelativeLayout         boardLayout               = null, rackLayout = null, boardContainer = null,
            headerLayout          = null;
    public  RelativeLayout boardOuterLayout = null, boardRowLayout = null, overlayLayout = null;
    public  RelativeLayout rackLayout2 = null;
    public  ViewGroup              rootLayout                = null;
    public  ImageView              boardImage2               = null, cancelButton = null;
    public  TextView descriptionHeading = null;
    private ImageView     chatButton           = null, backIcon = null;
    private ImageView hintIcon    = null, overlayImage = null;
    private ImageView archiveForwardButton = null, archiveBackButton = null;
    private Bitmap                 centerBitmap              = null;
    public  Bitmap                 boardBitmap2              = null, boardBitmapAlt = null;
    private Paint                  boardPaint                = null;
    private Canvas                 boardCanvas               = null, boardCanvasAlt = null;
    /**
     * Turns on bitmap filtering for every draw through the board canvases.
     */
    private PaintFlagsDrawFilter   drawFilter                = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    private int                    busyFlag                  = 0;
    private LinearLayout           infoBar                   = null, actionBar = null, actionColumnOne = null,
            actionColumnTwo        = null, actionColumnThree = null, actionColumnFour = null, lineLayout7 = null,
            adTabLayout            = null, bottomBarLayout = null, archivePanel = null, hintPanel = null,
            actionLayout           = null,
            boardControlsLayout    = null, lineLayout14 = null, lineLayout15 = null, archiveControls = null,
            helpBar                = null, lineLayout18 = null, boardRow = null;
    private LockableScrollView     boardScrollView           = null;
    private RackStore            rackStore                 = null;
    private ReviewPrompt           analysisDialog            = null;
    private TipPopup               feedbackPopup             = null;
    int                            hintCount                 = 0;
    int                            moveCount                 = 0;
    JSONObject analysisMoves = null;
    JSONArray               movedTiles                = null;
    private AlertDialog.Builder    menuBuilder               = null;
    private AlertDialog            menuDialog                = null;
    private AlertDialog.Builder    alertBuilder              = null;
    private ResignGameOverDialog matchInfo       = null;
    private boolean                boardReady                = false;
    DictionaryDialog dictionaryDialog  = null;
    SwapDialog swapDialog        = null;
    StatsDialog statsDialog       = null;

    /**
     * The item list changes with game status, so "which" does not map to a fixed action. While the
     * game is open the order is two-letter words, dictionary, resign, tiles remaining, board
     * settings. Once it is finished ("F"), resign is dropped and every later item moves up by one.
     */
    private void showGameMenu() {
        menuBuilder = new AlertDialog.Builder(this);
        menuItems = new Vector<>();
        menuItems.addElement(getString(R.string.two_letter_words));
        menuItems.addElement(getString(R.string.just_dictionary));
        // Resign is offered only while the game is not finished
        if (!appStorage.getLiveGame().gameStatus.equalsIgnoreCase("F")) {
            menuItems.addElement(getString(R.string.resign_game));
        }
        menuItems.addElement(getString(R.string.tiles_remaining));
        menuItems.addElement(getString(R.string.board_settings));
        CharSequence[] sequences = menuItems.toArray(new CharSequence[menuItems.size()]);
        menuBuilder.setItems(sequences, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        showTwoLetterDialog();
                        break;
                    case 1:
                        showJustDictionary();
                        break;
                    // Index 2 is resign only while the game is open; after it finishes, this slot
                    // holds tiles remaining.
                    case 2:
                        if (!appStorage.getLiveGame().gameStatus.equalsIgnoreCase("F")) {
                            confirmResign();
                            logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_RESIGN_BUTTON.name());
                        } else {
                            showTileCountDialog();
                        }
                        break;
                    case 3:
                        if (!appStorage.getLiveGame().gameStatus.equalsIgnoreCase("F")) {
                            showTileCountDialog();
                        } else {
                            showBoardSettings();
                        }
                        break;
                    // Index 4 exists only while resign is listed, so a finished game never reaches
                    // this case.
                    case 4:
                        if (!appStorage.getLiveGame().gameStatus.equalsIgnoreCase("F")) {
                            showBoardSettings();
                        }
                        break;
                }
            }
        });
        menuDialog = menuBuilder.create();
        // Drops the list and builder so the next showGameMenu call builds them again from the
        // current game status.
        menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (menuItems != null) {
                    menuItems.removeAllElements();
                    menuItems = null;
                }
                menuBuilder = null;
            }
        });
        menuDialog.show();
    }

    /**
     * Returns nothing; the bitmap side is 16 one-pixel lines plus 15 cells of h pixels. For
     * example, h = 40 gives 16 + 600 = 616. initFlag true creates the board cells and fills
     * boardBitmap2; false only moves the existing cells and fills boardBitmapAlt.
     */
    private void rebuildBoardBitmaps(int h, boolean initFlag) {
        int y, spaceLen;
        int widthValue = 16;
        spaceLen = 1;
        // 15 cells plus 16 one-pixel grid lines
        y = widthValue + (h * 15);
        buildBoardBitmap(y, h, spaceLen, initFlag);
    }

    private void showGameDialog() {
        // Only one dialog at a time; clearing matchInfo on dismiss allows it to be opened again.
        if (matchInfo == null) {
            final int CN = gameType.getMode();
            matchInfo = new ResignGameOverDialog(this, CN, true);
            matchInfo.setDismissListener(new ResignGameOverDialog.DismissListener() {
                @Override
                public void onDismiss() {
                    matchInfo = null;
                }
            });
            matchInfo.show();
        }
    }

    /**
     * Runs the analysis exchange for an archived game over one TcpClient. The first message opens
     * the exchange with a GBOARD request. The gamefeed reply defines the moves. Each GAMEANALIZER
     * reply fills one move, then the next move is requested. After the last move, the socket is
     * closed and the archived view is shown. Any exception disconnects and dismisses the loading
     * dialog.
     */
    private void startSocketThread() {
        // hintCount is both the handshake flag and the 1-based number of the move being analysed,
        // so it must restart at 0.
        hintCount = 0;
        Thread postThread = new Thread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog();
                // The listener is attached only when the client is first created; a later call
                // reuses the existing client and its listener.
                if (gameState == null) gameState = new TcpClient(new TcpClient.MessageListener() {
                    @Override
                    public void onMessage(String message) {
                        try {
                            // A null message means the connection was lost, so the exchange ends
                            // with the network error.
                            if (message == null) {
                                if (gameState != null) gameState.disconnect();
                                showErrorDialog(0, getString(R.string.network_err_msg));
                                dismissLoadingDialogOnUi();
                                return;
                            }
                            if (hintCount == 0) {
                                hintCount++;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        final Game game = appStorage.getAccount().currentGame;

                                        String message = "GBOARD " + GameSettings.userName + " " + GameSettings.dictionaryName + " wdsr " + game.gameId + " " + game.getPidForUid(game.getMyGuid());
                                        if (gameState != null) {
                                            // Every outgoing message is terminated with a NUL
                                            // character.
                                            gameState.send(message + '\0');
                                        }
                                    }
                                }).start();
                            } else {
                                JSONObject obj = new JSONObject(message);
                                if (obj.optString("check").equalsIgnoreCase("success")) {
                                    String act = obj.optString("action");
                                    if (act.equalsIgnoreCase(TcpClient.ChannelType.gamefeed.name())) {
                                        JSONObject wdsr = obj.optJSONObject("data");
                                        JSONObject boardObj = wdsr.optJSONObject("wdsr");
                                        JSONObject gameDataObj = boardObj.optJSONObject("boarddata");
                                        JSONArray rackArr = gameDataObj.optJSONArray("rackinfo");
                                        JSONArray rounds = gameDataObj.optJSONArray("wordsplayed");
                                        JSONObject roundsObj = new JSONObject();
                                        int i;
                                        //Loop through rounds
                                        for (i = 0; i < rounds.length(); i++) {
                                            JSONArray thisRound = rounds.optJSONArray(i);
                                            String word = null;
                                            String p = null;
                                            String mode = null;
                                            int score = 0;
                                            if (thisRound != null) {
                                                for (int j = 0; j < thisRound.length(); j++) {
                                                    String thisWord = thisRound.optString(j);
                                                    String[] words = thisWord.split(",");
                                                    if (j == 0) {
                                                        word = words[1];
                                                        p = words[0];
                                                        mode = words[3];
                                                    }
                                                    score += Integer.parseInt(words[2]);
                                                }
                                            }
                                            String wordValue = "" + (i + 1) + "," + "p" + p + "," + word + "," + score + "," + mode;
                                            roundsObj.put("x" + (i + 1), wordValue);
                                        }
                                        // "cnt" holds the round count as a string next to the
                                        // "x1".."xN" entries.
                                        roundsObj.put("cnt", "" + rounds.length());

                                        GameData currentStage = new GameData();

                                        JSONObject raw = new JSONObject();
                                        // Rack entries are stored as "mt1".."mtN", in the same
                                        // order as the rounds.
                                        for (i = 0; i < rackArr.length(); i++) {
                                            raw.put("mt" + (i + 1), rackArr.optString(i));
                                        }
                                        currentStage.loadMessages(raw);
                                        currentStage.loadRecords(roundsObj);
                                        currentStage.loadRounds(appStorage.getLiveGame().moveRecords);
                                        currentStage.setPrefix(appStorage.getLiveGame().localPlayerId);
                                        appStorage.setCurrentStage(currentStage);

                                        // One analysis request is made per rack entry. The loop
                                        // below reads rounds at the same index, so rounds needs an
                                        // array for every rack entry; otherwise the exception ends
                                        // the exchange in the catch below.
                                        moveCount = rackArr.length();
                                        analysisMoves = new JSONObject();
                                        movedTiles = new JSONArray();
                                        for (int x = 0; x < rackArr.length(); x++) {
                                            String rrack = rackArr.optString(x);
                                            JSONArray thisRound = rounds.optJSONArray(x);
                                            String word = "";
                                            String player = "";
                                            int score = 0;
                                            for (int y = 0; y < thisRound.length(); y++) {
                                                String[] thisWord = thisRound.optString(y).split(",");
                                                if (y == 0) {
                                                    word = thisWord[1];
                                                    player = thisWord[0];
                                                }

                                                int current_score = Integer.parseInt(thisWord[2]);
                                                score += current_score;
                                            }
                                            JSONObject thisMove = new JSONObject();
                                            thisMove.put("rack", rrack);
                                            thisMove.put("word", word);
                                            thisMove.put("score", "" + score);
                                            thisMove.put("played", player);
                                            // Moves are keyed "1".."N" so that hintCount can look
                                            // up the move being analysed.
                                            analysisMoves.put("" + (x + 1), thisMove);
                                            movedTiles = gameDataObj.optJSONArray("movetiles");
                                        }

                                    } else if (act.equalsIgnoreCase(TcpClient.ChannelType.GAMEANALIZER.name())) {
                                        JSONArray moveSet = obj.optJSONArray("moveset");
                                        // The reply belongs to move hintCount; storing it and then
                                        // incrementing moves on to the next request.
                                        JSONObject thisMove = analysisMoves.optJSONObject("" + hintCount);
                                        thisMove.put("moveset", moveSet);
                                        hintCount++;
                                    }
                                    // Right after gamefeed, hintCount is 1, so move 1 is requested
                                    // first. With an empty rack array (moveCount 0), no request is
                                    // sent and the code goes straight to the finish branch.
                                    if (hintCount <= moveCount) {
                                        // Request the analysis of the next move, with the tiles placed before it
                                        JSONObject jdata = new JSONObject();
                                        // A limit of -1 is sent for every request.
                                        jdata.put("limit", -1);
                                        jdata.put("dic", appStorage.getLiveGame().dictionary);
                                        JSONArray bs = new JSONArray();

                                        // The board for move k holds the tiles of moves 1..k-1, so
                                        // it is empty for move 1. For move 3, for example, it
                                        // holds movetiles entries 0 and 1. Fields 1 to 3 of each
                                        // tile string are sent.
                                        for (int m1 = 0; m1 < hintCount - 1; m1++) {
                                            JSONArray thisRound = movedTiles.optJSONArray(m1);
                                            if (thisRound != null) {
                                                for (int m2 = 0; m2 < thisRound.length(); m2++) {
                                                    String[] thisWord = thisRound.optString(m2).split(",");
                                                    bs.put( "" + thisWord[1] + "," + thisWord[2] + "," + thisWord[3]);
                                                }
                                            }
                                        }

                                        jdata.put("boardset", bs);
                                        jdata.put("rack", analysisMoves.optJSONObject("" + hintCount).optString("rack"));
                                        final String message1 = "GAMEANALIZER" + " " + jdata;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (gameState != null) {
                                                    gameState.send(message1 + '\0');
                                                }
                                            }
                                        }).start();
                                    } else {
                                        if (gameState != null) {
                                            gameState.disconnect();
                                        }
                                        if(analysisMoves != null) {
                                            // Analysed moves are queued in order from "1",
                                            // stopping at the first missing key.
                                            int m2 = 1;
                                            JSONObject thisRound = analysisMoves.optJSONObject("" + m2);
                                            while(thisRound != null && !thisRound.equals("") && thisRound != null) {
                                                JSONArray ml = thisRound.optJSONArray("moveset");
                                                appStorage.getPendingTasks().add(new PlayedWordList(GameBoardActivity.this, ml));
                                                m2++;
                                                thisRound = analysisMoves.optJSONObject("" + m2);
                                            }
                                        }
                                        setTabWidths(true);
                                        showArchivedGame();
                                        dismissLoadingDialogOnUi();
                                    }
                                } else {
                                    // A reply without "check" equal to "success" ends the exchange
                                    // without an error dialog.
                                    if (gameState != null) {
                                        gameState.disconnect();
                                    }
                                    dismissLoadingDialogOnUi();
                                }
                            }
                        } catch (Exception e) {
                            if (gameState != null) {
                                gameState.disconnect();
                            }
                            dismissLoadingDialogOnUi();
                            e.printStackTrace();
                        }
                    }
                });
                gameState.listen();
            }
        });
        postThread.start();
    }

    private void releaseViews() {
        hiddenTitleView = null;
        scoreLabelView = null;
        lastMoveText = null;
        boardLayout = null;
        rackLayout = null;
        boardContainer = null;
        headerLayout = null;
        boardOuterLayout = null;
        boardRowLayout = null;
        overlayLayout = null;
        rootLayout = null;
        boardImage2 = null;
        chatButton = null;
        backIcon = null;
        lineLayout18 = null;
        hintIcon = null;
        archivePanel = null;
        lineLayout15 = null;
        boardControlsLayout = null;
        helpBar = null;
        hintPanel = null;
        lineLayout14 = null;
        archiveControls = null;
        actionLayout = null;
        archiveForwardButton = null;
        archiveBackButton = null;
        infoBar = null;
        actionColumnOne = null;
        actionColumnTwo = null;
        actionColumnThree = null;
        actionColumnFour = null;
        lineLayout7 = null;
        adTabLayout = null;
        boardScrollView = null;
        descriptionHeading = null;
        actionBar = null;
        rackLayout2 = null;
        cancelButton = null;
        bottomBarLayout = null;

        // The rack store is released together with the view references.
        if (rackStore != null) rackStore.release();
    }

    private void showFeedbackPopup() {
        runOnUiThread(new Thread() {

            @Override
            public void run() {
                try {
                    feedbackPopup = new TipPopup(GameBoardActivity.this);
                    feedbackPopup.setOnDismissListener(new TipPopup.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            scrollToBottom();
                        }
                    });
                    feedbackPopup.show(rootLayout);
                } catch (Exception e) {
                    logError(e);
                }
            }
        });

    }

    /**
     * Both bitmaps are square, bmw by bmw, scaled from centerBitmap. The old bitmap is recycled
     * before the new one is created.
     */
    private void buildBoardBitmap(int bmw, int bmh, int space, boolean mode) {
        if (mode) {
            if (boardBitmap2 != null) {
                boardBitmap2.recycle();
                boardBitmap2 = null;
            }
            boardBitmap2 = Bitmap.createScaledBitmap(centerBitmap, bmw, bmw, false);
            boardCanvas = new Canvas(boardBitmap2);
            boardCanvas.setDrawFilter(drawFilter);
            drawBoardGrid(bmw, bmh, space, mode, boardCanvas);
        } else {
            try {
                if (boardBitmapAlt != null) {
                    boardBitmapAlt.recycle();
                    boardBitmapAlt = null;
                }
                boardBitmapAlt = Bitmap.createScaledBitmap(centerBitmap, bmw, bmw, false);
                boardCanvasAlt = new Canvas(boardBitmapAlt);
                boardCanvasAlt.setDrawFilter(drawFilter);
                drawBoardGrid(bmw, bmh, space, mode, boardCanvasAlt);
            } catch (OutOfMemoryError e) {
                logError(e);
            } catch (Throwable e) {
                logError(e);
            }
        }
    }

    private void refreshGameState() {
        try {
            final GameState gameState = appStorage.getLiveGame();
            // Only a finished game is processed here.
            if (gameState != null && gameState.gameStatus.equalsIgnoreCase("F")) {
                // Replace the winner's turn number by that player's id
                gameState.winnerTurnId = gameState.winnerId;
                if (gameState.winnerId.equalsIgnoreCase("1")) {
                    gameState.winnerId = gameState.player1Id;
                } else if (gameState.winnerId.equalsIgnoreCase("2")) {
                    gameState.winnerId = gameState.player2Id;
                } else if (gameState.winnerId.equalsIgnoreCase("3")) {
                    gameState.winnerId = gameState.player3Id;
                } else if (gameState.winnerId.equalsIgnoreCase("4")) {
                    gameState.winnerId = gameState.player4Id;
                }
                String l = gameState.getLocalPlayerNumber();
                String w = appStorage.getAccount().currentGame.getPidForUid(appStorage.getAccount().currentGame.getMyGuid());
                // Throws on a non-numeric player id
                Integer.parseInt(w);
                appStorage.getLiveGame().stateChanged = true;
                refreshTurnState();
                // The review prompt appears only when the local player number matches this
                // account's player id, usage is under 12, and the device is not large.
                if (l.equalsIgnoreCase(w) && Analytics.getUsageCount() < 12 && !Analytics.isLargeDevice()) {
                    if (analysisDialog == null) analysisDialog = new ReviewPrompt(this);

                    analysisDialog.showRewardDialog();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void prepareMenuBuilder() {
        menuBuilder = new AlertDialog.Builder(this);
        menuItems = new Vector<>();
        throw null;
    }

    /**
     * Joins the first character of each comma-separated part; "CAT,DOG" gives "CD". An empty part,
     * or an empty input, makes charAt(0) throw.
     */
    private String abbreviateWords(String thisWord) {
        String[] thisWords = thisWord.split(",");
        String word = "";
        for (int i = 0; i < thisWords.length; i++) {
            word += thisWords[i].charAt(0);
        }
        return word;
    }

    /**
     * Paints the grey grid lines over the bitmap and records each cell's bounds. Cell (i, j)
     * starts at x = (j+1)*space + j*bmh and y = (i+1)*space + i*bmh, and is bmh wide and high.
     * With space 1 and bmh 40, cell (0,0) spans 1..41 and cell (0,1) spans 42..82.
     */
    private void drawBoardGrid(int bmw, int bmh, int space, boolean grid, Canvas bitmapCanvas) {
        boardPaint.setARGB(255, 203, 201, 201);
        int top, bottom, seek = 0, left, right;
        top = 0;
        bottom = 0;
        // Each row first draws the horizontal line above it, then the left border, then one cell
        // and its right-hand line per column.
        for (int i = 0; i < 15; i++) {
            bottom += space;
            bitmapCanvas.drawRect(0, top, bmw, bottom, boardPaint);
            left = 0;
            right = space;
            top += space;
            bottom += bmh;
            for (int j = 0; j < 15; j++) {
                if (j == 0) {
                    bitmapCanvas.drawRect(left, top, right, bottom, boardPaint);
                }
                left += space;
                right += bmh;
                // When grid is true, the cell gets a fresh BoardCell and letter
                // boardLetters[i*15+j], so boardLetters needs at least 225 characters. When it is
                // false, only the bounds change, so the cells must already exist from an earlier
                // true call.
                if (grid) {
                    appStorage.getProgress().cells[i][j] = new BoardCell(left, top, right, bottom, boardLetters.charAt(seek));
                } else {
                    appStorage.getProgress().cells[i][j].setBounds(left, top, right, bottom);
                }
                left += bmh;
                right += space;
                bitmapCanvas.drawRect(left, top, right, bottom, boardPaint);
                seek++;
            }
            top += bmh;
        }
        // The closing bottom line; it ends at 16*space + 15*bmh, which equals bmw when space is 1.
        bitmapCanvas.drawRect(0, top, bmw, bottom + space, boardPaint);
    }

    private void showStatsDialog() {
        // The dialog is built before the finishing check, so it is created even when it is not
        // shown.
        statsDialog = new StatsDialog(this, false);
        if (isFinishing()) return;
        showViewAnimated(contentLayout, statsDialog.getView(), true);
    }

    private void saveSession() {
        try {
            if (rackStore == null) rackStore = RackStore.getInstance(this);
            // Robot games share one rack store key, "robot". Other games use their game id, and
            // nothing is loaded without a current game.
            if (appStorage.getStcState() == SyncTarget.STC_ROBOT_MAIN || appStorage.getStcState() == SyncTarget.STC_ROBOT_LIST) {
                rackStore.load("robot");
            } else if (appStorage.getAccount() != null) {
                Game game = appStorage.getAccount().currentGame;
                if (game != null && game.gameId != null) {
                    rackStore.load(game.gameId);
                }
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    private void showSubmitDialog2() {
        try {
            final GameState state = appStorage.getLiveGame();
            if (state == null || isFinishing()) return;
            // Blank tiles ("*") are shown as spaces, and letters are upper-cased for the swap
            // dialog.
            String s_rack = state.localCurrentRack.replace('*', ' ').toUpperCase();
            s_rack = s_rack.replace('*', ' ').toUpperCase();
            String s_board = null;
            if (hasPlacedTiles()) {
                s_board = getBoardString().replace('*', ' ').toUpperCase();
            }
            // The dialog and its listener are created once. The listener keeps checking the
            // GameState from the first call, not the one read on later calls.
            if (swapDialog == null) {
                swapDialog = new SwapDialog(this, new SwapDialog.SwapListener() {
                    @Override
                    public void onSwapRequested(String letters) {
                        // In a finished game, no swap is made and the dialog only closes.
                        if (!state.gameStatus.equalsIgnoreCase("F")) {
                            // Robot and tutorial games keep the letters locally; other games send
                            // a swap request.
                            if (appStorage.getStcState() == SyncTarget.STC_ROBOT_MAIN || appStorage.getStcState() == SyncTarget.STC_ROBOT_LIST || appStorage.getStcState() == SyncTarget.STC_TUTORIAL) {
                                setPendingWord(letters);
                            } else {
                                sendSwapRequest(letters);
                            }
                        }
                        hideViewAnimated(contentLayout);
                    }
                });
            }
            if (!isFinishing()) {
                showViewAnimated(contentLayout, swapDialog.getView(s_rack, s_board), true);
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    @Override
    public void onGameKey(int keyCode, KeyEvent event) {

        // Intercept BACK button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes an open overlay first. It leaves the screen only while animationsEnabled
            // is true, so in any other state it does nothing.
            if (contentLayout.getVisibility() == View.VISIBLE) {
                hideViewAnimated(contentLayout);
            } else if (GameSettings.animationsEnabled) {
                // The flag is cleared first, so a second back press does not repeat the teardown.
                GameSettings.animationsEnabled = false;
                if (appStorage.getStcState() == SyncTarget.STC_ROBOT_MAIN || appStorage.getStcState() == SyncTarget.STC_ROBOT_LIST) {
                    showSaveOrDeleteMode();
                }
                // Dropping the dictionary and marking its state null means it must be loaded again
                // before the next use.
                Dictionary.dictionary = null;
                if (appStorage != null) {
                    appStorage.setDictionaryState(DictionaryType.DICTIONARY_NULL);
                    if (appStorage.getLiveGame() != null) {
                        appStorage.getLiveGame().dictionaryState = DictionaryState.DIC_NULL;
                        appStorage.getLiveGame().player1Extra = null;
                    }
                }
                returnToPreviousScreen();
            }

        }

    }

    /**
     * Returns the index of the first case-insensitive match, or -1 when there is none. A null
     * entry in words throws.
     */
    public int indexOfIgnoreCase(String word, String[] words) {
        for (int i = 0; i < words.length; i++) {
            if (words[i].equalsIgnoreCase(word)) return i;
        }
        return -1;
    }

}
