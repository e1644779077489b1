package com.garnera.playlive;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.GameSettings;
import app.callback.PlayerInfo;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

/**
 * Board screen for a live game. It holds the board views and two board bitmaps: boardBitmap2 for
 * the created board and altBoardBitmap for the other render path. It relies on MainActivity for
 * scaling, fonts, session and game state.
 */
public class GameBoardLiveActivity extends MainActivity {

    private TextView hiddenLabel = null;
    private TextView moveLabel = null;
    private TextView hintLabel = null;
    private TextView playLabel = null;
    private TextView preMoveLabel = null;
    private TextView optionText = null;
    private TextView myNameText = null;
    private TextView opponentNameText = null;
    private TextView myScoreLabel = null;
    private TextView opponentScoreLabel = null;
    private TextView myTimeText = null;
    private TextView opponentTimeText = null;
    public RelativeLayout boardLayout3 = null;
    public RelativeLayout headerLayout = null;
    public RelativeLayout boardLayout4 = null;
    public RelativeLayout bottomBarLayout = null;
    public RelativeLayout containerLayout = null;
    public RelativeLayout chatBorderLayout = null;
    private ImageView backgroundImage = null;
    private ImageView backIcon = null;
    private ImageView optionButton = null;
    private ImageView playButton = null;
    private ImageView preMoveButtonImage = null;
    private ImageView dividerImage = null;
    private ImageView swapTilesIcon = null;
    private Bitmap gridBitmap = null;
    public Bitmap boardBitmap2 = null;
    public Bitmap altBoardBitmap = null;
    private Canvas boardCanvas = null;
    private Canvas drawCanvas = null;
    /**
     * Clears no paint flags and sets FILTER_BITMAP_FLAG, so bitmaps drawn through a canvas using
     * this filter are bitmap-filtered.
     */
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
            Paint.FILTER_BITMAP_FLAG);
    private int colHint = 0;
    private LinearLayout rackLayout = null;
    private LinearLayout boardLayout = null;
    private LinearLayout centerLayout = null;
    private LinearLayout boardTab1 = null;
    private LinearLayout boardTab2 = null;
    private LinearLayout boardTab3 = null;
    private LinearLayout boardTab4 = null;
    private LinearLayout bottomLayout = null;
    public int currentRound = 0;
    private boolean isTablet = false;
    private ProgressBar myProgressBar = null;
    private ProgressBar opponentProgressBar = null;
    private AlertDialog.Builder dialogBuilder = null;
    private boolean isDialogShown = false;


    /**
     * Sizes the header, rack, board tabs and bottom bar, and binds click listeners. It also
     * assigns chatBorderLayout, swapTilesIcon, playButton, playLabel, preMoveButtonImage,
     * preMoveLabel and optionText, which stay null until this runs. headerLayout, backIcon,
     * rackLayout, boardLayout, backgroundImage, the labels, boardLayout4, dividerImage, the four
     * tabs, bottomBarLayout and optionButton must already be set.
     */
    private void applyButtonLayout() {
        // The Thread is never started. runOnUiThread only calls its run() on the UI thread, which
        // view changes require.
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
                // Tablets use the bold font for these small labels, and phones use the regular
                // one.
                hiddenLabel.setTypeface(!isTablet ? appStorage.getFonts().regularFont : appStorage.getFonts().boldFont);
                hiddenLabel.setVisibility(View.GONE);
                moveLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
                moveLabel.setTypeface(!isTablet ? appStorage.getFonts().regularFont : appStorage.getFonts().boldFont);
                hintLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
                hintLabel.setTypeface(!isTablet ? appStorage.getFonts().regularFont : appStorage.getFonts().boldFont);
                // Left padding centres the row: (board width - (tileSpacing * 8 + currentRound *
                // 7)) / 2. For example, width 320, spacing 36 and round 0 give (320 - 288) / 2 =
                // 16. The result is negative when the row is wider than the board.
                boardLayout4.setPadding(
                        (GameSettings.boardWidthPixels - ((GameSettings.tileSpacing * 8) + (currentRound * 7))) / 2, 1, 0, 1);
                // Integer division drops the remainder. A width of 321 gives tabs of 80, leaving 1
                // pixel unused.
                int tabWidth = GameSettings.boardWidthPixels / 4;
                // All four tabs share this one params object, so changing it later changes every
                // tab.
                LinearLayout.LayoutParams tabParam = new LinearLayout.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                dividerImage.getLayoutParams().width = GameSettings.boardWidthPixels;
                dividerImage.getLayoutParams().height = scaleWidth(1);
                boardTab1.setLayoutParams(tabParam);
                boardTab2.setLayoutParams(tabParam);
                boardTab3.setLayoutParams(tabParam);
                boardTab4.setLayoutParams(tabParam);
                // Phones scale the bar by screen height and tablets by width. For offline games
                // the height is overwritten further down, so that assignment must stay after this
                // one.
                bottomBarLayout.getLayoutParams().height = !isTablet ? scaleHeight(45) : scaleWidth(55);
                ImageView shuffleIcon = (ImageView) findViewById(R.id.ivshuffleBtn);
                shuffleIcon.setOnClickListener(GameBoardLiveActivity.this);
                shuffleIcon.getLayoutParams().width = scaleWidth(!isTablet ? 24 : 25);
                shuffleIcon.getLayoutParams().height = scaleWidth(!isTablet ? 20 : 20);
                TextView shuffleText = (TextView) findViewById(R.id.txtshuffleBtn);
                shuffleText.setOnClickListener(GameBoardLiveActivity.this);
                // Button captions are 10 scaled pixels, except 6 on tablets where isRatioThree()
                // is true.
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

                // Offline games hide every button caption and shrink the bar to 38. Online games
                // show the captions and keep the height set above.
                if (session.isOfflineGame()) {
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
     * Scales gridBitmap to a dimension x dimension square and draws the grid onto it.
     * isCreateBoard picks the target: boardBitmap2 with boardCanvas, or altBoardBitmap with
     * drawCanvas. gridBitmap must be non-null and not recycled.
     */
    private void renderBoardBitmap(final int dimension, final int startStateX,
                                   final int bottomMargin, final boolean isCreateBoard) {
        if (isCreateBoard) {
            // The previous bitmap is recycled before it is replaced, so each slot holds at most
            // one bitmap. Nothing may draw the old one after this.
            if (boardBitmap2 != null) {
                boardBitmap2.recycle();
                boardBitmap2 = null;
            }
            // Passing false scales without bilinear filtering.
            boardBitmap2 = Bitmap.createScaledBitmap(gridBitmap, dimension, dimension, false);
            boardCanvas = new Canvas(boardBitmap2);
            boardCanvas.setDrawFilter(drawFilter);
            drawBoardGrid(dimension, startStateX, bottomMargin, isCreateBoard, boardCanvas);
        } else {
            // Only this path catches errors. If scaling fails, altBoardBitmap stays null. If
            // drawing fails, it keeps a partly drawn bitmap. Errors on the create path propagate
            // to the caller.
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
     * Refreshes names, remaining times and time bars from the stored game state, on the UI thread.
     * Any exception is swallowed, leaving the views partly updated.
     */
    private void updatePlayerInfo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GameState gameState = appStorage.getGameState();
                    PlayerInfo myPlayerInfo = gameState.players.get(gameState.myPlayerId);
                    PlayerInfo opponentPlayerInfo = gameState.players.get(gameState.opponentPid);
                    myNameText.setText("You");
                    opponentNameText.setText((opponentPlayerInfo != null) ? opponentPlayerInfo.getCountry() : "");
                    // A missing player counts as 0. An empty badge is not defaulted here, unlike
                    // the opponent's below. parseInt throws, and the catch skips the rest of the
                    // update.
                    int myTime = Integer.parseInt(myPlayerInfo != null ? myPlayerInfo.getBadge() : "0");
                    int opponentTime = Integer.parseInt(opponentPlayerInfo != null && opponentPlayerInfo.getBadge().length() > 0 ? opponentPlayerInfo.getBadge() : "0");
                    // Remaining time as a percentage of the game's total duration
                    int myPercent = myTime > 0 ? ((myTime * 100) / (Integer.parseInt(gameState.liveDuration))) : 0;
                    // Only a positive time reads liveDuration, so a time of 0 gives 0 without
                    // parsing. A zero or non-numeric duration throws. Division truncates: 149 left
                    // of 300 gives 49.
                    int opponentPercent = opponentTime > 0 ? ((opponentTime * 100) / (Integer.parseInt(gameState.liveDuration))) : 0;
                    myProgressBar.setProgress(myPercent);
                    opponentProgressBar.setProgress(opponentPercent);

                    // Formats the time as mm:ss. For example, 125 seconds gives minute 2 and
                    // seconds 5, shown as "02:05". Minutes of 100 or more print three digits.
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


}
