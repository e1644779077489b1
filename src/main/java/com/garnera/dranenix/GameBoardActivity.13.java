package com.garnera.dranenix;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.Vector;
import ads.InterstitialManager;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.codec2.ScreenIds;
import app.dictionary.Bag;
import app.dictionary.Rack;
import app.model.FriendManager;
import app.model.GameAccessChecker;
import app.model.GameData;
import app.model.GameSession;
import app.model.GameState;
import app.model.ItemConfig;
import app.model.PossibleMovesPanel;
import app.model.ScoreTile;

//Class to draw a game board
public class GameBoardActivity extends MainActivity implements View.OnLongClickListener {

    public static float boardScale = 1.0f;
    InterstitialManager appSettings;
    /**
     * Cell grid for a 15 by 15 board.
     */
    private byte[][] letterGrid = new byte[15][15];
    private Bag boardHelper = null;
    private Rack leftBoardView = null;
    private Rack rightRack = null;
    public GameSession gameType = null;
    private TextView boardImage = null;

    private int boardMode2 = 0;
    private GestureDetector gestureDetector3 = null;
    private ScaleGestureDetector scaleDetector = null;
    public RelativeLayout rackLayout2 = null;

    public ViewGroup rootLayout = null;
    private ImageView chatButton = null;
    private ImageView backIcon = null;
    private ImageView overlayImage = null;
    private ImageView archiveForwardButton = null;
    private ImageView archiveBackButton = null;
    private LinearLayout actionBar = null;
    private LinearLayout bottomLayout = null;
    private LinearLayout archiveLayout = null;
    private LinearLayout actionLayout = null;
    private LinearLayout controlsLayout = null;
    private LinearLayout archiveControls = null;
    private LinearLayout standardControls = null;
    private LinearLayout archiveInfoLayout = null;
    private PossibleMovesPanel activeGame = null;
    private boolean busy = false;

    private String[] gameOverTitles = new String[5];

    private TextView leftLabel = null;
    private Timer refreshTimer = null;
    FriendManager boardController = null;
    private boolean isFirstLoad = true;

    private Vector<ScoreTile> rackTiles = null;
    private Vector<String> wordList = null;
    //current move
    public int archiveIndex = 0;
    private boolean animationsEnabled = true;
    private boolean canGoBack = false;
    private GameAccessChecker accessChecker = null;

    DictionaryDialog tileAdapter = null;

    @Override
    public void onClick(View v) {
        // Robot and tutorial games skip this check. Every other sync target needs a current game,
        // its gameInfo and a game state before any button is handled. Otherwise the error is
        // logged and the screen closes.
        if (!((super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN
                || super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST
                || super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL)) && !(super.appStorage.getCurrentGame() != null && super.appStorage.getCurrentGame().gameInfo != null && super.appStorage.getGameState() != null)) {
            super.logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(), AnalyticsEvent.ERROR_TRACE.name());
            returnToPreviousScreen();
            return;
        }

        switch (v.getId()) {
            case R.id.swapTilesBtn, R.id.ivswapTilesBtn, R.id.txtswapTilesBtn: {
                Analytics.onButtonClick(GameSettings.scoreTotal);
                refreshBoard2();
                showSubmitDialog2();
                returnTilesToRack();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_SWAP_BUTTON.name());
                break;
            }
            case R.id.board_menuButton, R.id.backborder: {
                Analytics.onButtonClick(GameSettings.scoreTotal);
                GameSettings.highPriorityNotifications = true;
                // Robot games show the save or delete choice before the screen closes.
                if (super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN ||
                        super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST) {
                    showSaveOrDeleteMode();
                }
                returnToPreviousScreen();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_BACK_BUTTON.name());
                break;
            }
            case R.id.playMoveBtn, R.id.txtplayMoveBtn, R.id.ivplayMoveBtn: {
                Analytics.onButtonClick(GameSettings.scoreTotal);
                if (Analytics.isConfirmRequired()) {
                    showSubmitDialog();
                } else {
                    onPlayButtonClicked();
                }
                break;
            }
            case R.id.passTurnButton, R.id.txtpassTurnButton, R.id.ivpassTurnButton: {
                Analytics.onButtonClick(GameSettings.scoreTotal);
                if (super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN ||
                        super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST ||
                        super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL) {
                    showPassTurnDialog();
                } else {
                    showSkipTurnDialog();
                }
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_PASS_BUTTON.name());
                break;
            }
            case R.id.chatborder, R.id.ChatBtn: {
                Analytics.onButtonClick(GameSettings.scoreTotal);
                openChatScreen();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_CHAT_BUTTON.name());
                break;
            }
            case R.id.gmbheading: {
                if (super.appStorage.getCurrentGame() != null) {
                    if (super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN ||
                            super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST ||
                            super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL) {
                        // Among robot and tutorial games only the LEX_ROBOT type opens statistics.
                        // Other types ignore the heading tap.
                        if (gameType.getType().equalsIgnoreCase("LEX_ROBOT")) {
                            openStatistics();
                        }
                    } else {
                        Analytics.onButtonClick(GameSettings.scoreTotal);
                        showLoadingDialog2();
                    }
                }
                break;
            }
            case R.id.ivGameBoardTab4, R.id.optionGameBtn, R.id.txtOptionBtn, R.id.ll_OptionsMenu: {
                // A finished game ("F") shows an error instead of a menu, but the option event is
                // still logged.
                if (super.appStorage.getGameState() != null && super.appStorage.getGameState().gameStatus != null && super.appStorage.getGameState().gameStatus.equalsIgnoreCase("F")) {
                    super.showErrorDialog(0, getString(R.string.game_not_in_progress));
                } else {
                    Analytics.onButtonClick(GameSettings.scoreTotal);
                    if (super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN ||
                            super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST) {
                        showOptionsMenu();
                    } else if (super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL) {
                        showTutorialMenu();
                    } else {
                        showBoardMenu();
                    }
                }
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_OPTION_BUTTON.name());
                break;
            }
            case R.id.analyzeBtn, R.id.txtanalyzeBtn, R.id.ivanalyzeBtn: {
                if (super.appStorage.getGameState() != null && super.appStorage.getGameState().analysisAvailable) {
                    // The checker is requested first and only used if it exists afterwards. A null
                    // checker means the tap does nothing.
                    requestAccessCheck();
                    if (accessChecker != null) {
                        accessChecker.check(super.appStorage.getCurrentGame().gameInfo);
                    }
                }
                break;
            }
            case R.id.shuffleBtn, R.id.txtshuffleBtn, R.id.ivshuffleBtn: {
                Analytics.onButtonClick(GameSettings.tileSizeDp);
                animateRackShuffle();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_SHUFFLE_BUTTON.name());
                break;
            }
            case R.id.nextGameBtn, R.id.txtnextGameBtn,
                    R.id.nextGameBtnArchive, R.id.txtnextGameBtnArchive, R.id.ivnextGameBtnArchive, R.id.ivnextGameBtn: {
                Analytics.onButtonClick(GameSettings.scoreTotal);
                // The rack is hidden before syncing. The help overlay is hidden only when archive
                // data is present.
                this.rackLayout2.setVisibility(View.GONE);
                if (super.appStorage.getArchiveData() != null) {
                    hideHelpOverlay(true);
                }
                syncBoardState();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_NEXT_BUTTON.name());
                break;
            }
            case R.id.ivCancelBtn: {
                showFeatureDialog();
                break;
            }
            case R.id.ivarchiveRematchBtn, R.id.txtarchiveRematchBtn, R.id.archiveRematchBtn: {
                Analytics.onButtonClick(GameSettings.scoreTotal);
                requestRematch();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_REMATCH_BUTTON.name());
                break;
            }
            case R.id.ivrematchBtn, R.id.txtrematchBtn, R.id.rematchBtn: {
                Analytics.onButtonClick(GameSettings.scoreTotal);
                requestRematch();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_REMATCH_BUTTON.name());
                break;
            }
            case R.id.ivbackGameBtnArchive, R.id.txtbackGameBtnArchive, R.id.backGameBtnArchive: {
                Analytics.onButtonClick(GameSettings.scoreTotal);
                GameSettings.highPriorityNotifications = true;
                returnToPreviousScreen();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_ARCHIVE_BACK_BUTTON.name());
                break;
            }
            case R.id.llDescription: {
                openUrl("http://words.example/dictionary/" + super.appStorage.getGameState().lastWordText + "/");
                break;
            }
            case R.id.refreshGameBtn, R.id.txtrefreshGameBtn, R.id.ivrefreshGameBtn: {
                Analytics.onButtonClick(GameSettings.scoreTotal);
                refreshBoard(true);
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_REFRESH_BUTTON.name());
                break;
            }
            case R.id.recallTilesBtn, R.id.txtrecallTilesBtn, R.id.ivrecallTilesBtn: {
                Analytics.onButtonClick(GameSettings.recallSound);
                refreshBoard2();
                if (rackTiles != null) {
                    // Every rack tile is reset to state 0 and redrawn before the tiles are
                    // returned to the rack.
                    for (int i = 0; i < rackTiles.size(); i++) {
                        rackTiles.get(i).state = 0;
                        rackTiles.get(i).refresh();
                    }
                }
                this.returnTilesToRack();
                scrollBoardDelayed();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_RECALL_BUTTON.name());
                break;
            }
            case R.id.rlBottomDialogView: {
                hideViewAnimated(this.contentLayout);
                break;
            }
            case R.id.tvRackOverlay: {
                if (this.boardImage != null) {
                    this.boardImage.setVisibility(View.GONE);
                }
                break;
            }
            //Handling functionality for Archive Mode
            case R.id.archiveBackBtn: {
                if (canGoBack) {
                    Analytics.onButtonClick(GameSettings.scoreTotal);
                    this.redrawUnlockedTiles();
                    archiveIndex--;
                    // archiveIndex never goes below 0 here, because reaching 0 clears canGoBack
                    // and the branch is skipped from then on.
                    if (archiveIndex == 0) {
                        archiveBackButton.setBackgroundResource(R.drawable.archive_prev_hover);
                        canGoBack = false;
                    }

                    final GameData gameRecord = super.appStorage.getArchiveData();
                    // The forward button is disabled at index moveHistory.size() - 1, so stepping
                    // back to size - 2 re-enables it. For example, with 5 entries forward stops at
                    // 4 and coming back to 3 turns it on again.
                    if (archiveIndex == gameRecord.moveHistory.size() - 2) {
                        this.archiveForwardButton.setBackgroundResource(R.drawable.archive_next);
                        animationsEnabled = true;
                    }
                    this.drawBoardTiles(gameRecord.boardStates.get(archiveIndex));
                    this.removeWordTilesFromRack(this.archiveIndex);
                    this.showMoveInfo(gameRecord, archiveIndex, false);
                    this.unhighlightWord(archiveIndex);
                    this.resetSelection();
                }
                break;
            }
            case R.id.archiveForwardBtn: {
                // animationsEnabled doubles as the "can step forward" flag for archive mode. It is
                // set false here at the last move and in refreshGameState when the game is not an
                // archive.
                if (animationsEnabled) {
                    Analytics.onButtonClick(GameSettings.scoreTotal);
                    this.redrawUnlockedTiles();
                    this.redrawWordTiles(archiveIndex);
                    // highlightWord and the first redrawWordTiles use the index before it is
                    // incremented, so they act on the move being left. The board and move info
                    // below use the new index.
                    this.highlightWord(archiveIndex);
                    archiveIndex++;
                    final GameData gameRecord = super.appStorage.getArchiveData();
                    if (archiveIndex == (gameRecord.moveHistory.size() - 1)) {
                        this.archiveForwardButton.setBackgroundResource(R.drawable.archive_next_hover);
                        animationsEnabled = false;
                    }
                    // Reaching index 1 is the only place that turns back navigation on, since it
                    // is always off at index 0.
                    if (archiveIndex == 1) {
                        this.archiveBackButton.setBackgroundResource(R.drawable.archive_prev);
                        canGoBack = true;
                    }
                    // boardStates must hold an entry for every index from 0 to moveHistory.size()
                    // - 1, or this get throws.
                    drawBoardTiles(gameRecord.boardStates.get(archiveIndex));
                    this.redrawWordTiles(archiveIndex);
                    showMoveInfo(gameRecord, archiveIndex, true);
                    this.resetSelection();
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateScreenSize();
        setContentView(R.layout.gameboard);

        // Leaving through the back buttons sets highPriorityNotifications to true again. It stays
        // false only while this board is shown.
        GameSettings.animationsEnabled = true;
        GameSettings.highPriorityNotifications = false;
        // Replaces the five-slot placeholder with the resource array, whatever its length.
        gameOverTitles = getResources().getStringArray(R.array.gameover_title);
        appSettings = InterstitialManager.getInstance(this);
        gestureDetector3 = new GestureDetector(this, new BoardGestureListener());
        boardController = new FriendManager(this);
        initViews();
    }

    @Override
    public boolean onLongClick(final View v) {

        switch (v.getId()) {
            case R.id.shuffleBtn, R.id.txtshuffleBtn, R.id.ivshuffleBtn: {
                showSortDialog();
                logFirebaseEvent(ScreenIds.GAME_BOARD_SCREEN.name(), AnalyticsEvent.GAMEBOARD_LONG_SHUFFLE_BUTTON.name());
                break;
            }
        }
        // Returning true consumes every long press, so onClick does not also fire for the same
        // touch.
        return true;

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Robot games save the rack with true and offer save or delete on every pause. Other games
        // save with false.
        if (super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN ||
                super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST) {
            saveRackTiles(true);
            showSaveOrDeleteMode();
        } else {
            saveRackTiles(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The chat opens only if the first permission is granted. A denial or an empty result
            // leaves the screen unchanged.
            case 55: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openChatScreen();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        // Marks later starts as not the first load before the superclass restart runs.
        this.isFirstLoad = false;
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Non-robot, non-tutorial games need the current game, its gameInfo and the game state.
        // Robot and tutorial games only need the game state. A missing value closes the screen.
        if (!((super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN ||
                super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST
                || super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL))) {

            if (!(super.appStorage.getCurrentGame() != null && super.appStorage.getCurrentGame().gameInfo != null && super.appStorage.getGameState() != null)) {
                super.logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(), AnalyticsEvent.ERROR_TRACE.name());
                returnToPreviousScreen();
                return;
            }
        } else {
            if (super.appStorage.getGameState() == null) {
                super.logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(), AnalyticsEvent.ERROR_TRACE.name());
                returnToPreviousScreen();
                return;
            }
        }
    }

    @Override
    protected void onStop() {
        // The timer is cancelled while the screen is stopped, so no refresh runs in the
        // background. Nulling it lets a new timer be created later.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
        super.onStop();
    }

    public void refreshGameState(final boolean fetchOnlineData) {
        // The Thread object is only used as a Runnable. runOnUiThread runs it on the UI thread and
        // no new thread is started.
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                try {
                    final GameState gameRecord = appStorage.getGameState();
                    // The dictionary reloads when none is loaded, or when the loaded id differs
                    // from the required one, ignoring case. If loadedDictionaryId is null and the
                    // state is not DIC_NULL, nothing is reloaded.
                    if (gameRecord.dictionaryState == GameSettings.DictionaryState.DIC_NULL) {
                        loadDictionary(gameRecord.dictionaryId);
                    } else if (gameRecord.loadedDictionaryId != null && !gameRecord.dictionaryId.equalsIgnoreCase(gameRecord.loadedDictionaryId)) {
                        loadDictionary(appStorage.getGameState().dictionaryId);
                    }
                    appStorage.getDictionaryManager().update(appStorage.getGameState().getDictionarySettings());

                    if (fetchOnlineData) {
                        drawBoardTiles(gameRecord.boardLayout);
                        loadMoves(gameRecord.moves);
                        // Outside archive mode the archive panel is dropped and both navigation
                        // flags are cleared, so the archive back and forward buttons do nothing.
                        if (!gameRecord.inArchive) {
                            rootLayout.removeView(activeGame);
                            archiveLayout.setVisibility(View.VISIBLE);
                            controlsLayout.setVisibility(View.VISIBLE);
                            archiveForwardButton.setVisibility(View.GONE);
                            archiveBackButton.setVisibility(View.GONE);
                            archiveInfoLayout.setVisibility(View.GONE);
                            standardControls.setVisibility(View.VISIBLE);
                            archiveControls.setVisibility(View.GONE);
                            animationsEnabled = false;
                            canGoBack = false;
                            setTabWidths(false);
                            resetBoardState();
                        }

                        if (appStorage.getCurrentGame().gameInfo.players != null) {
                            // copy the values of up to four players into the game
                            for (int i = 0; i < appStorage.getCurrentGame().gameInfo.players.size(); i++) {
                                // Only the first four players receive a value. Any player beyond
                                // index 3 is left unchanged.
                                if (i == 0) {
                                    appStorage.getCurrentGame().gameInfo.setPlayerValue(i, gameRecord.firstPlayerValue);
                                } else if (i == 1) {
                                    appStorage.getCurrentGame().gameInfo.setPlayerValue(i, gameRecord.secondPlayerValue);
                                } else if (i == 2) {
                                    appStorage.getCurrentGame().gameInfo.setPlayerValue(i, gameRecord.thirdPlayerValue);
                                } else if (i == 3) {
                                    appStorage.getCurrentGame().gameInfo.setPlayerValue(i, gameRecord.fourthPlayerValue);
                                }
                            }

                            // Refreshes the cached entry for this game id with the updated
                            // players, replacing any earlier entry.
                            appStorage.getGameCache().put(gameRecord.gameId, new ItemConfig(appStorage.getCurrentGame().gameInfo.getEntries(), appStorage.getCurrentGame().gameInfo));

                        }

                    }
                    updateTurnInfo();
                    // Any pending busy flag is cleared once a refresh completes.
                    if (busy) {
                        busy = false;
                    }
                    onBoardSetup();
                    updateButtonVisibility();
                    if (gameRecord.hasUnreadChat()) {
                        chatButton.setImageResource(R.drawable.select_chat_new);
                    } else {
                        chatButton.setImageResource(R.drawable.select_chat_normal);
                    }
                    // A status of "F" ends the game flow here. The rematch check below is then
                    // skipped even when lastWordScore is "r".
                    if (gameRecord.gameStatus.equalsIgnoreCase("F")) {
                        finishGameTurn();
                    }
                    if (gameRecord.lastWordScore.equalsIgnoreCase("r") &&
                            !gameRecord.gameStatus.equalsIgnoreCase("F")) {
                        showRematchRequest(gameRecord.lastWordText);
                    }
                } catch (final Exception e) {
                    MainActivity.logError(e);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Resets the chat icon and drops the pending chat after the chat screen returns.
            case 10001:
                runOnUiThread(new Thread() {
                    @Override
                    public void run() {
                        chatButton.setImageResource(R.drawable.select_chat_normal);
                    }
                });

                GameSettings.pendingChat = null;
                break;
            case 10002:
                GameSettings.pendingSkipMessage = null;
                break;
            // Rebuilds the board from scratch: views are cleared before initBoard so old tiles are
            // not kept. The play button colour is reset afterwards on the UI thread.
            case 10003: {
                clearBoardViews();
                refreshBoard2();
                initBoard();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        overlayImage.setImageResource(R.xml.select_play_btn_green);
                        leftLabel.setTextColor(Color.parseColor("#25ae5f"));
                    }
                });

                // Scrolls only at zoom level 2. At other levels the board keeps its position.
                if (this.getZoomLevel() == 2)
                    this.scrollBoardDelayed();
                break;
            }

            // Both request codes are passed unchanged to UserSession.
            case 30015:
            case 64206: {
                UserSession.getInstance().onActivityResult(requestCode, resultCode, intent);
                break;
            }
        }
    }
}
