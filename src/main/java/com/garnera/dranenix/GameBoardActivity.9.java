package com.garnera.dranenix;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import ads.BannerManager;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.dictionary.AdapterFactory;
import app.dictionary.Rack;
import app.model.Game;
import app.model.GameListManager;
import app.model.GameSession;
import app.model.GameState;
import app.model.ItemConfig;
import app.model.ScoreTile;
import app.model.Tile;
import app.model.TileLayout;
import app.model.TileView;

/**
 * Handles game logic for Wordosaurus gameplay.
 */
public class GameBoardActivity extends MainActivity implements View.OnLongClickListener {
	public static float boardScale=1.0f;

	private Vector<String> menuItems;
	private byte[][] letterGrid		  = new byte[15][15];
	private AdapterFactory boardHelper 	  = null;
	private Rack leftBoardView = null,
                 rightBoardView 	  = null;

    public GameSession gameType 		  = null;
	private TextView hiddenTitleView = null,
    boardImage 		  = null;
	private float dragX               = 0;
	private int boardOffsetX		  = 0,
			    boardMode			  = 1,
			    boardMode2			  = 0;

	private GestureDetector gestureDetector3 = null;
	private ScaleGestureDetector scaleDetector = null;
	private View.OnTouchListener touchListener = new BoardTouchListener();
	public RelativeLayout boardLayout = null,
                          rackLayout = null,
					      boardContainer = null,
					      headerLayout = null,
					      boardOuterLayout = null,
					      boardRowLayout = null, 
					      rackLayout2 = null;
	public ImageView boardImage2 = null,
					 analyzeButton = null;

	private ImageView hintImage = null,
					  overlayImage = null,
					  archiveForwardButton = null,
					  archiveBackButton = null;
	
	private Bitmap centerTileBitmap = null,
				   doubleLetterBitmap = null,
				   boardBitmap = null,
				   doubleWordBitmap = null,
				   letterRBitmap = null,
				   centerBitmap = null;
	
	public Bitmap  boardBitmap2 = null,
				   boardBitmapAlt = null;
	private Paint boardPaint = null;    
	private Canvas boardCanvas = null,
                   boardCanvasAlt = null;

	private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);

	public boolean isAnimating = false;	
	
	private int busyFlag = 0,
			    hitCount = 0,
			    passCounter = 0;
	
	private LinearLayout actionBar = null,
					 	 lineLayout7 = null,
						 adTabLayout = null,
						 archivePanel = null,
                         actionLayout = null;
	
	private AlphaAnimation[] fadeAnimations 	   = new AlphaAnimation[8];
	private TextView leftLabel 				   = null;
	private BannerManager tileBank 			   = null;
	private Vector<ScoreTile> rackTiles 	   = null;
	private ViewTreeObserver scrollLayoutObserver = null,
							 boardLayoutObserver = null,
                             rackLayoutObserver = null,
							 headerLayoutObserver = null,
					         actionLayoutObserver = null;

    private AlertDialog.Builder menuBuilder 			   = null;
	private AlertDialog menuDialog 			   = null;
	private AlertDialog.Builder alertBuilder               = null,
					confirmBuilder		       = null;

	private Game pendingPurchase = null;
	private Timer animTimer 	   = null;
	private TranslateAnimation[] tileAnimations = new TranslateAnimation[8];
	public boolean isSlideEnabled = true;

    private String moveString 					= "",
                   playedPositions 			= "";
	private Bitmap helpBitmap = null;
	DictionaryDialog tileAdapter = null;
	SwapDialog rulesDialog = null;

	/**
	 * Runs on a new thread, showing the loading dialog until the board and scores are rebuilt from
	 * the stored move string.
	 */
	public void submitMove2() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				showLoadingDialog();
				playedPositions 			= "";
				storage.getPendingRecord().clear();
				final GameState state = storage.getSettings();
				state.lastWordOwner = "Wordosaurus";
				String moveStr = storage.getPendingRecord().moveList.getMoveString();
				if (moveStr != null) {
					String[] moveArray = moveStr.split(",");
					Tile t = null;
					String key;
					int x1 = 0, y1 = 0;
					// Skips the last comma-separated entry, so only the entries before it become
					// tiles; a move string with a single entry places nothing.
					for (int i = 0; i < moveArray.length - 1; i++) {
						// drop the '*' marker and lower-case the part before it
						if (moveArray[i].indexOf("*") > -1) {
							key = moveArray[i];
							moveArray[i] = key.substring(0, key.indexOf("*")).toLowerCase() + key.substring(key.indexOf("*") + 1, moveArray[i].length());
						}
						key = moveArray[i];
						String[] key2 = key.split("\\|");
						// Coordinates arrive 1-based and the grid is 0..14, so "A|8|8" lands at
						// tiles[7][7].
						x1 = Integer.parseInt(key2[1]) - 1;
						y1 = Integer.parseInt(key2[2]) - 1;

						if (playedPositions == "") {
							playedPositions = x1 + "," + y1;
						} else {
							playedPositions += "," + x1 + "," + y1;
						}
						TileView newPiece = new TileView(GameBoardActivity.this, key2[0].charAt(0), x1, y1, false, true);

						storage.getProgress().tiles[x1][y1] = newPiece;
						t = new Tile(key2[0].charAt(0), x1, y1, false, true);
						storage.getProgress().cells[x1][y1].setTile(t);
					}
					// The score uses only the last placed tile's position and letter value, and
					// stays 0 when no tile was placed.
					int wordScore = 0;
					if (t != null) {
						wordScore = calculatePlacementScore(x1, y1, storage.getLetterValues().getLetterScore(t.letter), 0);
					}
					state.lastMoveTiles = playedPositions;
					state.turnScore = String.valueOf(wordScore);
					// player2Tiles holds a running score as a string; when it is null, this turn's
					// score becomes the starting total.
					if (state.player2Tiles != null) {
						state.player2Tiles = String.valueOf(Integer.parseInt(state.player2Tiles) + wordScore);
					} else {
						state.player2Tiles = state.turnScore;
					}
				}
				// With hasBlankTile set, the turn goes back to the local player; otherwise the
				// game ends and the rack is settled.
				if (state.hasBlankTile) {
					state.currentTurnNumber = "1";
					state.currentTurnId = getString(R.string.your);
					state.isMyTurn = true;
					// A last word score of "s" or "p" counts toward the pass counter; anything
					// else resets it.
					if (state.lastWordScore.equalsIgnoreCase("s") || state.lastWordScore.equalsIgnoreCase("p")) {
						onPassCounted();
					} else {
						passCounter = 0;
					}
				} else {
					// The value of the local rack moves from player1's total to player2's: 300 vs
					// 280 with a rack worth 10 gives 290 vs 290, a tie, so winnerId is "-1".
					int score = storage.getPendingRecord().pointTable.scoreOf(state.localCurrentRack);
					state.player2Tiles = String.valueOf(Integer.parseInt(state.player2Tiles) + score);

					state.player1Tiles = String.valueOf(Integer.parseInt(state.player1Tiles) - score);

					if (Integer.parseInt(state.player1Tiles) == Integer.parseInt(state.player2Tiles)) {
						state.winnerId = "-1";
						// Win, loss, tie and game counts change only for LEX_ROBOT games.
						if (gameType.getType().equalsIgnoreCase("LEX_ROBOT")) {
							session.setTieCount(session.getTieCount() + 1);
						}
					} else if (Integer.parseInt(state.player1Tiles) > Integer.parseInt(state.player2Tiles)) {
						state.winnerId = state.player1Id;
						if (gameType.getType().equalsIgnoreCase("LEX_ROBOT")) {
							session.setWinCount(session.getWinCount() + 1);
						}
					} else {
						state.winnerId = state.player2Id;
						if (gameType.getType().equalsIgnoreCase("LEX_ROBOT")) {
							session.setLossCount(session.getLossCount() + 1);
						}
					}
					if(gameType.getType().equalsIgnoreCase("LEX_ROBOT")) {
						session.setGameCount(session.getGameCount() + 1);
					}
					state.player2Extra = GameSettings.GameOverReason.NORMAL.getLabel();
				}
				// The state is written back before the refresh so that the redraw reads the
				// updated scores.
				storage.setSettings(state);
				refreshAfterMove();
				dismissLoadingDialogOnUi();
			}
		}).start();
	}

	/**
	 * Runs on the UI thread and does nothing unless both an account and settings exist; a null
	 * response shows the network error.
	 */
	public void handleServerResponse(final JSONObject response) {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				GameListManager listManager = storage.getAccount();
				if(listManager != null) {
					GameState state = storage.getSettings();
					if(state != null) {
						if(response != null) {
							if(response.optString("check").equalsIgnoreCase("FAILURE")) {
								String msg = response.optString("msg");
								if (msg.equalsIgnoreCase("Invalid user")) {
									showErrorDialog(R.string.d_message, msg);
								} else {
									// Every failure except "Invalid user" is counted in the error
									// stat.
									session.recordStat(GameSettings.errorCount);
									if (msg.equalsIgnoreCase("Game is over.")
											|| msg.equalsIgnoreCase("Invalid game credential")) {
										showErrorDialog(R.string.d_message, getString(R.string.game_deleted) + ".");
									} else {
										// Only the first word of the message is reported as the
										// invalid word, so "QXZ is not valid" shows "QXZ".
										String[] words = msg.split(" ");
										if (words != null && words.length > 0)
											msg = words[0];
										String scores = state.formatScores();
										showErrorDialog(R.string.d_invalid_word, getString(R.string.not_valid, msg, scores));
									}
								}
							} else {
								// Captured before the players loop overwrites localCurrentRack, so
								// the rack animation can compare the old and new letters.
								String oldRack = state.localCurrentRack;
								JSONObject data = response.optJSONObject("data");
								JSONObject wdsr = null;
								if (data != null)
									wdsr = data.optJSONObject("wdsr");
								if(wdsr != null) {
									JSONArray players = wdsr.optJSONArray("players");
									if(players != null) {
										for(int i=0; i<players.length(); i++) {
											JSONObject object2 = players.optJSONObject(i);
											if (object2 != null) {
												if (object2.optString("pid").equalsIgnoreCase(state.localPlayerId)) {
													state.localCurrentRack = object2.optString("currentrack");
												}
												// When game_status is "f", the racks are stored by
												// pid: "1" goes to player1 and every other pid to
												// player2.
												if (wdsr.optString("game_status").equalsIgnoreCase("f")) {
													if (object2.optString("pid").equalsIgnoreCase("1")) {
														state.player1CurrentRack = object2.optString("currentrack");
													} else {
														state.player2CurrentRack = object2.optString("currentrack");
													}
												}
											}
										}
									}
									refreshBoard2();
									if (session.isNewUser()) {
										session.clearNewUser();
										logFirebaseEvent(AnalyticsSection.NEW_USER.name(), AnalyticsEvent.PLAY_FIRST_MOVE.name());
									}
									state.isMyTurn = false;
									state.currentTurnNumber = wdsr.optString("current_turn");
									// Only the cached settings object is incremented here, not the
									// local state reference.
									storage.getSettings().moveTileCount = storage.getSettings().moveTileCount + 1;

									JSONObject boardObject = wdsr.optJSONObject("boarddata");
									if (boardObject != null) {
										state.moveTiles = boardObject.optJSONArray("movetiles");
									}
									state.currentTurnNumber = wdsr.optString("current_turn");
									state.gameStatus = wdsr.optString("game_status");
									restoreBoardState();
									onBoardSetup();

									int currentTurn = Integer.parseInt(state.currentTurnNumber);
									// A turn number outside 1..4 leaves currentTurnId unchanged.
									switch (currentTurn) {
										case 1:
											state.currentTurnId = state.player1Id;
											break;
										case 2:
											state.currentTurnId = state.player2Id;
											break;
										case 3:
											state.currentTurnId = state.player3Id;
											break;
										case 4:
											state.currentTurnId = state.player4Id;
											break;
									}
									JSONArray wordsPlayed, currentMove;
									String lastMove = null;
									int len = 0;
									wordsPlayed = boardObject.optJSONArray("wordsplayed");

									// The last entry of wordsplayed is taken as the current move.
									if (wordsPlayed.length() > 0)
										currentMove = wordsPlayed.optJSONArray(wordsPlayed.length() - 1);
									else
										currentMove = null;
									String score = "0";
									if (currentMove != null && currentMove.length() > 0) {
										// Each entry is a comma-separated string whose third field
										// is summed as the score; ["a,CAT,5","b,AT,2"] gives 7.
										for (int i = 0; i < currentMove.length(); i++) {
											String str = currentMove.optString(i);
											if (str != null) {
												String[] tileList = str.split(",");
												score = Integer.toString(Integer.parseInt(score) + Integer.parseInt(tileList[2]));
											}
										}
										if (score != null) {
											try {
												state.turnScore = score;
												state.lastWordScore = "r";
												Game gamePlayHandler = listManager.lastGame;
												String total;

												// The score is added to the total of the player
												// mapped to this user, and setScore takes index
												// pid-1.
												int playerId = Integer.parseInt(gamePlayHandler.getPidForUid(gamePlayHandler.getMyGuid()));
												switch (playerId) {
													case 1:
														total = state.player1Tiles = Integer.toString(Integer.parseInt(score) + Integer.parseInt(state.player1Tiles));
														listManager.lastGame.setScore(0, total);
														state.lastWordOwner = state.player1Id;
														break;
													case 2:
														total = state.player2Tiles = Integer.toString(Integer.parseInt(score) + Integer.parseInt(state.player2Tiles));
														listManager.lastGame.setScore(1, total);
														state.lastWordOwner = state.player2Id;

														break;
													case 3:
														total = state.player3Tiles = Integer.toString(Integer.parseInt(score) + Integer.parseInt(state.player3Tiles));
														listManager.lastGame.setScore(2, total);
														state.lastWordOwner = state.player3Id;

														break;
													case 4:
														total = state.player4Tiles = Integer.toString(Integer.parseInt(score) + Integer.parseInt(state.player4Tiles));
														listManager.lastGame.setScore(3, total);
														state.lastWordOwner = state.player4Id;

														break;
												}
											} catch (Exception e) {
												MainActivity.logError(e);
											}
										}

										len = currentMove.length();
										if (len > 0) {
											// The second field of the first entry is shown as the
											// word played, "CAT" in the example above.
											lastMove = currentMove.optString(0);
											if (lastMove != null) {
												String[] tileList = lastMove.split(",");
												lastMove = tileList[1];
											}
										}
										if (lastMove != null) {
											state.lastWordText = lastMove;
											// The bag count drops by hitCount and is clamped at
											// zero, so 5 - 7 gives 0.
											int tilesLeft = Integer.parseInt(state.tilesInBag) - hitCount;
											if (tilesLeft <= 0) {
												tilesLeft = 0;
											}
											state.tilesInBag = Integer.toString(tilesLeft);
											storage.getGameMap().put(state.gameId, new ItemConfig(getString(R.string.You), true, lastMove + " (" + score + ")", false, state.tilesInBag, listManager.lastGame.formatScores(), storage.getAccount().lastGame));
										}
									}
									JSONArray winnerArray = wdsr.optJSONArray("winner");
									if (winnerArray != null) {
										// The last element of the winner array is used.
										state.winnerId = winnerArray.optString(winnerArray.length() - 1);
									}
									state.gameOverReason = wdsr.optString("gameover_reason");
									animateAddLetters(oldRack.toUpperCase(), state.localCurrentRack.toUpperCase(), moveString);
									updateTurnInfo();
									listManager.lastGame.myTurn = false;

									// The bingo dialog appears only for "R" games with at least
									// seven hits and the alert enabled.
									if (hitCount >= 7 && state.gameType.equalsIgnoreCase("R")) {
										if (settingsManager.getUserSettings().isBingoAlertEnabled()) {
											session.recordStat(GameSettings.boardRowCount);
											showBingoDialog(state.lastWordText, state.turnScore);
										}
									} else {
										session.recordStat(GameSettings.rackTileCount);
									}
									updateButtonVisibility();
									onBoardSetup();
									showWordMessage(lastMove);
									scrollBoardDelayed();
									checkPaceMessage();
									finishGameTurn();
								}
							}
						} else {
								session.recordStat(GameSettings.passCount);
								showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));

						}
					}
				}
			}
		});
	}

	public GestureDetector getGestureDetector() {
		return gestureDetector3;
	}
	
	public void showSaveOrDeleteMode() {
		GameState state = storage.getSettings();
		// A null state leaves the menu unchanged; without a blank tile the menu opens in delete
		// mode, otherwise in save mode.
		if (state != null) {
			if (!state.hasBlankTile)
				this.handleMenuMode(GameSettings.SaveMode.MODE_DELETE);
			else
				this.handleMenuMode(GameSettings.SaveMode.MODE_SAVE);
		}
	}

	/**
	 * Each call builds new rects from the unscaled cells, so scaling does not compound: cell
	 * (10,10,40,40) at factor 2 gives (20,20,80,80).
	 */
	public void scaleTileRects(final int scaleFactor) {
		TileLayout resources = storage.getProgress();
		for (int i = 0; i < 15; i++)
		{
			for (int j = 0; j < 15; j++)
			{
				resources.cellRects[i][j] = new Rect(
					resources.cells[i][j].left * scaleFactor,
					resources.cells[i][j].top * scaleFactor, 
					resources.cells[i][j].right * scaleFactor,
					resources.cells[i][j].bottom * scaleFactor);				}
		}
	}

	@Override
		public void cleanupBeforeExit() {
			animTimer = null;
			boardCanvasAlt = null;
			if(boardBitmap2 != null) {
			boardBitmap2.recycle();
				boardBitmap2 = null;
			}
			boardCanvas = null;
			if(boardBitmapAlt != null) {
				boardBitmapAlt.recycle();
				boardBitmapAlt = null;
			}
			
			clearBoardViews();
			clearRackViews();
			if(centerTileBitmap != null) {
				centerTileBitmap.recycle();
				centerTileBitmap = null;
			}
			if(centerBitmap != null) {
					centerBitmap.recycle();
					centerBitmap = null;
			}
			
			if(doubleLetterBitmap != null) {
				doubleLetterBitmap.recycle();
				doubleLetterBitmap = null;
			}
			if(boardBitmap != null) {
				boardBitmap.recycle();
				boardBitmap = null;
			}
			
			if(doubleWordBitmap != null) {
				doubleWordBitmap.recycle();
				doubleWordBitmap = null;
			}
			if(letterRBitmap != null) {
				letterRBitmap.recycle();
				letterRBitmap = null;
			}

			clearAdTab();
			
			boardPaint = null;
		
			fadeAnimations = null;
			tileAnimations = null;

			
			// The cached and pending records are dropped only for the robot sync states.
			if(storage.getStcState() == GameSettings.SyncTarget.STC_ROBOT_MAIN || storage.getStcState() == GameSettings.SyncTarget.STC_ROBOT_LIST) {
				storage.setCachedRecord(null);
				storage.setPendingRecord(null);
			}
			gestureDetector3 = null;
			touchListener = null;
			
			statusText = null;
		
			lineLayout7 = null;
			storage.setStcState(GameSettings.SyncTarget.STC_NULL);
			
			if (adTabLayout != null) {
			    adTabLayout.removeAllViews();
			}
			
			hideHelpOverlay(false);
			

			// The board is refreshed before the rack list is cleared and nulled.
			if (rackTiles != null) {
				refreshBoard2();
				rackTiles.clear();
				rackTiles = null;
			}

			
			releaseViews();
		
			pendingPurchase = null;
		
			confirmBuilder = null;
			drawFilter = null;
			if(helpBitmap != null) {
				helpBitmap.recycle();
				helpBitmap = null;
			}

			menuItems = null;
			menuBuilder = null;
			menuDialog = null;
		
		
			storage.setStcState(GameSettings.SyncTarget.STC_NULL);
			
			// These are static flags, so they are restored to true for the next screen.
			GameSettings.animationsEnabled = true;
			GameSettings.soundsEnabled  = true;
			
			// The games list is reloaded once and then detached.
			if(storage.getGamesListScreen()!= null) {
				storage.getGamesListScreen().reloadGames();
				storage.setGamesListScreen(null);
			}
			
			if(tileBank != null) {
				tileBank = null;
			}
			
			
			scrollLayoutObserver = null;
			boardLayoutObserver = null;
			rackLayoutObserver = null;
			headerLayoutObserver = null;
			actionLayoutObserver= null;
		}
	
	public float getScaleFactor() {
		return dragX;
	}

	public void refreshTiles() {

			for(int i = 0; i < 15; i++) {
				for(int j = 0; j < 15; j++) {
					TileView tile = storage.getProgress().tiles[i][j];
					if (tile != null) {
						tile.animateIntoPlace();
					}
				}
			}

		
		if(rackTiles != null) {
			for(int i=0; i<rackTiles.size(); i++) {
				// Rack tiles without a bitmap are released instead of redrawn.
				if(rackTiles.get(i).bitmap == null) {
					rackTiles.get(i).release();
				}
				else {
					rackTiles.get(i).redraw();
				}
			}
		}
	}
	
	@Override
	public void onPlayerReady() {
		passCounter = 0;
		isSlideEnabled = true;
        // Settings and session are cleared before initBoard, so the new board starts empty.
        storage.setSettings(null);
		session.setCurrentGame(null);
		session.clearSession();

		clearBoardViews();
		refreshBoard2();


		initBoard();

		// View changes are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				overlayImage.setImageResource(R.xml.select_play_btn_green);
				leftLabel.setTextColor(Color.parseColor("#25ae5f"));
			}
		});

		// Zoom level 2 also triggers the delayed board scroll.
		if(getZoomLevel()==2) {
			scrollBoardDelayed();
		}
	}
}
