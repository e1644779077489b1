package com.garnera.dranenix;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenix.models.LockableScrollView;

import java.lang.reflect.Array;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ads.InterstitialManager;
import app.callback.LiveListener;
import app.codec2.GameSettings;
import app.dictionary.Rack;
import app.model.BoardCell;
import app.model.GameData;
import app.model.GameListManager;
import app.model.GameMode;
import app.model.GameState;
import app.model.LastMove;
import app.model.PossibleMoveScorer;
import app.model.RackStore;
import app.model.ScoreTile;
import app.model.Tile;
import app.model.TileView;
import app.model.TurnInfo;

/**
 * Game board screen. It applies server responses for pass and game end, pans the zoomed board,
 * draws the rack, and shows resign dialogs and the archive view.
 */
public class GameBoardActivity
extends MainActivity
implements View.OnLongClickListener
{
  /**
   * Static, so the value is shared by every instance. It is the upper bound for the X fraction in
   * panBoard.
   */
  public static float boardScale = 1.0F;
  public static float boardScaleY = 1.0F;
  InterstitialManager appSettings;
  /**
   * 15x15 grid, matching the board size used by the loops in moveBoardElements.
   */
  private byte[][] letterGrid = (byte[][])Array.newInstance(Byte.TYPE, new int[] { 15, 15 });
  private Rack leftBoardView = null;
  private Rack rightRack = null;
  public GameMode gameType = null;
  private TextView hiddenTitleView = null;
  private TextView lastMoveText = null;
  private float boardFractionY = 0.0F;
  private int boardOffsetX = 0;
  private int boardOffsetY = 0;
  private int boardMode = 1;
  private int boardMode2 = 0;
  private ScaleGestureDetector scaleDetector = null;
  private View.OnTouchListener touchListener = new BoardTouchListener();
  public RelativeLayout boardLayout = null;
  public RelativeLayout rackLayout = null;
  public ImageView boardImage2 = null;
  public ImageView analyzeButton = null;
  private ImageView hintIcon = null;
  private ImageView overlayImage = null;
  private ImageView archiveForwardButton = null;
  private ImageView archiveBackButton = null;
  private Bitmap letterRBitmap = null;
  public CharSequence[] choiceItems = null;
  private int wordMultiplier = 1;
  private int busyFlag = 0;
  private int scoreValue = 0;
  private LinearLayout infoBar = null;
  private LinearLayout archivePanel = null;
  private LinearLayout actionLayout = null;
  private LinearLayout lineLayout14 = null;
  private LinearLayout archiveControls = null;
  private LinearLayout archiveNextButton = null;
  private LinearLayout lineLayout18 = null;
  private LinearLayout analyzeButton2 = null;
  private LinearLayout archiveBarLayout = null;
  private LinearLayout archiveBackGameButton = null;
  /**
   * One fade animation per rack slot. drawBoardTiles draws no more than 8 tiles, so indices stay
   * in range.
   */
  private AlphaAnimation[] fadeAnimations = new AlphaAnimation[8];
  private LockableScrollView boardScrollView = null;
  private RackStore gameRules = null;
  private PossibleMoveScorer helpOverlay = null;
  private Vector<ScoreTile> rackTiles = null;
  private boolean boardScrollLocked = false;
  private int selectedTabIndex = -1;
  private View selectedView = null;
  private TextView selectedLabel = null;
  public int archiveIndex = 0;
  private AlertDialog.Builder alertBuilder = null;
  private boolean animationsEnabled = true;
  private boolean canGoBack = false;
  private AlertDialog.Builder resignDialog = null;
  boolean gameLoaded = false;
  DictionaryDialog dictionaryDialog = null;
  ScoreBoard boardHelper2 = null;
  
  public void handlePassResponse(final JSONObject paramJSONObject)
  {
    runOnUiThread(new Thread()
    {
      @Override
      public void run()
      {
        GameState localGameState = GameBoardActivity.this.appStorage.getGameState();
        if (paramJSONObject != null)
        {
          // org.json optString gives "" for a missing key, so a response without "check" is
          // handled as success.
          if (paramJSONObject.optString("check").equalsIgnoreCase("FAILURE"))
          {
            // "Invalid user" is shown under the message title and does not raise the error-count
            // event. All other failures do both.
            if (paramJSONObject.optString("msg").equalsIgnoreCase("Invalid user"))
            {
              GameBoardActivity.this.showErrorDialog(R.string.d_message, paramJSONObject.optString("msg"));
            }
            else
            {
              GameBoardActivity.this.session.notifyEvent(GameSettings.errorCount);
              GameBoardActivity.this.showErrorDialog(R.string.d_oops, paramJSONObject.optString("msg"));
            }
          }
          else
          {
            // Local turn flags, pass count and the "You ... (0)" last-move entry are updated
            // before "data" is read. They change even when "wdsr" is absent, but then no view is
            // refreshed.
            TurnInfo localTurnInfo = GameBoardActivity.this.appStorage.getGameListManager().turnInfo;
            localTurnInfo.myTurn = false;
            localGameState.isMyTurn = false;
            GameBoardActivity.this.appStorage.getGameState().passCount++;
            localGameState.lastMoveType = "p";
            GameBoardActivity.this.appStorage.getLastMoves().put(localGameState.gameId, new LastMove(GameBoardActivity.this.getString(R.string.You), false, GameBoardActivity.this.getString(R.string.TURN_PASSED) + " (0)", false, null, null, GameBoardActivity.this.appStorage.getGameListManager().turnInfo));
            JSONObject localData = paramJSONObject.optJSONObject("data");
            JSONObject localWdsr;
            if (localData != null) {
              localWdsr = localData.optJSONObject("wdsr");
            } else {
              localWdsr = null;
            }
            if (localWdsr != null)
            {
              String str = localWdsr.optString("current_turn");
              // An empty current_turn leaves currentTurn and currentPlayer as they were. A
              // non-empty value must be numeric. Values outside 1..4 update currentTurn but not
              // currentPlayer.
              if (str.length() > 0)
              {
                localGameState.currentTurn = str;
                // turn numbers 1..4 select the matching player slot
                switch (Integer.parseInt(str))
                {
                case 1: 
                  localGameState.currentPlayer = localGameState.player1;
                  break;
                case 2: 
                  localGameState.currentPlayer = localGameState.player2;
                  break;
                case 3: 
                  localGameState.currentPlayer = localGameState.player3;
                  break;
                case 4: 
                  localGameState.currentPlayer = localGameState.player4;
                  break;
                }
              }
              localGameState.lastMoveScore = "0";
              // The local player's number must parse as an integer. Only 1..4 set lastMovePlayer.
              int i = Integer.parseInt(GameBoardActivity.this.appStorage.getGameListManager().turnInfo.getPlayerNumber(GameBoardActivity.this.appStorage.getGameListManager().turnInfo.getLocalPlayerId()));
              switch (i)
              {
              case 1: 
                localGameState.lastMovePlayer = localGameState.player1;
                break;
              case 2: 
                localGameState.lastMovePlayer = localGameState.player2;
                break;
              case 3: 
                localGameState.lastMovePlayer = localGameState.player3;
                break;
              case 4: 
                localGameState.lastMovePlayer = localGameState.player4;
                break;
              }
              localGameState.gameStatus = localWdsr.optString("game_status");
              JSONArray localWinners = localWdsr.optJSONArray("winner");
              if (localWinners != null) {
                // The last entry of "winner" is taken. For an empty array optString(-1) yields "".
                localGameState.winner = localWinners.optString(localWinners.length() - 1);
              }
              localGameState.gameOverReason = localWdsr.optString("gameover_reason");
              JSONArray localPlayers = localWdsr.optJSONArray("players");
              if (localPlayers != null) {
                for (int j = 0; j < localPlayers.length(); j++)
                {
                  JSONObject localPlayer = localPlayers.optJSONObject(j);
                  if (localPlayer != null)
                  {
                    if (localPlayer.optString("pid").equalsIgnoreCase(localGameState.localPlayerId)) {
                      localGameState.localCurrentRack = localPlayer.optString("currentrack");
                    }
                    // Both racks are copied only when the game status is "f", in any case. pid "1"
                    // fills player1Rack and every other pid fills player2Rack.
                    if (localGameState.gameStatus.equalsIgnoreCase("f")) {
                      if (localPlayer.optString("pid").equalsIgnoreCase("1")) {
                        localGameState.player1Rack = localPlayer.optString("currentrack");
                      } else {
                        localGameState.player2Rack = localPlayer.optString("currentrack");
                      }
                    }
                  }
                }
              }
              // The state is stored before the refresh calls so that they read the updated values.
              GameBoardActivity.this.appStorage.setGameState(localGameState);
              GameBoardActivity.this.updateTurnInfo();
              GameBoardActivity.this.updateButtonVisibility();
              GameBoardActivity.this.refreshBoardViews();
              GameBoardActivity.this.refreshPlayerViews();
              GameBoardActivity.this.refreshControls();
            }
          }
        }
        else
        {
          GameBoardActivity.this.session.notifyEvent(GameSettings.networkError);
          GameBoardActivity localActivity = GameBoardActivity.this;
          localActivity.showErrorDialog(R.string.d_oops, localActivity.getResources().getString(R.string.network_err_msg));
        }
      }
    });
  }
  
  public float getBoardFractionY()
  {
    return this.boardFractionY;
  }
  
  /**
   * Pans the board only at zoom level 2 and returns whether it moved. The new position is kept as
   * a fraction of the layout size. With width 1000, getScaleFactor() 0.5, dx 100, boardScale 1 and
   * zoom 2, this gives (500 + 100*1*2)/1000 = 0.7.
   */
  public boolean panBoard(int paramInt1, int paramInt2)
  {
    boolean bool = false;
    if (getZoomLevel() == 2)
    {
      float f1 = (getScaleFactor() * this.boardLayout.getWidth() + paramInt1 * boardScale * getZoomLevel()) / this.boardLayout.getWidth();
      float f2 = (getBoardFractionY() * this.boardLayout.getHeight() + paramInt2 * boardScaleY * getZoomLevel()) / this.boardLayout.getHeight();
      // A step is taken only if both fractions stay within 0..boardScale and 0..boardScaleY.
      // Otherwise nothing moves and stored offsets keep their old values.
      if ((f1 >= 0.0F) && (f2 >= 0.0F) && (f1 <= boardScale) && (f2 <= boardScaleY)) {
        bool = true;
      }
      if (bool)
      {
        this.boardImage2.scrollBy(paramInt1, paramInt2);
        // scrollBy shifts the image content by (dx, dy), so the overlaid tile views are offset by
        // the negated amounts to stay over the same squares.
        moveBoardElements(-paramInt1, -paramInt2);
        setDragX(f1);
        setDragY(f2);
        setCurrentIndex(getBoardOffsetX() + paramInt1);
        setCurrentTurn(getBoardOffsetY() + paramInt2);
      }
    }
    return bool;
  }
  
  @Override
  public void onSyncComplete()
  {
    this.session.notifyEvent(GameSettings.scoreTotal);
    requestRematch();
  }
  
  /**
   * paramView must be a LinearLayout whose first child is a TextView. The previous selection is
   * reset to its unselected colours before the new one is highlighted.
   */
  public void selectTab(View paramView, int paramInt)
  {
    if (this.selectedView != null) {
      this.selectedView.setBackgroundColor(Color.parseColor("#60FFFFFF"));
    }
    if (this.selectedLabel != null) {
      this.selectedLabel.setTextColor(Color.parseColor("#000000"));
    }
    this.selectedView = paramView;
    this.selectedLabel = ((TextView)((LinearLayout)paramView).getChildAt(0));
    paramView.setBackgroundColor(Color.parseColor("#AC3B42"));
    this.selectedLabel.setTextColor(Color.parseColor("#FFFFFF"));
    redrawUnlockedTiles();
    this.selectedTabIndex = paramInt;
    drawPlayedWord(paramInt);
    // Scrolling is re-enabled only while the board is not scroll-locked and boardMode is 1.
    if ((!this.boardScrollLocked) && (this.boardMode == 1)) {
      this.boardScrollView.setScrollingEnabled(true);
    }
  }
  
  public View.OnTouchListener getTouchListener()
  {
    return this.touchListener;
  }
  
  /**
   * Moves every placed board tile and every rack tile by the same amount. Empty board cells are
   * skipped, and a null rackTiles moves only the board.
   */
  public void moveBoardElements(int paramInt1, int paramInt2)
  {
    for (int i = 0; i < 15; i++) {
      for (int j = 0; j < 15; j++)
      {
        TileView localTileView = this.appStorage.getBoard().tileViews[i][j];
        if (localTileView != null) {
          localTileView.offsetBy(paramInt1, paramInt2);
        }
      }
    }
    if (this.rackTiles != null) {
      for (int k = 0; k < this.rackTiles.size(); k++) {
        this.rackTiles.get(k).offsetBy(paramInt1, paramInt2);
      }
    }
  }
  
  public int getBoardOffsetX()
  {
    return this.boardOffsetX;
  }
  
  public void loadMoves(Vector<String> paramVector)
  {
    for (int i = 0; (paramVector != null) && (i < paramVector.size()); i++)
    {
      // Each entry is "letter,row,col". Entries with fewer than three fields are skipped. Row and
      // column must be numeric and index into the 15x15 cell grid.
      String[] localObject1 = paramVector.elementAt(i).split(",");
      if (localObject1.length >= 3)
      {
        int m = Integer.valueOf(localObject1[1]).intValue();
        int n = Integer.valueOf(localObject1[2]).intValue();
        BoardCell localObject2 = this.appStorage.getBoard().cells[m][n];
        localObject2.setTile(new Tile(localObject1[0].charAt(0), m, n, true, true));
        this.appStorage.getBoard().cells[m][n] = localObject2;
      }
    }
    String str = this.appStorage.getGameState().lastMoveTiles;
    if (str != null)
    {
      // the last move is stored as "row,col,row,col,..."
      String[] arrayOfString = str.split(",");
      int k = 0;
      // lastMoveTiles holds row,col pairs. "7,7,7,8" marks (7,7) and (7,8). With an odd count the
      // trailing value is ignored. Only tiles whose horizontal flag is set get found = true.
      for (int i = 0; i < arrayOfString.length / 2; i++)
      {
        int j = k + 1;
        int row = Integer.parseInt(arrayOfString[k]);
        k = j + 1;
        int col = Integer.parseInt(arrayOfString[j]);
        Tile localTile = this.appStorage.getBoard().cells[row][col].getTile();
        if ((localTile != null) && (localTile.horizontal))
        {
          localTile.found = true;
          this.appStorage.getBoard().cells[row][col].setTile(localTile);
        }
      }
    }
    // Redrawing comes after both passes so the found flags set above are drawn.
    redrawPlacedTiles();
    this.boardImage2.setFocusable(true);
    this.boardImage2.setFocusableInTouchMode(true);
  }
  
  /**
   * Runs on a new background thread, so startNewGame does not block the UI. The loading dialog is
   * dismissed even when there is no game state.
   */
  public void requestRematch()
  {
    new Thread()
    {
      @Override
      public void run()
      {
        GameBoardActivity.this.showLoadingDialog();
        GameState localGameState = GameBoardActivity.this.appStorage.getGameState();
        if (localGameState != null) {
          // The rematch goes to the opponent with the current game's dictionary.
          GameBoardActivity.this.startNewGame(localGameState.playersById.get(localGameState.opponentPlayerId).getUid(), false, "RMTCH", localGameState.dictionary, null);
        }
        GameBoardActivity.this.dismissLoadingDialogOnUi();
      }
    }.start();
  }
  
  public int getBoardOffsetY()
  {
    return this.boardOffsetY;
  }
  
  /**
   * 0 shows the last-move text. Any other value hides it and shows "move score" followed by the
   * value. 0 and 8 are View.VISIBLE and View.GONE.
   */
  public void showMoveScore(final int paramInt)
  {
    runOnUiThread(new Thread()
    {
      @Override
      public void run()
      {
        if (paramInt == 0)
        {
          GameBoardActivity.this.infoBar.setVisibility(0);
          GameBoardActivity.this.lastMoveText.setVisibility(0);
          GameBoardActivity.this.hiddenTitleView.setVisibility(8);
        }
        else
        {
          GameBoardActivity.this.lastMoveText.setVisibility(8);
          GameBoardActivity.this.hiddenTitleView.setVisibility(0);
          GameBoardActivity.this.hiddenTitleView.setText(GameBoardActivity.this.getString(R.string.move_score) + Integer.toString(paramInt));
        }
        GameMode localGameMode = GameBoardActivity.this.gameType;
        // Checked last so that solitaire games always hide the last-move text, whatever the score.
        if ((localGameMode != null) && (localGameMode.getName() != null) && (GameBoardActivity.this.gameType.getName().equals("SOLITAIRE"))) {
          GameBoardActivity.this.lastMoveText.setVisibility(8);
        }
      }
    });
  }
  
  public void showResignDialog()
  {
    runOnUiThread(new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          GameBoardActivity.this.resignDialog = new AlertDialog.Builder(GameBoardActivity.this);
          GameBoardActivity.this.resignDialog.setMessage(R.string.resignmsg).setCancelable(true).setPositiveButton(GameBoardActivity.this.getString(R.string.RESIGN), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int)
            {
              // A game whose status is "F", in any case, cannot be resigned. The error dialog is
              // shown instead of sending the request.
              if (GameBoardActivity.this.appStorage.getGameState().gameStatus.equalsIgnoreCase("F"))
              {
                GameBoardActivity.this.session.notifyEvent(GameSettings.errorCount);
                GameBoardActivity.this.showErrorDialog(R.string.d_oops, GameBoardActivity.this.getString(R.string.game_not_in_progress) + ".");
              }
              else
              {
                GameBoardActivity.this.sendResignRequest();
              }
              // Both buttons clear resignDialog so a later call builds a fresh dialog.
              paramAnonymous2DialogInterface.cancel();
              GameBoardActivity.this.resignDialog = null;
            }
          }).setNegativeButton(GameBoardActivity.this.getString(R.string.CANCEL), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int)
            {
              paramAnonymous2DialogInterface.cancel();
              GameBoardActivity.this.resignDialog = null;
            }
          });
          GameBoardActivity.this.resignDialog.create().show();
          return;
        }
        catch (Exception localException) {}
      }
    });
  }
  
  /**
   * Marks the current game as finished ("F") and no longer the local player's turn. It then copies
   * scores and racks from data.wdsr.players and refreshes buttons and turn info. Exceptions are
   * logged.
   */
  public void onGameFinished(final JSONObject paramJSONObject, final boolean paramBoolean)
  {
    runOnUiThread(new Thread()
    {
      @Override
      public void run()
      {
        GameState localGameState = GameBoardActivity.this.appStorage.getGameState();
        try
        {
          localGameState.isMyTurn = false;
          localGameState.gameStatus = "F";
          if (paramBoolean) {
            localGameState.lastMove = GameBoardActivity.this.getString(R.string.you_lose);
          } else {
            localGameState.resultMessage = GameBoardActivity.this.getString(R.string.you_win);
          }
          JSONObject localObject = paramJSONObject.optJSONObject("data");
          JSONArray localJSONArray = null;
          JSONObject localWdsr;
          if (localObject != null) {
            localWdsr = localObject.optJSONObject("wdsr");
          } else {
            localWdsr = null;
          }
          if (localWdsr != null) {
            localJSONArray = localWdsr.optJSONArray("players");
          }
          String str1 = "";
          String str2 = "";
          // Only the first two player entries are read. Index 0 fills player1 fields and index 1
          // fills player2 fields. With no player array, both rack strings stay "".
          if ((localJSONArray != null) && (localJSONArray.length() > 0)) {
            for (int i = 0; i < localJSONArray.length(); i++)
            {
              JSONObject localPlayer = localJSONArray.optJSONObject(i);
              if (localPlayer != null) {
                if (i == 0)
                {
                  localGameState.player1Tiles = localPlayer.optString("current_score");
                  str1 = localPlayer.optString("currentrack");
                }
                else if (i == 1)
                {
                  localGameState.player2Tiles = localPlayer.optString("current_score");
                  str2 = localPlayer.optString("currentrack");
                }
              }
            }
          }
          GameBoardActivity.this.setPlayerNames(str1, str2);
          GameBoardActivity.this.appStorage.setGameState(localGameState);
          GameBoardActivity.this.updateButtonVisibility();
          GameBoardActivity.this.updateTurnInfo();
        }
        catch (Exception localException)
        {
          MainActivity.logError(localException);
        }
      }
    });
  }
  
  /**
   * An interstitial is shown only when ads are enabled.
   */
  public void returnToPreviousScreen()
  {
    if (UserSession.isAdsEnabled())
    {
      if (this.appSettings != null) {
        this.appSettings = InterstitialManager.getInstance(this);
      }
      if (this.appSettings != null) {
        this.appSettings.showInterstitial("goPreviousScreen");
      }
    }
  }
  
  @Override
  public void registerGameCallbacks()
  {
    try
    {
      this.appStorage.setLiveListener(new LiveListener()
      {
        @Override
        public void onMessage(String paramAnonymousString)
        {
          if (GameBoardActivity.this.appStorage.getMessageHandler() != null) {
            GameBoardActivity.this.appStorage.getMessageHandler().handleMessage(paramAnonymousString);
          }
          GameBoardActivity.this.setStatsLoaded(true);
        }
        
        @Override
        public void onMessages(JSONArray paramAnonymousJSONArray)
        {
          if (GameBoardActivity.this.appStorage.getMessageHandler() != null) {
            GameBoardActivity.this.appStorage.getMessageHandler().handleMessages(paramAnonymousJSONArray);
          }
          GameBoardActivity.this.setStatsLoaded(true);
        }
        
        @Override
        public void onClose()
        {
          // The list manager is created only if missing, then restarted before the live game is
          // reloaded.
          if (GameBoardActivity.this.appStorage.getGameListManager() == null) {
            GameBoardActivity.this.appStorage.setGameListManager(new GameListManager(GameBoardActivity.this));
          }
          GameBoardActivity.this.appStorage.getGameListManager().start();
          GameBoardActivity.this.loadLiveGame(false);
        }
        
        @Override
        public void onRetry()
        {
          // Triggers the countdown's finish immediately instead of waiting for the timer.
          if ((GameBoardActivity.this.liveGame != null) && (GameBoardActivity.this.liveGame.countDownTimer != null)) {
            GameBoardActivity.this.liveGame.countDownTimer.onFinish();
          }
        }
        
        @Override
        public void onStop()
        {
          if (GameBoardActivity.this.appStorage.getGameListManager() != null) {
            GameBoardActivity.this.appStorage.getGameListManager().stop();
          }
          GameBoardActivity.this.setStatsLoaded(false);
          // -1 is Activity.RESULT_OK. The "socketCon" extra is set to true whenever the live
          // connection stops.
          GameBoardActivity.this.setResult(-1, new Intent().putExtra("socketCon", true));
        }
        
        @Override
        public void onResult(String paramAnonymousString1, String paramAnonymousString2, boolean paramAnonymousBoolean)
        {
          GameBoardActivity.this.showUpdateNotice(paramAnonymousString1, paramAnonymousString2);
        }
        
        @Override
        public void onCancel() {}
        
        @Override
        public void onFinish()
        {
          GameBoardActivity.this.loadLiveGame(true);
        }
        
        @Override
        public void onNavigate(boolean paramAnonymousBoolean, Class<?> paramAnonymousClass)
        {
          // true reloads the live game. false refreshes the board before the game state.
          if (paramAnonymousBoolean)
          {
            GameBoardActivity.this.loadLiveGame(false);
            return;
          }
          GameBoardActivity.this.refreshBoardAfterMove();
          GameBoardActivity.this.refreshGameState(true);
        }
      });
      return;
    }
    catch (Exception localException)
    {
      MainActivity.logError(localException);
    }
  }
  
  public void drawBoardTiles(final String paramString)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        String str1 = paramString;
        // A null rack returns without clearing the existing rack views.
        if (str1 != null)
        {
          GameBoardActivity.this.clearRackViews();
          String str = GameBoardActivity.this.sortLetters(str1);
          GameBoardActivity.this.saveSession();
          if (GameBoardActivity.this.gameRules == null) {
            GameBoardActivity.this.gameRules = RackStore.getInstance(GameBoardActivity.this);
          }
          // keep the stored tile order when it holds the same letters
          if ((GameBoardActivity.this.gameRules.getRackTiles() != null) && (str.equalsIgnoreCase(GameBoardActivity.this.sortLetters(GameBoardActivity.this.gameRules.getRackTiles())))) {
            str = GameBoardActivity.this.gameRules.getRackTiles();
          }
          GameBoardActivity.this.gameRules.setCachedGameId(str);
          // At most 8 tiles are drawn, since fadeAnimations has 8 slots and each drawn tile uses
          // rackTileViews[i].
          for (int i = 0; (str != null) && (i < str.length()) && (i < 8); i++)
          {
            TileView localTileView = new TileView(GameBoardActivity.this, str.charAt(i), i, 15, false, false);
            GameBoardActivity.this.rackLayout.addView(localTileView);
            GameBoardActivity.this.appStorage.getBoard().rackTileViews[i] = localTileView;
            GameBoardActivity.this.fadeAnimations[i] = new AlphaAnimation(0.0F, 1.0F);
            GameBoardActivity.this.fadeAnimations[i].setDuration(10L);
            localTileView.startAnimation(GameBoardActivity.this.fadeAnimations[i]);
          }
        }
      }
    });
  }
  
  /**
   * Unlike showResignDialog, the positive button does not check for a finished game. It posts the
   * resign, records RESIGN as the game-over reason in player2Extra, and opens the game dialog.
   */
  public void confirmResign()
  {
    runOnUiThread(new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          GameBoardActivity.this.resignDialog = new AlertDialog.Builder(GameBoardActivity.this);
          GameBoardActivity.this.resignDialog.setMessage(R.string.resignmsg).setCancelable(true).setPositiveButton(GameBoardActivity.this.getString(R.string.RESIGN), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int)
            {
              GameBoardActivity.this.postResign();
              GameBoardActivity.this.appStorage.getGameState().player2Extra = GameSettings.GameOverReason.RESIGN.getLabel();
              GameBoardActivity.this.showGameDialog();
              paramAnonymous2DialogInterface.cancel();
              GameBoardActivity.this.resignDialog = null;
            }
          }).setNegativeButton(GameBoardActivity.this.getString(R.string.CANCEL), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int)
            {
              paramAnonymous2DialogInterface.cancel();
              GameBoardActivity.this.resignDialog = null;
            }
          });
          GameBoardActivity.this.resignDialog.create().show();
          return;
        }
        catch (Exception localException) {}
      }
    });
  }
  
  public void refreshBoard2()
  {
    try
    {
      clearTileViews();
      return;
    }
    catch (Exception localException) {}
  }
  
  /**
   * The overlay is created once and reused on later calls.
   */
  public void showTutorial()
  {
    if (this.helpOverlay == null) {
      this.helpOverlay = new PossibleMoveScorer(this);
    }
    this.helpOverlay.refreshAll();
  }
  
  /**
   * Switches the screen to archive view and shows the first archived entry. Exceptions are logged.
   */
  public void showArchivedGame()
  {
    runOnUiThread(new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          GameBoardActivity.this.archivePanel.setVisibility(8);
          GameBoardActivity.this.archiveBackButton.setVisibility(0);
          GameBoardActivity.this.archiveBarLayout.setVisibility(0);
          GameBoardActivity.this.lineLayout18.setVisibility(8);
          GameBoardActivity.this.archiveControls.setVisibility(8);
          GameBoardActivity.this.archiveBackGameButton.setVisibility(0);
          GameBoardActivity.this.lineLayout14.setVisibility(8);
          GameBoardActivity.this.archiveForwardButton.setVisibility(0);
          GameBoardActivity.this.actionLayout.setVisibility(8);
          GameBoardActivity.this.analyzeButton2.setVisibility(8);
          GameBoardActivity.this.archiveNextButton.setVisibility(8);
          GameBoardActivity.this.archiveBackButton.setBackgroundResource(R.drawable.archive_prev_hover);
          // The view starts at index 0, so "back" is shown as unavailable. "Forward" is enabled
          // only when more than one entry exists.
          GameBoardActivity.this.canGoBack = false;
          if ((GameBoardActivity.this.appStorage.getArchivedGame() != null) && (GameBoardActivity.this.appStorage.getArchivedGame().count > 1))
          {
            GameBoardActivity.this.archiveForwardButton.setBackgroundResource(R.drawable.archive_next);
            GameBoardActivity.this.animationsEnabled = true;
          }
          else
          {
            GameBoardActivity.this.archiveForwardButton.setBackgroundResource(R.drawable.archive_next_hover);
            GameBoardActivity.this.animationsEnabled = false;
          }
          GameBoardActivity.this.archiveIndex = 0;
          GameData localGameData = GameBoardActivity.this.appStorage.getArchivedGame();
          // With no archived entries, the player's current rack is shown instead.
          if (localGameData.count > 0)
          {
            GameBoardActivity.this.drawBoardTiles(localGameData.messages.get(GameBoardActivity.this.archiveIndex));
            GameBoardActivity.this.redrawWordTiles(GameBoardActivity.this.archiveIndex);
          }
          else
          {
            GameBoardActivity.this.drawBoardTiles(GameBoardActivity.this.appStorage.getGameState().localCurrentRack);
          }
          GameBoardActivity.this.updateMoveInfo(localGameData, GameBoardActivity.this.archiveIndex, 0);
          GameBoardActivity.this.showRackView();
        }
        catch (Exception localException)
        {
          MainActivity.logError(localException);
        }
      }
    });
  }
}
