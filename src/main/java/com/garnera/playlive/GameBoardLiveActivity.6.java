package com.garnera.playlive;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;
import config.BoardConfig;
import java.util.Collections;
import java.util.Timer;
import java.util.Vector;
import app.callback.BoardView;
import app.callback.Cell;
import app.callback.Tile;
import model.TileEntry;
import app.codec2.GameSettings;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameBoardLiveActivity extends MainActivity {
  private Vector<String> dialogOptions;
  private TextView statusText = null;
  private float dragOffset = 0.0F;
  private int scrollOffsetX = 0;
  private int scrollOffsetY = 0;
  private GestureDetector gestureDetector2 = null;
  private View.OnTouchListener touchListener = new BoardTouchListener();
  public RelativeLayout boardLayout = null;
  private ImageView cursorView = null;
  private Bitmap boardBitmap = null;
  private Bitmap doubleLetterBitmap = null;
  private Bitmap bonusBitmap = null;
  private Bitmap doubleWordBitmap = null;
  private Bitmap cursorBitmap = null;
  private Bitmap gridBitmap = null;
  public Bitmap boardBitmap2 = null;
  public Bitmap altBoardBitmap = null;
  private Paint boardPaint = null;
  private Canvas boardCanvas = null;
  private Canvas drawCanvas = null;
  /**
   * Clears no flags and sets flag 2, which is Paint.FILTER_BITMAP_FLAG, so bitmaps are drawn with
   * filtering.
   */
  private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, 2);
  public Vector<Cell> placedTiles = null;
  private int multiplier = 1;
  private int horizontalScore = 0;
  private int bonusPoints = 0;
  private int bingoType = 0;
  private int colHint = 0;
  private int lastScore = 0;
  private LinearLayout rackLayout = null;
  private LinearLayout adTab = null;
  private LinearLayout infoLayout = null;
  public int currentRound = 0;
  private AlphaAnimation[] fadeAnimations = new AlphaAnimation[8];
  private BoardConfig boardSettings = null;
  private Vector<TileEntry> tileViews = null;
  private ViewTreeObserver leftObserver = null;
  private ViewTreeObserver rightObserver = null;
  private AlertDialog.Builder alertBuilder = null;
  private AlertDialog alertDialog = null;
  private Timer resetTimer = null;
  private String statusMessage = null;
  /**
   * shiftTiles fills these from index 0, one entry per tile it moves.
   */
  private TranslateAnimation[] slideAnimations = new TranslateAnimation[8];
  private String playedWord = "";
  private Bitmap backgroundBitmap = null;
  private AlertDialog.Builder confirmBuilder = null;
  /**
   * Set by pickRackSlot. [0] selects the shift direction and [1] is the slot the shift starts
   * from; both are -1 until then.
   */
  private int[] boardPosition = {-1, -1};
  private boolean isDialogShown = false;

  /**
   * Returns one "row,col,letter" entry per non-fixed tile, or null when the move is rejected. A
   * blank is sent as its chosen letter in lower case.
   */
  public JSONArray getMoveTiles() {
    playedWord = "";
    Vector<Tile> newTiles = new Vector<Tile>();
    BoardView boardView = appStorage.getBoardView();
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
      if (!tile.fixed) {
        if (!coversCenter && tile.row == 7 && tile.col == 7) {
          coversCenter = true;
        }
        newTiles.add(tile);
        moveTiles.put(t.append(tile.row).append(",").append(tile.col).append(",").append((tile.isBlank ? 
          Character.toLowerCase(tile.blankLetter) : tile.letter)));
      }
      else if (firstMove && tile.row == 7 && tile.col == 7) {
        firstMove = false;
      }
    }
    // Reading order makes element 0 the start of a horizontal run.
    Collections.sort(newTiles, appStorage.getTileHelper().new ReadingOrder());
    boolean horizontal = appStorage.getTileHelper().isHorizontal(newTiles);
    boolean vertical = appStorage.getTileHelper().isVertical(newTiles);
    // count of new tiles in the unbroken run starting at the first new tile
    int l = 1;
    // With no new tiles, elementAt(0) throws and l stays 1. The empty case is reported by the size
    // check further down.
    try {
      if (horizontal) {
        Tile first = newTiles.elementAt(0);
        for (int c = first.col+1; c < 15; ++c) {
          Tile tile = boardView.cells[first.row][c].getTile();
          // A gap ends the run, and fixed tiles inside it are bridged but not counted. For
          // example, new tiles at columns 3, 4 and 6 with a fixed tile at 5 give l = 3, matching
          // size 3.
          if (tile == null) break;
          if (!tile.fixed) ++l;
        }
      } else if (vertical) {
        // The downward scan below expects element 0 to be the topmost tile, so the tiles are
        // re-sorted for columns.
        Collections.sort(newTiles, appStorage.getTileHelper().new RowOrder());
        Tile first = newTiles.elementAt(0);
        for (int r = first.row+1; r < 15; ++r) {
          Tile tile = boardView.cells[r][first.col].getTile();
          if (tile == null) break;
          if (!tile.fixed) ++l;
        }
      }
    } catch (Exception ignore) { }
    // When the tiles share neither axis, l stays 1, so only a single tile counts as consecutive.
    boolean consecutiveLetters = l == newTiles.size();
    boolean connected = isConnectedToBoard(newTiles);

    String message = null;
    if (newTiles.size() == 0){
      message = getString(R.string.no_tiles_placed)+".";
      invalid = true;
    }
    else if (firstMove) {
      if (newTiles.size() < 2) {
        message = getString(R.string.use_two_tiles)+".";
        invalid = true;
      }
      else if (!coversCenter) {
        message = getString(R.string.first_word)+".";
        invalid = true;
      }
    }
    GameState gameState = appStorage.getGameState();
    if (!invalid){
      if (!consecutiveLetters) {
        message = getString(R.string.same_axis)+".";
      }
      else if (!connected){
        // On the opening move there is nothing to touch, so an unconnected placement is accepted.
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
      // The dialog is skipped while another one is showing, but the move is still rejected.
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
    layoutCode = null;
    if(adTab != null){
      adTab.removeAllViews();
    }
    if(tileViews != null){
      // Called while tileViews still holds its entries, before the list is cleared.
      updateTurnState();
      tileViews.clear();
      tileViews = null;
    }
    releaseViews();
    drawFilter = null;
    if(backgroundBitmap != null){
      backgroundBitmap.recycle();
      backgroundBitmap = null;
    }
    dialogOptions = null;
    alertBuilder = null;
    alertDialog = null;
    if(appStorage.getBoardScreen() != null){
      // The board screen is told to update its play buttons before the stored reference is
      // cleared.
      appStorage.getBoardScreen().updatePlayButtons();
      appStorage.setBoardScreen(null);
    }
    leftObserver = null;
    rightObserver = null;
    if(boardSettings != null){
      boardSettings = null;
    }
  }

  /**
   * The send runs on a new thread. Nothing is sent when isMyTurn fails, and in that case isMyTurn
   * has already shown the dialog.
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
            action.put("uuid", GameSettings.dictionaryName);
            action.put("guid", GameSettings.userName);
            action.put("gid", appStorage.getGameState().gameId);
            action.put("pid", appStorage.getGameState().myPlayerId);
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
   * Returns false and shows a dialog when it is not the player's turn or the game status is "F".
   * It also calls recordPass in that case.
   */
  public boolean isMyTurn() {
    GameState gameState = appStorage.getGameState();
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
      session.recordPass(GameSettings.passCount);
      showErrorDialog(R.string.d_oops, message);
    }
    return !passAction;
  }

  public void setTouchStartY(int offsetY) {
    scrollOffsetY = offsetY;
  }

  /**
   * placedTiles must be non-empty, because get(0) is read once a shared axis is found. The walk
   * goes both ways from the first tile, so list order does not matter. For example, new tiles at
   * (7,5), (7,6) and (7,8) with a fixed tile at (7,7) give count 2 = 3-1, so they are in line.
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
      BoardView boardView = appStorage.getBoardView();
      // new tiles met while walking both ways from the first one along the line
      int count = 0;
      if (sameRow) {
        int row = first.getRow();
        for (int curCol = first.getCol()-1; curCol >= 0; --curCol) {
          Tile tile = boardView.cells[row][curCol].getTile();
          if (tile == null) break;
          if (!tile.fixed) ++count;
        }
        for (int curCol = first.getCol()+1; curCol < 15; ++curCol) {
          Tile tile = boardView.cells[row][curCol].getTile();
          if (tile == null) break;
          if (!tile.fixed) ++count;
        }
      }
      else {
        int col = first.getCol();
        for (int curRow = first.getRow()-1; curRow >= 0; --curRow) {
          Tile tile = boardView.cells[curRow][col].getTile();
          if (tile == null) break;
          if (!tile.fixed) ++count;
        }
        for (int curRow = first.getRow()+1; curRow < 15; ++curRow) {
          Tile tile = boardView.cells[curRow][col].getTile();
          if (tile == null) break;
          if (!tile.fixed) ++count;
        }
      }
      if (count == size-1) {
        inLine = true;
      }
    }
    return inLine;
  }

  /**
   * pickRackSlot fills boardPosition. If [0] is 1, the tiles after slot [1] up to dropPosition
   * move one slot left; otherwise they move one slot right. Returns true when a tile lands in slot
   * xPosition.
   */
  public boolean shiftTiles(int dropPosition, int xPosition) {
    pickRackSlot(dropPosition, xPosition);
    boolean rebound = false;
    if (boardPosition[0] == 1) {
      int lastPos = boardPosition[1];
      int count = 0;
      for (int src = lastPos; src < dropPosition; ++src) {
        TileView tileView = appStorage.getBoardView().rack[src+1];
        if (tileView != null) {
          tileView.row = src;
          // Column 15 marks a tile as being on the rack rather than the board, and row holds the
          // rack slot.
          tileView.col = 15;
          appStorage.getBoardView().rack[src] = tileView;
          if (src == xPosition) {
            rebound = true;
          }
          appStorage.getBoardView().rack[src+1] = null;
          // The pixel offset is divided by the tile width because RELATIVE_TO_SELF takes a
          // fraction of the view's own size.
          slideAnimations[count] = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
            TranslateAnimation.RELATIVE_TO_SELF, ((appStorage.getBoardView().rackRects[src].left-tileView.getLeft()+
            tileView.getWidth()+(currentRound+scaleWidth(8)))*1.0f)/tileView.getWidth(), 
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
          slideAnimations[count].setAnimationListener(tileView.new SlideEndListener(src));
          slideAnimations[count].setFillEnabled(true);
          // Fill-after holds the slid position until SlideEndListener handles the end of the
          // animation.
          slideAnimations[count].setFillAfter(true);
          slideAnimations[count].setDuration(100);
          tileView.startAnimation(slideAnimations[count]);
          ++count;
        }
      }
    }
    else {
      int lastPos = boardPosition[1];
      int count = 0;
      for (int src = lastPos; src > dropPosition; --src) {
        TileView tileView = appStorage.getBoardView().rack[src-1];
        if (tileView != null) {
          tileView.row = src;
          tileView.col = 15;
          appStorage.getBoardView().rack[src] = tileView;
          if (src == xPosition) {
            rebound = true;
          }
          appStorage.getBoardView().rack[src-1] = null;
          slideAnimations[count] = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
            TranslateAnimation.RELATIVE_TO_SELF, ((appStorage.getBoardView().rackRects[src].left-tileView.getLeft()-
            tileView.getWidth()-(currentRound+scaleWidth(8)))*1.0f)/tileView.getWidth(), 
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
          slideAnimations[count].setAnimationListener(tileView.new SlideEndListener(src));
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
   * Blanks appear as "*". Any failure, such as an empty cell, returns the letters gathered up to
   * that point.
   */
  public String getWordText() {
    String word = "";
    int count = 0;
    try {
      while (count < placedTiles.size()) {
        Cell cell = placedTiles.get(count);
        Tile tile = appStorage.getBoardView().cells[cell.getRow()][cell.getCol()].getTile();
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
   * The arguments are height then width. For example, a 100x50 bitmap scaled to width 200 and
   * height 25 uses factors 2.0 and 0.5. The final false turns off filtering during the scale.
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
   * Scoring state is reset on every call and then filled by scoreWordAt. A position off the 15x15
   * board, or a placement that is not in line, scores 0. colHint picks what the multiplier applies
   * to: 0 none, 1 horizontalScore, 2 bonusPoints. For example, horizontalScore 10, bonusPoints 4,
   * multiplier 2 and colHint 1 gives 10*2+4 = 24.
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
      // Bingo bonus, added after the multiplier so it is never doubled: type 7 adds 40 and type 8
      // adds 50.
      if (bingoType == 7) {
        lastScore += 40;
      } else if (bingoType == 8) {
        lastScore += 50;
      }
    }
    return lastScore;
  }
  
  /**
   * A null argument sends nothing. Unlike sendPass, this sends on the calling thread and does not
   * check whose turn it is.
   */
  public void sendSwap(String tilesToSwap) {
    if (tilesToSwap != null){
      try {
        JSONObject action = new JSONObject();
        action.put("action", LiveSocketClient.LiveCommand.SWAP.getCommand());
        action.put("channel", "wdsr");
        action.put("uuid", GameSettings.dictionaryName);
        action.put("guid", GameSettings.userName);
        action.put("gid", appStorage.getGameState().gameId);
        action.put("pid", appStorage.getGameState().myPlayerId);
        action.put("swaptiles", tilesToSwap);
        LiveSocketClient.getInstance(this).send(action);
      } catch(Exception e) {
        MainActivity.logError(e);
      }
    }
  }
}
