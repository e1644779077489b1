/*
 * Runs the live two-player board screen: a 15x15 board drawn onto bitmaps, a rack of up to eight
 * tile views and a button bar, all kept in step with the live game state held in appStorage.
 * Server events arrive through the LiveListener installed in registerGameCallbacks, which redraws
 * the board, clocks, scores and turn text. Player actions (play, pass, swap, resign, delete) are
 * packed into JSON and sent through LiveSocketClient. Tiles moved from rack to board are tracked
 * in placedTiles and in BoardView's cells, tiles and rack arrays, which most methods read and
 * write directly. bindViews, run from onCreate, sets the sizes and view fields that initGameBoard
 * (reached from init) draws into, and playerCount holds the zoom level (1 or 2) shared by the
 * gesture, scroll and drawing code.
 */
package com.garnera.playlive;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dranenix.models.LockableScrollView;
import ads.BannerManager;
import ads.InterstitialManager;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.model.BoardCell;
import app.model.ScoreTile;
import app.callback.BoardView;
import app.callback.Cell;
import com.garnera.dranenix.DictionaryDialog;
import com.garnera.dranenix.SwapDialog;
import com.garnera.dranenix.TwoLetterWordsPage;
import app.callback.ScoreCalculator;
import app.model.Tile;
import app.model.Board;
import app.model.NetworkChecker;
import app.model.FriendManager;
import app.ui.BingoShareDialog;
import app.ui.ReviewPrompt;
import app.ui.TutorialTip;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;
import java.util.Timer;
import java.util.Vector;
import org.json.JSONArray;
import android.util.TypedValue;
import app.callback.PlayerInfo;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import androidx.core.content.ContextCompat;
import com.garnera.playlive.FeedbackForm;
import app.codec2.ScreenIds;
import app.dictionary.Dictionary;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import org.json.JSONObject;
import android.graphics.Matrix;
import android.content.DialogInterface;
import android.view.MotionEvent;
import app.callback.LiveListener;
import app.billing.BillingManager;
import app.model.Friend;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.annotation.SuppressLint;
import com.garnera.dranenix.StatisticsActivity;
import java.util.TimerTask;

/**
 * Extends MainActivity and uses the appStorage, session, contentLayout, scaling, dialog and
 * analytics helpers it inherits; several of MainActivity's game hooks are overridden below.
 */
public class GameBoardLiveActivity extends MainActivity {

    /**
     * Static, so shared by every instance of this screen: the upper bound tryScrollBoard allows
     * for the normalised zoom pivot, and the factor zoomToTile multiplies the pivot by. Both stay
     * 1.0 in this file, so the pivot ranges from 0 to 1.
     */
    public static float boardScaleX = 1.0F;
    public static float boardScaleY = 1.0F;
    private Vector<String> pendingWords;
    private float startX;
    private float startY;
    /**
     * Counts down the clock of whoever holds the turn; startTimer cancels the previous timer
     * before starting another, so only the latest one in this field keeps updating the bars.
     */
    CountDownTimer countDownTimer;
    private String gameId = null;

    // --- Score display ---
    private TextView hiddenLabel = null;
    /**
     * Shows the running move score; showMoveScore swaps it with scoreLabel, and
     * updateLayoutVisibility hides it when the bar is reset.
     */
    private TextView turnInfoText1 = null;
    private TextView turnInfoText2 = null;
    private TextView playLabel = null;
    private TextView preMoveLabel = null;
    private TextView optionText = null;
    private TextView myNameText = null;
    private TextView opponentNameText = null;
    private TextView myScoreLabel = null;
    private TextView opponentScoreLabel = null;
    private TextView myTimeText = null;
    private TextView opponentTimeText = null;
    private TextView countText = null;

    /**
     * Normalised horizontal zoom pivot, 0 at the board's left edge and boardScaleX at its right,
     * read through getTouchX; dragOffset below is the vertical one, read through getTouchY. Both
     * feed the ScaleAnimation pivots in toggleZoom.
     */
    private float tileScale = 0.0F;
    private float dragOffset = 0.0F;
    /**
     * Twice the base cell size, set by resizeBoard: the cell pitch of the zoomed bitmap and the
     * side of every tile image createTileBitmap renders.
     */
    private int cellGap = 0;
    /**
     * Total scroll applied to the zoomed board image, written by setTouchStartX/Y and read by
     * getScrollX/Y; restoreScroll and the zoom-out gestures scroll back by these amounts so the
     * image and tile views return to their unscrolled place.
     */
    private int scrollOffsetX = 0;
    private int scrollOffsetY = 0;
    /**
     * Holds the zoom factor, 1 or 2: toggleZoom flips it through setSelectedSlot, and the drawing,
     * scrolling, rect scaling and gesture code read it through getPlayerCount.
     */
    private int playerCount = 1;
    /**
     * Side of one board cell in pixels at zoom 1, computed in bindViews; boardPixelSize is 15 such
     * cells plus 16 pixels of grid lines.
     */
    private int boardSize = 0;
    private int boardPixelSize = 0;

    // --- Gesture/scale detectors ---
    private GestureDetector gestureDetector2 = null;
    /**
     * Left null unless hasMinSdk holds, so BoardTouchListener checks it before feeding pinch
     * events.
     */
    private ScaleGestureDetector scaleDetector = null;
    private View.OnTouchListener touchListener = new BoardTouchListener();

    // --- Layout refs ---
    public RelativeLayout boardLayout2 = null;
    public RelativeLayout rackLayout2 = null;
    public RelativeLayout boardContainer = null;
    public RelativeLayout boardLayout3 = null;
    public RelativeLayout headerLayout = null;
    public RelativeLayout boardFrame = null;
    public RelativeLayout boardLayout4 = null;
    public RelativeLayout bottomBarLayout = null;
    public RelativeLayout gameContainer = null;
    public RelativeLayout overlayContainer = null;
    public RelativeLayout chatBorderLayout = null;
    public ViewGroup boardView = null;

    // --- Buttons/images ---
    private ImageView boardImage = null;
    private ImageView chatButton = null;
    private ImageView backgroundImage = null;
    private ImageView optionButton = null;
    private ImageView passTurnButton = null;
    private ImageView playButton = null;
    private ImageView dividerImage = null;
    private ImageView preMoveButtonImage = null;

    /**
     * Created on the thread that constructs the activity, so the delayed runnables posted by
     * zoomToTile and restoreScroll run on that thread's looper.
     */
    private final Handler handler = new Handler();

    // --- Board bitmaps ---
    private Bitmap boardBitmap = null;
    /**
     * These four images are decoded in initGameBoard only when the numbered-board setting is on,
     * the same condition drawBoard checks before drawing them for cells whose layout character is
     * 'L', 'B', 'P' or 'R'.
     */
    private Bitmap doubleLetterBitmap = null;
    private Bitmap bonusBitmap = null;
    private Bitmap doubleWordBitmap = null;
    private Bitmap cursorBitmap = null;
    /**
     * Mutable base artwork that both board bitmaps and each tile background are scaled from;
     * createTileBitmap decodes it again if it has been released.
     */
    private Bitmap gridBitmap = null;
    /**
     * One character per board cell, read row by row: drawBoardGrid hands character row*15+col to
     * each new BoardCell, drawBoard picks the cell's look from it, and scoreWordAt reads it to
     * apply bonuses. cleanupBeforeExit sets it to null, after which no grid can be built.
     */
    public String layoutCode = "RWWLWWWRWWWLWWRWWPWWWLWLWWWPWWWPWWWBWWWBWWWPWLWWWPWWWWWPWWWLWWWPWWWWWWWPWWWWWBWWWLWLWWWBWWWLWWWLWWWLWWWLWRWWWWWWCWWWWWWRWLWWWLWWWLWWWLWWWBWWWLWLWWWBWWWWWPWWWWWWWPWWWLWWWPWWWWWPWWWLWPWWWBWWWBWWWPWWWPWWWLWLWWWPWWRWWLWWWRWWWLWWR";
    /**
     * Board image at zoom 1, built by applySmallBoard and drawn on through boardCanvas;
     * altBoardBitmap is the twice-sized board built by resizeBoard and drawn on through
     * drawCanvas. drawBoard and BoardAnimationEndListener choose between them by zoom level.
     */
    public Bitmap boardBitmap2 = null;
    public Bitmap altBoardBitmap = null;

    // --- Canvas drawing ---
    private Paint boardPaint = null;
    private Canvas boardCanvas = null;
    /**
     * Stays null when the zoomed bitmap could not be built, and each use checks for that, so
     * drawing then happens on the zoom-1 bitmap alone.
     */
    private Canvas drawCanvas = null;
    /**
     * Turns on bitmap filtering for the canvases in this class so scaled artwork is smoothed.
     */
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(
            0,
            Paint.FILTER_BITMAP_FLAG);

    public CharSequence[] optionItems = null;
    /**
     * Board cells that received a rack tile this turn, in the order they were placed;
     * findNextOpenCell uses the first two to pick a direction, and recall, rack clearing and
     * incoming updates empty it.
     */
    public Vector<Cell> placedTiles = null;
    /**
     * Row and column the next tile goes to in placeTileOnBoard, set by findNextOpenCell.
     */
    public int[] cursorPos = new int[2];
    public boolean pendingMove = false;
    /**
     * Set by showOverlayPanel from its winner flag; handleBackAction reads it to accept a rematch
     * instead of starting a new game.
     */
    public boolean finished = false;
    /**
     * Scoring accumulators that computeScore resets and scoreWordAt fills: multiplier is the
     * combined word bonus, horizontalScore and bonusPoints the across and down totals, bingoType
     * the number of new tiles reached, colHint the axis of the last step and lastScore the result.
     */
    private int multiplier = 1;
    private int horizontalScore = 0;
    private int bonusPoints = 0;
    private int bingoType = 0;
    private int colHint = 0;
    private int lastScore = 0;

    private LinearLayout rackLayout = null;
    private LinearLayout boardLayout = null;
    private LinearLayout centerLayout = null;
    private LinearLayout boardTab1 = null;
    private LinearLayout boardTab2 = null;
    private LinearLayout boardTab3 = null;
    private LinearLayout boardTab4 = null;
    private LinearLayout adTab = null;
    private LinearLayout actionRow = null;
    private LinearLayout opponentRackLayout = null;
    private LinearLayout boardButtons = null;
    private LinearLayout rematchButton = null;
    private LinearLayout bottomLayout = null;
    private LinearLayout feedbackRow = null;
    private LinearLayout footerRow = null;
    private LinearLayout headerRow = null;

    /**
     * Holds scaleWidth(1) and serves as the gap between rack slots in the spacing sums and in
     * layoutRects.
     */
    public int currentRound = 0;

    // --- Animation ---
    private AlphaAnimation[] fadeAnimations = new AlphaAnimation[8];

    private LockableScrollView boardScroll = null;
    private BannerManager boardSettings = null;
    private boolean isTablet = false;
    private ProgressBar myProgressBar = null;
    private ProgressBar opponentProgressBar = null;
    FriendManager boardModel = null;
    ChatDialogView activityResultHandler = null;
    private ScoreCalculator scoreCalculator = null;
    /**
     * Cleared in onRestart so init, when it runs again, skips rebuilding the board and reloading
     * the game.
     */
    private boolean liveEnabled = true;
    /**
     * Pool of 100 score views built in initGameBoard; addScoreView takes the first detached one,
     * so at most 100 scores show at once.
     */
    private Vector<ScoreTile> tileViews = null;
    private TutorialTip tutorialTip = null;
    /**
     * When true, toggleZoom and setBoardScrollEnabled leave the scroll view's scrolling state as
     * it is.
     */
    private boolean scrollLocked = false;
    private ViewTreeObserver leftObserver = null;
    private ViewTreeObserver rightObserver = null;

    private AlertDialog.Builder alertBuilder = null;
    private AlertDialog alertDialog = null;
    private AlertDialog.Builder confirmBuilder = null;

    DictionaryDialog dictionaryDialog = null;
    ReviewPrompt gameSession = null;
    private BingoShareDialog bingoShareDialog = null;
    private StringBuilder messageBuffer = null;
    private Animation pulseAnimation = null;
    private Timer timer = null;
    public boolean gestureEnabled = true;
    /**
     * Id of the pointer BoardTouchListener follows; -1 equals MotionEvent.INVALID_POINTER_ID, the
     * value it resets to on up or cancel.
     */
    private int activePointerId = -1;
    private String gameKey = null;
    private String lastMessage = null;
    private TranslateAnimation[] slideAnimations = new TranslateAnimation[8];
    /**
     * Set when a resign or delete request is sent; the listener's onPause then leaves the screen
     * instead of refreshing it, and onResult clears it.
     */
    boolean awaitingRetry = false;
    private AlertDialog.Builder messageBuilder = null;
    private Bitmap adapterBoardBitmap = null;
    private AlertDialog.Builder resultBuilder = null;
    /**
     * Output of pickRackSlot: [0] is 1 when the free slot lies before the start position and 2
     * otherwise, [1] is that slot's index.
     */
    private int[] boardPosition = {-1, -1};
    /**
     * Row and column chosen by updateBestMove, or -1 and -1 when no tile is placed.
     */
    private int[] bestMove = {-1, -1};
    private InterstitialManager interstitialManager = null;
    /**
     * Set while showOverlayPanel builds the game-over panel and set back to null once the panel's
     * view is attached.
     */
    GameOverView overlayPanel = null;
    /**
     * Built on first need by checkLiveDataAndLoad and reused, so repeated calls show the same
     * dialog rather than stacking new ones.
     */
    AlertDialog connectionDialog = null;
    /**
     * Acts as the pre-move switch: togglePreMove flips it, updateBoardFromJson submits the placed
     * tiles when it is on and the turn arrives, and getMoveTiles suppresses its error dialog while
     * it is on.
     */
    private boolean isDialogShown = false;
    /**
     * When true, dispatchTouchEvent skips the gesture detector and passes events straight to the
     * normal dispatch.
     */
    boolean touchDisabled = false;
    boolean tapPlaced = false;

    private ImageView backIcon = null;
    private ImageView swapTilesIcon = null;
    private AlertDialog.Builder dialogBuilder = null;
    private TextView wordLabel = null;
    /**
     * Rebuilt by loadCurrentGame for each loaded game; the listener's history, head-to-head and
     * ranking callbacks feed it, and showTileCount shows its view.
     */
    StatsView matchListener = null;
    TwoLetterWordsPage gameResult = null;
    FeedbackForm playerInfo = null;
    SwapDialog moveHistory = null;
    private AlertDialog.Builder confirmBuilder2 = null;
    private TextView scoreLabel = null;
    private TextView titleLabel = null;
    private Bitmap backgroundBitmap = null;
    /**
     * Created on first use by showHelpDialog, which then asks it to rescore the board.
     */
    private ScoreCalculator helpDialog = null;
    private Vector<String> dialogOptions;
    private ImageView cursorView = null;
    private LinearLayout infoLayout = null;
    /**
     * Schedules ResetGestureTask 700 ms after a zoom gesture, a little longer than the 500 ms zoom
     * animation, so new gestures wait for the zoom to finish.
     */
    private Timer resetTimer = null;
    private String statusMessage = null;
    private String playedWord = "";
    private TextView statusTextView = null;
    private TextView infoTextView = null;
    private int dragState = 0;
    private ImageView dragImageView = null;
    private int boardLeft = 0;
    private int boardTop = 0;
    private int boardWidth = 0;
    private int boardHeight = 0;
    private LinearLayout topLayout = null;
    private LinearLayout scoreLayout = null;
    private LinearLayout controlsLayout = null;
    private AlertDialog.Builder infoBuilder = null;
    private InterstitialManager boardListener = null;
    private String lastWord = null;
    private LinearLayout tabsContainer = null;
    private Animation zoomAnimation = null;
    private int savedX = 0;
    private int savedY = 0;
    private TutorialTip gameState = null;
    private String currentMessage = null;
    private TextView lastMoveLabel = null;
    /**
     * Last pointer position on the board image in view pixels, kept by BoardTouchListener; pinch
     * zoom divides it by the image size to get its pivot.
     */
    private float touchX, touchY;
    private AlertDialog.Builder resignBuilder = null;
    private int moveIndex = 0;
    private int passCount = 0;

    // Registers a layout listener on the game container.
    private void watchKeyboardVisibility(int initialHeight) {
        // The observer is kept in rightObserver, which cleanupBeforeExit clears.
        rightObserver = gameContainer.getViewTreeObserver();
        rightObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });
    }

    // Moves every unlocked tile from the board back into free rack slots.
    private void refillRack() {
        // Posted to the UI thread because it removes and adds views; its callers include
        // updateBoardFromJson and the listener's onPause.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BoardView board = appStorage.getBoard();
                // Lowest slot the next search starts from. Example: with slots 0 and 1 full, the
                // first tile lands in slot 2 and slotOffset becomes 1; the next search starts at
                // 1, passes the now-full slots 1 and 2 and lands in 3.
                int slotOffset = 0;

                for (int row = 0; row < 15; row++) {
                    for (int col = 0; col < 15; col++) {
                        Tile letterTile = board.cells[row][col].getTile();
                        // Only unlocked tiles that still have a board view move back; locked tiles
                        // and tiles without a view stay in their cells.
                        if (letterTile != null && !letterTile.locked) {
                            TileView tileOnBoard = board.tiles[row][col];
                            if (tileOnBoard != null) {
                                boardLayout2.removeView(tileOnBoard);
                                tileOnBoard.recycleCache();
                                board.tiles[row][col] = null;
                                // Both the view array and the cell are cleared so the cell counts
                                // as empty for scoring and validation.
                                board.cells[row][col].setTile(null);

                                for (int slot = slotOffset; slot < 8; slot++) {
                                    if (appStorage.getBoard().rack[slot] == null) {
                                        slotOffset++;
                                        // A new view is built for the rack from the returned
                                        // letter rather than reusing the board view.
                                        TileView rackTile = new TileView(GameBoardLiveActivity.this,
                                                letterTile.letter, slot, 15, false, false, isTablet);
                                        rackLayout2.addView(rackTile);
                                        appStorage.getBoard().rack[slot] = rackTile;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Looks up the layout's views, wires their click listeners and derives the board and rack
     * sizes, storing the shared ones in GameSettings. It must run before initGameBoard, which
     * draws at boardSize and fills boardLayout2 and rackLayout2, both created or found here.
     */
    private void bindViews() {
        boardScroll = (LockableScrollView) findViewById(R.id.gamebrd_scroll);
        boardScroll.setVerticalFadingEdgeEnabled(false);

        headerLayout = (RelativeLayout) findViewById(R.id.gmbheading);
        headerLayout.setOnClickListener(this);
        rackLayout = (LinearLayout) findViewById(R.id.llUser1Main);
        boardLayout = (LinearLayout) findViewById(R.id.llUser2Main);
        myProgressBar = (ProgressBar) findViewById(R.id.pbUser1);
        opponentProgressBar = (ProgressBar) findViewById(R.id.pbUser2);
        // Rotating the opponent's bar by 180 degrees makes it fill from the side opposite the
        // player's own bar.
        opponentProgressBar.setRotation(180f);
        // Both bars start full; updatePlayerInfo and the timer ticks then set them from the
        // remaining time.
        myProgressBar.setProgress(100);
        opponentProgressBar.setProgress(100);

        myNameText = (TextView) findViewById(R.id.tvUser1);
        opponentNameText = (TextView) findViewById(R.id.tvUser2);
        myScoreLabel = (TextView) findViewById(R.id.tvUser1Score);
        opponentScoreLabel = (TextView) findViewById(R.id.tvUser2Score);
        myTimeText = (TextView) findViewById(R.id.tvTimer1);
        opponentTimeText = (TextView) findViewById(R.id.tvTimer2);
        countText = (TextView) findViewById(R.id.tvChatCount);

        backgroundImage = (ImageView) findViewById(R.id.board_menuButton);
        backgroundImage.setOnClickListener(this);

        chatButton = (ImageView) findViewById(R.id.ChatBtn);
        chatButton.setOnClickListener(this);

        hiddenLabel = (TextView) findViewById(R.id.tvScoreInfo);
        turnInfoText1 = (TextView) findViewById(R.id.turninfo_txt1);
        turnInfoText2 = (TextView) findViewById(R.id.turninfo_txt2);
        // scoreLabel is bound to the same view as turnInfoText2, so showMoveScore's visibility
        // changes act on the second turn-info line.
        scoreLabel = (TextView) findViewById(R.id.turninfo_txt2);
        backIcon = (ImageView) findViewById(R.id.ivBack);

        centerLayout = (LinearLayout) findViewById(R.id.llTurnInfo);

        boardView = (ViewGroup) findViewById(R.id.gbscrlyot);
        boardContainer = (RelativeLayout) findViewById(R.id.gbbrdlyot1);

        // 15 cells across plus a 16px frame
        if (isRatioThree()) {
            // Where isRatioThree holds, only 80% of the width is used. Example: a width of 1080
            // gives (864 - 16) / 15 = 56 pixels per cell after truncation; otherwise (1080 - 16) /
            // 15 = 70.
            boardSize = (int) (((GameSettings.boardWidthPixels * 0.8) - 16) / 15);
        } else {
            boardSize = (GameSettings.boardWidthPixels - 16) / 15;
        }

        // With 70-pixel cells the board is 70 * 15 + 16 = 1066 pixels square, the same size
        // drawBoardGrid fills when drawing 1-pixel lines.
        boardPixelSize = boardSize * 15 + 16;
        GameSettings.tileSizeDp = boardSize;
        GameSettings.rackTileSizeDp = scaleWidth(6);
        currentRound = scaleWidth(1);
        // 8 rack tiles with 7 gaps and a margin on each side
        GameSettings.tileSpacing = (GameSettings.boardWidthPixels - (currentRound * 7) - (scaleWidth(4) * 2)) / 8;

        // boardFrame and boardLayout2 are both boardPixelSize square; boardImage inside
        // boardLayout2 shows the board bitmap, and tile and score views are later added to
        // boardLayout2 on top of it.
        boardFrame = new RelativeLayout(this);
        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(boardPixelSize, boardPixelSize);
        boardFrame.setLayoutParams(frameParams);

        boardLayout2 = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(boardPixelSize, boardPixelSize);
        boardLayout2.setLayoutParams(layoutParams);

        boardImage = new ImageView(this);
        boardLayout2.addView(boardImage);

        boardFrame.addView(boardLayout2);
        boardContainer.addView(boardFrame);

        // Only the board image gets the touch listener; it drives pinch and pointer tracking and
        // then the gesture detector.
        boardImage.setOnTouchListener(getTouchListener());
        boardLayout4 = (RelativeLayout) findViewById(R.id.rlRackContainer);
        rackLayout2 = (RelativeLayout) findViewById(R.id.gbrcklyot);

        dividerImage = (ImageView) findViewById(R.id.ivShadow);

        bottomBarLayout = (RelativeLayout) findViewById(R.id.btn_layout);
        actionRow = (LinearLayout) findViewById(R.id.llGameBoardBtnCintainer);

        boardTab1 = (LinearLayout) findViewById(R.id.ivGameBoardTab1);
        boardTab2 = (LinearLayout) findViewById(R.id.ivGameBoardTab2);
        boardTab3 = (LinearLayout) findViewById(R.id.ivGameBoardTab3);
        boardTab4 = (LinearLayout) findViewById(R.id.ivGameBoardTab4);
        boardTab4.setOnClickListener(this);
        // In order, opponentRackLayout holds the shuffle button, feedbackRow pass, bottomLayout
        // swap, footerRow play, headerRow pre-move and boardButtons recall; applyModeLayout and
        // updateLayoutVisibility show and hide them by these field names.
        opponentRackLayout = (LinearLayout) findViewById(R.id.shuffleBtn);
        opponentRackLayout.setOnClickListener(this);
        feedbackRow = (LinearLayout) findViewById(R.id.passTurnButton);
        feedbackRow.setOnClickListener(this);
        bottomLayout = (LinearLayout) findViewById(R.id.swapTilesBtn);
        bottomLayout.setOnClickListener(this);
        footerRow = (LinearLayout) findViewById(R.id.playMoveBtn);
        footerRow.setOnClickListener(this);
        headerRow = (LinearLayout) findViewById(R.id.preMoveBtn);
        headerRow.setOnClickListener(this);
        boardButtons = (LinearLayout) findViewById(R.id.recallTilesBtn);
        boardButtons.setOnClickListener(this);
        optionButton = (ImageView) findViewById(R.id.optionGameBtn);
        optionButton.setOnClickListener(this);
        rematchButton = (LinearLayout) findViewById(R.id.rematchBtn);
        rematchButton.setOnClickListener(this);
        adTab = (LinearLayout) findViewById(R.id.llGameBoardAdTab);
        // Hidden here; loadDictionaryButton attaches a banner to it when autoTilePlacement is off.
        adTab.setVisibility(View.GONE);

        overlayContainer = (RelativeLayout) findViewById(R.id.rlGameOver);

        // Pinch zooming exists only when hasMinSdk holds; without it only double tap changes the
        // zoom.
        if (hasMinSdk()) {
            scaleDetector = new ScaleGestureDetector(this, new BoardScaleListener());
        }
        // contentLayout hosts the bottom panels (chat, dictionary, swap and others); a tap on the
        // layout itself reaches onClick, which hides the panel.
        contentLayout = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
        contentLayout.setOnClickListener(this);
    }

    /**
     * Submits the current placement. getMoveTiles returns null after rejecting it (showing its
     * reason unless pre-move is on), so only a non-empty array of new tiles is sent; the analytics
     * event is logged either way. Reached from the play button, the confirm dialog and pre-move
     * submission in updateBoardFromJson.
     */
    private void restoreSavedBoard() {
        JSONArray jsonArray = getMoveTiles();
        if (jsonArray != null && jsonArray.length() > 0) {
            sendMove(jsonArray);
        }
        logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_PLAY_BUTTON.name());
    }

    /**
     * Paints the tile in cell [x][y] straight into the board bitmaps at the cell's stored bounds,
     * which is how tiles without a view, such as locked ones, appear. Runs on the UI thread and
     * draws nothing for an empty cell.
     */
    private void drawTile(int x, int y) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BoardCell cell = appStorage.getBoard().cells[x][y];
                if (cell.getTile() != null) {
                    // Render the tile once, then blit it into both layer canvases.
                    Bitmap tileBitmap = createTileBitmap(x, y);
                    if (drawCanvas != null) {
                        Rect zoneRect = new Rect(cell.altLeft, cell.altTop, cell.altRight, cell.altBottom);
                        drawCanvas.drawBitmap(tileBitmap, null, zoneRect, boardPaint);
                    }
                    Rect boardRect = new Rect(cell.left, cell.top, cell.right, cell.bottom);
                    boardCanvas.drawBitmap(tileBitmap, null, boardRect, boardPaint);
                    // The rendered tile has already been copied into the canvases, so its bitmap
                    // is released here; createTileBitmap renders a new one on each call.
                    tileBitmap.recycle();
                }
            }
        });
    }


    /**
     * Sizes the header, rack padding, tab bar and button icons from scaleWidth and scaleHeight and
     * sets their fonts and click listeners. It reads boardWidthPixels, tileSpacing and
     * currentRound, so bindViews must have set them first.
     */
    private void applyButtonLayout() {
        // A Thread object passed to runOnUiThread is used only as a Runnable: no new thread
        // starts, and run executes on the UI thread. The same holds for the other Thread objects
        // passed to runOnUiThread in this class.
        runOnUiThread(new Thread() {

            @Override
            public void run() {
                headerLayout.getLayoutParams().height = scaleHeight(44);
                LinearLayout backBorder = (LinearLayout) findViewById(R.id.backborder);
                backBorder.getLayoutParams().width = scaleWidth(50);
                backBorder.getLayoutParams().height = scaleWidth(44);
                backBorder.setPadding(scaleWidth(16), 0, 0, 0);
                backBorder.setOnClickListener(GameBoardLiveActivity.this);
                backIcon.getLayoutParams().width = scaleWidth(12);
                backIcon.getLayoutParams().height = scaleWidth(22);
                chatBorderLayout = (RelativeLayout) findViewById(R.id.chatborder);
                chatBorderLayout.getLayoutParams().width = scaleWidth(55);
                chatBorderLayout.getLayoutParams().height = scaleWidth(44);
                rackLayout.setPadding(scaleWidth(5), 0, scaleWidth(5), scaleWidth(1));
                boardLayout.setPadding(scaleWidth(5), 0, scaleWidth(5), scaleWidth(1));
                chatBorderLayout.setOnClickListener(GameBoardLiveActivity.this);
                backgroundImage.getLayoutParams().width = scaleWidth(35);
                backgroundImage.getLayoutParams().height = scaleWidth(20);
                hiddenLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
                hiddenLabel.setTypeface(!isTablet ? appStorage.getFonts().regularFont : appStorage.getFonts().boldFont);
                hiddenLabel.setVisibility(View.GONE);
                turnInfoText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
                turnInfoText1.setTypeface(!isTablet ? appStorage.getFonts().regularFont : appStorage.getFonts().boldFont);
                turnInfoText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
                turnInfoText2.setTypeface(!isTablet ? appStorage.getFonts().regularFont : appStorage.getFonts().boldFont);
                // The left padding centres eight slots and seven gaps. Example: width 1080, slot
                // 131 and gap 2 give (1080 - (1048 + 14)) / 2 = 9 pixels.
                boardLayout4.setPadding(
                        (GameSettings.boardWidthPixels - ((GameSettings.tileSpacing * 8) + (currentRound * 7))) / 2, 1, 0, 1);
                // Four tabs share the width equally, with one LayoutParams object reused for all
                // of them.
                int tabWidth = GameSettings.boardWidthPixels / 4;
                LinearLayout.LayoutParams tabParam = new LinearLayout.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                dividerImage.getLayoutParams().width = GameSettings.boardWidthPixels;
                dividerImage.getLayoutParams().height = scaleWidth(1);
                boardTab1.setLayoutParams(tabParam);
                boardTab2.setLayoutParams(tabParam);
                boardTab3.setLayoutParams(tabParam);
                boardTab4.setLayoutParams(tabParam);
                // Phones size the bar from screen height and tablets from width; the hidden-text
                // branch below can override this.
                bottomBarLayout.getLayoutParams().height = !isTablet ? scaleHeight(45) : scaleWidth(55);
                ImageView shuffleIcon = (ImageView) findViewById(R.id.ivshuffleBtn);
                shuffleIcon.setOnClickListener(GameBoardLiveActivity.this);
                shuffleIcon.getLayoutParams().width = scaleWidth(!isTablet ? 24 : 25);
                shuffleIcon.getLayoutParams().height = scaleWidth(!isTablet ? 20 : 20);
                TextView shuffleText = (TextView) findViewById(R.id.txtshuffleBtn);
                shuffleText.setOnClickListener(GameBoardLiveActivity.this);
                // Label text is 10 scaled units except on tablets where isRatioThree holds, which
                // get 6.
                shuffleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(!isTablet ? 10 : (isRatioThree() ? 6 : 10)));
                shuffleText.setTypeface(appStorage.getFonts().regularFont);
                ImageView passTurnIcon = (ImageView) findViewById(R.id.ivpassTurnButton);
                passTurnIcon.setOnClickListener(GameBoardLiveActivity.this);
                passTurnIcon.getLayoutParams().width = scaleWidth(22);
                passTurnIcon.getLayoutParams().height = scaleWidth(20);
                TextView passTurnText = (TextView) findViewById(R.id.txtpassTurnButton);
                passTurnText.setOnClickListener(GameBoardLiveActivity.this);
                passTurnText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(!isTablet ? 10 : (isRatioThree() ? 6 : 10)));
                passTurnText.setTypeface(appStorage.getFonts().regularFont);
                swapTilesIcon = (ImageView) findViewById(R.id.ivswapTilesBtn);
                swapTilesIcon.setOnClickListener(GameBoardLiveActivity.this);
                swapTilesIcon.getLayoutParams().width = scaleWidth(!isTablet ? 18 : 18);
                swapTilesIcon.getLayoutParams().height = scaleWidth(!isTablet ? 20 : 20);
                TextView swapText = (TextView) findViewById(R.id.txtswapTilesBtn);
                swapText.setOnClickListener(GameBoardLiveActivity.this);
                swapText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(!isTablet ? 10 : (isRatioThree() ? 6 : 10)));
                swapText.setTypeface(appStorage.getFonts().regularFont);
                playButton = (ImageView) findViewById(R.id.ivplayMoveBtn);
                playButton.setOnClickListener(GameBoardLiveActivity.this);
                playButton.getLayoutParams().width = scaleWidth(!isTablet ? 25 : 25);
                playButton.getLayoutParams().height = scaleWidth(!isTablet ? 20 : 20);
                playLabel = (TextView) findViewById(R.id.txtplayMoveBtn);
                playLabel.setOnClickListener(GameBoardLiveActivity.this);
                playLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(!isTablet ? 10 : (isRatioThree() ? 6 : 10)));
                playLabel.setTypeface(appStorage.getFonts().regularFont);
                preMoveButtonImage = (ImageView) findViewById(R.id.ivpreMoveBtn);
                preMoveButtonImage.setOnClickListener(GameBoardLiveActivity.this);
                preMoveButtonImage.getLayoutParams().width = scaleWidth(!isTablet ? 25 : 25);
                preMoveButtonImage.getLayoutParams().height = scaleWidth(!isTablet ? 20 : 20);
                preMoveLabel = (TextView) findViewById(R.id.txtpreMoveBtn);
                preMoveLabel.setOnClickListener(GameBoardLiveActivity.this);
                preMoveLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(!isTablet ? 10 : (isRatioThree() ? 6 : 10)));
                preMoveLabel.setTypeface(appStorage.getFonts().regularFont);
                ImageView recallTilesIcon = (ImageView) findViewById(R.id.ivrecallTilesBtn);
                recallTilesIcon.setOnClickListener(GameBoardLiveActivity.this);
                recallTilesIcon.getLayoutParams().width = scaleWidth(!isTablet ? 20 : 20);
                recallTilesIcon.getLayoutParams().height = scaleWidth(!isTablet ? 20 : 20);
                TextView recallTilesText = (TextView) findViewById(R.id.txtrecallTilesBtn);
                recallTilesText.setOnClickListener(GameBoardLiveActivity.this);
                recallTilesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(!isTablet ? 10 : (isRatioThree() ? 6 : 10)));
                recallTilesText.setTypeface(appStorage.getFonts().regularFont);
                optionButton.getLayoutParams().width = scaleWidth(!isTablet ? 22 : 25);
                optionButton.getLayoutParams().height = scaleWidth(!isTablet ? 20 : 20);
                optionText = (TextView) findViewById(R.id.txtOptionBtn);
                optionText.setOnClickListener(GameBoardLiveActivity.this);
                optionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(!isTablet ? 10 : (isRatioThree() ? 6 : 10)));
                optionText.setTypeface(appStorage.getFonts().regularFont);
                ImageView rematchIcon = (ImageView) findViewById(R.id.ivrematchBtn);
                rematchIcon.setOnClickListener(GameBoardLiveActivity.this);
                rematchIcon.getLayoutParams().width = scaleWidth(!isTablet ? 19 : 19);
                rematchIcon.getLayoutParams().height = scaleWidth(!isTablet ? 20 : 20);
                TextView rematchText = (TextView) findViewById(R.id.txtrematchBtn);
                rematchText.setOnClickListener(GameBoardLiveActivity.this);
                rematchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(!isTablet ? 10 : (isRatioThree() ? 6 : 10)));
                rematchText.setTypeface(appStorage.getFonts().regularFont);
                myNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
                opponentNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
                myScoreLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
                opponentScoreLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
                myTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
                opponentTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
                myNameText.setTypeface(appStorage.getFonts().boldFont);
                opponentNameText.setTypeface(appStorage.getFonts().boldFont);
                myScoreLabel.setTypeface(appStorage.getFonts().boldFont);
                opponentScoreLabel.setTypeface(appStorage.getFonts().boldFont);
                myTimeText.setTypeface(appStorage.getFonts().boldFont);
                opponentTimeText.setTypeface(appStorage.getFonts().boldFont);

                // With the hide-button-text setting all eight labels vanish and the bar drops to
                // 38; otherwise the labels show and the bar keeps the height set above.
                if (session.isHideButtonTextEnabled()) {
                    shuffleText.setVisibility(View.GONE);
                    recallTilesText.setVisibility(View.GONE);
                    rematchText.setVisibility(View.GONE);
                    swapText.setVisibility(View.GONE);
                    passTurnText.setVisibility(View.GONE);
                    playLabel.setVisibility(View.GONE);
                    optionText.setVisibility(View.GONE);
                    preMoveLabel.setVisibility(View.GONE);
                    bottomBarLayout.getLayoutParams().height = scaleHeight(!isTablet ? 38 : 38);
                } else {
                    shuffleText.setVisibility(View.VISIBLE);
                    recallTilesText.setVisibility(View.VISIBLE);
                    rematchText.setVisibility(View.VISIBLE);
                    swapText.setVisibility(View.VISIBLE);
                    passTurnText.setVisibility(View.VISIBLE);
                    playLabel.setVisibility(View.VISIBLE);
                    optionText.setVisibility(View.VISIBLE);
                    preMoveLabel.setVisibility(View.VISIBLE);
                }

            }

        });
    }

    /**
     * Scales gridBitmap to a dimension-square bitmap and draws the grid into it. isCreateBoard
     * true builds boardBitmap2 and boardCanvas and creates the cells; false builds altBoardBitmap
     * and drawCanvas and only moves the existing cells' bounds. The previous bitmap of the same
     * kind is recycled first.
     */
    private void renderBoardBitmap(final int dimension, final int startStateX,
                                   final int bottomMargin, final boolean isCreateBoard) {
        if (isCreateBoard) {
            if (boardBitmap2 != null) {
                boardBitmap2.recycle();
                boardBitmap2 = null;
            }
            boardBitmap2 = Bitmap.createScaledBitmap(gridBitmap, dimension, dimension, false);
            boardCanvas = new Canvas(boardBitmap2);
            boardCanvas.setDrawFilter(drawFilter);
            drawBoardGrid(dimension, startStateX, bottomMargin, isCreateBoard, boardCanvas);
        } else {
            // Failures while building the zoomed bitmap, including running out of memory, are
            // logged and not rethrown, so board setup carries on with the zoom-1 bitmap.
            try {
                if (altBoardBitmap != null) {
                    altBoardBitmap.recycle();
                    altBoardBitmap = null;
                }
                altBoardBitmap = Bitmap.createScaledBitmap(gridBitmap, dimension, dimension, false);
                drawCanvas = new Canvas(altBoardBitmap);
                drawCanvas.setDrawFilter(drawFilter);
                drawBoardGrid(dimension, startStateX, bottomMargin, isCreateBoard, drawCanvas);
            } catch (OutOfMemoryError e) {
                logError(e);
            } catch (Throwable t) {
                logError(t);
            }
        }
    }

    /**
     * Fills in names, time bars and clock texts from the live game's two PlayerInfo entries; the
     * player's own name is shown as 'You'. Runs on the UI thread, and any failure skips the rest
     * of the update.
     */
    private void updatePlayerInfo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GameState gameState = appStorage.getLiveGame();
                    PlayerInfo myPlayerInfo = gameState.players.get(gameState.myPlayerId);
                    PlayerInfo opponentPlayerInfo = gameState.players.get(gameState.opponentPid);
                    myNameText.setText("You");
                    opponentNameText.setText((opponentPlayerInfo != null) ? opponentPlayerInfo.getName() : "");
                    // A missing player counts as 0 seconds; for the opponent an empty time string
                    // counts as 0 as well.
                    int myTime = Integer.parseInt(myPlayerInfo != null ? myPlayerInfo.getTimeLeft() : "0");
                    int opponentTime = Integer.parseInt(opponentPlayerInfo != null && opponentPlayerInfo.getTimeLeft().length() > 0 ? opponentPlayerInfo.getTimeLeft() : "0");
                    // Remaining time as a percentage of the game's total duration
                    int myPercent = myTime > 0 ? ((myTime * 100) / (Integer.parseInt(gameState.liveDuration))) : 0;
                    // Example: 90 seconds left of a 300-second game gives 9000 / 300 = 30 percent;
                    // no time left gives 0 without dividing.
                    int opponentPercent = opponentTime > 0 ? ((opponentTime * 100) / (Integer.parseInt(gameState.liveDuration))) : 0;
                    myProgressBar.setProgress(myPercent);
                    opponentProgressBar.setProgress(opponentPercent);

                    // Formats seconds as mm:ss with leading zeros: 125 seconds gives minute 2 and
                    // second 5, shown as 02:05.
                    int minute = (myTime / 60);
                    int seconds = myTime - (minute * 60);
                    myTimeText.setText(((minute < 10) ? "0" : "") + minute + ":" + ((seconds < 10) ? "0" : "") + seconds);
                    minute = (opponentTime / 60);
                    seconds = opponentTime - (minute * 60);
                    opponentTimeText.setText(((minute < 10) ? "0" : "") + minute + ":" + ((seconds < 10) ? "0" : "") + seconds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows each player's score in parentheses, with 0 for a missing player; runs on the UI thread
     * and prints the stack trace on failure.
     */
    private void updateScoreLabels() {
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
                        GameState state = appStorage.getLiveGame();
                        PlayerInfo opponent = state.players.get(state.opponentPid);
                        PlayerInfo myInfo = state.players.get(state.myPlayerId);
                        myScoreLabel.setText(" ("+ (myInfo != null ? myInfo.getScore() : 0)  + ")");
                        opponentScoreLabel.setText(" ("+ (opponent != null ? opponent.getScore() : 0)  + ")");
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});
    }

    // Keeps the placed tile with the highest row, or the highest column on a lower row.
    private void updateBestMove() {
		this.bestMove[0] = -1;
		this.bestMove[1] = -1;
        for(int index = 0; index < this.placedTiles.size(); index++) {
            Cell cell = this.placedTiles.get(index);
            // Example: placing (7,3) then (7,5) keeps (7,5) because its column is larger; a later
            // (8,2) replaces it because its row is larger. Starting at -1 lets the first cell win.
            if(this.bestMove[0] < cell.getRow()) {
                this.bestMove[0] = cell.getRow();
                this.bestMove[1] = cell.getCol();
            }
            else if(this.bestMove[1] < cell.getCol()) {
                this.bestMove[0] = cell.getRow();
                this.bestMove[1] = cell.getCol();
            }
        }
    }

    /**
     * Acts only on the first press of back, not on key repeats: an open bottom panel is closed
     * first, otherwise the resign or delete dialog is offered.
     */
    @Override
    public void onGameKey(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (this.contentLayout.getVisibility() == View.VISIBLE) {
                hideViewAnimated(this.contentLayout);
            } else {
                showResignDialog();
            }
        }
    }

    /**
     * Opens the chat panel, creating its ChatDialogView once and reusing it; closing it hides the
     * bottom panel. updateTurnLabel then refreshes the unread-count badge.
     */
    private void showTutorial() {
		if (this.activityResultHandler == null) {
			this.activityResultHandler = new ChatDialogView(this, new ChatDialogView.ChatCloseListener() {
				@Override
				public void onClose() {
					hideViewAnimated(contentLayout);
				}
			});
		}
		if (!this.isFinishing()) {
			showViewAnimated(contentLayout, this.activityResultHandler.getView(), true);
		}
		updateTurnLabel();
	}
    
	/**
	 * Opens the dictionary panel. The DictionaryDialog is built on first use with the live game's
	 * dictionary and reused afterwards; errors are logged.
	 */
	private void showDictionary() {
		try {
			if (this.dictionaryDialog == null) {
				this.dictionaryDialog = new DictionaryDialog(this, appStorage.getLiveGame().dictionary);
			}
			if (!this.isFinishing()) {
				showViewAnimated(contentLayout, this.dictionaryDialog.getView(), true);
			}
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_DICTIONARY_BUTTON.name());
		} catch (Exception e1) {
			MainActivity.logError(e1);
		}
	}

	/**
	 * Shows the FeedbackForm panel, built once and reused; reached from the options list and the
	 * game-over panel's feedback button.
	 */
	private void showTwoLetterHelp() {
		try {
			if (this.playerInfo == null) {
				this.playerInfo = new FeedbackForm(this, new FeedbackForm.FeedbackCloseListener() {
					@Override
					public void onClose() {
						hideViewAnimated(contentLayout);
					}
				});
			}
			if (!this.isFinishing()) {
				showViewAnimated(contentLayout, this.playerInfo.createView(), true);
			}
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_TWO_LETTER_TAB.name());
		} catch (Exception e1) {
			MainActivity.logError(e1);
		}
	}

    /**
     * Replaces the game-over overlay with a new GameOverView for panelType and isWinner, plays a
     * sound and records isWinner in finished. Its rematch button goes through handleBackAction,
     * feedback opens the feedback form and close removes the panel.
     */
    private void showOverlayPanel(final int panelType, final boolean isWinner) {
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        finished = isWinner;
						session.playSound(GameSettings.soundWordSuccess);
                        if (overlayContainer != null) {
                            overlayContainer.removeAllViews();
                            overlayPanel = new GameOverView(GameBoardLiveActivity.this, isTablet, panelType, isWinner);
                            overlayContainer.addView(overlayPanel.createView());
                            overlayPanel.setButtonListener(new GameOverView.ButtonClickListener() {
                                    @Override
                                    public void onButtonClick(int btnId) {
                                    	try {
											switch (btnId) {
												case R.id.btnRematch:
													handleBackAction();
													break;

												case R.id.btnFeedback:
													showTwoLetterHelp();
													break;

												case R.id.btnClose:
													if (overlayContainer != null) {
														overlayContainer.removeAllViews();
													}
													break;
											}
										} catch (Exception e1) {
                                    		MainActivity.logError(e1);
										}
                                    }
                                });
                            // The panel's view stays in overlayContainer after the field is
                            // cleared, until its close button or clearBoard removes it.
                            overlayPanel = null;
                        }
                    } catch (Exception e1) {
                        MainActivity.logError(e1);
                    }
                }
            });
    }

    /**
     * Shows the stats panel only once loadCurrentGame has built matchListener; the analytics event
     * is logged either way.
     */
    private void showTileCount() {
    	try {
			if (!this.isFinishing() && this.matchListener != null) {
				showViewAnimated(contentLayout, this.matchListener.getView(), true);
			}
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_TILECOUNT_BUTTON.name());
		} catch (Exception e1) {
    		MainActivity.logError(e1);
		}
	}

	/**
	 * Opens the swap panel with the player's rack and the currently placed letters, blanks shown
	 * as spaces and in upper case, plus the bag count. The dialog and its listener are built on
	 * first use; chosen tiles are sent with sendSwap unless the game has finished, and the panel
	 * is then hidden.
	 */
	private void showWordDefinition() {
		try {
			final GameState state = appStorage.getLiveGame();
			if (state != null && !this.isFinishing()) {
                final String rack = state.players.get(state.myPlayerId).getRack().replace('*',' ').toUpperCase();
                final String words = hasPlacedTiles() ? getWordText().replace('*', ' ').toUpperCase() : null;
				if (this.moveHistory == null) {
					this.moveHistory = new SwapDialog(this, new SwapDialog.SwapListener() {
						@Override
						public void onSwapRequested(String swapRackTiles) {
                            if (!state.gameStatus.equalsIgnoreCase("F")) {
                                sendSwap(swapRackTiles);
                            }
							hideViewAnimated(contentLayout);
						}
					});
				}
				if (!this.isFinishing()) {
					showViewAnimated(contentLayout, this.moveHistory.getView(rack, words, Integer.parseInt(state.tilesInBag)), true);
				}
			}
		} catch (Exception e1) {
			MainActivity.logError(e1);
		}
	}

	/**
	 * Shows the two-letter words page, built once and reused.
	 */
	private void showTwoLetterList() {
		try {
			if (this.gameResult == null) {
				this.gameResult = new TwoLetterWordsPage(this);
			}
			if (!this.isFinishing()) {
				showViewAnimated(contentLayout, this.gameResult.getRootView(), true);
			}
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_TWO_LETTER_TAB.name());
		} catch (Exception e1) {
			MainActivity.logError(e1);
		}
    }
    
    /**
     * Sorts the characters by their code: 'TAC' becomes 'ACT', and a '*' (code 42) goes before any
     * capital letter.
     */
    private String sortLetters(String word) {
		char[] alphabet = word.toCharArray();
		Arrays.sort(alphabet);
		return new String(alphabet);
	}

    /**
     * Attaches the banner to adTab unless autoTilePlacement is set; clearSideLayout removes it
     * again.
     */
    private void loadDictionaryButton() {
    	if (!GameSettings.autoTilePlacement) {
			this.boardSettings = BannerManager.getInstance(this);
			this.boardSettings.attachTo(this.adTab, null);
        }
    }
    
    /**
     * Builds the zoomed board: cellGap doubles the cell size and 32 pixels cover the 2-pixel
     * lines. Example: 70-pixel cells give cellGap 140 and a 140 * 15 + 32 = 2132-pixel square.
     */
    private void resizeBoard(int cellSize, boolean defaultSize) {
        this.cellGap = 2 * cellSize;
        int boardSize = this.cellGap * 15 + 32;
        renderBoardBitmap(boardSize, this.cellGap, 2, defaultSize);
	}

	/**
	 * Loads the word list named by the game on a background thread and records its state. 'twl'
	 * and 'sow' each load their list only when the stored state names a different one; null or any
	 * other code clears Dictionary.dictionary, and updatePlayButtons skips validation while it is
	 * null. Exceptions are dropped silently.
	 */
	private void loadDictionary(final String lastAction) {
        new Thread(new Runnable() {
			@Override
			public void run() {
			    try {
			    	// Marked as loading first, before any branch runs, so other code can see a
			    	// load is under way.
			    	appStorage.getLiveGame().dictionaryType = GameSettings.DictionaryState.DIC_LOADING;
                    if (lastAction == null) {
                        Dictionary.dictionary = null;
                        appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_NULL);
                        appStorage.getLiveGame().dictionaryType = GameSettings.DictionaryState.DIC_NULL;
                    } else {
                        switch (lastAction) {
                            case "twl":
                                if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_TWL) {
                                    appStorage.getLiveGame().lastAction = GameSettings.DictionaryCode.twl.name();
                                    Dictionary.loadDictionary((byte) 1, GameBoardLiveActivity.this);
                                    appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_TWL);
                                    appStorage.getLiveGame().dictionaryType = GameSettings.DictionaryState.DIC_LOADED;
                                }
                                break;
                            case "sow":
                                if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_SOW) {
                                    appStorage.getLiveGame().lastAction = GameSettings.DictionaryCode.sow.name();
                                    Dictionary.loadDictionary((byte) 0, GameBoardLiveActivity.this);
                                    appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_SOW);
                                    appStorage.getLiveGame().dictionaryType = GameSettings.DictionaryState.DIC_LOADED;
                                }
                                break;
                            default:
                                Dictionary.dictionary = null;
                                appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_NULL);
                                appStorage.getLiveGame().dictionaryType = GameSettings.DictionaryState.DIC_NULL;
                                break;
                        }
                    }
			    } catch (Exception e1) {
                }
			}
		}).start();
    }
    
    // Draws the grid lines and lays out the 15x15 board cells between them.
	private void drawBoardGrid(int boardSize, int tileGap, int boxSize, boolean isNew, Canvas bitmapCanvas) {
    	// index walks the board row by row, so layoutCode must hold at least 225 characters.
    	int index = 0;
		this.boardPaint.setARGB(255, 203, 201, 201);
		int panelTop = 0;
		int panelBottom = 0;
		// Example with applySmallBoard's numbers (tileGap 70, boxSize 1): row 0 draws a line over
		// y 0 to 1, its cells span y 1 to 71, cell 0 spans x 1 to 71, a line fills x 71 to 72 and
		// cell 1 spans x 72 to 142; row 1 starts at y 71. The closing line ends at y 1066, the
		// full bitmap.
		for (int i = 0; i < 15; i++) {
			int lineBottom = panelBottom + boxSize;
        	bitmapCanvas.drawRect(0, panelTop, boardSize, lineBottom, this.boardPaint);
        	int pieceTop = panelTop + boxSize;
        	panelBottom = lineBottom + tileGap;
            int panelRight = boxSize;
            int panelLeft = 0;
            for (int j = 0; j < 15; j++) {
                if (j == 0) {
                    bitmapCanvas.drawRect(panelLeft, pieceTop, panelRight, panelBottom, this.boardPaint);
                }
                int pieceLeft = panelLeft + boxSize;
                int pieceRight = panelRight + tileGap;
                if (isNew) {
                    // Only the isNew pass creates cells; the other pass calls setBounds on cells
                    // that must already exist, so applySmallBoard has to run before resizeBoard,
                    // as initGameBoard does.
                    appStorage.getBoard().cells[i][j] = new BoardCell(pieceLeft, pieceTop, pieceRight, panelBottom, layoutCode.charAt(index));
                } else {
                    appStorage.getBoard().cells[i][j].setBounds(pieceLeft, pieceTop, pieceRight, panelBottom);
                }
                panelLeft = pieceLeft + tileGap;
                panelRight = pieceRight + boxSize;
                bitmapCanvas.drawRect(panelLeft, pieceTop, panelRight, panelBottom, this.boardPaint);
                index++;
            }
            panelTop = pieceTop + tileGap;
        }
        bitmapCanvas.drawRect(0, panelTop, boardSize, panelBottom + boxSize, this.boardPaint);
	}
    
    /**
     * Drops the references to the screen's views and releases the board held in appStorage.
     * Methods that use those fields or the board must not run afterwards; clearBoard checks for a
     * missing board.
     */
    private void releaseViews() {
        this.hiddenLabel = null;
        this.turnInfoText1 = null;
        this.wordLabel = null;
        this.boardLayout2 = null;
        this.rackLayout2 = null;
        this.boardContainer= null;
        this.headerLayout = null;
        this.boardFrame = null;
        this.boardLayout4 = null;
        this.bottomBarLayout = null;
        this.boardView = null;
        this.boardImage = null;
        this.backgroundImage = null;
        this.backIcon = null;
        this.optionButton = null;
        this.opponentRackLayout = null;
        this.feedbackRow = null;
        this.bottomLayout = null;
        this.footerRow = null;
        this.headerRow = null;
        this.boardButtons = null;
        this.rematchButton = null;
        this.centerLayout = null;
        this.boardTab1 = null;
        this.boardTab2 = null;
        this.boardTab3 = null;
        this.boardTab4 = null;
        this.adTab = null;
        this.boardScroll = null;
        this.actionRow = null;
        this.overlayContainer = null;
        if (appStorage.getBoard() != null) {
            appStorage.getBoard().release();
			appStorage.setBoard(null);
        }
    }

	/**
	 * Opens the address in whatever app handles ACTION_VIEW for it.
	 */
	private void openUrl(String url) {
		Intent activity = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(activity);
	}

	/**
	 * Builds the zoom-1 board with 1-pixel lines; the local cellSize holds the full bitmap side,
	 * e.g. 70-pixel cells give 70 * 15 + 16 = 1066.
	 */
	private void applySmallBoard(int boardSize, boolean isNew) {
		int cellSize = boardSize * 15 + 16;
		renderBoardBitmap(cellSize, boardSize, 1, isNew);
	}

	/**
	 * Flips the pre-move flag and shows its state on the pre-move button, green when on and grey
	 * when off; updateBoardFromJson reads the flag when the turn arrives.
	 */
	private void togglePreMove() {
		if (isDialogShown) {
			this.isDialogShown = false;
			preMoveButtonImage.setImageResource(R.xml.select_play_btn_normal);
			preMoveLabel.setTextColor(Color.parseColor("#69717e"));
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_PRE_MOVE_BUTTON_DISABLE.name());
		} else {
			this.isDialogShown = true;
			preMoveButtonImage.setImageResource(R.xml.select_play_btn_green);
			preMoveLabel.setTextColor(Color.parseColor("#25ae5f"));
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_PRE_MOVE_BUTTON_ENABLE.name());
		}
	}

	/**
	 * Restarts the clock of the player named by currentTurn. Both bars are first tinted inactive;
	 * each tick then tints and fills the bar of whichever side gameState.myTurn names at that
	 * tick, switching to the low-time colour under 60 seconds. Nothing starts for a finished game.
	 */
	private void startTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
					if(countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}

                    final LayerDrawable myLayerDrawable = (LayerDrawable) myProgressBar.getProgressDrawable();
                    final LayerDrawable opponentLayerDrawable = (LayerDrawable) opponentProgressBar.getProgressDrawable();
                    final Drawable myProgressDrawable = myLayerDrawable.getDrawable(1);
                    final Drawable opponentProgressDrawable = opponentLayerDrawable.getDrawable(1);
                    myProgressDrawable.setColorFilter(ContextCompat.getColor(GameBoardLiveActivity.this, R.color.live_progress_inactive), PorterDuff.Mode.SRC_IN);
                    opponentProgressDrawable.setColorFilter(ContextCompat.getColor(GameBoardLiveActivity.this, R.color.live_progress_inactive), PorterDuff.Mode.SRC_IN);

					final GameState state = appStorage.getLiveGame();
					if(state != null && !state.gameStatus.equalsIgnoreCase("F")) {
						long currentTime = 0;
						// If currentTurn names no known player, the timer runs with 0
						// milliseconds.
						if(state.players.containsKey(state.currentTurn)) {
							PlayerInfo playerInfo = state.players.get(state.currentTurn);
							currentTime = Integer.parseInt(playerInfo.getTimeLeft());
							if (state.active) {
								state.active = false;
								// The first start after an update subtracts the seconds between
								// lastUpdate and now, both taken as epoch seconds; the flag is
								// cleared so later restarts do not subtract again. Example: 120
								// seconds left and 30 elapsed give 90, i.e. 90000 ms.
								currentTime -= (System.currentTimeMillis() / 1000) - Integer.parseInt(state.lastUpdate);
							}
							currentTime *= 1000;
						}
						countDownTimer = new CountDownTimer(currentTime, 1000) {
							public void onTick(long millisUntilFinished) {
								int totalSecs = (int) millisUntilFinished / 1000;
								int progress = 0;
								// Percent of the game's total duration, e.g. 45 of 300 seconds
								// gives 15.
								progress = (totalSecs * 100) / Integer.parseInt(state.liveDuration);
								int minutes = totalSecs/60;
								int seconds = totalSecs - (minutes * 60);
								String formattedInteger = (minutes < 10 ? "0" : "") + minutes;
								formattedInteger += ":";
								formattedInteger += (seconds >= 10 ? "" : "0") + seconds;
								GameState gameState = appStorage.getLiveGame();
								if (gameState != null) {
									if (gameState.myTurn) {
										if (totalSecs < 60) {
											myProgressDrawable.setColorFilter(ContextCompat.getColor(GameBoardLiveActivity.this, R.color.live_progress_less_time), PorterDuff.Mode.SRC_IN);
										} else {
											myProgressDrawable.setColorFilter(ContextCompat.getColor(GameBoardLiveActivity.this, R.color.live_progress_active), PorterDuff.Mode.SRC_IN);
										}
										myProgressBar.setProgress(progress);
										myTimeText.setText(formattedInteger);
									} else {
										if (totalSecs < 60) {
											opponentProgressDrawable.setColorFilter(ContextCompat.getColor(GameBoardLiveActivity.this, R.color.live_progress_less_time), PorterDuff.Mode.SRC_IN);
										} else {
											opponentProgressDrawable.setColorFilter(ContextCompat.getColor(GameBoardLiveActivity.this, R.color.live_progress_active), PorterDuff.Mode.SRC_IN);
										}
										opponentProgressBar.setProgress(progress);
										opponentTimeText.setText(formattedInteger);
									}
								}
							}

							// No action at zero: the bar and clock keep the values of the last
							// tick.
							public void onFinish() {
							}
						};
						countDownTimer.start();
					}
                } catch(Exception e1) {
                    MainActivity.logError(e1);
                }
            }
        });
		
	}
	
	/**
	 * Builds a string from the first character of each comma-separated piece, e.g. 'a|7|3,b|7|4'
	 * gives 'ab'; isValidPlay uses its length as the number of new tiles. An empty piece throws
	 * StringIndexOutOfBoundsException.
	 */
	private String initials(String value) {
		String name = "";
		String names[] = value.split(",");
		for(int index = 0; index < names.length; index++) {
			name = name + names[index].charAt(0);
		}
		return name;
	}

	/**
	 * Builds the board: applies button sizes, creates the letter set and, if absent, the board
	 * model, loads the artwork, draws both board bitmaps and fixes rack geometry. Order matters:
	 * applySmallBoard creates the cells that resizeBoard only resizes and that drawBoard reads.
	 */
	private void initGameBoard() {
		applyButtonLayout();

		placedTiles = new Vector<>();
		appStorage.setLetterSet(new Board(GameBoardLiveActivity.this, null, null));
		if (appStorage.getBoard() == null) {
			appStorage.setBoard(new BoardView(this));
		}
		this.boardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star);
		// A mutable copy is needed because the scaled board and tile images are drawn on, and
		// Bitmap.createScaledBitmap can return the source itself when the size already matches.
		this.gridBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.l0l).copy(Bitmap.Config.ARGB_8888, true);
		if (session.isNumberedBoardEnabled()) {
            this.doubleLetterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.l2l);
            this.bonusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.l3l);
            this.doubleWordBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.l2w);
            this.cursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.l3w);
        }
		this.boardPaint = new Paint();
		this.boardPaint.setTextScaleX(1.f);
		this.boardPaint.setAntiAlias(true);
		this.boardPaint.setFakeBoldText(true);
		applySmallBoard(this.boardSize, true);
		resizeBoard(this.boardSize, false);
		drawBoard(getPlayerCount());
        GameSettings.touchScaleX = scaleWidthFloat(20);
        GameSettings.touchScaleY = scaleWidthFloat(30);
        // Rack width is eight slots plus 34 pixels on phones, or plus scaleWidth(8) on tablets;
        // its height is one slot.
        this.rackLayout2.getLayoutParams().width = (GameSettings.tileSpacing * 8 + (this.isTablet ? scaleWidth(8) : 34));
        this.rackLayout2.getLayoutParams().height = GameSettings.tileSpacing;
		if (!new NetworkChecker().isOnline(this) && GameSettings.autoTilePlacement) {
			watchKeyboardVisibility(this.boardScroll.getHeight());
		}
		appStorage.getBoard().layoutRects(this.currentRound);
        this.tileViews = new Vector<>();
        // Fills the pool of 100 reusable score views for addScoreView.
        for (int index = 0; index < 100; index++) {
            this.tileViews.add(new ScoreTile(this));
        }
	}
	/**
	 * Orderings offered by sortRack; the shuffle button passes SHUFFLE, the one value used in this
	 * file.
	 */
	private enum SortMode { SHUFFLE, SPECIAL_SORT, ATOZ_SORT }

	/**
	 * Removes the eight rack views and empties the rack array, then clears placedTiles even when
	 * no board exists; placedTiles must already have been created by initGameBoard.
	 */
	public void clearRackTiles() {
		if( appStorage.getBoard() != null )
		{
			try {
				for( int i = 0; i < 8; i++)
				{  
					TileView tv = appStorage.getBoard().rack[ i ];
					if( tv != null )
					{
						rackLayout2.removeView( tv );
						appStorage.getBoard().rack[ i ] = null;
						tv.recycleCache();
					}
				}
			} catch (Exception e) {
				logError( e );
			}			
		}
		placedTiles.clear();
	}
	/**
	 * Recall: each placed tile that still has a board view goes to the lowest free slot after the
	 * one last filled, its cell and view are cleared, and the layout returns to rack mode.
	 * placedTiles is cleared afterwards.
	 */
	public void returnPlacedTilesToRack() {
		try {
			int rackIndex = 0;
			for(int i = 0; i < placedTiles.size(); i++)
			{
				Cell ptc = placedTiles.get( i );
				TileView tv = appStorage.getBoard().tiles[ptc.getRow()][ptc.getCol()];
				if( tv != null )
				{
					// try to find an empty space on the rack for the tile
					for(int j = rackIndex; j < 8; j++)
					{
						if( appStorage.getBoard().rack[ j ] == null )
						{
							// Later searches start after this slot, so each returned tile gets its
							// own slot.
							rackIndex = j + 1;
							boardLayout2.removeView( tv );
							appStorage.getBoard().tiles[ptc.getRow()][ptc.getCol()] = null;
							appStorage.getBoard().cells[ptc.getRow()][ptc.getCol()].setTile( ( Tile ) null);
							tv.recycleCache();
							tv = new TileView(this, tv.letter, j, 15, false, false, isTablet );
							rackLayout2.addView( tv );
							appStorage.getBoard().rack[ j ] = tv;
							break;
						}
					}
				}
			}
			placedTiles.clear();
			applyModeLayout( GameSettings.MoveMode.MODE_PLACE_ON_RACK );
		} catch (Exception e) {
			logError( e );
		}
	}
	
	/**
	 * Asks the server to delete the game, the choice showResignDialog offers while lastMoveId is
	 * below 2. awaitingRetry makes the listener's onPause leave the screen. Sent on the calling
	 * thread; failures are logged.
	 */
	public void sendDeleteGame()
	{
		try {
			awaitingRetry = true;
			JSONObject json = new JSONObject();
			json.put( "action", LiveSocketClient.LiveCommand.DELETE_GAME.getCommand() );
			json.put( "channel", "wdsr" ); 
			json.put( "uuid", GameSettings.uuid );
			json.put( "guid", GameSettings.guid );
			json.put( "gid", appStorage.getLiveGame().gameId );
			json.put( "pid", appStorage.getLiveGame().myPlayerId );
			LiveSocketClient.getInstance( this ).send(json);
		} catch (Exception e) {
			logError( e );
		} 
	}
	
	/**
	 * Empties the banner tab on the UI thread, only when a banner was attached.
	 */
	public void clearSideLayout() {
		runOnUiThread( new Thread() {
			@Override
			public void run() {
				try {
					if( boardSettings != null )
					{
						adTab.removeAllViews();
					}
				} catch (Exception e) {
					logError( e );
				}
			}
		});
	}
	
	/**
	 * Removes the first placed-tile entry at row and column; any later entry for the same cell
	 * stays.
	 */
	public void removePlacedTileAt( int row, int col )
	{
		for( int i = 0; i < placedTiles.size(); i++ )
		{
			if( placedTiles.get( i ).matches( row, col ) )
			{
				placedTiles.remove( i );
				break;
			}
		}
	}
	
	/**
	 * Applies a server board update: tilesArray holds one array per group, each entry a
	 * comma-separated string whose fields 1 and 2 give row and column and whose field 3 starts
	 * with the letter (field 0 is not read). Placed tiles in the way are handled, the cells are
	 * filled, then each locked tile is drawn into the bitmaps.
	 */
	public void updateBoardFromJson( final JSONArray tilesArray )
	{
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// Score bubbles from the previous placement are cleared before the board changes.
				updateTurnState();
				try {
					if( tilesArray != null )
					{
						BoardView boardView = appStorage.getBoard();
						boolean refill = true;
						for( int i = 0; i < tilesArray.length(); i++ )
						{
							JSONArray row = tilesArray.getJSONArray( i );
							for( int j = 0; j < row.length(); j++ )
							{
								String bt = row.getString( j );
								String[] vals = bt.split( "," );
								int r = Integer.parseInt( vals[ 1 ] );
								int c = Integer.parseInt( vals[ 2 ] );
								TileView tv = boardView.tiles[ r ][ c ];
								if( tv != null ) 
								{
									// On the player's own turn, the first conflict sends every
									// unplaced tile back to the rack once; otherwise only the view
									// in the conflicting cell is removed.
									if( appStorage.getLiveGame().myTurn )
									{
										if( refill )
										{
											refillRack();
											refill = false;
										}
									}
									else
									{
										boardLayout2.removeView( tv );
										tv.recycleCache();
										boardView.tiles[ r ][ c ] = null;
									}
								}
								
								
								// Each incoming tile replaces whatever tile the cell held.
								Tile btnt = new Tile( vals[ 3 ].charAt( 0 ), r, c, false, false );
								BoardCell btnc = boardView.cells[ r ][ c ];
								btnc.setTile(btnt);
								boardView.cells[ r ][ c ] = btnc;
							}
						}
						
						// Draw the locked tiles, locking those that have no tile view
						for( int i = 0; i < 15; i++ )
						{
							for( int j = 0; j < 15; j++ )
							{
								Tile t = boardView.cells[ i ][ j ].getTile();
								if( t != null )
								{
									// Locked tiles lose their found mark, removing the previous
									// move's highlight; unlocked tiles without a view are the ones
									// just received and are locked and marked found before
									// drawing, matching how restoreBoard marks the last move.
									if( t.locked )
									{
										if ( t.found )
										{
											t.found = false;
										}
										drawTile( i, j );
									}
									else
									{
										if ( boardView.tiles[ i ][ j ] == null )
										{
											t.locked = true;
											t.found = true;
											drawTile( i, j );
										}
									}
								}
							}
						}
					}
					session.playSound( GameSettings.soundWordSuccess );
					restoreScroll();
					updateLayoutVisibility();
					// Pre-move submission: when the turn comes back and pre-move is on, the
					// placement is sent and the switch is turned off.
					if( appStorage.getLiveGame().myTurn && isDialogShown )
					{
						restoreSavedBoard();
						isDialogShown = false;
					}
				}catch( Exception e ) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Asks the server to resign this game; awaitingRetry makes the next onPause leave the screen.
	 */
	public void sendResign()
	{
		try {
			awaitingRetry = true;
			JSONObject json = new JSONObject();
			json.put( "action", LiveSocketClient.LiveCommand.RESIGN.getCommand() );
			json.put( "channel", "wdsr" ); 
			json.put( "uuid", GameSettings.uuid );
			json.put( "guid", GameSettings.guid );
			json.put( "gid", appStorage.getLiveGame().gameId );
			json.put( "pid", appStorage.getLiveGame().myPlayerId );
			LiveSocketClient.getInstance( this ).send(json);
		} catch (Exception e) {
			logError( e );
		} 
	}
	
	/**
	 * Scrolls the zoomed board by the drag distance, only at zoom 2. The pivot moves by twice the
	 * drag, normalised by the layout size, and the scroll is accepted only while the pivot stays
	 * within 0 to boardScale. Example: layout width 1066, pivot 0.5, dragX 100 gives (533 + 200) /
	 * 1066 = 0.69, accepted. The image scrolls, tile views move the opposite way and the scroll
	 * totals grow by the drag.
	 */
	public boolean tryScrollBoard( int deltaX, int deltaY )
	{
		boolean scrolled = false;
		if( getPlayerCount() == 2 )
		{
			float ndx = ( getTouchX() * boardLayout2.getWidth() + ( ( float )deltaX * GameBoardLiveActivity.boardScaleX * getPlayerCount() ) ) / ( float ) boardLayout2.getWidth();
			float ndy = ( getTouchY() * boardLayout2.getHeight() + ( ( float )deltaY * GameBoardLiveActivity.boardScaleY * getPlayerCount() ) ) / ( float ) boardLayout2.getHeight();
			if( ndx >= 0 && ndy >= 0 && ndx <= GameBoardLiveActivity.boardScaleX && ndy <= GameBoardLiveActivity.boardScaleY )
			{
				scrolled = true;
			}
			if( scrolled )
			{
				boardImage.scrollBy( deltaX , deltaY );
				shiftAllTiles( -deltaX, -deltaY );
				setTileScale( ndx );
				setDragOffset( ndy );
				
				// getScrollX/Y return this class's own totals, so these lines accumulate the
				// scroll that restoreScroll later undoes.
				setTouchStartX( getScrollX() + deltaX );
				setTouchStartY( getScrollY() + deltaY );
			}
		}
		return scrolled;
	}

	/**
	 * Rematch action: after a game flagged as finished by showOverlayPanel, a rematch is accepted;
	 * otherwise a new game against the same opponent with the same dictionary is started, tagged
	 * 'RMTCH'. With no live game, or on any exception, the screen is closed.
	 */
	public void handleBackAction()
	{
		try {
			rematchButton.setVisibility( View.GONE );
			if( finished )
				sendRematchAccept();
			else
			{
				GameState game = appStorage.getLiveGame();
				if( game != null )
				{
					startNewGame( game.players.get( game.opponentPid ).getGuid(), true, "RMTCH", game.dictionary, null );
				}
				else
					returnToPreviousScreen();
			}
		}
		catch( Exception e ) { returnToPreviousScreen(); }
	}
	
	/**
	 * Moves every board tile view and score view by the same delta, keeping them over the scrolled
	 * board image.
	 */
	public void shiftAllTiles( int deltaX, int deltaY )
	{
		for( int i = 0; i < 15; i++ )
		{
			for( int j = 0; j < 15; j++ )
			{
				TileView sv = appStorage.getBoard().tiles[ i ][ j ];
				if( sv != null )
				{
					sv.nudge( deltaX, deltaY );
				}
			}
		}
		if( tileViews != null )
		{
			for( int i = 0; i < tileViews.size(); i++ )
				tileViews.get( i ).offsetBy( deltaX, deltaY );
		}
	}
	
	/**
	 * Reorders the rack array and then slides each tile view to its new slot's rectangle over 500
	 * ms. Empty slots take part in the ordering as nulls.
	 */
	public void sortRack( SortMode sortType )
	{
		try
		{
			BoardView rack = appStorage.getBoard();
			if( rack != null )
			{
				int currentTileView = 0;
				// Sort the tiles
				switch( sortType )
				{
					case SHUFFLE:
						// Shuffle tiles
						Random rnd = new Random();
						for( int i = 0; i < 8; i++ )
						{
							// Each slot swaps with a random slot among the eight, possibly itself
							// or an empty one.
							int newIndex = rnd.nextInt( 8 );
							TileView tempTV = rack.rack[ i ];
							rack.rack[ i ] = rack.rack[ newIndex ];
							rack.rack[ newIndex ] = tempTV;
						}
						break;
					// Vowels A, E, I, O and U go first in alphabetical order, then everything
					// else; empty slots go into the rest group, where the comparator below puts
					// them last.
					case SPECIAL_SORT:
						// Sort tiles (vowels on the left, rest on the right)
						ArrayList<TileView> sortedTiles = new ArrayList<TileView>();
						ArrayList<TileView> vowels = new ArrayList<TileView>();
						ArrayList<TileView> rest = new ArrayList<TileView>();
						for( int i = 0; i < 8; i++ )
						{
							if( rack.rack[ i ] == null )
							{
								rest.add( rack.rack[ i ] );
							}
							else if( "AEIOU".contains( String.valueOf( rack.rack[ i ].letter ) ) )
							{
								vowels.add( rack.rack[ i ] );
							}
							else
							{
								rest.add( rack.rack[ i ] );
							}
						}
						if( vowels.size() > 0 )
						{
							// Sort separately in A to Z manner
							Collections.sort( vowels, new Comparator<TileView>() {

						        @Override
						        public int compare(TileView lhs, TileView rhs) {
						        	if( lhs == null || rhs == null )
						        		return 0;
						            return String.valueOf( lhs.letter ).compareToIgnoreCase( String.valueOf( rhs.letter) );
						        }
							});				
							// Add the sorted vowels to the rack
							sortedTiles.addAll( vowels );
						}
						if( rest.size() > 0 )
						{
							// Sort separately using the tile values
							Collections.sort( rest, new Comparator<TileView>() {

						        @Override
						        public int compare(TileView lhs, TileView rhs) {
						        	// In the rest group, equal values order alphabetically;
						        	// otherwise two letters order by ascending value, and a pair
						        	// with a non-letter by descending value. Example: letters
						        	// worth 1 and 4 order 1 then 4.
						        	int lhsScore = (lhs == null) ? 0 : lhs.getValue();
						        	int rhsScore = (rhs == null) ? 0 : rhs.getValue();
						        	String lhsLetter = ( lhs == null ) ? "" : String.valueOf( lhs.letter );
						        	String rhsLetter = ( rhs == null ) ? "" : String.valueOf( rhs.letter );
						        	if( lhsLetter.isEmpty() )
						        	{
						        		return 1;
						        	}
						        	else if( rhsLetter.isEmpty() )
						        	{
						        		return -1;
						        	}
						        	else if( lhsScore == rhsScore )
						            {
						            	// Sort on the basis of alphabet
						                return lhsLetter.compareToIgnoreCase( rhsLetter );
						            }
						        	else
						        	{
						        		if( Character.isLetter( lhsLetter.charAt(0)) && Character.isLetter( rhsLetter.charAt(0)))
						        		{
							        		// Both are letters: ascending order of their values
							        		return lhsScore - rhsScore;
							        	}
							        	else
							        	{
							        		// Otherwise: descending order of their values
							        		return rhsScore - lhsScore;
							        	}
						        	}
						        }
							});				
							// Add the sorted remaining tiles to the rack
							sortedTiles.addAll( rest );
						}
						if( sortedTiles.size() > 0 )
						{
							// The list holds eight entries because empty slots were added too, so
							// the rack array keeps its size.
							rack.rack = sortedTiles.toArray( new TileView[ sortedTiles.size() ] );
						}
						break;
					case ATOZ_SORT:
						// Sorting in ascending (A to Z) manner
						ArrayList<TileView> allTiles = new ArrayList<TileView>();
						for( int i = 0; i < 8; i++ )
						{
							allTiles.add( rack.rack[ i ] );
						}
						if( allTiles.size() > 0 )
						{
							Collections.sort( allTiles, new Comparator<TileView>() {

						        @Override
						        public int compare(TileView lhs, TileView rhs) {
						        	String lhsLetter = ( lhs == null ) ? "" : String.valueOf( lhs.letter );
						        	String rhsLetter = ( rhs == null ) ? "" : String.valueOf( rhs.letter );
						        	
						        	if( lhsLetter.isEmpty() )
						        	{
						        		return 1;
						        	}
						        	else if( rhsLetter.isEmpty() )
						        	{
						        		return -1;
						        	}
						        	else
						            {
						            	// Sort on the basis of alphabet
						                return lhsLetter.compareToIgnoreCase( rhsLetter );
						            }						            
						        }
							});
	
							// Empty slots sort last, so the letters fill the left slots in A to Z
							// order.
							rack.rack = allTiles.toArray( new TileView[ allTiles.size() ] );
						}
						break;
				}
				// Slide it to the rack if needed
				for( int i = currentTileView; i < 8; i++ )
				{
					// Column 15 is one past the last board column (0 to 14) and marks a tile as
					// sitting on the rack, the same value used when tiles are returned to the rack.
					// The row becomes the new slot index.
					if( rack.rack[ i ] != null )
					{
						TileView tv = rack.rack[ i ];
						tv.row = i;
						tv.col = 15;
						Rect boardRect = rack.rackRects[ i ];
						// The X delta is relative to the tile's own width: a tile at left 300
						// moving to a slot at 150 with width 150 slides by -1.0, one tile width to
						// the left.
						slideAnimations[ i ] = new TranslateAnimation(
				                Animation.RELATIVE_TO_SELF, 0.0f,
				                Animation.RELATIVE_TO_SELF, ( ( float )( ( boardRect.left - tv.getLeft() ) )
				                		/ ( float ) tv.getWidth() ),
				                Animation.RELATIVE_TO_SELF, 0,
				                Animation.RELATIVE_TO_SELF, 0);

						slideAnimations[ i ].setAnimationListener( tv.new FlickerAnimationListener( i ) );
						slideAnimations[ i ].setDuration( 500 );

						tv.startAnimation(slideAnimations[ i ] );				
					}
				}
			}
		} catch (Exception e) {
			logError( e );
		}
	}
	
	/**
	 * Rebuilds the locked board from the saved tiles, each 'letter,row,column'; entries with fewer
	 * than three fields are skipped. The last move's cells are then marked found, every occupied
	 * cell is drawn and the board image becomes focusable.
	 */
	public void restoreBoard( Vector<String> tilesCSV )
	{
		for( int i = 0; tilesCSV != null && i < tilesCSV.size(); i++ )
		{
			String bt = tilesCSV.elementAt( i );
			String[] vals = bt.split(",");
			// There should be three values- letter, row and col
			if( vals.length >= 3 )
			{
				int r = Integer.valueOf( vals[ 1 ] );
				int c = Integer.valueOf( vals[ 2 ] );
				BoardCell sq = appStorage.getBoard().cells[ r ][ c ];
				sq.setTile( new Tile( vals[ 0 ].charAt( 0 ), r, c, true, true ) );
				appStorage.getBoard().cells[ r ][ c ] = sq;
			}
		}
		// Mark the locked tiles of the last move as newly placed
		String moveTiles = appStorage.getLiveGame().moveTilesCsv;
		if( moveTiles != null )
		{
			String[] moveTileVals = moveTiles.split( "," );
			// moveTilesCsv holds row,column pairs: '7,7,7,8' marks cells (7,7) and (7,8); an odd
			// trailing number is dropped by the division.
			for( int i = 0; i < moveTileVals.length / 2; i++ )
			{
				int row = Integer.parseInt( moveTileVals[ i * 2 ] );
				int col = Integer.parseInt( moveTileVals[ i * 2 + 1 ] );
				Tile t = appStorage.getBoard().cells[ row ][ col ].getTile();
				if( t != null && t.locked )
				{
					t.found = true;
					appStorage.getBoard().cells[ row ][ col ].setTile( t );
				}
			}
		}
		refreshPlacedTiles();
		boardImage.setFocusable( true );
		boardImage.setFocusableInTouchMode( true );
	}
	
	/**
	 * Repaints each cell's background on both bitmaps, the centre star and the bonus look from
	 * each cell's layout character, then shows the bitmap for the zoom level passed in. The
	 * numbered-board setting selects the artwork; otherwise plain colours are used.
	 */
	public void drawBoard( int l_colHint )
	{
		boolean ishd = session.isNumberedBoardEnabled();
		for(int i = 0; i < 15; i++)
		{
			for(int j = 0; j < 15; j++)
			{
				BoardCell sq = appStorage.getBoard().cells[ i ][ j ];
				//  Draw square in background
				boardPaint.setARGB( 255, 236, 236, 236);
				boardCanvas.drawRect( sq.left, sq.top, sq.right, sq.bottom, boardPaint );	
				Rect boardRect = new Rect( sq.left, sq.top, sq.right, sq.bottom );
				Rect altRect = null;
				if( drawCanvas != null )
				{
					drawCanvas.drawRect( sq.altLeft, sq.altTop, sq.altRight , sq.altBottom, boardPaint );		
					altRect = new Rect( sq.altLeft, sq.altTop, sq.altRight , sq.altBottom );
				}		
				//  Draw star bitmap in center
				if( i == 7 && j == 7 )
				{
					boardRect = new Rect( sq.left, sq.top, sq.right, sq.bottom);
					boardCanvas.drawBitmap(boardBitmap, null, boardRect, null);
					if( drawCanvas != null )
					{
						altRect = new Rect(sq.altLeft, sq.altTop, sq.altRight, sq.altBottom );
						drawCanvas.drawBitmap( boardBitmap, null, altRect, null );
					}
				}
				if( ishd )
				{
					if( sq.bonusType == 'L' ) 
					{
						boardCanvas.drawBitmap( doubleLetterBitmap, null, boardRect, null );
						if( drawCanvas != null )
							drawCanvas.drawBitmap( doubleLetterBitmap, null, altRect, null );
					}
					else if( sq.bonusType == 'B' ) 
					{
						boardCanvas.drawBitmap( bonusBitmap, null, boardRect, null );
						if( drawCanvas != null )
							drawCanvas.drawBitmap( bonusBitmap, null, altRect, null );
					}
					else if( sq.bonusType == 'P' ) 
					{
						boardCanvas.drawBitmap( doubleWordBitmap, null, boardRect, null );
						if( drawCanvas != null )
							drawCanvas.drawBitmap( doubleWordBitmap, null, altRect, null );	
					}
					else if( sq.bonusType == 'R' ) 
					{
						boardCanvas.drawBitmap( cursorBitmap, null, boardRect, null );
						if( drawCanvas != null )
							drawCanvas.drawBitmap( cursorBitmap, null, altRect, null );	
					}
				}
				else
				{
					// Colour board in case bitmaps are not used
					if( sq.bonusType != 'C' ) 
					{
						if( sq.bonusType == 'L' )
						{
							boardPaint.setARGB( 255, 176, 205, 247 );
						}
						else if( sq.bonusType == 'B' )
						{
							boardPaint.setARGB( 255, 48, 104, 195 );
						}
						else if( sq.bonusType == 'P' )
						{
							boardPaint.setARGB( 255, 247, 176, 182 );
						}
						else if( sq.bonusType == 'R' )
						{
							boardPaint.setARGB( 255, 200, 1, 1 );
						}
						// A character other than the four handled keeps the grey set at the start
						// of this cell, so it repaints the plain background.
						boardCanvas.drawRect( boardRect, boardPaint );
						if( drawCanvas != null )
							drawCanvas.drawRect( altRect, boardPaint );
					}
				}
			}
		}
		// Zoom 1, or a missing zoomed bitmap, shows boardBitmap2; zoom 2 shows altBoardBitmap.
		boardImage.setImageBitmap(( l_colHint == 1 || altBoardBitmap == null ) ? boardBitmap2 : altBoardBitmap);		
	}
	
	/**
	 * On the UI thread, shows the unread chat count badge or hides it when nothing is unread; with
	 * no live game it clears the menu button image instead.
	 */
	void updateTurnLabel()
	{
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				try {
					if( appStorage.getLiveGame() != null )
					{
						if( appStorage.getLiveGame().hasUnreadChat )
						{
							countText.setText( "" + appStorage.getLiveGame().unreadCount );
							countText.setVisibility( TextView.VISIBLE );
						}
						else
						{
							countText.setVisibility( TextView.GONE );
						}
					}
					else
					{
						backgroundImage.setImageResource( android.R.color.transparent );
					}
				} catch (Exception e) {
					logError( e );
				}
			}
		});
	}
	
	/**
	 * A score of 0 shows the turn-info line instead; any other score shows the move_score text
	 * followed by the number, e.g. '12'.
	 */
	public void showMoveScore( final int score )
	{
		runOnUiThread( new Thread() {
			@Override
			public void run()
			{
				if( score == 0 )
				{
					scoreLabel.setVisibility( TextView.VISIBLE );
					hiddenLabel.setVisibility( TextView.GONE );
				}
				else
				{
					scoreLabel.setVisibility( TextView.GONE );
					hiddenLabel.setVisibility( TextView.VISIBLE );
					hiddenLabel.setText( getString( com.garnera.dranenix.R.string.move_score ) + Integer.toString( score ) );
				}
			}
		});
	}

    public void setTileScale(float tileScale) {
        this.tileScale = tileScale;
    }

    /**
     * Creates the bitmap of the tile lying on the given board cell
     * @param row the row of the cell
     * @param col the column of the cell
     * @return the tile bitmap, or the previous one if the cell is empty
     */
    public Bitmap createTileBitmap(int row, int col)
	{
        // A fresh paint replaces the shared boardPaint on each call, and drawTile then draws with
        // this paint.
        boardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boardPaint.setAntiAlias(true);
        boardPaint.setFakeBoldText(true);
        Tile tile = appStorage.getBoard().cells[row][col].getTile();
        if(tile!=null){
            if (tile.locked)
                boardPaint.setARGB(255, 0, 0, 0); //black
            else
                boardPaint.setARGB(255, 255, 255, 255);
            // Tiles are rendered at cellGap, the zoomed cell size, and shrunk when drawn into the
            // zoom-1 bitmap.
            Rect bmBounds = new Rect(0, 0, cellGap, cellGap);
            //scale the tile artwork
            if (this.backgroundBitmap != null) {
                this.backgroundBitmap.recycle();
                this.backgroundBitmap = null;
            }
            if (gridBitmap==null) {
                gridBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.l0l);
                gridBitmap = gridBitmap.copy( Bitmap.Config.ARGB_8888, true);
            }
            this.backgroundBitmap= Bitmap.createScaledBitmap(gridBitmap, bmBounds.width(), bmBounds.height(), false);
            // At the artwork's own size the artwork itself comes back; it is drawn on and recycled, so copy it.
            if (this.backgroundBitmap == gridBitmap) this.backgroundBitmap = gridBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas bitmapCanvas = new Canvas(this.backgroundBitmap);
            bitmapCanvas.setDrawFilter(drawFilter);
            Bitmap tileBitmap;
            // New, unlocked tiles use the blue artwork and locked tiles the yellow.
            if (!tile.locked) {//if it is from this team
                tileBitmap = this.scaleBitmap(appStorage.getBoard().getBitmap(GameSettings.TileColor.TILE_BLUE), bmBounds.height(), bmBounds.width());
            } else {
                tileBitmap = this.scaleBitmap(appStorage.getBoard().getBitmap(GameSettings.TileColor.TILE_YELLOW), bmBounds.height(), bmBounds.width());
            }
            bitmapCanvas.drawBitmap(tileBitmap, 0, 0, this.boardPaint);
            String sLetter;
            if (tile.isBlank)// if it is a blank
            {
                boardPaint.setARGB(255, 255, 0, 0);//change color
                sLetter = Character.toString(tile.originalLetter).toUpperCase();//use the assigned letter
            }
            else
                sLetter = Character.toString(tile.letter).toUpperCase();
            Rect bounds = new Rect();
            // Letter size is tileSpacing times 0.6 on phones, 0.7 on tablets and 1.5 on tablets
            // where isRatioThree holds, plus 3; e.g. a spacing of 131 on a phone gives 81.6
            // pixels.
            float fontScale =(!isTablet)?.6f:(!isRatioThree())?.7f:1.5f;
            boardPaint.setTextSize(GameSettings.tileSpacing * fontScale + 3);
            boardPaint.getTextBounds(sLetter, 0, 1, bounds);
            //calculate the offset for the tile character
            float xOffset = (float) ((((bmBounds.right - bmBounds.left) - bounds.width()) / (tile.isBlank ? 2.2 : 3.0)));
            double yOffset = bmBounds.bottom * 2.12 / 3.0;
            // Room left to the right of the letter, where the point value is placed. Example: 140
            // - 60 - 26.7 = 53.3.
            float letterSpacing=(bmBounds.right - bmBounds.left) - bounds.width() - xOffset;

            //draw the letter (A-Z)
            bitmapCanvas.drawText(sLetter, xOffset, (float) yOffset, this.boardPaint);
            //draw the points of the letter if it has any
            int points = appStorage.getLetterSet().getLetterScore(tile.letter);
            if (points > 0)
            {
                fontScale =(!isTablet)?.3f:(!isRatioThree())?.4f:1f;
                this.boardPaint.setTextSize(GameSettings.tileSpacing * fontScale + 1);
                Rect pointsBounds = new Rect();
                this.boardPaint.getTextBounds(Integer.toString(points), 0, Integer.toString(points).length(), pointsBounds);
                float yOffset2 = (bmBounds.bottom - bmBounds.top) - (pointsBounds.height() / 2.75f);
                // Two-digit values start a fifth of the way into the room left after their own
                // width, single digits at 1 / 2.5 of it.
                if (points>9){
                    float xOffset2 = (bmBounds.right - bmBounds.left)-letterSpacing + (((letterSpacing - pointsBounds.width()) / 5.0f));
                    bitmapCanvas.drawText(Integer.toString(points), xOffset2, yOffset2, this.boardPaint);
                }else {
                    xOffset = (float) ((bmBounds.right - bmBounds.left)-letterSpacing + (((letterSpacing - pointsBounds.width()) / 2.5)));
                    bitmapCanvas.drawText(Integer.toString(points), xOffset, yOffset2, this.boardPaint);
                }
            }
            // At the tile image's own size scaleBitmap returns the shared tile image itself, which must stay.
            if (tileBitmap != appStorage.getBoard().getBitmap(tile.locked ? GameSettings.TileColor.TILE_YELLOW : GameSettings.TileColor.TILE_BLUE)) tileBitmap.recycle();
        }
        return this.backgroundBitmap;
    }

    /**
     * Replaces the rack with the letters of rackString in sorted order, at most eight, each faded
     * in over 10 ms; null leaves the rack as it is. Runs on the UI thread.
     */
    public void showTileRack(final String rackString)
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				//add the letters to the draggable tile views
				if (rackString!=null) {
					clearRackTiles();
                    String sorted = sortLetters(rackString);
					for (int i=0;sorted!=null&&i<sorted.length();i++) {
						if (i<8) {//max of 8 tiles allowed on rack
							final TileView tileView2 = new TileView(GameBoardLiveActivity.this, sorted.charAt(i), i, 15, false,false,isTablet);
							rackLayout2.addView(tileView2);
							appStorage.getBoard().rack[i] = tileView2;
							fadeAnimations[i]=new AlphaAnimation(0.0f,1.0f);
							fadeAnimations[i].setDuration(10L);
							tileView2.startAnimation(fadeAnimations[i]);
						}
					}
				}
			}
		});
		
	}

	/**
	 * Creates the ScoreCalculator on first use and has it rescore the board on every call.
	 */
	public void showHelpDialog()
	{
        if (helpDialog == null) {
            helpDialog = new ScoreCalculator(this);
        }
            helpDialog.rescoreBoard();
	} 

	/**
	 * Finds where a tile dropped at startAtPosition can go: first down from the start for an empty
	 * slot (positionToIgnore counts as empty), counting occupied slots passed, then up from the
	 * start. Example: start 3 with slots 3 and 2 full and 1 empty gives a count of 2 and result
	 * [1, 1]; with slot 3 empty the count is 0 and the result is [2, 3].
	 */
	public void pickRackSlot(int startAtPosition, int positionToIgnore)
	{
		int rackPlace1 = -1;
	    int rackPlace2 = -1;
		int backTrackCounter = 0;
		boolean found = false;
		for (int i=startAtPosition;i>-1;i--)
		{
			//if the rack place is free then place the dropped tile there
			if (appStorage.getBoard().rack[i] == null || positionToIgnore == i)
			{
				rackPlace2 = i;
				found = true;
				break;
			}
			backTrackCounter++;
		}
		// When nothing is free below, the count is reset so the upward result is used.
		if (!found)//then no more room were the tile came from
			backTrackCounter = 0;

		//find the nearest free rack space after start
		for (int i=startAtPosition;i<8;i++)
		{
			if (appStorage.getBoard().rack[i]==null || positionToIgnore == i )
			{
				rackPlace1 = i;
				break;
			}
		}

		// 1: the free slot lies before the start position, 2: at or after it
		boardPosition[0]=(backTrackCounter>0)?1:2;
		boardPosition[1] = (boardPosition[0]==1)?
				rackPlace2:rackPlace1;
	}
	/**
	 * Writes the zoom factor that getPlayerCount returns; toggleZoom is its caller here.
	 */
	public void setSelectedSlot(int selectedTileOnRack)
	{
        this.playerCount=selectedTileOnRack;
	}
	//send a move to the server
	public void sendMove(final JSONArray passedTiles) {
		// Sent from a new background thread; 'move' carries the array from getMoveTiles, one
		// 'column,row,letter' string per new tile.
		new Thread(new Runnable(){
			@Override
			public void run(){
				try {
					JSONObject msgObj= new JSONObject();
					msgObj.put("action", LiveSocketClient.LiveCommand.MOVE.getCommand());
					msgObj.put("channel", "wdsr");
					msgObj.put("uuid", GameSettings.uuid);
					msgObj.put("guid",GameSettings.guid);
					msgObj.put("gid",appStorage.getLiveGame().gameId);
					msgObj.put("pid",appStorage.getLiveGame().myPlayerId);
					msgObj.put("move",passedTiles);
					LiveSocketClient socketClient = LiveSocketClient.getInstance(GameBoardLiveActivity.this);
					socketClient.send(msgObj);
				}catch(Exception oe){
					MainActivity.logError(oe);
				}
			}
		}).start();
	}




	/**
	 * Builds the two turn-info lines on the UI thread: gameKey for the first and lastMessage for
	 * the second, which is hidden when empty. A finished game shows the game-over text plus the
	 * result and both scores; an active game shows the last action and the number of unseen tiles.
	 */
	public void updateTurnInfo()
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try 
				{
					gameKey ="";
					lastMessage = "";
					com.garnera.playlive.GameState gameState = appStorage.getLiveGame();
					if (null!=gameState){
						PlayerInfo oppInfo = gameState.players.get(gameState.opponentPid);
						if (gameState.gameStatus.equalsIgnoreCase("F")){
							showGameOverText(GameBoardLiveActivity.this,getString(R.string.game_over));
							if (gameState.winner!=null&&gameState.winner.length()>0){
								if (gameState.myPlayerId.equalsIgnoreCase(gameState.winner)){
									appendInfoText(GameBoardLiveActivity.this,getString(R.string.you_won));
								}else {
									appendInfoText(GameBoardLiveActivity.this,getString(R.string.you_lost));
								}
								appendInfoText(GameBoardLiveActivity.this," ("+gameState.players.get(gameState.myPlayerId).getScore()+") vs ("+gameState.players.get(gameState.opponentPid).getScore()+") ");
							}
						}else {
							gameKey = "Dranenix Live";
							// lastWordDirection selects the last action: 'p' a pass by either
							// player, 's' a swap followed by lastWordPosition and 'tile' or
							// 'tiles' by that string's length, 'r' the played word with its score.
							if (gameState.lastWordDirection.equalsIgnoreCase("p")){
								String pronoin = (gameState.lastWordPlayerId.equalsIgnoreCase(gameState.myPlayerId))?"You":"Opp";
								appendInfoText(GameBoardLiveActivity.this,pronoin+" passed");
							}else if (gameState.lastWordDirection.equalsIgnoreCase("s")) {
                                appendInfoText(GameBoardLiveActivity.this, getString(R.string.TURN_SWAPED));
                                if (gameState.lastWordPosition != null) {
                                    appendInfoText(GameBoardLiveActivity.this, " " + gameState.lastWordPosition);
                                    appendInfoText(GameBoardLiveActivity.this, " tile" + (gameState.lastWordPosition.length() > 1 ? "s" : ""));
                                }
                            }else if (gameState.lastWordDirection.equalsIgnoreCase("r")) {
                                appendInfoText(GameBoardLiveActivity.this, gameState.lastWordPosition);
                                appendInfoText(GameBoardLiveActivity.this, " (");
                                appendInfoText(GameBoardLiveActivity.this, gameState.wordsPlayedScore);
                                appendInfoText(GameBoardLiveActivity.this, ")");
							}else {
                                lastMessage ="";
							}

                            String tilesOnRack = (oppInfo!=null)?oppInfo.getRackLength():"0";
                            // An empty rack-length string counts as 8 and a missing opponent as 0.
                            // Example: 20 tiles in the bag and 7 on the opponent's rack give '27
                            // Unseen tiles'; a count of 1 drops the plural.
                            int tilesPlayer2 = (tilesOnRack!=null&&tilesOnRack.length()>0)?Integer.parseInt(tilesOnRack):8;
                            int unseen = Integer.parseInt(gameState.tilesInBag)+tilesPlayer2;

                            String tilesLoft = unseen + " Unseen tile" + ((unseen > 1) ? "s" : "");
                            // On the player's first turn of the game (lastMoveId 0) the count is
                            // replaced by 'Your turn'.
                            if (gameState.myTurn&&Integer.parseInt(gameState.lastMoveId)==0)//if start of game
                            {
                                tilesLoft = "Your turn";
                            }
                            // A dash separates the count from any earlier text on the line.
                            if (!lastMessage.equalsIgnoreCase(""))
                                appendInfoText(GameBoardLiveActivity.this, " - " + tilesLoft);
                            else
                                appendInfoText(GameBoardLiveActivity.this, tilesLoft);

						}


				        if(turnInfoText1==null) {
                            turnInfoText1 = (TextView) findViewById(R.id.turninfo_txt1);
                        }
						turnInfoText1.setText(gameKey);
						if (lastMessage.equalsIgnoreCase(""))
							turnInfoText2.setVisibility(View.GONE);
						else {
								turnInfoText2.setText(lastMessage);
								turnInfoText2.setVisibility(View.VISIBLE);
						}
					}
				}catch (Exception ex){
					logError(ex);
				}


			}
		});
	}

	/**
	 * Sets the first turn-info line that updateTurnInfo writes out.
	 */
	private void showGameOverText(MainActivity context, String text) {
		gameKey = text;
	}

	/**
	 * Appends to the second turn-info line, which updateTurnInfo empties before building it.
	 */
	private void appendInfoText(MainActivity context, String text) {
		lastMessage += text;
	}
	
	/**
	 * Closing is triggered by the 'goPreviousScreen' label, which returnToPreviousScreen passes
	 * directly or through the interstitial; other labels are ignored.
	 */
	@Override
	public void onSystemMessage(String label)
	{
		if (label.equals("goPreviousScreen"))
		{
			finish();
			overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
		}
	}

	/**
	 * A right swipe only closes an open bottom panel.
	 */
	@Override
	public void onSwipeRight()
	{
       if (contentLayout.getVisibility()==View.VISIBLE)
		{
			hideViewAnimated(contentLayout);
		}
	}

    /**
     * Adds the scores of the words crossing the given cell, following the
     * neighbouring tiles recursively; dir is the side the call came from (0 for the first call)
     */
    public void scoreWordAt(int row, int col, int theScore, int dir)
    {
        // L doubles and B triples this tile's letter score; P and R set this cell's word factor to
        // 2 and 3 and fold it into the shared multiplier, and C doubles the multiplier. Traces:
        // multiplier 1 becomes 2 after P and 4 after a second P; 1 becomes 3 after R and 9 after
        // another R; a P on 3 leaves 3.
        int wordMultiplier = 1;
        char spot = layoutCode.charAt(row * 15 + col);
        switch (spot)
        {
            case 'L':
                theScore = theScore * 2;
                break;
            case 'B':
                theScore = theScore * 3;
                break;
            case 'P':
                wordMultiplier = 2;
                this.multiplier = (multiplier < 2) ? 2 : ((multiplier % 2 == 0) ? multiplier * 2 : multiplier);
                break;
            case 'R':
                wordMultiplier = 3;
                this.multiplier = (multiplier < 3) ? multiplier * 3 : ((multiplier % 3 == 0) ? multiplier * 3 : multiplier);
                break;
            case 'C':
                this.multiplier = (this.multiplier > 2) ? this.multiplier * 2 : 2;
                break;
        }
        // dir names the side the call came from: 1 west, 2 north, 3 east, 4 south. 2 and 4 mark a
        // vertical step (colHint 2), 1 and 3 a horizontal step (colHint 1), and 0 the first call.
        if (dir == 2 || dir == 4)
        {
            this.colHint = 2;
        }
        else if (dir == 1 || dir == 3)
        {
            this.colHint = 1;
        }
        else
        {
            this.colHint = 0;
        }
        boolean wordLeftHasBlank = false;
        int wordScore = 0;
        int currentTileScore;
        //does the tile touch another word on the west side (continue from center west)
        if (col > 0 && dir != 1)
        {
            // Walks west summing locked letters until an empty cell; the first unlocked tile met
            // is scored by a recursive call from its east side (dir 3), counted in bingoType, and
            // the walk stops there.
            for (int xw = col - 1; xw >= 0; xw--)
            {
                Tile tile= appStorage.getBoard().cells[row][xw].getTile();
                if (tile!=null) {
                    if (!tile.locked) {
                        bingoType++;
                        scoreWordAt(row, xw, appStorage.getLetterSet().getLetterScore(tile.letter), 3);
                        break;
                    } else {
                        wordLeftHasBlank = tile.isBlank;
                        currentTileScore = appStorage.getLetterSet().getLetterScore(tile.letter);
                        wordScore = wordScore + currentTileScore;
                    }
                } else
                    break;
            }

        }

        //does the tile touch another word on the east side (continue from center east)
        boolean wordRightHasBlank = false;
        if (col < 14 && dir != 3)
        {
            for (int xw2 = col + 1; xw2 <= 14; xw2++)
            {
                Tile tile= appStorage.getBoard().cells[row][xw2].getTile();
                if (tile!=null) {



                    if (!tile.locked) {
                        bingoType++;
                        scoreWordAt(row, xw2, appStorage.getLetterSet().getLetterScore(tile.letter), 1);
                        break;
                    } else {
                        wordRightHasBlank = tile.isBlank;
                        currentTileScore = appStorage.getLetterSet().getLetterScore(tile.letter);
                        wordScore += currentTileScore;
                    }
                } else
                    break;
            }

        }

        // Across total: on a horizontal chain the word factor is left for computeScore to apply
        // through multiplier; on a vertical chain the cross word gets this cell's factor now.
        // Example: a 3-point tile on a P cell beside locked letters worth 2 and 1, reached
        // vertically, adds (3 + 3) * 2 = 12.
        if (wordScore>0){//if there is a word score it
            if (dir==1||dir==3||(dir==0?colHint==1:false))
                horizontalScore+=wordScore+theScore;
            else// if across add word multiplier
                horizontalScore+=(wordScore+theScore)*wordMultiplier;
        }
        else if (dir == 1 || dir == 3 || (dir == 0 ? colHint == 1 : false))
        {
            // Without neighbouring points on a horizontal chain, the tile's own score goes to the
            // across total; otherwise, a blank as the last neighbour walked still makes the tile
            // count with its word factor.
            horizontalScore += theScore;
        }
        else if (wordLeftHasBlank || wordRightHasBlank)
            horizontalScore += theScore * wordMultiplier;
        wordScore = 0;
        //does the tile touch another word on the north side (continue from center north)
        boolean wordBelowHasBlank = false;
        // Same walk northwards; a recursive call from this side uses dir 4, and the southward walk
        // below uses dir 2.
        if (row > 0 && dir != 2)
        {
            for (int yw = row - 1; yw >= 0; yw--)
            {
                Tile tile= appStorage.getBoard().cells[yw][col].getTile();
                if (tile!=null) {

                    if (!tile.locked) {
                        bingoType++;
                        scoreWordAt(yw, col, appStorage.getLetterSet().getLetterScore(tile.letter), 4);
                        break;
                    } else {
                        wordBelowHasBlank = tile.isBlank;
                        currentTileScore = appStorage.getLetterSet().getLetterScore(tile.letter);
                        wordScore += currentTileScore;
                    }
                } else
                    break;
            }

        }
        //does the tile touch another word on the south side (continue from center south)
        boolean wordAboveHasBlank = false;
        if (row < 14 && dir != 4)
        {
            for (int yw2 = row + 1; yw2 <= 14; yw2++)
            {
                Tile tile= appStorage.getBoard().cells[yw2][col].getTile();
                if (tile!=null) {

                    if (!tile.locked) {
                        bingoType++;
                        scoreWordAt(yw2, col, appStorage.getLetterSet().getLetterScore(tile.letter), 2);
                        break;
                    } else {
                        wordAboveHasBlank = tile.isBlank;
                        currentTileScore = appStorage.getLetterSet().getLetterScore(tile.letter);
                        wordScore += currentTileScore;
                    }
                } else
                    break;

            }


        }
        // Down total, mirroring the across total: vertical chains leave the factor to
        // computeScore, horizontal ones apply it here.
        if (wordScore>0){
            if (dir==2||dir==4||(dir==0?colHint==2:false))
                bonusPoints+=wordScore+theScore;
            else //if across add word multiplier
                bonusPoints+=(wordScore+theScore)*wordMultiplier;
        }
        else if (dir == 2 || dir == 4 || (dir == 0 ? colHint == 2 : false))
        {
            bonusPoints += theScore;
        }
        else if (wordAboveHasBlank || wordBelowHasBlank)
            bonusPoints += theScore * wordMultiplier;
    }

    /**
     * Add a bonus view for the new score
     * @param xPos the x coordinate where to position the bonus view
     * @param yPos the y coordinate
     * @param score the last score received
     */
    public void addScoreView(final boolean rackRedraw,final int xPos,final int yPos,final int score)
    {
        // Takes the first detached view in the pool; when all 100 are attached nothing is added. A
        // score that reads '0' is not attached.
        ScoreTile scoreView = null;
        //try to re-use a view
        for (int index=0;index<tileViews.size();index++)
        {
            if (!tileViews.get(index).attached)
            {
                scoreView = tileViews.get(index);
                break;
            }
        }
        if (scoreView != null)
        {
            scoreView.setScore(score);
            scoreView.setPosition(xPos,yPos);
            if (!scoreView.getScore().equalsIgnoreCase("0")){
                boardLayout2.addView(scoreView);
                scoreView.attached = true;
            }
        }
    }

    /**
     * Detaches every pooled score view from the board and resets it so addScoreView can reuse it.
     */
    public void clearScoreViews()
    {
        if (tileViews != null)
        {
            for (int index=0;index<tileViews.size();index++)
            {
                boardLayout2.removeView(tileViews.get(index));
                tileViews.get(index).attached = false;
                tileViews.get(index).clear();
                tileViews.get(index).invalidate();
            }
        }
    }

    /**
     * Unless scrollLocked is set, zoom 2 keeps the outer scroll view from scrolling whatever is
     * asked, so drags move the board instead.
     */
    public void setBoardScrollEnabled(boolean scrollingEnabled)
    {
        if (!scrollLocked)
        {
            boardScroll.setScrollingEnabled((getPlayerCount()==2?false:scrollingEnabled));
        }
    }

    /**
     * Scores the move from the most recent non-null placed cell if the placement passes
     * isPlacementInLine; otherwise, or with no placed tiles, it returns 0.
     */
    public int computeLastScore() {
        lastScore = 0;
        if (placedTiles.size()>0){
            for (int i=placedTiles.size()-1;i>=0;i--){
                Cell cell = placedTiles.get(i);
                if(cell!=null) {
                    if (isPlacementInLine()) {
                        lastScore = computeScore(cell.getRow(), cell.getCol(), cell.getValue(), 0);
                    }
                    break;
                }
            }
        }
        return lastScore;
    }

  /**
   * Collects the unlocked tiles as the move array and checks the placement: some tile must be new,
   * the opening move needs two or more tiles including the centre, new tiles must form one run
   * whose gaps hold locked tiles, later moves must touch a locked tile, and it must be the
   * player's turn in an unfinished game. A rejected move shows its reason (unless pre-move is on)
   * and returns null.
   */
  public JSONArray getMoveTiles() {
    playedWord = "";
    Vector<Tile> newTiles = new Vector<Tile>();
    BoardView boardView = appStorage.getBoard();
    JSONArray moveTiles = new JSONArray();
    boolean rejected = true;
    boolean invalid = false;
    // stays true while no fixed tile lies on the centre square, i.e. on the opening move
    boolean firstMove = true;
    boolean coversCenter = false;

    //gather all new tiles
    for (int r = 0; r < 15; ++r)
    for (int c = 0; c < 15; ++c) {
      StringBuilder t = new StringBuilder();
      Tile tile = boardView.cells[r][c].getTile();
      if (tile == null) continue;
      if (!tile.locked) {
        if (!coversCenter && tile.column == 7 && tile.row == 7) {
          coversCenter = true;
        }
        newTiles.add(tile);
        // Each entry is 'column,row,letter' from the tile's fields, with a blank sent as its
        // assigned letter in lower case, e.g. '7,8,e'.
        moveTiles.put(t.append(tile.column).append(",").append(tile.row).append(",").append((tile.isBlank ? 
          Character.toLowerCase(tile.originalLetter) : tile.letter)));
      }
      else if (firstMove && tile.column == 7 && tile.row == 7) {
        firstMove = false;
      }
    }
    Collections.sort(newTiles, appStorage.getLetterSet().new RowOrder());
    boolean horizontal = appStorage.getLetterSet().isHorizontal(newTiles);
    boolean vertical = appStorage.getLetterSet().isVertical(newTiles);
    // count of new tiles in the unbroken run starting at the first new tile
    int l = 1;
    try {
      if (horizontal) {
        Tile first = newTiles.elementAt(0);
        // Here tile.column indexes the first dimension of cells and tile.row the second. The walk
        // counts new tiles after the first one until an empty cell, passing over locked tiles.
        // Example: new tiles in cells 3, 4 and 6 with a locked tile in 5 give 3, equal to the
        // number of new tiles.
        for (int c = first.row+1; c < 15; ++c) {
          Tile tile = boardView.cells[first.column][c].getTile();
          if (tile == null) break;
          if (!tile.locked) ++l;
        }
      } else if (vertical) {
        Collections.sort(newTiles, appStorage.getLetterSet().new ColumnOrder());
        Tile first = newTiles.elementAt(0);
        for (int r = first.column+1; r < 15; ++r) {
          Tile tile = boardView.cells[r][first.row].getTile();
          if (tile == null) break;
          if (!tile.locked) ++l;
        }
      }
    } catch (Exception ignore) { }
    // If the walk fails, for instance with no new tiles, the count stays 1; the run is unbroken
    // when the count equals the number of new tiles.
    boolean consecutiveLetters = l == newTiles.size();
    boolean connected = isConnectedToBoard(newTiles);

    String message = null;
    if (newTiles.size() == 0){
      message = getString(R.string.no_tiles_placed)+".";
      invalid = true;
    }
    else if (firstMove) {
      // Opening move: fewer than two tiles, or none on the centre, is refused before the other
      // checks.
      if (newTiles.size() < 2) {
        message = getString(R.string.use_two_tiles)+".";
        invalid = true;
      }
      else if (!coversCenter) {
        message = getString(R.string.first_word)+".";
        invalid = true;
      }
    }
    GameState gameState = appStorage.getLiveGame();
    if (!invalid){
      if (!consecutiveLetters) {
        message = getString(R.string.same_axis)+".";
      }
      else if (!connected){
        // Not touching the board is accepted only on the opening move, when no locked tile exists
        // to touch.
        if (!firstMove) {
          message = getString(R.string.touch_letter_on_board)+".";
        }
        else {
          rejected = false;
        }
      }
      else if (!gameState.myTurn) {
        message = getString(R.string.not_your_turn)+".";
      }
      else if (gameState.gameStatus.equalsIgnoreCase("F")) {
        message = getString(R.string.game_not_in_progress)+".";
      }
      else {
        rejected = false;
      }
    }
    if (rejected) {
      // While pre-move is on the refusal is silent, so an automatic submission does not pop up a
      // dialog.
      if(!isDialogShown) {
        showErrorDialog(R.string.d_oops, message);
      }
      moveTiles = null;
    }
    return moveTiles;
  }

  public void setDragOffset(float offset) {
    dragOffset = offset;
  }

  @Override
  public void cleanupBeforeExit() {
    // Frees timers, canvases, bitmaps, animations and views held by the board screen.
    resetTimer = null;
    drawCanvas = null;
    if(boardBitmap2 != null){
      boardBitmap2.recycle();
      boardBitmap2 = null;
    }
    boardCanvas = null;
    if(altBoardBitmap != null){
      altBoardBitmap.recycle();
      altBoardBitmap = null;
    }
    // Board and rack views are removed here while the layouts still exist; releaseViews later
    // drops the layout references.
    clearBoard();
    clearRackTiles();
    if(boardBitmap != null){
      boardBitmap.recycle();
      boardBitmap = null;
    }
    if(gridBitmap != null){
      gridBitmap.recycle();
      gridBitmap = null;
    }
    if(doubleLetterBitmap != null){
      doubleLetterBitmap.recycle();
      doubleLetterBitmap = null;
    }
    if(bonusBitmap != null){
      bonusBitmap.recycle();
      bonusBitmap = null;
    }
    if(doubleWordBitmap != null){
      doubleWordBitmap.recycle();
      doubleWordBitmap = null;
    }
    if(cursorBitmap != null){
      cursorBitmap.recycle();
      cursorBitmap = null;
    }
    clearSideLayout();
    boardPaint = null;
    fadeAnimations = null;
    slideAnimations = null;
    gestureDetector2 = null;
    touchListener = null;
    // With layoutCode gone, drawBoardGrid can no longer build cells, so this has to be the
    // screen's last use of the board grid.
    layoutCode = null;
    if(adTab != null){
      adTab.removeAllViews();
    }
    if(tileViews != null){
      // Score views are detached from the board before the pool is dropped.
      updateTurnState();
      tileViews.clear();
      tileViews = null;
    }
    // The board screen's play buttons are updated before its views are released below.
    updatePlayButtons();
    releaseViews();
    drawFilter = null;
    if(backgroundBitmap != null){
      backgroundBitmap.recycle();
      backgroundBitmap = null;
    }
    dialogOptions = null;
    alertBuilder = null;
    alertDialog = null;
    leftObserver = null;
    rightObserver = null;
    if(boardSettings != null){
      boardSettings = null;
    }
  }

  /**
   * Sends a pass on a background thread after isMyTurn passes; when it fails, isMyTurn has already
   * played the error sound and shown why.
   */
  public void sendPass(){
    new Thread(new Runnable(){
      @Override
      public void run() {
        try {
          if(isMyTurn()){
            JSONObject action = new JSONObject();
            action.put("action", LiveSocketClient.LiveCommand.PASS.getCommand());
            action.put("channel", "wdsr");
            action.put("uuid", GameSettings.uuid);
            action.put("guid", GameSettings.guid);
            action.put("gid", appStorage.getLiveGame().gameId);
            action.put("pid", appStorage.getLiveGame().myPlayerId);
            LiveSocketClient.getInstance(GameBoardLiveActivity.this).send(action);
          }
        }
        catch(Exception e) {
          MainActivity.logError(e);
        }
      }
    }).start();
  }

  public void setTouchStartX(int offsetX) {
    scrollOffsetX = offsetX;
  }

  /**
   * True when it is the player's turn and the game has not finished; otherwise it plays the error
   * sound, shows the reason (turn checked first) and returns false.
   */
  public boolean isMyTurn() {
    GameState gameState = appStorage.getLiveGame();
    boolean passAction = false;
    String message = null;
    if (!gameState.myTurn) {
      message = getString(R.string.not_your_turn);
      passAction = true;
    } else if (gameState.gameStatus.equalsIgnoreCase("F")) {
      message = getString(R.string.game_not_in_progress);
      passAction = true;
    }
    if (passAction) {
      session.playSound(GameSettings.soundError);
      showErrorDialog(R.string.d_oops, message);
    }
    return !passAction;
  }

  public void setTouchStartY(int offsetY) {
    scrollOffsetY = offsetY;
  }

  /**
   * Checks that the placed tiles share one row or column and form one run with locked tiles
   * filling any gaps: walking both ways from the first placed tile across occupied cells must meet
   * every other new tile. Example: (7,3) and (7,5) with a locked tile at (7,4) count one other new
   * tile, equal to size - 1. Needs at least one placed tile.
   */
  public boolean tilesInLine() {
    int size = placedTiles.size();
    boolean inLine = false;
    boolean sameRow = true;
    boolean sameCol = true;
    int fixedIndex = 0;

    for (int d = 0; d < size; ++d) {
      Cell cell = placedTiles.get(d);
      if (d == 0) {
        fixedIndex = cell.getRow();
      }
      else if (fixedIndex != cell.getRow()) {
        sameRow = false;
        break;
      }
    }

    if (!sameRow) {
      for (int d = 0; d < size; ++d) {
        Cell cell = placedTiles.get(d);
        if (d == 0) {
          fixedIndex = cell.getCol();
        }
        else if (fixedIndex != cell.getCol()) {
          sameCol = false;
          break;
        }
      }
    }

    if (sameRow || sameCol) {
      Cell first = placedTiles.get(0);
      BoardView boardView = appStorage.getBoard();
      // new tiles met while walking both ways from the first one along the line
      int count = 0;
      if (sameRow) {
        int row = first.getRow();
        for (int curCol = first.getCol()-1; curCol >= 0; --curCol) {
          Tile tile = boardView.cells[row][curCol].getTile();
          if (tile == null) break;
          if (!tile.locked) ++count;
        }
        for (int curCol = first.getCol()+1; curCol < 15; ++curCol) {
          Tile tile = boardView.cells[row][curCol].getTile();
          if (tile == null) break;
          if (!tile.locked) ++count;
        }
      }
      else {
        int col = first.getCol();
        for (int curRow = first.getRow()-1; curRow >= 0; --curRow) {
          Tile tile = boardView.cells[curRow][col].getTile();
          if (tile == null) break;
          if (!tile.locked) ++count;
        }
        for (int curRow = first.getRow()+1; curRow < 15; ++curRow) {
          Tile tile = boardView.cells[curRow][col].getTile();
          if (tile == null) break;
          if (!tile.locked) ++count;
        }
      }
      if (count == size-1) {
        inLine = true;
      }
    }
    return inLine;
  }

  /**
   * Makes room on the rack for a tile dropped at dropPosition by shifting the tiles between the
   * drop and the free slot found by pickRackSlot one step toward that slot, each animated over 100
   * ms. Returns true if a shifted tile lands on xPosition.
   */
  public boolean shiftTiles(int dropPosition, int xPosition) {
    pickRackSlot(dropPosition, xPosition);
    boolean rebound = false;
    if (boardPosition[0] == 1) {
      int lastPos = boardPosition[1];
      int count = 0;
      // Free slot before the drop: tiles move left. Example: drop 4 with slot 2 free moves 3 to 2
      // and 4 to 3, leaving 4 empty.
      for (int src = lastPos; src < dropPosition; ++src) {
        TileView tileView = appStorage.getBoard().rack[src+1];
        if (tileView != null) {
          tileView.row = src;
          tileView.col = 15;
          appStorage.getBoard().rack[src] = tileView;
          if (src == xPosition) {
            rebound = true;
          }
          appStorage.getBoard().rack[src+1] = null;
          slideAnimations[count] = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
            TranslateAnimation.RELATIVE_TO_SELF, ((appStorage.getBoard().rackRects[src].left-tileView.getLeft()+
            tileView.getWidth()+(currentRound+scaleWidth(8)))*1.0f)/tileView.getWidth(), 
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
          slideAnimations[count].setAnimationListener(tileView.new FlickerAnimationListener(src));
          slideAnimations[count].setFillEnabled(true);
          slideAnimations[count].setFillAfter(true);
          slideAnimations[count].setDuration(100);
          tileView.startAnimation(slideAnimations[count]);
          ++count;
        }
      }
    }
    else {
      // Free slot at or after the drop: tiles move right, e.g. drop 2 with slot 5 free moves 4 to
      // 5, 3 to 4 and 2 to 3.
      int lastPos = boardPosition[1];
      int count = 0;
      for (int src = lastPos; src > dropPosition; --src) {
        TileView tileView = appStorage.getBoard().rack[src-1];
        if (tileView != null) {
          tileView.row = src;
          tileView.col = 15;
          appStorage.getBoard().rack[src] = tileView;
          if (src == xPosition) {
            rebound = true;
          }
          appStorage.getBoard().rack[src-1] = null;
          slideAnimations[count] = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
            TranslateAnimation.RELATIVE_TO_SELF, ((appStorage.getBoard().rackRects[src].left-tileView.getLeft()-
            tileView.getWidth()-(currentRound+scaleWidth(8)))*1.0f)/tileView.getWidth(), 
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
          slideAnimations[count].setAnimationListener(tileView.new FlickerAnimationListener(src));
          slideAnimations[count].setFillEnabled(true);
          slideAnimations[count].setFillAfter(true);
          slideAnimations[count].setDuration(100);
          tileView.startAnimation(slideAnimations[count]);
          ++count;
        }
      }
    }
    return rebound;
  }

  /**
   * Joins the placed tiles' letters in placement order, '*' for blanks; a failure stops the loop
   * and returns the letters gathered so far.
   */
  public String getWordText() {
    String word = "";
    int count = 0;
    try {
      while (count < placedTiles.size()) {
        Cell cell = placedTiles.get(count);
        Tile tile = appStorage.getBoard().cells[cell.getRow()][cell.getCol()].getTile();
        if (tile.isBlank) {
          word += "*";
        }else word += tile.letter;
        ++count;
      }
    }
    catch (Exception e) { }
    return word;
  }

  /**
   * Arguments are height then width. Example: a 100 x 100 image scaled to 140 x 140 gets a factor
   * of 1.4 on both axes.
   */
  public Bitmap scaleBitmap(Bitmap bitmap,int scaleHeight,int scaleWidth){
    int imgWidth = bitmap.getWidth();
    int imgHeight = bitmap.getHeight();
    Matrix matrix = new Matrix();

    float sw = ((float)scaleWidth / imgWidth);
    float sh = ((float)scaleHeight / imgHeight);
    matrix.postScale(sw, sh);
    return Bitmap.createBitmap(bitmap,0,0,imgWidth,imgHeight,matrix,false);
  }

  /**
   * Resets the scoring state, walks the words from the given cell through scoreWordAt (the third
   * argument becomes its starting tile score and the fourth its direction) and combines the
   * totals. The multiplier applies to the across total when colHint, as left by the last
   * scoreWordAt call, is 1, to the down total when 2, and to neither when 0. Example: multiplier
   * 2, colHint 1, totals 10 and 4 give 24.
   */
  public int computeScore(int row,int col,int dir,int real) {
    bingoType = 1;
    horizontalScore = 0;
    bonusPoints = 0;
    multiplier = 1;
    colHint = 0;
    lastScore = 0;
    if ((row < 15) && (row > -1) && (col < 15) && (col > -1) && isPlacementInLine()) {
      scoreWordAt(row,col,dir,real);
      if (colHint == 0){
        lastScore = lastScore+horizontalScore+bonusPoints;
      }else {
        if (colHint == 1){
          lastScore += horizontalScore*multiplier;
        }else{
          lastScore += horizontalScore;
        }
        if (colHint == 2){
          lastScore += bonusPoints*multiplier;
        }else{
          lastScore += bonusPoints;
        }
      }
      // bingoType starts at 1 and grows by one for each further new tile reached, so 7 tiles earn
      // 40 extra points and 8 earn 50.
      if (bingoType == 7) {
        lastScore += 40;
      } else if (bingoType == 8) {
        lastScore += 50;
      }
    }
    return lastScore;
  }
  
  /**
   * Sends the chosen tiles for a swap on the calling thread; null does nothing and failures are
   * logged.
   */
  public void sendSwap(String tilesToSwap) {
    if (tilesToSwap != null){
      try {
        JSONObject action = new JSONObject();
        action.put("action", LiveSocketClient.LiveCommand.SWAP.getCommand());
        action.put("channel", "wdsr");
        action.put("uuid", GameSettings.uuid);
        action.put("guid", GameSettings.guid);
        action.put("gid", appStorage.getLiveGame().gameId);
        action.put("pid", appStorage.getLiveGame().myPlayerId);
        action.put("swaptiles", tilesToSwap);
        LiveSocketClient.getInstance(this).send(action);
      } catch(Exception e) {
        MainActivity.logError(e);
      }
    }
  }

	@Override
	public void registerGameCallbacks() {
        // Installs the live-game listener through appStorage; each callback turns a server event
        // into screen updates. Failures while installing are logged.
        try {
            appStorage.setAnalyticsTracker(new LiveListener() {
				/**
				 * {@inheritDoc}
				 */
				@Override
				public void onListReceived(JSONArray object) {
				    // The new board comes first, then times, clock and turn text, which read the
				    // state the update brought.
				    try {
				        updateBoardFromJson(object);
				        updatePlayerInfo();
				        startTimer();
				        updateTurnInfo();
				    } catch (Exception ex) {
				        ex.printStackTrace();
				    }
				}

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void onMessage(String message) {
				    // Forwards the message to the game host when one is set.
				    if (appStorage.getGameHost() != null) {
				        appStorage.getGameHost().updateFromMessage(message);
				    }
				    setStatsLoaded(true);
				}

				@Override
				public void onBoard(JSONArray object) {
				    appStorage.getGameHost().updateBoard(object);
				    setStatsLoaded(true);
				}

				@Override
			    public void onReady() {
			        // Once ready, the loading dialog goes, the caller is told the socket
			        // connected, and checkLiveDataAndLoad shows the connection dialog whose button
			        // leaves the screen.
			        dismissLoadingDialogOnUi();
			        setStatsLoaded(false);
			        setResult(RESULT_OK, new Intent().putExtra("socketCon", true));
			        checkLiveDataAndLoad(null);
			    }

				@Override
				public void onResult(String message, String extra, boolean success) {
				    // Any result ends the wait for a resign or delete answer.
				    awaitingRetry = false;
				    if (extra != null && extra.equalsIgnoreCase(GameSettings.ErrorCode.INVALID_GAME.getCode())) {
				        returnToPreviousScreen();
				    } else if ((extra != null) && extra.equalsIgnoreCase(GameSettings.ErrorCode.INVALID_WORD.getCode())) {
				        String item = message;
				        // For an invalid word, the first whitespace-separated token is shown when
				        // the message has more than two tokens, e.g. 'QXZ is invalid' shows 'QXZ';
				        // otherwise the whole message is used.
				        String[] values = item.split("\\s+");
				        String word = (values.length > 2) ? values[0] : item;
				        showErrorDialog(R.string.d_invalid_word, getString(R.string.not_valid, word, appStorage.getLiveGame().getLanguageCode()));
				    } else {
				        showUpdateNotice(message, extra);
				    }
				}

				@Override
				public void onHistory(JSONArray object) {
					if (matchListener != null) {
						matchListener.applyStats(object);
					}
				}

				@Override
			    public void onStop() {
			        // When the bottom panel's first child is tagged as chat, the chat refreshes
			        // its messages; otherwise the unread badge updates. A sound plays either way.
			        View startLayout = contentLayout.getChildAt(0);
					String tag = null;
					if ((startLayout != null) && (startLayout.getTag() != null)) {
						tag = startLayout.getTag().toString();
					}
			        if ((activityResultHandler != null) && (startLayout != null) && (tag != null) && tag.equalsIgnoreCase(GameSettings.DialogType.CHAT.name())) {
			            activityResultHandler.refreshMessages();
			        } else {
			            updateTurnLabel();
			        }
			        if (session != null) {
			            session.playSound(GameSettings.soundNewMessage);
			        }
			    }

				@Override
			    public void onPause() {
			        dismissLoadingDialogOnUi();
			        setStatsLoaded(false);
			        // After a resign or delete request the screen closes; otherwise the whole view
			        // refreshes, unplaced tiles return to the rack and a type-0 overlay is shown.
			        if (awaitingRetry) {
			            awaitingRetry = false;
			            returnToPreviousScreen();
			        } else {
			            updatePlayerInfo();
			            startTimer();
			            updateTurnInfo();
			            refillRack();
			            updateLayoutVisibility();
			            showOverlayPanel(0, false);
			        }
			    }

				@Override
			    public void onDataReceived(JSONObject object) {
			        if (matchListener != null) {
			        	matchListener.applyH2H(object);
			        }
			    }

				@Override
			    public void onRanking(JSONArray object) {
			        if (matchListener != null) {
			        	matchListener.applyHistory(object);
			        }
				}

			@Override
			public void onReset() {
				updateScoreLabels();
			}

			@Override
			public void onRetry() {
				// A retry stops the overlay's countdown, if any, and then refreshes like onPause.
				if (overlayPanel != null) {
                    if (overlayPanel.countDownTimer != null) {
                    	overlayPanel.countDownTimer.cancel();
                    }
                }
				onPause();
			}

			@Override
			public void onFinish() {
				try {
					GameState playerModel = appStorage.getLiveGame();
					// The overlay's winner flag is true when the finishing message came from a
					// guid other than this player's.
					if (playerModel.senderGuid != null && !playerModel.senderGuid.equals(GameSettings.guid)) {
						showOverlayPanel(playerModel.waitTime, true);
					} else {
	                	showOverlayPanel(playerModel.waitTime, false);
	                }
				} catch (Exception ex) {
					logError(ex);
				}
			}

				@Override
				public void onError(String message) {
					try {
						// The message is used as the rack string.
						showTileRack(message);
					} catch (Exception ex) {
						logError(ex);
					}
				}

			@Override
			public void onNavigate(boolean dialog, Class<?> cls) {
				// Both reload the current game from the stored state.
				loadCurrentGame();
			}

			@Override
			public void onClose() {
				loadCurrentGame();
			}

			@Override
			public void onCancel() {
			}
            });
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * Returns the player count
     * @return number of players
     */
    public int getPlayerCount() {
        // Returns playerCount, which toggleZoom sets to 1 or 2 and which the drawing and scroll
        // code read as the zoom factor.
        return playerCount;
    }

    /**
     * Game options dialog
     */
    public void showOptionsDialog() {
        // Builds the options list: two-letter words, dictionary, unseen tiles, one friend action
        // chosen by whether the opponent is a friend, blocked, or neither, and feedback. Indices 0
        // to 4 in the click handler follow this order.
        alertBuilder = new AlertDialog.Builder(this);
        dialogOptions = new Vector<String>();
        dialogOptions.addElement(getString(R.string.two_letter_words));
        dialogOptions.addElement(getString(R.string.just_dictionary));
        dialogOptions.addElement(getString(R.string.stats_unseen_tiles));
        if (boardModel != null && boardModel.isFriend(appStorage.getLiveGame().players.get(appStorage.getLiveGame().opponentPid).getGuid())) {
            dialogOptions.addElement(getString(R.string.remove_friend));
        } else if (boardModel != null && boardModel.isBlocked(appStorage.getLiveGame().players.get(appStorage.getLiveGame().opponentPid).getGuid())) {
            dialogOptions.addElement(getString(R.string.unblock));
        } else {
            dialogOptions.addElement(getString(R.string.add_block_friend));
        }
        dialogOptions.addElement(getString(R.string.feedback));
        CharSequence[] charSequences = dialogOptions.toArray(new CharSequence[dialogOptions.size()]);
        
        alertBuilder.setItems(charSequences, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                    	showTwoLetterList();
                        break;
                    case 1:
                        showDictionary();
                        break;
                    case 2:
                    	showTileCount();
                        break;
                        case 3:
                            // Item 3 re-checks the friendship state at tap time: a friend is
                            // cancelled, a blocked player unblocked, anyone else gets the friend
                            // menu.
                            if (boardModel != null) {
                                GameState opponentGameState=appStorage.getLiveGame();
                                PlayerInfo player = opponentGameState.players.get(opponentGameState.opponentPid);
                                Friend friend = new Friend(player.getGuid(), player.getName(), false, null, player.getAvatarIndex()+"");
                                if (boardModel.isFriend(player.getGuid())) {
                                    boardModel.runFriendAction(FriendManager.FriendAction.CANCEL_FRIEND, friend, null);
                                } else if (boardModel.isBlocked(player.getGuid())) {
                                    boardModel.runFriendAction(FriendManager.FriendAction.UNBLOCK, friend, null);
                                } else {
                                    boardModel.showFriendMenu(friend);
                                }
                            }
                            break;
                    case 4:
                        showTwoLetterHelp();
                        break;
                    default:
                        break;
                }
            }
        });
        
        alertDialog = alertBuilder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissing releases the option list and the builder.
                    if (dialogOptions != null) {
                        dialogOptions.removeAllElements();
                        dialogOptions = null;
                    }
                    alertBuilder = null;
                }
            });
        alertDialog.show();
    }

    /**
     * Null before onCreate builds it and after cleanupBeforeExit clears it.
     */
    public GestureDetector getGestureDetector() {
        return gestureDetector2;
    }

    /**
     * Asks for confirmation before submitting; the send count grows each time, and the settings
     * hint is appended once enough moves were sent. The positive slot carries the NO label and
     * only closes; the negative slot carries yes and submits through restoreSavedBoard. Both log
     * the submit event.
     */
    public void showSubmitConfirm() {
        runOnUiThread(new Thread() {
            public void run() {
                try {
                    String message = getString(R.string.send_move);
                    if (session.isFewMovesSent()){
                        message += getString(R.string.disable_from_settings_page);
                    }
                    session.incrementSendMoveCount();
                    confirmBuilder = new AlertDialog.Builder(GameBoardLiveActivity.this);
                    confirmBuilder.setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                        		logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_SUBMIT_PLAY_BUTTON.name());
                        		dialog.cancel();
                        		confirmBuilder = null;
                            }
                        })
                    .setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                        		restoreSavedBoard();
                        		logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_SUBMIT_PLAY_BUTTON.name());
                        		dialog.cancel();
                        		confirmBuilder = null;
                            }
                        });
                    confirmBuilder.create().show();
                } catch (Exception ex) {
                }
            }
        });
    }

    public float getTouchX() {
        return tileScale;
    }

    /**
     * Unless touch is disabled, the inherited gestureDetector sees each event first, and an event
     * it consumes goes no further.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!touchDisabled) {
            GestureDetector detector = gestureDetector;
            if (detector != null && detector.onTouchEvent(event)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public float getTouchY() {
        return dragOffset;
    }

    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }

    public int getScrollX() {
        return scrollOffsetX;
    }

    public int getScrollY() {
        return scrollOffsetY;
    }

    /**
     * Redraw board with all tiles
     */
    public void reloadBoard() {
        // refreshBoardView clears every cell and tile view and restoreBoard then refills the cells
        // from the game's saved tiles, so their order matters. When already on the UI thread,
        // runOnUiThread runs these steps at once rather than queueing them.
        runOnUiThread(new Thread() {
            public void run() {
                try {
                	session.playSound(GameSettings.soundGameStart);
                    restoreScroll();
                    refreshBoardView();
                    GameState gameState = appStorage.getLiveGame();
                    if (gameState != null) {
                        updatePlayerInfo();
                        updateTurnInfo();
                        startTimer();
                        updateTurnLabel();
                        restoreBoard(gameState.moveTiles);
                        updateLayoutVisibility();
                    }
                } catch (Exception ex) {
                    logError(ex);
                }
            }
        });
    }

    /**
     * Return to the previous screen.
     */
    public void returnToPreviousScreen() {
        // Without autoTilePlacement, leaving goes through an interstitial given the
        // 'goPreviousScreen' label; otherwise onSystemMessage closes the screen directly.
        runOnUiThread(new Runnable() {
            public void run() {
                if (!GameSettings.autoTilePlacement) {
                    if (boardListener == null){
                    	boardListener = InterstitialManager.getInstance(GameBoardLiveActivity.this);
                    }
                    if (boardListener != null){
                    	boardListener.showInterstitial("goPreviousScreen");
                    }
                } else {
                	onSystemMessage("goPreviousScreen");
                }
            }
        });
    }

    /**
     * Load the current game state and refresh the board.
     */
    public void loadCurrentGame() {
        // Loads only an active game (status 'a' in any case) and otherwise returns unchanged. It
        // loads the dictionary, applies the language, refreshes scores and board, rebuilds the
        // rack from the player's rack string and creates a fresh stats view.
        try {
            GameState gameState = appStorage.getLiveGame();
            if ((gameState == null) || (!gameState.gameStatus.equalsIgnoreCase("a"))) {
                return;
            }
            // The winner is cleared so the active game shows no result.
            gameState.winner = null;
            String dict = gameState.dictionary;
            if (dict != null) {
            	loadDictionary(dict);
                appStorage.getLetterSet().applyLanguage(dict);
                // The offline game record exists only after an offline board was opened.
                if (appStorage.getCachedRecord() != null) appStorage.getCachedRecord().setDictionaryCode(gameState.dictionary);
            }
            updateScoreLabels();
            reloadBoard();
            showTileRack(gameState.players.get(gameState.myPlayerId).getRack());
            if (matchListener != null) {
            	matchListener = null;
            }
            matchListener = new StatsView(GameBoardLiveActivity.this);
            matchListener.loadPlayerStats(gameState.players.get(gameState.myPlayerId));
        } catch (Exception ex) {
            logError(ex);
        }
    }

	@Override
	public void init() {
    	// Callbacks are installed before the game loads so server events during loading reach this
    	// screen.
    	registerGameCallbacks();
    	if (liveEnabled) {
            // The billing manager is created or pointed at this activity only when vibration is
            // enabled and hasMinSdk holds.
            if (GameSettings.vibrationEnabled && hasMinSdk()) {
            	if (appStorage.getBillingManager() == null) {
                    appStorage.setBillingManager(new BillingManager(this));
            	} else {
            		appStorage.getBillingManager().setActivity(GameBoardLiveActivity.this);
            	}
            }
            loadDictionaryButton();
            initGameBoard();
            loadCurrentGame();
            onAccountLinked(ScreenIds.GAME_BOARD_LIVE_SCREEN.name());
        }

		// A pending review reward is granted even when setup was skipped.
		if ((gameSession != null) && (gameSession.rewarded)) {
        	gameSession.grantReviewReward();
        }
	}

	public void updateTurnState() {
		try {
			clearScoreViews();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Adjust visible controls for the current board mode
     * @param mode the new board mode
     */
    public void applyModeLayout(GameSettings.MoveMode mode) {
        // Switches the button bar for a mode on the UI thread. Placing on the board hides shuffle
        // and shows recall, then pre-move when it is not the player's turn or the game ended, or
        // play in place of pass otherwise. Back on the rack, the reverse happens only when no
        // unlocked tile view is left on the board. Pass mode hides pass and swap.
        runOnUiThread(new Thread() {
            public void run() {
            	switch (mode) {
            		case MODE_PLACE_ON_BOARD:
            	{
            		opponentRackLayout.setVisibility(LinearLayout.GONE);
                    boardButtons.setVisibility(LinearLayout.VISIBLE);
                    if (appStorage.getLiveGame().gameStatus.equalsIgnoreCase("F") || !appStorage.getLiveGame().myTurn) {
                        headerRow.setVisibility(LinearLayout.VISIBLE);
                    } else {
                        feedbackRow.setVisibility(LinearLayout.GONE);
                        footerRow.setVisibility(LinearLayout.VISIBLE);
                    }
                    if (session.isPreMoveValidation()){
                        updatePlayButtons();
                    }
            	}
                break;
                case MODE_PLACE_ON_RACK:
            {
            	if (!hasPendingTiles()) {
                    opponentRackLayout.setVisibility(LinearLayout.VISIBLE);
                    boardButtons.setVisibility(LinearLayout.GONE);
                    if (appStorage.getLiveGame().gameStatus.equalsIgnoreCase("F") || !appStorage.getLiveGame().myTurn) {
                        if (!appStorage.getLiveGame().myTurn) {
                            isDialogShown = false;
                            headerRow.setVisibility(LinearLayout.GONE);
                        }
                    } else {
                        feedbackRow.setVisibility(LinearLayout.VISIBLE);
                        footerRow.setVisibility(LinearLayout.GONE);
                    }
                    showMoveScore(0);
                }
                if (session.isPreMoveValidation()){
                    updatePlayButtons();
                }
            }
                break;
                case MODE_PASS:
            {
            	feedbackRow.setVisibility(LinearLayout.GONE);
                bottomLayout.setVisibility(LinearLayout.GONE);
            }
                break;
            }
            }
        });
    }

    /**
     * Allow/disallow touch events
     * @param disable true to disable, false otherwise
     */
    public void setTouchDisabled(boolean disable) {
    	touchDisabled = disable;
    }

    /**
     * Check status of current game
     * @return true if the game is finished
     */
    public boolean isGameFinished() {
        // True only when a live game exists with status 'F'; errors are logged and count as not
        // finished.
        try {
            if ((appStorage.getLiveGame() != null) && appStorage.getLiveGame().gameStatus.equalsIgnoreCase("F")) {
                return true;
            }
        } catch (Exception ex) {
            logError(ex);
        }
        return false;
    }

    /**
     * check if the recently placed tiles are all in the same row or column
     * @return true if all tiles are in the same row or column
     */
    public boolean isPlacementInLine() {
        // First tries a row: sorted by column, the cells must share one row, the first must have a
        // tile to its right when there are several, and each later cell a tile to its left. If
        // that fails, the same test runs on a column after sorting by row. Example: (7,3) and
        // (7,4) pass; (7,3) and (7,5) with (7,4) empty fail. One or no placed tile passes.
        boolean yPlacement = true;
        Vector<Cell> xValues = new Vector<Cell>();
        for (int i = 0; i < placedTiles.size(); i++) {
            xValues.add(placedTiles.get(i));
        }
        Collections.sort(xValues, new ColumnComparator());
        int xVal = 0;
        boolean firstPass = true;
        for (int i = 0; i < xValues.size(); i++) {
            Cell cell = xValues.get(i);
            if (firstPass) {
                xVal = cell.getRow();
                firstPass = false;
                if ((cell.getCol() + 1 < 15) && 
                		(appStorage.getBoard().cells[cell.getRow()][cell.getCol() + 1].getTile() == null) && (xValues.size() > 1)) {
                    yPlacement = false;
                    break;
                }
            } else {
                if (xVal == cell.getRow()) {
                    if ((cell.getCol() - 1 > -1) && ( appStorage.getBoard().cells[cell.getRow()][cell.getCol() - 1].getTile() == null)) {
                        yPlacement = false;
                        break;
                    }
                } else if (xVal != cell.getRow()) {
                    yPlacement = false;
                    break;
                }
            }
        }
        if (!yPlacement) {
            Collections.sort(xValues, new RowComparator());
        }
        if (!yPlacement) {
            int yVal = 0;
            boolean firstRun = true;
            for (int i = 0; i < xValues.size(); i++) {
                Cell cell = xValues.get(i);
                if (firstRun) {
                    yVal = cell.getCol();
                    firstRun = false;
                    if ((cell.getRow() + 1 < 15) && 
                    		(appStorage.getBoard().cells[cell.getRow() + 1][cell.getCol()].getTile() == null) && (xValues.size() > 1)) {
                        yPlacement = false;
                        break;
                    }
                } else {
                    if (yVal == cell.getCol()) {
                        if ((cell.getRow() - 1 > -1) && (appStorage.getBoard().cells[cell.getRow() - 1][cell.getCol()].getTile() == null)) {
                            yPlacement = false;
                            break;
                        }
                    } else if (yVal != cell.getCol()) {
                        yPlacement = false;
                        break;
                    }
                }
                // Finishing an iteration without a break resets the result to true, so a loop that
                // completes passes.
                yPlacement = true;
            }
        }
        return yPlacement;
    }

    /**
     * inner class to sort tiles by row
     */
    public class RowComparator implements Comparator<Cell> {
        /**
         * {@inheritDoc}
         */
        public int compare(Cell a, Cell b) {
            // Ascending by row; Collections.sort is stable, so cells with equal rows keep their
            // order.
            return new Integer(a.getRow()).compareTo(new Integer(b.getRow()));
        }
    }

    /**
     * inner class to sort cells by column
     */
    public class ColumnComparator implements Comparator<Cell> {
        /**
         * {@inheritDoc}
         */
        public int compare(Cell a, Cell b) {
            // Ascending by column; equal columns keep their order under the stable
            // Collections.sort.
            return new Integer(a.getCol()).compareTo(new Integer(b.getCol()));
        }
    }

    /**
     * check if tiles placed this turn are connected to the rest of the board
     * @param tiles the recently played tiles
     * @return true if at least one tile is connected to the rest of the board
     */
    public boolean isConnectedToBoard(Vector<Tile> tiles) {
        // Here tile.column indexes the first dimension of cells and tile.row the second, as in
        // getMoveTiles. A locked tile in any of the four neighbouring cells makes the result true;
        // once true, the inner loop stops running, so later tiles cannot reset it.
        BoardView boardView = appStorage.getBoard();
        boolean result = false;
        for (int j = 0; j < tiles.size(); j++){
            Tile movedTile = tiles.elementAt(j);
            for (int i = -1; (i <= 1) && !result; i += 2) {
                if (((movedTile.row + i) >= 0) && ((movedTile.row + i) < 15)) {
                    result = boardView.cells[movedTile.column][movedTile.row + i].getTile() != null ? boardView.cells[movedTile.column][movedTile.row + i].getTile().locked : false;
                }
                if (!result) {
                    if (((movedTile.column + i) >= 0) && ((movedTile.column + i) < 15)) {
                        result = boardView.cells[movedTile.column + i][movedTile.row].getTile() != null ? boardView.cells[movedTile.column + i][movedTile.row].getTile().locked : false;
                    }
                }
            }
        }
        return result;
    }

    public void redrawBoard() {
        boardView.invalidate();
    }
	
	/**
	 * Moves the rack tile at rackIndex to cursorPos: clears the slot, records the view and a new
	 * unlocked tile in the cell, appends the cell to placedTiles, adds the view to the board and
	 * shows its score. cursorPos must hold a board cell, as set by a successful findNextOpenCell.
	 * An empty slot changes nothing except the button refresh.
	 */
	public void placeTileOnBoard(int rackIndex){
		BoardView board = appStorage.getBoard();
		TileView tileView = board.rack[rackIndex];
		
		if(tileView != null){
			board.rack[rackIndex] = null;
			rackLayout2.removeView(tileView);
			board.tiles[cursorPos[0]][cursorPos[1]] = tileView;
			
			//Set the tile on the board.
			board.cells[cursorPos[0]][cursorPos[1]].setTile(new Tile(tileView.letter, cursorPos[0], cursorPos[1], false, false));
			placedTiles.add(new Cell(cursorPos[0], cursorPos[1], tileView.getValue()));

			//Place the tile on the board
			tileView.placeAt(true, cursorPos[0], cursorPos[1]);
			boardLayout2.addView(tileView);
			int ms = computeScore(cursorPos[0], cursorPos[1], tileView.getValue(), 0);
			//Show move score.
			showMoveScore(ms);
			
			showHelpDialog();
		}
		
		//Determine the play buttons state
		if(session.isPreMoveValidation()){
			updatePlayButtons();
		}
	}
	
	
	/**
	 * Finds the next empty cell along the line of placed tiles. It needs two or more placed tiles
	 * that pass tilesInLine; the first two placed give the direction, and the search starts one
	 * cell past the second. Returns false when the edge comes first, leaving cursorPos outside the
	 * board, so callers must check the result before using it.
	 */
	public boolean findNextOpenCell(){
		boolean cellFound = false;
		
		//There has to be at least two cells with tiles.
		if(placedTiles.size() > 1){
			cellFound = tilesInLine();
			if(cellFound){
				
				//Get the first two cells.
				int firstRow = 0;
				int firstCol = 0;
				int x = 0;
				int y = 0;
				int i = 1;
				for(Cell cell : placedTiles){
					if(i == 1){
						firstRow = cell.getRow();
						firstCol = cell.getCol();
						i++;
					}else{
						x = cell.getRow();
						y = cell.getCol();
						break;
					}
				}
				
				//Direction of the line of tiles, starting one cell beyond the second tile.
				int orientation;
				// Direction codes: 1 left, 2 up, 3 right, 4 down. Example: first (7,5), second
				// (7,6) gives right, starting at (7,7); if that cell is full, (7,8) is tried next.
				if(firstRow == x){
					if(firstCol > y){
						y -= 1;
						orientation = 1;
					}else{
						y += 1;
						orientation = 3;
					}
				}else if(firstRow > x){
					x -= 1;
					orientation = 2;
				}else{
					x += 1;
					orientation = 4;
				}
				
				BoardView board = appStorage.getBoard();
				
				cellFound = false;
				while((x > -1 && x < 15) && (y > -1 && y < 15)){
					if(board.cells[x][y].getTile() == null){
						cellFound = true;
						break;
					}else{
						if(orientation == 1){
							y-= 1;
						}else if (orientation == 2){
							x-= 1;
						}else if(orientation == 3){
							y+= 1;
						}else if(orientation == 4){
							x+= 1;
						}
					}
				}
				
				//Set the cell reached.
				cursorPos[0] = x;
				cursorPos[1] = y;
			}
		}

		return cellFound;
	}
	
	/**
	 * Toggles between zoom 1 and 2 with a 500 ms scale animation around the stored pivot. Zooming
	 * out re-enables outer scrolling; zooming in disables it and dismisses the tutorial tip. Cell
	 * hit rectangles are rescaled at once, and the bitmap is swapped when the animation ends.
	 */
	public void toggleZoom(){
		setSelectedSlot(getPlayerCount() == 1 ? 2 : 1);
			
		if(getPlayerCount() == 1){
			zoomAnimation = new ScaleAnimation (2.0f, getPlayerCount(), 2.0f, getPlayerCount(), 
					ScaleAnimation.RELATIVE_TO_SELF, getTouchX(), 
					ScaleAnimation.RELATIVE_TO_SELF, getTouchY());
			
			if(!scrollLocked)
				boardScroll.setScrollingEnabled(true);
		}else{
			
			zoomAnimation = new ScaleAnimation (1.0f, getPlayerCount(), 1.0f, getPlayerCount(), 
					ScaleAnimation.RELATIVE_TO_SELF, getTouchX(), 
					ScaleAnimation.RELATIVE_TO_SELF, getTouchY());
			
			if(!scrollLocked)
				boardScroll.setScrollingEnabled(false);
			
			if(this.gameState != null)
				gameState.dismiss();
		}
		
		zoomAnimation.setDuration(500);
		zoomAnimation.setFillEnabled(true);
		zoomAnimation.setFillAfter(true);
		zoomAnimation.setInterpolator(new AccelerateInterpolator());
		zoomAnimation.setAnimationListener(new BoardAnimationEndListener());
		boardImage.startAnimation(zoomAnimation);
		scaleBoardRects(getPlayerCount());
		refreshTiles();
	}
	
	/**
	 * After 500 ms, when auto-zoom is on and the board is at zoom 1, zooms in centred on the tile.
	 * Example: a 70-pixel tile at left 300 on a 1066-pixel layout gives a pivot of 335 / 1066 =
	 * 0.31. The Thread is posted to the handler as a plain Runnable, so no thread starts; failures
	 * are ignored.
	 */
	public void zoomToTile(final TileView tile){
		if(tile != null && boardLayout2 != null){
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						if(session.isAutoZoomEnabled() && getPlayerCount() == 1 && boardLayout2 != null){
							setTouchStartX(0);
							setTouchStartY(0);
							setTileScale((float)(tile.getLeft()+(tile.getWidth()/2))/boardLayout2.getWidth()*boardScaleX);
							setDragOffset((float)(tile.getTop()+(tile.getHeight()/2))/boardLayout2.getHeight()*boardScaleY);
							toggleZoom();
						}
					}catch(Exception ex){
					}
				}
			});
			handler.postDelayed(thread, 500);
		}
	}

	/**
	 * False before placedTiles is created as well as when it is empty.
	 */
	public boolean hasPlacedTiles(){
		return (placedTiles != null && placedTiles.size() > 0);
	}

	/**
	 * Once the zoom animation ends, shows the bitmap for the new zoom level, falling back to
	 * boardBitmap2 if the zoomed one is missing.
	 */
	public class BoardAnimationEndListener implements Animation.AnimationListener{
		
		@Override
		public void onAnimationEnd(Animation arg0) {
			boardImage.invalidate();
			boardImage.setImageBitmap(getPlayerCount() == 1 ? 
					boardBitmap2 : (altBoardBitmap != null ? altBoardBitmap : boardBitmap2));
		}
		
		@Override
		public void onAnimationRepeat(Animation arg0) {
		}
		
		@Override
		public void onAnimationStart(Animation arg0) {
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Results are forwarded to the chat panel when it exists.
		super.onActivityResult(requestCode, resultCode, data);
		
		if(activityResultHandler != null){
			activityResultHandler.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onClick(View view) {
		// Each button is reachable through its container, icon and label ids, all sharing one
		// case.
		switch(view.getId()){			
		case R.id.recallTilesBtn:
		case R.id.txtrecallTilesBtn:
		case R.id.ivrecallTilesBtn:
			session.playSound(GameSettings.soundClear);
			updateTurnState();
			// Recall resets every pooled score view before the tiles go back.
			if(tileViews != null){
				for (int i = 0; i < tileViews.size(); i++) 
				{
					tileViews.get(i).state = 0;	
					tileViews.get(i).reset();
				}
			}
			
			this.returnPlacedTilesToRack();
			restoreScroll();
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_RECALL_BUTTON.name());
			break;
		case R.id.shuffleBtn:
		case R.id.txtshuffleBtn:
		case R.id.ivshuffleBtn:
			session.playSound(GameSettings.soundShuffle);
			sortRack(SortMode.SHUFFLE);
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_SHUFFLE_BUTTON.name());
			break;
		case R.id.rematchBtn:
		case R.id.txtrematchBtn:
		case R.id.ivrematchBtn:
			session.playSound(GameSettings.soundButtonTouch);
			this.handleBackAction();
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_REMATCH_BUTTON.name());
			break;
		case R.id.passTurnButton:
		case R.id.txtpassTurnButton:
		case R.id.ivpassTurnButton:
			session.playSound(GameSettings.soundButtonTouch);
			showPassDialog();
			break;
		case R.id.swapTilesBtn:
		case R.id.txtswapTilesBtn:
		case R.id.ivswapTilesBtn:
			session.playSound(GameSettings.soundButtonTouch);
			
			// Swapping needs more than 8 tiles in the bag; placed tiles return to the rack after
			// the panel opens.
			if(appStorage.getLiveGame() != null && (Integer.parseInt(appStorage.getLiveGame().tilesInBag) > 8)){
				updateTurnState();
				showWordDefinition();
				returnPlacedTilesToRack();
			}else{
				showErrorDialog(R.string.d_oops, getString(R.string.swap_not_possible));
			}
			
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_SWAP_BUTTON.name());
			break;
		case R.id.backborder:
		case R.id.board_menuButton:
			session.playSound(GameSettings.soundButtonTouch);
			// Back and menu raise the notification priority flag before asking to resign; onCreate
			// sets it to false.
			GameSettings.highPriorityNotifications = true;
			showResignDialog();
			break;
		case R.id.gmbheading:
			session.playSound(GameSettings.soundButtonTouch);
			// The header opens the stats panel unless the game has finished.
			if(appStorage.getLiveGame() == null || appStorage.getLiveGame().gameStatus == null|| !appStorage.getLiveGame().gameStatus.equalsIgnoreCase("F"))
				showTileCount();
			else showErrorDialog(0, getString(R.string.game_not_in_progress));
			break;
		case R.id.ChatBtn:
		case R.id.chatborder:
			session.playSound(GameSettings.soundButtonTouch);
			showTutorial();
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_CHAT_BUTTON.name());
			break;
		case R.id.txtOptionBtn:
		case R.id.optionGameBtn:
		case R.id.ivGameBoardTab4:
			if(appStorage.getLiveGame() == null || appStorage.getLiveGame().gameStatus == null|| !appStorage.getLiveGame().gameStatus.equalsIgnoreCase("F")){
				session.playSound(GameSettings.soundButtonTouch);
				showOptionsDialog();
			}else showErrorDialog(0, getString(R.string.game_not_in_progress));
			logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_OPTION_BUTTON.name());
			break;
		case R.id.preMoveBtn:
		case R.id.txtpreMoveBtn:
		case R.id.ivpreMoveBtn:
			session.playSound(GameSettings.soundButtonTouch);
			togglePreMove();
			break;
		case R.id.rlBottomDialogView:
			hideViewAnimated(contentLayout);
			break;
		case R.id.llDescription:
			openUrl("http://www.lexicon.example/dictionary/"+appStorage.getLiveGame().lastWordPosition+"/");
			break;
		case R.id.playMoveBtn:
		case R.id.txtplayMoveBtn:
		case R.id.ivplayMoveBtn:
			session.playSound(GameSettings.soundButtonTouch);
			// With confirmation enabled, the move goes through showSubmitConfirm; otherwise it is
			// sent at once.
			if(session.isConfirmMoveEnabled()){
				showSubmitConfirm();
			}else{
				restoreSavedBoard();
				logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_SUBMIT_PLAY_BUTTON.name());
			}
			break;
		default:
			break;
		}
	}

	
	/* On Create and Pause */

	@Override
	public void onNewIntent(Intent newIntent){
		super.onNewIntent(newIntent);
	}
	
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // Goes fullscreen, inflates the layout, then builds the gesture detector, friend manager
        // and views; setContentView must come before bindViews looks the views up.
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.gameboard_playlive);
        GameSettings.highPriorityNotifications = false;
        gameContainer = (RelativeLayout) findViewById(R.id.gameboardContainner);      
    	gestureDetector2 = new GestureDetector(this, new BoardGestureListener());
    	
		boardModel = new FriendManager(this);
		bindViews();
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(activityResultHandler != null){
			activityResultHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * At zoom 2, after 500 ms, scrolls the image back by the stored totals, moves tile views back
	 * by the same amount and zooms out. The Thread runs as a Runnable on the handler; failures are
	 * ignored.
	 */
	public void restoreScroll(){
		if(getPlayerCount() == 2 && boardLayout2 != null){
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						if(getPlayerCount() == 2 && boardLayout2 != null){
							boardImage.scrollBy(-scrollOffsetX, -scrollOffsetY);
							shiftAllTiles(getScrollX(), getScrollY());
							toggleZoom();
						}
					}catch(Exception ex){
					}
				}
			});
			handler.postDelayed(thread, 500);
		}
	}
	
	/**
	 * Integer ratio check. On large devices height / (width / 4) must be 3, e.g. 1600 x 1200 gives
	 * 1200 / 400 = 3; otherwise width / (height / 4), e.g. 1080 x 1440 gives 1080 / 360 = 3, while
	 * 1080 x 1920 gives 2.
	 */
	public boolean isRatioThree(){
		return GameSettings.largeDevice ? 
				((int) (GameSettings.boardHeightPixels/(GameSettings.boardWidthPixels/4))) == 3 : 
					((int) (GameSettings.boardWidthPixels/(GameSettings.boardHeightPixels/4))) == 3;
	}
	
	@Override
	protected void onRestart() 
	{
		// Cleared before the restart so init skips rebuilding the board.
		this.liveEnabled = false;
		super.onRestart();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // Prepares the interstitial used when leaving, unless autoTilePlacement is set.
        if(!GameSettings.autoTilePlacement)
        	if(boardListener == null){
        		boardListener = InterstitialManager.getInstance(this);
        	}
    }
    
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Scales each cell's bounds by the zoom factor into cellRects, e.g. (72,1,142,71) at zoom 2
	 * becomes (144,2,284,142).
	 */
	public void scaleBoardRects(int boardScale){
		int p1 = boardScale;
		BoardView board = appStorage.getBoard();

		//Scaling factor
		for (int i = 0; i < 15; i++) 
		{
			for (int j = 0; j < 15; j++) 
			{
				BoardCell cell = board.cells[i][j];
				board.cellRects[i][j] = new Rect(cell.left*p1, cell.top*p1, cell.right*p1, cell.bottom*p1);
			}
		}
	}
	
	@Override
	public void checkLiveDataAndLoad(final ProgressBar progressBar){
		// Shows the connection dialog on the UI thread, building it once; it cannot be cancelled,
		// and its Retry button leaves the screen. Nothing is shown while finishing or when it is
		// already up; errors are ignored.
		runOnUiThread(new Thread(){
			@Override
			public void run(){
				try{
					if(connectionDialog == null){
						AlertDialog.Builder builder = new AlertDialog.Builder(GameBoardLiveActivity.this);
						
						builder.setMessage(getString(R.string.play_live_connection))
						.setCancelable(false)
						.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								returnToPreviousScreen();
								
							}
						});
						
						connectionDialog = builder.create();
					}
					
					 if(!GameBoardLiveActivity.this.isFinishing() && !connectionDialog.isShowing()){
						 connectionDialog.show();
					 }
					
				}catch(Exception ex){
				}
			}
		});
	}

	/**
	 * Switches back to rack mode only when nothing is placed.
	 */
	public void ensureRackMode() {
		if (this.placedTiles.size() == 0) {
			applyModeLayout(GameSettings.MoveMode.MODE_PLACE_ON_RACK);
		}
	}

	/**
	 * Validates the placement against the board rules and the dictionary without showing anything,
	 * for colouring the play button. It scans every row and column, collecting each run of two or
	 * more tiles that contains a new tile, applies the same first-move, run and connection rules
	 * as getMoveTiles, and looks up each collected word.
	 */
	public boolean isValidPlay() {

		StringBuilder newTile = new StringBuilder();
		StringBuilder currentTiles = new StringBuilder();
		Vector<Tile> blocks = new Vector<Tile>();

		boolean play = true;
		boolean isFirstTurn = true;
		boolean isIntersecting = false;

		//Get all blocks on board
		BoardView board = appStorage.getBoard();
		for (int i = 0; i < 15; i++) 
		{
			StringBuilder tmpString = new StringBuilder();
			StringBuilder tmpString2 = new StringBuilder();

			boolean isWordTmp1 = false;
			boolean isWordTmp2 = false;
			for (int j = 0; j < 15; j++) 
			{
				Tile tile = board.cells[i][j].getTile();

				if(tile != null){
					// Blanks are written as their assigned letter in lower case and other tiles in
					// upper case, so words can be looked up after lower-casing.
					tmpString.append(tile.isBlank ? Character.toLowerCase(tile.originalLetter)
							: Character.toUpperCase(tile.letter));

					//New tile
					if(!tile.locked){
						//Check if the series is intersecting.
						if(!isIntersecting && tile.column == 7 && tile.row == 7){
							isIntersecting = true;
						}
						//New tile
						blocks.add(tile);

						if(newTile.length() > 0) newTile.append(",");
						// Each new tile adds 'letter|column|row', joined by commas.
						newTile.append((tile.isBlank ? "" + Character.toLowerCase(tile.originalLetter) : "" + tile.letter) + "|"+tile.column + "|" + tile.row);
						if(!isWordTmp1)isWordTmp1 = true;
					}else{
						//Not first turn
						if(isFirstTurn && tile.column == 7 && tile.row == 7)isFirstTurn = false;
					}

					if(tmpString.length() > 1){
						// A run reaching the board edge has no empty cell after it, so it is
						// flushed when tile.row is 14; the column scan does the same with
						// tile.column.
						if(tile.row == 14 && isWordTmp1){
							currentTiles.append(tmpString.toString());
							currentTiles.append(",");
							tmpString.delete(0, tmpString.length());
							isWordTmp1 = false;
						}
					}
				}else{
					if(tmpString.length() > 1 && isWordTmp1){
						currentTiles.append(tmpString.toString());
						currentTiles.append(",");							
					}

					isWordTmp1 = false;
					tmpString.delete(0, tmpString.length());
				}

				// The same index pair swapped reads the board column by column for the down words.
				tile = board.cells[j][i].getTile();

				if(tile != null){

					tmpString2.append(tile.isBlank ? Character.toLowerCase(tile.originalLetter)
							: Character.toUpperCase(tile.letter));

					if(!tile.locked && !isWordTmp2){
						isWordTmp2 = true;
					}


					if(tmpString2.length() > 1){
						if(tile.column == 14 && isWordTmp2){
							currentTiles.append(tmpString2.toString());
							currentTiles.append(",");	
							tmpString2.delete(0, tmpString2.length());
							isWordTmp2 = false;
						}
					}
				}else{
					if(tmpString2.length() > 1 && isWordTmp2){
						currentTiles.append(tmpString2.toString());
						currentTiles.append(",");						
					}			
					tmpString2.delete(0, tmpString2.length());
					isWordTmp2 = false;
				}				
			}
		}

		//Check if tiles are in followed in line.
		Collections.sort(blocks, appStorage.getLetterSet().new RowOrder());

		//Count the new tiles in the run that starts at the first new tile.
		int blocksPlaced = 1;
		// Same run count as in getMoveTiles: new tiles after the first until an empty cell, locked
		// tiles passed over.
		boolean b1 = appStorage.getLetterSet().isHorizontal(blocks);
		boolean b2 = appStorage.getLetterSet().isVertical(blocks);
		
		if(b1){
			try{
				Tile tile = blocks.elementAt(0);

				//There may be more tiles to the right
				for(int k = tile.row + 1; k < 15; k++){
					Tile t = board.cells[tile.column][k].getTile();
					if(t == null){
						break;
					}
					if(!t.locked){
						blocksPlaced++;
					}
				}    
				
			}catch(Exception ex){
			}
		}else if(b2){
			try{
				Collections.sort(blocks, appStorage.getLetterSet().new ColumnOrder());
				Tile tile = blocks.elementAt(0);

				//There may be more tiles below
				for(int k = tile.column + 1; k < 15; k++){
					Tile t = board.cells[k][tile.row].getTile();
					if(t == null){
						break;
					}
					if(!t.locked){
						blocksPlaced++;
					}
				}    
				
			}catch(Exception ex){
			}
		}
		
		boolean isContiguos = blocksPlaced == blocks.size();
		boolean isConnected = isConnectedToBoard(blocks);

		if(blocks.size() == 0 || (isFirstTurn && (blocks.size() < 2 || (blocks.size() > 1 && !isIntersecting)))){
			play = false;
		}
		if(play && (!isContiguos || (!isConnected && !isFirstTurn))){
			play = false;
		}

		//Every word formed has to be in the dictionary.
		if(play && currentTiles.length() > 1){
			String[] oldTiles = currentTiles.toString().split(",");

			String a1 = initials(newTile.toString());
			int def = 0;
			boolean defholeDef = false;
			for(int i = 0; i <= oldTiles.length-1; i++){
				// lastWord becomes the longest word when one tile was placed, otherwise the first
				// word found.
				if(def < oldTiles[i].length() && !defholeDef && a1.length() == 1){
					def = oldTiles[i].length();
					lastWord = oldTiles[i];
				}

				if(!defholeDef && a1.length() > 1){
					defholeDef = true;
					lastWord = oldTiles[i];
				}

				// Any word missing from the dictionary makes the play invalid;
				// Dictionary.dictionary must be loaded, which updatePlayButtons checks first.
				if(!Dictionary.isWord(oldTiles[i].toLowerCase())){
					play = false;
					break;
				}
			}
		}
		return play;
	}

	/**
	 * Replays each board tile view's return animation and refreshes or redraws each pooled score
	 * view, after a zoom change.
	 */
	public void refreshTiles(){
		for(int row = 0; row < 15; row++){
			for(int col = 0; col < 15; col++){
				TileView tile = appStorage.getBoard().tiles[row][col];
				if(tile != null)
					tile.playReturnAnimation();
			}
		}
		
		if(tileViews != null){
			for(int index = 0; index < tileViews.size(); index++){
				if(tileViews.get(index).scoreView == null){
					tileViews.get(index).refresh();
				}else{
					tileViews.get(index).redraw();
				}
			}
		}
	}
	
	/**
	 * Sends the view at the cell to the first free rack slot as a new view; with no free slot the
	 * tile stays on the board.
	 */
	public void moveTileToRack(int row, int col){
		BoardView board = appStorage.getBoard();
		TileView tile = board.tiles[row][col];
		if(tile != null){
			for(int pos = 0; pos < 8; pos++){
				if(board.rack[pos] == null){
					boardLayout2.removeView(tile);
					board.tiles[row][col] = null;
					board.cells[row][col].setTile(null);
					tile.recycleCache();
					TileView rackTile = new TileView(this, tile.letter, pos, 15, false, false, isTablet);
					rackLayout2.addView(rackTile);
					board.rack[pos] = rackTile;
					return;
				}
			}
		}
	}

	@Override
	public void onStatsRefreshed(){
		runOnUiThread(new Thread(){
			@Override
			public void run(){
				try{
					// Opens the statistics screen for a live game with request code 10002;
					// failures are ignored.
					launchIntent = new Intent (GameBoardLiveActivity.this, StatisticsActivity.class);
					launchIntent.putExtra("playlive", true);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(launchIntent, 10002);
					overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
				}catch(Exception e){
					// ignore
				}	
			}
		});
	}
	
	/**
	 * True when some tile view on the board is unlocked. The break leaves only the column loop,
	 * but the flag stays true.
	 */
	public boolean hasPendingTiles(){
		boolean flag1 = false;
		for(int row = 0; row < 15; row++){
			for(int col = 0; col < 15; col++){
				if(appStorage.getBoard().tiles[row][col] != null && appStorage.getBoard().tiles[row][col].locked == false){
					flag1 = true;
					break;
				}
			}
		}
		return flag1;
	}
	
	/**
	 * Resets the button bar on the UI thread and sets it for the game's state: a finished game
	 * shows rematch and options; the player's turn shows play and recall when tiles are placed
	 * (also rescoring) or pass and shuffle when not, plus swap; the opponent's turn hides pass and
	 * swap. Needs a live game.
	 */
	public void updateLayoutVisibility(){
		runOnUiThread(new Thread(){
			@Override
			public void run(){
				opponentRackLayout.setVisibility(View.VISIBLE);
				boardButtons.setVisibility(View.GONE);	
				footerRow.setVisibility(View.GONE);
				headerRow.setVisibility(View.GONE);
				hiddenLabel.setVisibility(View.GONE);
				
				if(appStorage.getLiveGame().gameStatus.equalsIgnoreCase("F")){
					feedbackRow.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.GONE);
					opponentRackLayout.setVisibility(View.GONE);
					rematchButton.setVisibility(View.VISIBLE);
					optionButton.setVisibility(View.VISIBLE);
				}else if(appStorage.getLiveGame().myTurn){
					if(hasPendingTiles()){
						footerRow.setVisibility(View.VISIBLE);
						boardButtons.setVisibility(View.VISIBLE);
						opponentRackLayout.setVisibility(View.GONE);
						showHelpDialog();
						if(session.isPreMoveValidation()){
							updatePlayButtons();	
						}
					}else{
						feedbackRow.setVisibility(View.VISIBLE);
						opponentRackLayout.setVisibility(View.VISIBLE);
					}
					bottomLayout.setVisibility(View.VISIBLE);
					optionButton.setVisibility(View.VISIBLE);
					rematchButton.setVisibility(View.GONE);
				}else{
					feedbackRow.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.GONE);
					optionButton.setVisibility(View.VISIBLE);
					rematchButton.setVisibility(View.GONE);
				}
				showMoveScore(0);	
			}
		});
	}

	// Re-enables board gestures once the zoom transition has finished
	class ResetGestureTask extends TimerTask {
		@Override
		public void run(){
			// Runs on the Timer's own thread, not the UI thread.
			gestureEnabled = true;
		}
	}
	
	/**
	 * Feeds board touches to the pinch detector and tracks the active pointer's position, then
	 * hands the event to the gesture detector and returns its answer. Errors are logged and the
	 * event is reported as not consumed.
	 */
	public class BoardTouchListener implements View.OnTouchListener{

		@Override
		@SuppressLint("NewApi")
		public boolean onTouch(View view, MotionEvent event) {
	        try{
	        	if(hasMinSdk() && scaleDetector != null){
	        		scaleDetector.onTouchEvent(event);
			        final int action = event.getAction() & MotionEvent.ACTION_MASK;

			    	switch(action){
			    	
		    		case MotionEvent.ACTION_MOVE: {
		            	final int pointerIndex = event.findPointerIndex(activePointerId);
		            	final float x = event.getX(pointerIndex);
		            	final float y = event.getY(pointerIndex);
			            // Track the latest position of the active pointer
			            touchX = x;
			            touchY = y;
		            	break;
		            }
		            case MotionEvent.ACTION_POINTER_UP: {
		                // The pointer index comes from the action's index bits; when the tracked
		                // pointer lifts, the other of the first two pointers is tracked instead.
		                final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		                final int pointerId = event.getPointerId(pointerIndex);
		                if (pointerId == activePointerId) {
		                    // This was our active pointer going up. Choose a new active pointer and adjust accordingly.
		                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
		                    touchX = event.getX(newPointerIndex);
		                    touchY = event.getY(newPointerIndex);
		                    activePointerId = event.getPointerId(newPointerIndex);
		                }
		                break;
		            }
			            
		            case MotionEvent.ACTION_DOWN:{
			            final float x = event.getX();
			            final float y = event.getY();
			            // Remember where we started (for dragging)
			            touchX = x;
			            touchY = y;
			            // Save the ID of this pointer (for dragging)
			            activePointerId = event.getPointerId(0);
			            break;
			        }
			            
			        case MotionEvent.ACTION_UP:{
		            	activePointerId = MotionEvent.INVALID_POINTER_ID;
		            	break;
		            }
			            
		            case MotionEvent.ACTION_CANCEL: {
			            activePointerId = MotionEvent.INVALID_POINTER_ID;
			        	break;
		            }
		            
	        	}

	        	}
	        	return getGestureDetector().onTouchEvent(event);	
	        }catch(Exception e){
	        	MainActivity.logError(e);
	        }
			return false;
		}
	}
	
	/**
	 * Draws every occupied cell into the board bitmaps.
	 */
	public void refreshPlacedTiles(){
		for(int row = 0; row < 15; row++){
			for(int col = 0; col < 15; col++){
				if(appStorage.getBoard().cells[row][col].getTile() != null){
					drawTile(row, col);
				}
			}
		}
	}
	
	/**
	 * Colours the play button green or red from isValidPlay while it is visible and a dictionary
	 * is loaded; otherwise, if the pre-move button shows, colours it by the pre-move flag. Runs on
	 * the UI thread.
	 */
	public void updatePlayButtons(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){

				if(footerRow.getVisibility() == View.VISIBLE && Dictionary.dictionary != null){
					boolean playable = isValidPlay();
					if(playable){
						playButton.setImageResource(R.xml.select_play_btn_green);
						playLabel.setTextColor(Color.parseColor("#25ae5f"));
					}else{
						playButton.setImageResource(R.xml.select_play_btn_red);
						playLabel.setTextColor(Color.parseColor("#ec8a8b"));
					}
				}else if(headerRow.getVisibility() == View.VISIBLE){
					if(isDialogShown){
						preMoveButtonImage.setImageResource(R.xml.select_play_btn_green);
						preMoveLabel.setTextColor(Color.parseColor("#25ae5f"));
					}else{
						preMoveButtonImage.setImageResource(R.xml.select_play_btn_normal);
						preMoveLabel.setTextColor(Color.parseColor("#69717e"));
					}					
				}
			}
		});	
	}

	/**
	 * Offers to leave an active game: with lastMoveId of 2 or more the choice resigns, otherwise
	 * it deletes the game; e.g. lastMoveId 1 offers delete. If the game ended in the meantime, the
	 * choice only leaves; a game that is not active, or an error, leaves at once.
	 */
	public void showResignDialog(){
		runOnUiThread(new Thread(){
			@Override
			public void run(){
				try{
					final GameState state = appStorage.getLiveGame();
					if(state != null && state.gameStatus.equalsIgnoreCase("A")){
						String message = getString(Integer.parseInt(state.lastMoveId) >= 2 ?
							R.string.resignmsg : R.string.deletegame);
						String decision = getString(Integer.parseInt(state.lastMoveId) >= 2 ?
							R.string.RESIGN : R.string.DELETE);
						resignBuilder = new AlertDialog.Builder(GameBoardLiveActivity.this);
						resignBuilder.setMessage(message)
							.setCancelable(true)
							.setPositiveButton(decision, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int id) {
									if(!state.gameStatus.equalsIgnoreCase("F")){
										if(Integer.parseInt(state.lastMoveId) >= 2){
											sendResign();				
										}else{
											sendDeleteGame();
										}
										logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), 
												AnalyticsEvent.GAMEBOARD_RESIGN_BUTTON.name());
									}else{
										returnToPreviousScreen();
									}
									dialog.cancel();
									resignBuilder = null;
								}
							})
							.setNegativeButton(getString(R.string.CANCEL),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									resignBuilder = null;
									logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), 
											AnalyticsEvent.GAMEBOARD_RESIGN_BUTTON.name());	
								}
							});
						resignBuilder.create().show();	
					}else{
						returnToPreviousScreen();
					}
				}catch(Exception e){
					e.printStackTrace();
					returnToPreviousScreen();
				}
			}
		});	
	}
	
	/**
	 * Confirms a pass; sendPass checks the turn again before sending. Both buttons log the event.
	 */
	public void showPassDialog(){
		runOnUiThread(new Thread(){
			@Override
			public void run(){
				try{
					confirmBuilder2 = new AlertDialog.Builder(GameBoardLiveActivity.this); 
					confirmBuilder2.setMessage(R.string.passtmsg)
					.setCancelable(true)
					.setPositiveButton(getString(R.string.pass_turn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
							sendPass();
							dialog.cancel();
							confirmBuilder2 = null;
							logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), 
									AnalyticsEvent.GAMEBOARD_PASS_BUTTON.name());
						}
					})
					.setNegativeButton(getString(R.string.CANCEL),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							confirmBuilder2 = null;
							logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), 
									AnalyticsEvent.GAMEBOARD_PASS_BUTTON.name());
						}
					});
					confirmBuilder2.create().show();	
				}catch(Exception e){}
			}
		});	
	}

	/**
	 * Drags scroll the zoomed board and double taps toggle zoom; gestureEnabled blocks both while
	 * a zoom settles.
	 */
	public class BoardGestureListener extends GestureDetector.SimpleOnGestureListener{
	    @Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,  float distanceY) {
    		if(gestureEnabled){
    			return tryScrollBoard((int) distanceX, (int) distanceY);	
    		}
			return false;
		}

	    @Override
	    public boolean onDown(MotionEvent event){
	    	// Reporting the down event as consumed makes onTouch return true, so the view keeps
	    	// receiving the rest of the gesture.
	    	return true;
	    }
	    
		@Override
		public boolean onDoubleTap(MotionEvent event) {  
			// At zoom 1 the tap point divided by the image size becomes the pivot; at zoom 2 the
			// scroll is undone first. Gestures resume 700 ms later through ResetGestureTask.
			if(gestureEnabled){
		    	gestureEnabled = false;  
		    	if(getPlayerCount() == 1){
		    		setTouchStartX(0);
		    		setTouchStartY(0);
		    		setTileScale(event.getX()/boardImage.getWidth());
		    		setDragOffset(event.getY()/boardImage.getHeight());
				}else if(getPlayerCount() == 2){
					boardImage.scrollBy(-scrollOffsetX, -scrollOffsetY);
					shiftAllTiles(getScrollX(), getScrollY());
				}
		    	toggleZoom();
		    	resetTimer = new Timer();
		   	 	resetTimer.schedule(new ResetGestureTask(), 700);	
			}
			return false;
		}
	}
	
	private class BoardScaleListener 
			extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector){
			// Pinching out at zoom 1 zooms in around the last pointer position; pinching in at
			// zoom 2 undoes the scroll and zooms out. Returning true makes the detector measure
			// the next factor from this event rather than accumulating.
			float scale = detector.getScaleFactor();
			if(gestureEnabled){
				if(getPlayerCount() == 1 && scale > 1){
					gestureEnabled = false;
					setTouchStartX(0);
					setTouchStartY(0);
					setTileScale(touchX/boardImage.getWidth());
					setDragOffset(touchY/boardImage.getHeight());
					toggleZoom();
					resetTimer = new Timer();
					resetTimer.schedule(new ResetGestureTask(), 700);
				}else if(getPlayerCount() == 2 && scale < 1){
					gestureEnabled = false;
					boardImage.scrollBy(-scrollOffsetX, -scrollOffsetY);
					shiftAllTiles(getScrollX(), getScrollY());
					toggleZoom();
					resetTimer = new Timer();
					resetTimer.schedule(new ResetGestureTask(), 700);
				}
			}
			return true;
		}
	}
	
	/**
	 * Repaints the board for the current zoom, clears every cell and tile view and clears the
	 * score views; errors are ignored.
	 */
	public void refreshBoardView(){
		runOnUiThread(new Thread(){
			@Override
			public void run(){
				try{
					boardImage.invalidate();
					drawBoard(getPlayerCount());
					clearBoard();
					updateTurnState();
				}catch(Exception e){

				}
			}
		});
	}
	
	/**
	 * Rescores when a placed tile exists, otherwise clears the score views.
	 */
	public void updateTurnState2(){
		updateBestMove();
		if(bestMove[0] != -1 && bestMove[1] != -1)
			showHelpDialog();
		else if (tileViews != null)
			clearScoreViews();
	}

	/**
	 * Empties every cell and removes and releases every board tile view when a board exists, then
	 * removes any overlay panel.
	 */
	public void clearBoard(){
		if (appStorage.getBoard() != null)
		for(int row = 0; row < 15; row++){
			for(int col = 0; col < 15; col++){
				if(appStorage.getBoard().cells[row][col].getTile() != null){
					appStorage.getBoard().cells[row][col].setTile(null);
				}
				TileView tile = appStorage.getBoard().tiles[row][col];
				if(tile != null){
					boardLayout2.removeView(tile);
					tile.recycleCache();
					appStorage.getBoard().tiles[row][col] = null;
				}
			}
		}
		
		if (overlayContainer != null)
			overlayContainer.removeAllViews();
	}
}
