package com.garnera.dranenix;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ads.InterstitialManager;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.dictionary.Rack;
import app.model.Game;
import app.model.GameSession;
import app.model.GameState;
import app.model.PossibleMovesPanel;
import app.model.RackStore;
import app.model.TileView;
import app.ui.TutorialTip;

import com.dranenix.models.LockableScrollView;

public class GameBoardActivity extends MainActivity implements View.OnLongClickListener {
    /**
     * This is static, so its value is shared by every instance of this screen.
     */
    public static float boardScale = 1.0F;
    InterstitialManager appSettings;
    private Rack leftBoardView = null;
    private Rack rightBoardView = null;
    public GameSession gameType = null;
    private TextView hiddenTitleView = null;
    private TextView scoreLabelView = null;
    private TextView lastMoveText = null;
    private TextView boardImage = null;
    private int boardSize = 0;
    private int boardMode2 = 0;
    private int boardPixelSize = 0;
    private ScaleGestureDetector scaleDetector = null;
    public RelativeLayout boardLayout = null;
    public RelativeLayout rackLayout = null;
    public RelativeLayout boardContainer = null;
    public RelativeLayout headerLayout = null;
    public RelativeLayout boardOuterLayout = null;
    public RelativeLayout overlayLayout = null;
    public RelativeLayout boardControlsLayout = null;
    public RelativeLayout rackLayout2 = null;
    public ViewGroup rootLayout = null;
    public ImageView boardImage2 = null;
    public ImageView cancelButton = null;
    public TextView descriptionHeading = null;
    private ImageView chatButton = null;
    private ImageView backIcon = null;
    private ImageView hintIcon = null;
    private ImageView extraImageView = null;
    private ImageView archiveForwardButton = null;
    private ImageView archiveBackButton = null;
    private ImageView dividerView = null;
    private Bitmap boardBitmap = null;
    private LinearLayout infoBar = null;
    private LinearLayout descriptionLayout = null;
    private LinearLayout actionColumnOne = null;
    private LinearLayout actionColumnTwo = null;
    private LinearLayout actionColumnThree = null;
    private LinearLayout actionColumnFour = null;
    private LinearLayout placeholderLayout = null;
    private LinearLayout adTabLayout = null;
    private LinearLayout bottomBarLayout = null;
    private LinearLayout archivePanel = null;
    private LinearLayout hintPanel = null;
    private LinearLayout actionLayout = null;
    private LinearLayout archiveControls = null;
    private LinearLayout refreshGameButton = null;
    private LinearLayout passTurnButton = null;
    private LinearLayout archiveBarLayout = null;
    private LinearLayout helpBar = null;
    private LinearLayout archiveNextButton = null;
    private LinearLayout optionsMenuLayout = null;
    private LinearLayout analyzeButton2 = null;
    private LinearLayout archiveRematchButton = null;
    private LinearLayout archiveBackGameButton = null;
    public int gridMargin = 0;
    private PossibleMovesPanel activeGame = null;
    private LockableScrollView boardScrollView = null;
    private RackStore gameRules = null;
    private TutorialTip bottomDialog = null;
    private boolean firstLayout = true;
    private boolean boardScrollLocked = false;
    private ViewTreeObserver scrollLayoutObserver = null;
    private ViewTreeObserver containerLayoutObserver = null;
    private int scrollOffset = 0;
    private AlertDialog.Builder alertBuilder = null;
    private boolean boardReady = false;
    com.garnera.dranenix.DictionaryDialog tileAdapter = null;
    ScoreBoard boardHelper2 = null;

    private void dismissOverlay() {
        if (bottomDialog != null) {
            bottomDialog.dismiss();
            bottomDialog.setOnDismissListener(new TutorialTip.OnDismissListener() {
                public void onDismiss() {
                    bottomDialog.dismiss();
                }
            });
            bottomDialog.show(overlayLayout, rootLayout, false);
        }

    }

    private void watchBoardLayout() {
        try {
            this.scrollLayoutObserver = boardScrollView.getViewTreeObserver();
            this.scrollLayoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Only the first layout pass decides whether the board needs scrolling
                    if (firstLayout) {
                        // The 10 px slack stops scrolling from turning on when the content is only
                        // a few pixels taller than the viewport.
                        int boardScrollHeight = boardScrollView.getHeight() + 10;
                        // When the session is not connected and automatic tile placement is on,
                        // the container is watched so that refresh can be enabled.
                        if (!session.isConnected() && GameSettings.autoTilePlacement) {
                            watchContainerLayout(boardScrollView.getHeight());
                        }

                        if (boardScrollHeight < boardScrollView.getChildAt(0).getHeight()) {
                            boardScrollLocked = false;
                            boardScrollView.setScrollingEnabled(true);
                            // The feedback popup is shown only when the board needs scrolling and
                            // it is the local player's turn.
                            if (session.isLocalTurn()) showFeedbackPopup();
                        } else {
                            boardScrollLocked = true;
                            boardScrollView.setScrollingEnabled(false);
                        }


                        if (!GameSettings.autoTilePlacement) {
                            // Without automatic tile placement, a board that needs scrolling hides
                            // the rack, while a board that fits shows it.
                            if (boardScrollHeight < boardScrollView.getChildAt(0).getHeight()) {
                                setRackVisible(false);
                                placeholderLayout = new LinearLayout(GameBoardActivity.this);

                            } else {
                                int[] location = new int[2];
                                boardScrollView.getLocationOnScreen(location);

                                // scrollOffset is the vertical space left below the board content.
                                // For example, a screen height of 1920, a scroll view top of 200
                                // and content of 1100 give 620.
                                scrollOffset = GameSettings.boardHeightPixels - location[1] - boardScrollView.getChildAt(0).getHeight();
                                setRackVisible(true);
                            }
                        }


                        firstLayout = false;

                    }
                }
            });
        } catch (Exception e) {
            logError(e);
        }

    }

    private void watchContainerLayout(int scrollHeight) {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.gameboardContainner);
        this.containerLayoutObserver = container.getViewTreeObserver();
        this.containerLayoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // This runs on every layout pass of the container, not just the first.
                session.setRefreshEnabled(true);

            }
        });
    }

    private void clearAdTab() {
        // A Thread object is passed here only as a Runnable. runOnUiThread calls its run() on the
        // UI thread, and no separate thread is started.
        this.runOnUiThread(new Thread() {
            public void run() {
                try {
                    adTabLayout.removeAllViews();
                    GameBoardActivity.this.loadAdTab();
                } catch (Exception e) {
                    logError(e);
                }

            }
        });
    }

    private void refreshBoard() {
        refreshBoardAfterMove();
        startSocketThread();
    }

    private void resetBoardState() {
        // Pending moves are cleared only when a game was active, but the current game is always
        // cleared.
        if (activeGame != null) {
            activeGame = null;
            appStorage.getPendingMoves().removeAllElements();
        }

        appStorage.setCurrentGame(null);
    }

    private void setTabWidths(final boolean visible) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (visible) {
                    // Each of the four columns takes a quarter of the board width, and -1 is
                    // MATCH_PARENT for the height. For example, a width of 1080 gives 270 per
                    // column.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GameSettings.boardWidthPixels / 4, -1);
                    actionColumnOne.setLayoutParams(params);
                    actionColumnTwo.setLayoutParams(params);
                    actionColumnThree.setLayoutParams(params);
                    actionColumnFour.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GameSettings.boardWidthPixels / 4, -1);
                    actionColumnOne.setLayoutParams(params);
                    actionColumnTwo.setLayoutParams(params);
                    actionColumnThree.setLayoutParams(params);
                    actionColumnFour.setLayoutParams(params);
                }

            }
        });
    }

    private void handleMoveResult(String wordString) {
        GameState currentState = appStorage.getGameState();
        int pointTotal;
        String textValue;
        // In pass-and-play, turn "2" plays from the right rack and every other case plays from the
        // left. playLetters returns the letters still on the rack, and '?' is rewritten as '*'
        // before it is stored.
        if (gameType.getModeName().equalsIgnoreCase("PASS_N_PLAY") && currentState.currentTurnNumber.equalsIgnoreCase("2")) {
            currentState.localCurrentRack = rightBoardView.playLetters(wordString).replace('?', '*');
        } else {
            currentState.localCurrentRack = leftBoardView.playLetters(wordString).replace('?', '*');
        }

        String currentRack = currentState.localCurrentRack;
        // A remaining rack with letters means play continues. An empty remaining rack takes the
        // game-over branch below.
        if (!currentRack.equals("") && currentState.localCurrentRack.length() >= 1) {
            if (gameType.getModeName().equalsIgnoreCase("LEX_ROBOT")) {
                // Scores are kept as decimal strings, and a null score counts as 0. For example,
                // player1Tiles "120" plus turnScore "15" is stored back as "135". Integer.parseInt
                // throws NumberFormatException on any non-numeric text.
                pointTotal = currentState.player1Tiles == null ? 0 : Integer.parseInt(currentState.player1Tiles);
                textValue = currentState.turnScore;
                currentState.player1Tiles = String.valueOf(pointTotal + (textValue == null ? 0 : Integer.parseInt(textValue)));
                currentState.currentTurnNumber = "2";
                currentState.currentTurnId = "Wordosaurus";
                currentState.lastWordOwner = this.getString(R.string.You);
            } else if (gameType.getModeName().equalsIgnoreCase("PASS_N_PLAY")) {
                if (currentState.currentTurnNumber.equalsIgnoreCase("1")) {
                    pointTotal = currentState.player1Tiles == null ? 0 : Integer.parseInt(currentState.player1Tiles);
                    textValue = currentState.turnScore;
                    currentState.player1Tiles = String.valueOf(pointTotal + (textValue == null ? 0 : Integer.parseInt(textValue)));
                    currentState.lastWordOwner = this.getString(R.string.player1);
                    currentState.currentTurnNumber = "2";
                    currentState.currentTurnId = this.getString(R.string.player2);
                } else {
                    pointTotal = currentState.player2Tiles == null ? 0 : Integer.parseInt(currentState.player2Tiles);
                    textValue = currentState.turnScore;
                    currentState.player2Tiles = String.valueOf(pointTotal + (textValue == null ? 0 : Integer.parseInt(textValue)));
                    currentState.lastWordOwner = this.getString(R.string.player2);
                    currentState.currentTurnNumber = "1";
                    currentState.currentTurnId = this.getString(R.string.player1);
                }

                // Swap the two players' racks for the next turn
                textValue = currentState.localCurrentRack;
                // After this swap, gameFlags holds the rack of the player who is not on turn, so
                // the two racks must always be swapped together with the turn number.
                currentState.localCurrentRack = currentState.gameFlags;
                currentState.gameFlags = textValue;
            } else {
                pointTotal = currentState.player1Tiles == null ? 0 : Integer.parseInt(currentState.player1Tiles);
                textValue = currentState.turnScore;
                currentState.player1Tiles = String.valueOf(pointTotal + (textValue != null ? Integer.parseInt(textValue) : 0));
                currentState.currentTurnId = this.getString(R.string.your);
                currentState.lastWordOwner = this.getString(R.string.You);
            }
        } else {
            // The rack is empty: the game is over
            session.setPendingMove(null);
            session.clearPendingMove();
            int rackTotal;
            // When the rack empties in pass-and-play, the finishing player gains the opponent's
            // remaining rack points and the opponent loses the same amount. For example, with
            // player 1 on "100", turnScore "20" and 7 points left on the right rack, player 1
            // becomes "127" and player 2 drops from "90" to "83".
            if (gameType.getModeName().equalsIgnoreCase("PASS_N_PLAY")) {
                if (currentState.currentTurnNumber.equalsIgnoreCase("1")) {
                    rackTotal = rightBoardView.pointValue();
                    pointTotal = currentState.player1Tiles == null ? 0 : Integer.parseInt(currentState.player1Tiles);
                    textValue = currentState.turnScore;
                    currentState.player1Tiles = String.valueOf(pointTotal + (textValue == null ? 0 : Integer.parseInt(textValue)) + rackTotal);
                    pointTotal = currentState.player2Tiles == null ? 0 : Integer.parseInt(currentState.player2Tiles);
                    currentState.player2Tiles = String.valueOf(pointTotal - rackTotal);
                } else {
                    rackTotal = leftBoardView.pointValue();
                    pointTotal = currentState.player2Tiles == null ? 0 : Integer.parseInt(currentState.player2Tiles);
                    textValue = currentState.turnScore;
                    currentState.player2Tiles = String.valueOf(pointTotal + (textValue == null ? 0 : Integer.parseInt(textValue)) + rackTotal);
                    pointTotal = currentState.player1Tiles == null ? 0 : Integer.parseInt(currentState.player1Tiles);
                    currentState.player1Tiles = String.valueOf(pointTotal - rackTotal);
                }
            } else if (gameType.getModeName().equalsIgnoreCase("LEX_ROBOT")) {
                // Against the robot, the robot's leftover rack value moves from player 2 to player
                // 1, in the same way as in pass-and-play.
                rackTotal = appStorage.getRobot().rack.pointValue();
                pointTotal = currentState.player1Tiles == null ? 0 : Integer.parseInt(currentState.player1Tiles);
                textValue = currentState.turnScore;
                currentState.player1Tiles = String.valueOf(pointTotal + (textValue == null ? 0 : Integer.parseInt(textValue)) + rackTotal);
                pointTotal = currentState.player2Tiles == null ? 0 : Integer.parseInt(currentState.player2Tiles);
                currentState.player2Tiles = String.valueOf(pointTotal - rackTotal);
            } else {
                // In other modes the turn score is added with no rack adjustment, and player 2's
                // score is not touched here.
                pointTotal = currentState.player1Tiles == null ? 0 : Integer.parseInt(currentState.player1Tiles);
                textValue = currentState.turnScore;
                currentState.player1Tiles = String.valueOf(pointTotal + (textValue == null ? 0 : Integer.parseInt(textValue)));
            }

            currentState.hasBlankTile = false;
            currentState.gameStatus = "F";
            // Solitaire always names player 1 the winner and never compares scores. Every other
            // mode parses both score strings, so both must hold numbers at this point.
            if (!gameType.getModeName().equalsIgnoreCase("SOLITAIRE")) {
                if (Integer.parseInt(currentState.player1Tiles) == Integer.parseInt(currentState.player2Tiles)) {
                    // "-1" marks a draw.
                    currentState.winnerId = "-1";
                    if (gameType.getModeName().equalsIgnoreCase("LEX_ROBOT")) {
                        // Only robot games update the session's draw, win and loss counters, and
                        // rackTotal is reused as a scratch value for them. The turn counter below
                        // rises once per finished robot game, whatever the result.
                        rackTotal = session.getDrawCount() + 1;
                        session.setDrawCount(rackTotal);
                    }
                } else if (Integer.parseInt(currentState.player1Tiles) > Integer.parseInt(currentState.player2Tiles)) {
                    currentState.winnerId = currentState.player1Id;
                    if (gameType.getModeName().equalsIgnoreCase("LEX_ROBOT")) {
                        rackTotal = session.getWinCount() + 1;
                        session.setWinCount(rackTotal);
                    }
                } else {
                    currentState.winnerId = currentState.player2Id;
                    if (gameType.getModeName().equalsIgnoreCase("LEX_ROBOT")) {
                        rackTotal = session.getLossCount() + 1;
                        session.setLossCount(rackTotal);
                    }
                }

                if (gameType.getModeName().equalsIgnoreCase("LEX_ROBOT")) {
                    rackTotal = session.getTurnCount() + 1;
                    session.setTurnCount(rackTotal);
                }

                currentState.player2Extra = GameSettings.GameOverReason.NORMAL.getLabel();
            } else {
                currentState.winnerId = currentState.player1Id;
                currentState.player2Extra = GameSettings.GameOverReason.NO_REASON.getLabel();
            }
        }

        // The edited state is written back only here, so any early exception leaves the stored
        // state unchanged.
        appStorage.setGameState(currentState);
    }

    private void setBoardSize(int size, boolean animate) {
        this.boardSize = size * 2;
        // The board is 15 cells plus 16 grid lines of 2 px each. For example, size 20 doubles to a
        // 40 px cell, giving 15*40 + 32 = 632.
        int totalSize = 15 * this.boardSize + 16 * 2;
        this.buildBoardBitmap(totalSize, this.boardSize, 2, animate);
    }

    private void initViews() {

        boardScrollView = (LockableScrollView) findViewById(R.id.gamebrd_scroll);
        boardScrollView.setVerticalFadingEdgeEnabled(false);
        headerLayout = (RelativeLayout) findViewById(R.id.gmbheading);
        headerLayout.setOnClickListener(this);
        backIcon = (ImageView) findViewById(R.id.board_menuButton);
        backIcon.setOnClickListener(this);
        chatButton = (ImageView) findViewById(R.id.ChatBtn);
        chatButton.setOnClickListener(this);
        hiddenTitleView = (TextView) findViewById(R.id.tvScoreInfo);
        scoreLabelView = (TextView) findViewById(R.id.turninfo_txt1);
        lastMoveText = (TextView) findViewById(R.id.turninfo_txt2);
        infoBar = (LinearLayout) findViewById(R.id.llTurnInfo);
        boardImage = (TextView) findViewById(R.id.tvRackOverlay);
        boardImage.setOnClickListener(this);
        rootLayout = (ViewGroup) findViewById(R.id.gbscrlyot);
        boardContainer = (RelativeLayout) findViewById(R.id.gbbrdlyot1);
        if (!GameSettings.largeDevice) {
            // On smaller devices, 15 cells and 16 one-pixel lines are fitted into the width, and
            // integer division drops the remainder. For example, a width of 1080 gives
            // (1080-16)/15 = 70 and a board of 1066.
            this.boardMode2 = (GameSettings.boardWidthPixels - 16) / 15;
            this.boardPixelSize = 15 * this.boardMode2 + 16;
            GameSettings.tileSizeDp = this.boardMode2;
            GameSettings.rackTileSizeDp = scaleWidth(6);
            this.gridMargin = scaleWidth(1);
            // This is the width left after 7 margins and two scaleWidth(4) insets, split into 8
            // equal slots.
            GameSettings.tileSpacing = (GameSettings.boardWidthPixels - 7 * this.gridMargin - scaleWidth(4) * 2) / 8;
        } else {
            // On large devices the board is sized from the height instead, after reserving
            // scaleHeight(120) for other content.
            this.boardMode2 = (GameSettings.boardHeightPixels - scaleHeight(120) - 16) / 15;
            this.boardPixelSize = 15 * this.boardMode2 + 16;
            GameSettings.tileSizeDp = this.boardMode2;
            GameSettings.rackTileSizeDp = scaleWidth(3);
            this.gridMargin = scaleWidth(1);
            GameSettings.tileSpacing = scaleWidth(23);
        }

        this.boardOuterLayout = new RelativeLayout(this);
        // The outer and inner layouts share the same square size, and touches on the board are
        // received by the ImageView added to the inner layout.
        RelativeLayout.LayoutParams outerParams = new RelativeLayout.LayoutParams(this.boardPixelSize, this.boardPixelSize);
        this.boardOuterLayout.setLayoutParams(outerParams);
        this.boardLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(this.boardPixelSize, this.boardPixelSize);
        this.boardLayout.setLayoutParams(innerParams);
        this.boardImage2 = new ImageView(this);
        this.boardLayout.addView(this.boardImage2);
        this.boardOuterLayout.addView(this.boardLayout);
        this.boardContainer.addView(this.boardOuterLayout);
        this.boardImage2.setOnTouchListener(this.getTouchListener());
        this.overlayLayout = (RelativeLayout) this.findViewById(R.id.rlRackContainer);
        this.rackLayout = (RelativeLayout) this.findViewById(R.id.gbrcklyot);
        this.dividerView = (ImageView) this.findViewById(R.id.ivShadow);
        this.boardControlsLayout = (RelativeLayout) findViewById(R.id.btn_layout);
        this.bottomBarLayout = (LinearLayout) this.findViewById(R.id.llGameBoardBtnCintainer);
        this.actionColumnOne = (LinearLayout) this.findViewById(R.id.ivGameBoardTab1);
        this.actionColumnTwo = (LinearLayout) this.findViewById(R.id.ivGameBoardTab2);
        this.actionColumnThree = (LinearLayout) this.findViewById(R.id.ivGameBoardTab3);
        this.actionColumnFour = (LinearLayout) this.findViewById(R.id.ivGameBoardTab4);
        this.actionColumnFour.setOnClickListener(this);
        this.archivePanel = (LinearLayout) this.findViewById(R.id.shuffleBtn);
        this.archivePanel.setOnClickListener(this);
        this.archivePanel.setOnLongClickListener(this);
        this.passTurnButton = (LinearLayout) this.findViewById(R.id.passTurnButton);
        this.passTurnButton.setOnClickListener(this);
        this.archiveControls = (LinearLayout) this.findViewById(R.id.swapTilesBtn);
        this.archiveControls.setOnClickListener(this);
        this.helpBar = (LinearLayout) this.findViewById(R.id.playMoveBtn);
        this.helpBar.setOnClickListener(this);
        this.hintPanel = (LinearLayout) this.findViewById(R.id.recallTilesBtn);
        this.hintPanel.setOnClickListener(this);
        this.refreshGameButton = (LinearLayout) this.findViewById(R.id.refreshGameBtn);
        this.refreshGameButton.setOnClickListener(this);
        this.archiveBarLayout = (LinearLayout) this.findViewById(R.id.nextGameBtn);
        this.archiveBarLayout.setOnClickListener(this);
        this.archiveNextButton = (LinearLayout) this.findViewById(R.id.nextGameBtnArchive);
        this.archiveNextButton.setOnClickListener(this);
        this.optionsMenuLayout = (LinearLayout) this.findViewById(R.id.ll_OptionsMenu);
        this.optionsMenuLayout.setOnClickListener(this);
        this.hintIcon = (ImageView) this.findViewById(R.id.optionGameBtn);
        this.hintIcon.setOnClickListener(this);
        this.actionLayout = (LinearLayout) this.findViewById(R.id.rematchBtn);
        this.actionLayout.setOnClickListener(this);
        this.analyzeButton2 = (LinearLayout) this.findViewById(R.id.analyzeBtn);
        this.analyzeButton2.setOnClickListener(this);
        this.archiveBackGameButton = (LinearLayout) this.findViewById(R.id.backGameBtnArchive);
        this.archiveBackGameButton.setOnClickListener(this);
        this.archiveBackButton = (ImageView) this.findViewById(R.id.archiveBackBtn);
        this.archiveBackButton.setOnClickListener(this);
        this.archiveForwardButton = (ImageView) this.findViewById(R.id.archiveForwardBtn);
        this.archiveForwardButton.setOnClickListener(this);
        this.archiveRematchButton = (LinearLayout) this.findViewById(R.id.archiveRematchBtn);
        this.archiveRematchButton.setOnClickListener(this);
        this.adTabLayout = (LinearLayout) this.findViewById(R.id.llGameBoardAdTab);

        // Sounds are switched off every time the views are set up.
        GameSettings.soundsEnabled = false;
        this.descriptionHeading = (TextView) findViewById(R.id.tvDescriptionHeading);
        this.descriptionLayout = (LinearLayout) findViewById(R.id.llDescription);
        this.descriptionLayout.setOnClickListener(this);
        this.rackLayout2 = (RelativeLayout) this.findViewById(R.id.rlMeaningHolder);
        this.cancelButton = (ImageView) this.findViewById(R.id.ivCancelBtn);
        // Large devices scale the cancel button by height and other devices by width, matching how
        // the board itself is sized.
        this.cancelButton.getLayoutParams().width = GameSettings.largeDevice ? this.scaleHeight(25) : this.scaleWidth(25);
        this.cancelButton.getLayoutParams().height = GameSettings.largeDevice ? this.scaleHeight(25) : this.scaleWidth(25);
        this.cancelButton.setOnClickListener(this);
        RelativeLayout descriptionView = (RelativeLayout) this.findViewById(R.id.rlMeaningTileBody);
        RelativeLayout crossView = (RelativeLayout) findViewById(R.id.rlMeaningCross);
        int crossWidth = GameSettings.largeDevice ? this.scaleHeight(35) : this.scaleWidth(35);
        crossView.getLayoutParams().width = crossWidth;
        crossView.setOnClickListener(this);
        if (!GameSettings.largeDevice) {
            // On large devices the description panel takes half the width, less the cross area.
            descriptionView.getLayoutParams().width = GameSettings.boardWidthPixels - crossWidth;
        } else {
            descriptionView.getLayoutParams().width = GameSettings.boardWidthPixels / 2 - crossWidth;
        }

        // Pinch scaling is set up only when hasMinSdk() is true, so scaleDetector can stay null.
        if (hasMinSdk()) {
            this.scaleDetector = new ScaleGestureDetector(this, new BoardScaleListener());
        }

        this.bottomDialogView = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
        this.bottomDialogView.setOnClickListener(this);
    }

    private void saveRackTiles(boolean robot) {
        try {
            String stringValue = "";


            // This reads the first 8 tile slots and skips empty ones. If the board is null, an
            // empty string is saved.
            for (int i = 0; i < 8; i++) {
                if (appStorage.getBoard() != null) {

                    TileView tileView = appStorage.getBoard().tiles[i];
                    if (tileView != null) {
                        stringValue += tileView.letter;
                    }
                }
            }

            if (this.gameRules == null) this.gameRules = RackStore.getInstance(this);
            // The robot's rack is stored under the key "robot" and other racks under their game
            // id. Nothing is saved when the session, the game or the id is null.
            if (robot) {
                this.gameRules.saveRack("robot", stringValue);
            } else if (appStorage.getGameSession() != null) {
                Game game = appStorage.getGameSession().game;
                if (game != null) {
                    String playGameId = game.gameId;
                    if (playGameId != null) {
                        this.gameRules.saveRack(playGameId, stringValue);
                    }
                }
            }
        } catch (Exception e) {
            logError(e);
        }

    }

    private void onPlayButtonClicked() {
        // Robot and tutorial games resolve the word locally through refreshPendingWord. All other
        // games submit the move, and the analytics event is logged in both cases.
        if (appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_MAIN && appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_LIST && appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_TUTORIAL) {
            this.submitMove();
        } else {
            this.refreshPendingWord();
        }

        logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_PLAY_BUTTON.name());

    }

    private void openChatScreen() {
        if (this.appSettings != null) {
            this.appSettings = InterstitialManager.getInstance(this);
        }

        if (this.appSettings != null) {
            this.appSettings.showInterstitial("goChatScreen");
        }

    }

    /**
     * This writes p1 and p2 into the current game state's player rack fields. Nothing else is
     * updated.
     */
    private void setPlayerNames(String p1, String p2) {
        appStorage.getGameState().player1CurrentRack = p1;
        appStorage.getGameState().player2CurrentRack = p2;
    }

}
