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

import ads.BannerManager;
import ads.InterstitialManager;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.callback.BoardCell;
import app.callback.BoardOverlay;
import app.callback.BoardView;
import app.callback.Cell;
import app.callback.DictionaryDialog;
import app.callback.ScoreCalculator;
import app.callback.Tile;
import game.TurnTracker;
import app.model.FriendManager;
import app.ui.BingoShareDialog;
import app.ui.ReviewPrompt;
import app.ui.TutorialTip;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;

public class GameBoardLiveActivity extends MainActivity {

    /**
     * Static, so the board scale is shared by every instance of this activity and survives its
     * recreation.
     */
    public static float boardScaleX = 1.0F;
    public static float boardScaleY = 1.0F;
    private Vector<String> pendingWords;
    private float startX;
    private float startY;
    CountDownTimer countDownTimer;
    private String gameId = null;

    // --- Score display ---
    private TextView hiddenLabel = null;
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

    private float tileScale = 0.0F;
    private float dragOffset = 0.0F;
    private int cellGap = 0;
    private int scrollOffsetX = 0;
    private int scrollOffsetY = 0;
    private int playerCount = 1;
    private int boardSize = 0;
    private int boardPixelSize = 0;

    // --- Gesture/scale detectors ---
    private GestureDetector gestureDetector2 = null;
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
     * Created with the thread that builds the activity, so posted work runs on that thread's
     * looper.
     */
    private final Handler handler = new Handler();

    // --- Board bitmaps ---
    private Bitmap boardBitmap = null;
    private Bitmap doubleLetterBitmap = null;
    private Bitmap bonusBitmap = null;
    private Bitmap doubleWordBitmap = null;
    private Bitmap cursorBitmap = null;
    private Bitmap gridBitmap = null;
    /**
     * One character per cell, row by row: 15 rows of 15 for 225 characters. The eighth row holds
     * the single 'C' at its middle column.
     */
    public String layoutCode = "RWWLWWWRWWWLWWRWWPWWWLWLWWWPWWWPWWWBWWWBWWWPWLWWWPWWWWWPWWWLWWWPWWWWWWWPWWWWWBWWWLWLWWWBWWWLWWWLWWWLWWWLWRWWWWWWCWWWWWWRWLWWWLWWWLWWWLWWWBWWWLWLWWWBWWWWWPWWWWWWWPWWWLWWWPWWWWWPWWWLWPWWWBWWWBWWWPWWWPWWWLWLWWWPWWRWWLWWWRWWWLWWR";
    public Bitmap boardBitmap2 = null;
    public Bitmap altBoardBitmap = null;

    // --- Canvas drawing ---
    private Paint boardPaint = null;
    private Canvas boardCanvas = null;
    private Canvas drawCanvas = null;
    /**
     * When set on a canvas, this turns on bitmap filtering so scaled tiles are smoothed.
     */
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(
            0,
            Paint.FILTER_BITMAP_FLAG);

    public CharSequence[] optionItems = null;
    public Vector<Cell> placedTiles = null;
    public int[] cursorPos = new int[2];
    public boolean pendingMove = false;
    public boolean finished = false;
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

    public int currentRound = 0;

    // --- Animation ---
    private AlphaAnimation[] fadeAnimations = new AlphaAnimation[8];

    private LockableScrollView boardScroll = null;
    private BannerManager boardSettings = null;
    private boolean isTablet = false;
    private ProgressBar myProgressBar = null;
    private ProgressBar opponentProgressBar = null;
    FriendManager boardModel = null;
    ActivityResultHandler activityResultHandler = null;
    private ScoreCalculator scoreCalculator = null;
    private boolean liveEnabled = true;
    ReviewPrompt reviewPrompt = null;
    private Vector<BoardOverlay> tileViews = null;
    private TutorialTip tutorialTip = null;
    private boolean scrollLocked = false;
    private ViewTreeObserver leftObserver = null;
    private ViewTreeObserver rightObserver = null;

    private AlertDialog.Builder alertBuilder = null;
    private AlertDialog alertDialog = null;
    private AlertDialog.Builder confirmBuilder = null;

    DictionaryDialog dictionaryDialog = null;
    BlurredImages gameSession = null;
    TurnTracker turnTracker = null;
    GameClient gameClient = null;
    ChatDialog chatDialog = null;
    private BingoShareDialog bingoShareDialog = null;
    private StringBuilder messageBuffer = null;
    private Animation pulseAnimation = null;
    private Timer timer = null;
    public boolean gestureEnabled = true;
    /**
     * -1 matches MotionEvent.INVALID_POINTER_ID: no pointer is being tracked.
     */
    private int activePointerId = -1;
    private String gameKey = null;
    private String lastMessage = null;
    private TranslateAnimation[] slideAnimations = new TranslateAnimation[8];
    boolean awaitingRetry = false;
    private AlertDialog.Builder messageBuilder = null;
    private String statusText = "";
    private Bitmap adapterBoardBitmap = null;
    private AlertDialog.Builder resultBuilder = null;
    private int[] boardPosition = {-1, -1};
    private int[] bestMove = {-1, -1};
    private InterstitialManager interstitialManager = null;
    GameOverView overlayPanel = null;
    AlertDialog connectionDialog = null;
    private boolean isDialogShown = false;
    boolean touchDisabled = false;

    // Reports the keyboard as shown once the container grows by more than 50dp past the given height.
    private void watchKeyboardVisibility(int initialHeight) {
        rightObserver = gameContainer.getViewTreeObserver();
        rightObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This only ever sets the flag to true. The listener stays registered and runs on
                // every later layout pass of the container.
                if (gameContainer.getHeight() - initialHeight > scaleWidth(25) * 2) {
                    session.setKeyboardVisible(true);
                }
            }
        });
    }

    // Moves every unlocked tile from the board back into free rack slots.
    private void refillRack() {
        // The pass adds and removes child views, so it is posted to the UI thread and can be
        // called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BoardView board = appStorage.getBoard();
                int slotOffset = 0;

                // Walks the full 15x15 board. The rack has 8 slots, indexed 0 to 7 below.
                for (int row = 0; row < 15; row++) {
                    for (int col = 0; col < 15; col++) {
                        Tile letterTile = board.cells[row][col].getTile();
                        // Locked tiles belong to committed moves and stay on the board. Only tiles
                        // without a lock are pulled back.
                        if (letterTile != null && !letterTile.locked) {
                            TileView tileOnBoard = board.tiles[row][col];
                            if (tileOnBoard != null) {
                                boardLayout2.removeView(tileOnBoard);
                                // Release the tile's cached drawing before its last board
                                // reference is cleared below.
                                tileOnBoard.recycleCache();
                                board.tiles[row][col] = null;
                                board.cells[row][col].setTile(null);

                                // The search starts at slotOffset, which counts tiles already
                                // returned in this pass. Slots below it were either filled earlier
                                // in the pass or were occupied, so they need no second look.
                                for (int slot = slotOffset; slot < 8; slot++) {
                                    if (appStorage.getBoard().rack[slot] == null) {
                                        // This counts tiles placed, not the slot index. With slot
                                        // 0 taken, the first tile lands in slot 2 and the next
                                        // search starts at 1.
                                        slotOffset++;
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

    private void bindViews() {
        boardScroll = (LockableScrollView) findViewById(R.id.gamebrd_scroll);
        boardScroll.setVerticalFadingEdgeEnabled(false);

        headerLayout = (RelativeLayout) findViewById(R.id.gmbheading);
        headerLayout.setOnClickListener(this);
        rackLayout = (LinearLayout) findViewById(R.id.llUser1Main);
        boardLayout = (LinearLayout) findViewById(R.id.llUser2Main);
        myProgressBar = (ProgressBar) findViewById(R.id.pbUser1);
        opponentProgressBar = (ProgressBar) findViewById(R.id.pbUser2);
        // Rotation mirrors the opponent's bar so it runs from the opposite end.
        opponentProgressBar.setRotation(180f);
        // Both bars start full.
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

        centerLayout = (LinearLayout) findViewById(R.id.llTurnInfo);

        boardView = (ViewGroup) findViewById(R.id.gbscrlyot);
        boardContainer = (RelativeLayout) findViewById(R.id.gbbrdlyot1);

        // 15 cells across plus a 16px frame
        if (isRatioThree()) {
            // On these screens the board takes 80% of the width. With a 1080px width, (864 - 16) /
            // 15 truncates to a 56px cell. Otherwise (1080 - 16) / 15 gives 70.
            boardSize = (int) (((GameSettings.boardWidthPixels * 0.8) - 16) / 15);
        } else {
            boardSize = (GameSettings.boardWidthPixels - 16) / 15;
        }

        // Rebuilt from the truncated cell size, so it can fall short of the screen width. With
        // 1080px and 70px cells it is 70 * 15 + 16 = 1066.
        boardPixelSize = boardSize * 15 + 16;
        GameSettings.tileSizeDp = boardSize;
        GameSettings.rackTileSizeDp = scaleWidth(6);
        // This value is used as the gap between rack tiles in the next statement.
        currentRound = scaleWidth(1);
        // 8 rack tiles with 7 gaps and a margin on each side
        GameSettings.tileSpacing = (GameSettings.boardWidthPixels - (currentRound * 7) - (scaleWidth(4) * 2)) / 8;

        boardFrame = new RelativeLayout(this);
        // Frame and inner layout share the same square size, so tiles drawn at cell offsets line
        // up with the frame.
        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(boardPixelSize, boardPixelSize);
        boardFrame.setLayoutParams(frameParams);

        boardLayout2 = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(boardPixelSize, boardPixelSize);
        boardLayout2.setLayoutParams(layoutParams);

        boardImage = new ImageView(this);
        boardLayout2.addView(boardImage);

        boardFrame.addView(boardLayout2);
        boardContainer.addView(boardFrame);

        // Board touches go through the image added above, not the containing layouts.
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
        // The ad tab starts hidden.
        adTab.setVisibility(View.GONE);

        overlayContainer = (RelativeLayout) findViewById(R.id.rlGameOver);

        // Without the minimum SDK, scaleDetector stays null, so pinch-zoom is off and every use
        // must check for null.
        if (hasMinSdk()) {
            scaleDetector = new ScaleGestureDetector(this, new BoardScaleListener());
        }
        // contentLayout is not declared here and is assigned on the inherited field.
        contentLayout = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
        contentLayout.setOnClickListener(this);
    }

    private void restoreSavedBoard() {
        JSONArray jsonArray = getMoveTiles();
        // A move is sent only when there are tiles to send. The analytics event below is logged
        // either way.
        if (jsonArray != null && jsonArray.length() > 0) {
            sendMove(jsonArray);
        }
        logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_PLAY_BUTTON.name());
    }

    private void drawTile(int x, int y) {
        // Drawing runs on the UI thread because it touches the canvases backing the board views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This indexes cells as [x][y], while refillRack uses [row][col] on the same
                // array.
                BoardCell cell = appStorage.getBoard().cells[x][y];
                // An empty cell draws nothing, and neither canvas changes.
                if (cell.getTile() != null) {
                    // Render the tile once, then blit it into both layer canvases.
                    Bitmap tileBitmap = createTileBitmap(x, y);
                    // The overlay canvas may not exist yet. In that case only the board canvas is
                    // drawn to, and it must already be set.
                    if (drawCanvas != null) {
                        Rect zoneRect = new Rect(cell.overlayLeft, cell.overlayTop, cell.overlayRight, cell.overlayBottom);
                        drawCanvas.drawBitmap(tileBitmap, null, zoneRect, boardPaint);
                    }
                    Rect boardRect = new Rect(cell.left, cell.top, cell.right, cell.bottom);
                    boardCanvas.drawBitmap(tileBitmap, null, boardRect, boardPaint);
                    // The tile bitmap is recycled right after both draws. It must not be kept or
                    // drawn again after this line.
                    tileBitmap.recycle();
                }
            }
        });
    }
}
