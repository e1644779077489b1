package com.garnera.dranenix;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenix.models.LockableScrollView;

import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;

import app.billing.BillingManager;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.codec2.ScreenIds;
import app.dictionary.Rack;
import app.model.Game;
import app.model.GameAccessChecker;
import model.GameMode;
import app.model.GameState;
import app.model.GridCell;
import app.model.ListenerHolder;
import app.model.ScoreTile;
import app.model.Tile;
import app.model.TileLayout;
import app.model.TileView;
import app.ui.ReviewPrompt;

/**
 * ----------------------------------------------------------------------------
 * Game board screen: board and rack tiles, turn information and board animations.
 * ----------------------------------------------------------------------------
 */
public class GameBoardActivity extends MainActivity implements View.OnLongClickListener {

	public static float boardScale = 1.0f;
	private byte[][] bonusMatrix = new byte[15][15];
	private Rack rack = null;
	public GameMode gameType = null;
	private TextView currentScrTv = null;
	private TextView previousScrTv = null;
	private float downX = 0f;
	private float downY = 0f;
	private int currentIndex = 0;
	private int direction = 1;
	public RelativeLayout boardLayout = null;
	private Bitmap bitmap = null;
	public Vector<GridCell> startingTilePos = null;
	public int[] currentPos = new int[2];
	private int previousScr1 = 0;
	private LinearLayout tutorialLayout = null;
	private LinearLayout tutorialDetails = null;
	private LinearLayout tutorialTipsLl = null;
	private LinearLayout addTileLl = null;
	private LockableScrollView scrollView = null;
	private ReviewPrompt analysisDialog = null;
	private boolean doOnce = true;
	private Vector<ScoreTile> tutInvsScrTiles = null;
	private boolean isScrollLocked = false;
	public int turnIndex = 0;
	private AlertDialog.Builder alertBuilder = null;
	private GameAccessChecker dailyPlay = null;
	private Game currentGame = null;
	private String recentWord = null;
	private String mostWord = null;
	private TranslateAnimation[] animation = new TranslateAnimation[8];
	private boolean flag = false;
	boolean isBoardSetup = false;
	com.garnera.dranenix.DictionaryDialog dictDialog = null;
	com.garnera.dranenix.SwapDialog swapDialog = null;
	com.garnera.dranenix.StatsDialog statsDialog = null;

	public void addScoreTile(boolean horiz, int x, int y, int aplha) {
		ScoreTile tile = null;

		// Find an inactive tile from the existing pool
		for(int i=0; i < this.tutInvsScrTiles.size(); i++) {
			if(!this.tutInvsScrTiles.get(i).active) {
				tile = this.tutInvsScrTiles.get(i);
				break;
			}
		}

		// Show the score only if a free tile was found
		if(tile != null) {
			tile.setScore(aplha);
			tile.setPosition(x, y);
			this.boardLayout.addView(tile);
			// Marking the tile active keeps later calls from taking the same view while it is on
			// the board.
			tile.active = true;
		}
		
	}
	
	/**
	 * Give the gesture detector the first look at touches while the board is not set up.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {		
		// Before the board is set up, the gesture detector sees touches first and consumes the
		// ones it handles. Otherwise touches go the normal route.
		if(!this.isBoardSetup) {
			if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
				return true;
			}	
			
		}
		return super.dispatchTouchEvent(event);
	}	
	
	/**
	 * Remove every placed board tile view and put the tile models back into their cells,
	 * recording a move for each tile that was not yet placed.
	 */
	public void clearBoardTiles() {	
		GameState gs = appStorage.getGameState();		
		for(int i=0;i<15;i++) {
			for(int j=0; j<15; j++) {				
				TileView tileView = appStorage.getTileLayout().tiles[i][j];
				Tile tile = appStorage.getTileLayout().cells[i][j].getTile();
				
				// Nulling the slot after removal keeps a later pass from removing or releasing the
				// same view twice.
				if(tileView != null) {
					this.boardLayout.removeView(tileView);
					tileView.releaseCache();
					appStorage.getTileLayout().tiles[i][j] = null;
				}
				
				if(tile != null) {
					// Tiles with horizontal already set only lose their found mark. The others are
					// set to horizontal and found, and each gets one move record.
					if(tile.horizontal) {
						if(tile.found) {
							tile.found = false;
						}
					} else {
						tile.horizontal = true;
						tile.found = true;
						//create move string to track tile last move.
						final StringBuffer moveBuffer = new StringBuffer();	
						// The record is "letter,row,col,99". A blank tile records its original
						// letter in lower case, so a blank played as E at 3,4 gives "e,3,4,99".
						moveBuffer.append((tile.blank ? Character.toLowerCase(tile.originalLetter) : tile.letter) + ",");
						moveBuffer.append(i + "," + j + "," + "99");
						gs.moveRecords.add(moveBuffer.toString());						
					}
					// Put the tile back into its cell and refresh that cell.
					appStorage.getTileLayout().cells[i][j].setTile(tile);
					refreshCell(i,j);
				}
			}
		}
	}	
	
	/**
	 * Parse the encoded board string and bonus legend into the bonus matrix.
	 * Falls back to the default layout when either is missing.
	 */
	public boolean loadBoardLayout(String boardString, String bonusLegend) {	
		// A missing or empty board string or legend replaces both with the built-in pair, so a
		// custom board is never read against the default legend or the reverse.
		if (boardString == null || bonusLegend == null || boardString.length() == 0
				|| bonusLegend.length() == 0) {
			boardString = "RWWLWWWRWWWLWWRWWPWWWLWLWWWPWWWPWWWBWWWBWWWPWLWWWPWWWWWPWWWLWWWPWWWWWWWPWWWWWBWWWLWLWWWBWWWLWWWLWWWLWWWLWRWWWWWWWWWWWWWRWLWWWLWWWLWWWLWWWBWWWLWLWWWBWWWWWPWWWWWWWPWWWLWWWPWWWWWPWWWLWPWWWBWWWBWWWPWWWPWWWLWLWWWPWWRWWLWWWRWWWLWWR";
			bonusLegend = "P,2W|L,2L|B,3L|R,3W|G,4W|W,";
		}

		// The board string must hold exactly one bonus character per cell, 15 x 15 = 225 after
		// trimming; any other length fails before the matrix is touched.
		int expectedLen = 15 * 15;
		String bonusSquare = boardString.trim();
		if(bonusSquare.length() != expectedLen) {
			return false;
		}
		
		char[] boardTokens = boardString.trim().toCharArray();
		String[] bonusInfo = splitTrimmed(bonusLegend,"|");
		String[] bonusIds = new String[bonusInfo.length];
		String[] bonusTiles = new String[bonusInfo.length];
		
		// Each legend entry is "id,code". An entry with no code after the id maps to "1W", and ids
		// keep the order of the legend.
		for(int i=0;i<bonusInfo.length;i++) {
			String[] code = splitTrimmed(bonusInfo[i],",");
			
			bonusIds[i] = code[0];
			if(code.length == 1) {
				bonusTiles[i] = "1W";
			} else {
				bonusTiles[i] = code[1];
			}
				
		}
		
		// A fresh matrix is made before parsing. If a later character fails, the method returns
		// false and the cells after it stay 0.
		this.bonusMatrix = new byte[15][15];
		for(int i=0;i<boardTokens.length;i++) {
			// Row-major order: index 17 gives col 17 % 15 = 2 and row (17 - 2) / 15 = 1.
			int col = (i % 15);
			int row = (i - col) / 15;
			bonusMatrix[row][col] = 0;
			
			// The lookup ignores case. A character with no legend id rejects the whole board.
			int idx = indexOfIgnoreCase(""+boardTokens[i], bonusIds);
			if(idx >= 0) {		
				byte bonus = parseBonusCode(bonusTiles[idx]);
				bonusMatrix[row][col] = bonus;
			} else {
				return false;
			}
			
		}
		
		return true;
	}
	
	
	/**
	 * Update the labels that describe current score and the most recent turn outcome.
	 */
	public void updateResultText() {
		GameState gs = appStorage.getGameState();	

		recentWord = "";
		mostWord = "";
		if(gs != null) {
			if(gs.gameStatus.equalsIgnoreCase("F")) {
				recentWord = recentWord + getString(R.string.game_over);
			}

			// A winner id of "-1" is a draw. A draw shows only the player's own score beside the
			// opponent name.
			if(gs.winnerId != null 
					&& gs.winnerId.length() > 0 ) {
				//check for winners.
				if(gameType.getType().equals("SOLITAIRE")) {
					mostWord = mostWord + getString(R.string.you_won) +"("+ gs.myScore +")";
				} else {
					if(gs.winnerId.equalsIgnoreCase("-1")) {
						mostWord = mostWord + getString(R.string.game_draw);
					} else if(gs.player1Id.equalsIgnoreCase(gs.winnerId)) {
						mostWord = mostWord + getString(R.string.you_won);
					}else {
						mostWord = mostWord + getString(R.string.you_lost);
					}
					
					if(gs.winnerId.equalsIgnoreCase("-1")) {					
						mostWord = mostWord + " ("+ gs.myScore +") vs "  + gs.opponentName;
					} else {
						mostWord = mostWord + " ("+ gs.myScore +") vs " + "("+ gs.opponentScore + ") "  + gs.opponentName ;
					}
				}
				
			} else if (!gs.gameStatus.equalsIgnoreCase("F")) {
				if(gameType.getType().equals("SOLITAIRE")) {
					recentWord = getString(R.string.your_score) +": "+ gs.myScore;		
				} else {
					recentWord = getString(R.string.you) 
							+ " "+ gs.myScore
							+ " / "+ gs.opponentName+" "+ gs.opponentScore;
				}

				String movingActive = null;
				if(gs.isMyTurn) {
					movingActive = gs.currentTurnId + " " + getString(R.string.turn_now);
				} else {
					movingActive = gs.currentTurnId + "'s " + getString(R.string.turn_now);
				}

				// Last-turn codes: "p" passed, "s" swapped, "r" shows the word with its turn
				// score. The swap count is the length of lastWordText, with a plural "s" above 1.
				if(gs.lastWordScore.equalsIgnoreCase("p")) {
					mostWord = mostWord + " " + getString(R.string.TURN_PASSED);
				} else if (gs.lastWordScore.equalsIgnoreCase("s")) {

					mostWord = mostWord + " " + this.getString(R.string.TURN_SWAPED);

					if(gs.lastWordText != null) {
						mostWord = mostWord + " " + gs.lastWordText +" "
								+ getString(R.string.tile)
								+ (gs.lastWordText.length() > 1 ? "s":"");
					}

				} else if(gs.lastWordScore.equalsIgnoreCase("r")) {
					mostWord = mostWord + gs.lastWordText + " (" + gs.turnScore + ")";
				}

				if(!mostWord.equalsIgnoreCase("")) {
					mostWord = mostWord + " - " + movingActive;
				} else {
					mostWord = mostWord + movingActive;
				}
			}

			this.currentScrTv.setText(recentWord);
			if(mostWord.equalsIgnoreCase("")) {
				this.previousScrTv.setVisibility(View.GONE);
			} else {
				this.previousScrTv.setText(mostWord);
				this.previousScrTv.setVisibility(View.VISIBLE);
			}  
			
			// Solitaire never shows the second label, whatever text was built.
			if(gameType.getType().equals("SOLITAIRE")) {
				this.previousScrTv.setVisibility(View.GONE);
			} 
		}
	}

	/**
	 * Toggle the board scroll view's scrolling state unless scrolling is locked.
	 * At zoom level 2 scrolling always stays off.
	 * 
	 * @param on
	 */
	public void setScrollEnabled(boolean on) {		
		// A lock overrides every request. At zoom level 2, scrolling is forced off even when
		// turning it on is asked for.
		if(!isScrollLocked) {
			if(getZoomLevel() == 2) {
				on = false;
			}
			this.scrollView.setScrollingEnabled(on);
		}
	}	

	/**
	 * Sync score labels and status text with the current game state model.
	 */
	public void updateTurnInfo() {

		this.recentWord = "";
		this.mostWord = "";
		final GameState gs = appStorage.getGameState();	
		final Game currentGame = appStorage.getGameInfo().game;
		String playerTwo = currentGame.getOpponent().getName();
		// Names longer than 12 characters are cut to 9 plus "...", so the label never exceeds 12
		// characters.
		if(playerTwo.length() > 12) {
			playerTwo = playerTwo.substring(0, 9) + "...";
		}

		if(gs != null) {
			if(gs.gameStatus.equalsIgnoreCase("F")) {
				this.recentWord = this.recentWord + getString(R.string.game_over);
				if(gs.gameOverText != null) {
					this.mostWord = this.mostWord + gs.gameOverText;
				}
			}

			if(gs.winnerId != null 
					&& gs.winnerId.length() > 0 ) {
				//check for winners.					
				if(gs.winnerId.equalsIgnoreCase("-1")) {
					this.mostWord = this.mostWord + getString(R.string.game_draw);
				} else if( Integer.toString(currentGame.getUserId())
						.equals(gs.winnerTurnId)) {
					this.mostWord = this.mostWord + getString(R.string.you_won);
				}else {
					this.mostWord = this.mostWord + getString(R.string.you_lost);
				}
				if(gs.winnerId.equalsIgnoreCase("-1")) {					
					this.mostWord = this.mostWord + " (" + gs.getPlayerTiles(currentGame.getPlayer().getId()) +") vs "  + playerTwo;
				} else {
					this.mostWord = this.mostWord + " ("+ gs.getPlayerTiles(currentGame.getPlayer().getId()) +") vs "
							+ "("+ gs.getPlayerTiles(currentGame.getOpponent().getId()) + ") " + playerTwo ;
				}
			} else if(!gs.gameStatus.equalsIgnoreCase("F")) {
				this.recentWord = getString(R.string.You)
						+ " "+ gs.getPlayerTiles(currentGame.getPlayer().getId())
						+ " / " + playerTwo + " " 
						+ gs.getPlayerTiles(currentGame.getOpponent().getId());

				String movingActive = "";
				if(gs.isMyTurn) {					
					movingActive = movingActive +getString(R.string.NOTIFICATION_TEXT);
				} else {
					movingActive = movingActive +getString(R.string.their_turn_now);	
				}

				if(gs.lastWordScore.equalsIgnoreCase("p")) {
					this.mostWord = this.mostWord + getString(R.string.TURN_PASSED);
				} else if(gs.lastWordScore.equalsIgnoreCase("s")) {
					this.mostWord = this.mostWord + getString(R.string.TURN_SWAPED) + " ";

					if(gs.lastWordText != null) {
						this.mostWord = this.mostWord + gs.lastWordText;
						this.mostWord = this.mostWord + " tile"+ (gs.lastWordText.length() > 1 ? "s":"");
					}

				} else if(gs.lastWordScore.equalsIgnoreCase("r")) {
					this.mostWord = this.mostWord + gs.lastWordText;
					this.mostWord = this.mostWord + " (";
					this.mostWord = this.mostWord + gs.turnScore;
					this.mostWord = this.mostWord + ")";

				} else {
					this.mostWord = "";
				}

				if(!this.mostWord.equalsIgnoreCase("")) {
					this.mostWord = this.mostWord + " - "+ movingActive;
				} else {
					this.mostWord = this.mostWord + movingActive;
				}
			}
			// The labels are looked up lazily, since this can run before they were bound.
			if(currentScrTv == null) {
				currentScrTv = (TextView) this.findViewById(R.id.turninfo_txt1);
			}
			this.currentScrTv.setText(recentWord);	 

			if(previousScrTv == null) {
				previousScrTv = (TextView) this.findViewById(R.id.turninfo_txt2);
			}
			if(mostWord.equalsIgnoreCase("")) {
				this.previousScrTv.setVisibility(View.GONE);
			} else {
				this.previousScrTv.setText(mostWord);
				this.previousScrTv.setVisibility(View.VISIBLE);
			}  
		}

	}

	/**
	 * Returns whether the current game is flagged inactive; always false for robot games.
	 */
	public boolean isPlayerFlagged() {
		boolean flagged = false;
		
		try {
			// Robot games never count as flagged. Any exception while reading the game also gives
			// false.
			if(appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_MAIN
					&& appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_LIST) {
				flagged = appStorage.getGameInfo().game.inactive;		
			}			
		}catch(Exception er) {}
		return flagged;
	}

	/**
	 * Set the active board direction mode used for move placement.
	 */
	public void setDirection(int direction) {
		this.direction = direction;	
	}
	
	/**
	 * Open a share chooser with an invitation to play.
	 */
	@Override
	public void onSignInComplete() {
		Intent share = new Intent(Intent.ACTION_SEND);									
		share.setType("text/plain");
		String body = this.getString(R.string.lexulous_promo, createNewGameKey());
		share.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.invitation_to_play));
		share.putExtra(Intent.EXTRA_TEXT, body);							
		startActivity(Intent.createChooser(share,getString(R.string.choose_an_action)));

	}

	/**
	 * Store the current horizontal drag offset.
	 */
	public void setDragX(float dragX) {
		this.downX = dragX;
	}

	/**
	 * Initialize the game board: billing, board setup, purchase callback, chat opening
	 * from the launching intent and the score tile pool.
	 */
	@Override
	public void init() {
		// One billing manager is kept in appStorage and handed to each new board activity, instead
		// of being created again.
		if(GameSettings.vibrationEnabled && isBillingSupported()) {
			if(appStorage.getBillingManager() == null) {
				appStorage.setBillingManager(new BillingManager(this));
			} else {
				appStorage.getBillingManager().setActivity(this);
			}
		}
		if(doOnce) {
			initBoard();	   
			setupViews();
			appStorage.setListenerHolder(new ListenerHolder());		
			setupGame();
			
			// The purchase callback is set only for games that are not robot or tutorial games.
			if(GameSettings.vibrationEnabled && isBillingSupported()
					&& appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_MAIN
					&& appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_LIST
					&& appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_TUTORIAL) {			
				appStorage.getBillingManager().setPurchaseCallback(new BillingManager.PurchaseCallback() {

					@Override
					public void onPurchaseFailed() {
						session.setStatus(GameSettings.passCount);
						showErrorDialog(R.string.d_oops, 
								getResources().getString(R.string.network_err_msg));
					}

					@Override
					public void onPurchasesUpdated(ArrayList<String> skus) {					
						if(skus.contains(appStorage.getBillingManager().analyzeTenGamesSku)) {
							if(currentGame != null) {
								if(dailyPlay != null) {
									dailyPlay.verifyReceipt(currentGame);
									logFirebaseEvent(AnalyticsSection.PURCHASE.name(),
											AnalyticsEvent.ANALYZE_PURCHASE.name());
								}
							} else {
								session.setStatus(GameSettings.passCount);
								showErrorDialog(R.string.d_oops, 
										getResources().getString(R.string.network_err_msg));
							}
						} else {
							if(skus.contains(appStorage.getBillingManager().oneYearAdFreeSku)) {
								GameSettings.autoTilePlacement = true;						
								showErrorDialog(R.string.d_congratulations, 
										getString(R.string.one_year_subscription));
								logFirebaseEvent(AnalyticsSection.PURCHASE.name(), AnalyticsEvent.ADV_ONE_YEAR_PURCHASE.name());
							}
							
							clearAdTab();
						}
					}				
				});
			}

			Intent in = getIntent();
			// Chat opens either from the "cht" extra or from a notification bundle whose "tid" is
			// the game-chat type.
			if(in.getBooleanExtra("cht", false)) {						
				openChatScreen();				
			} else if (getIntent().getBundleExtra("param") != null
					&& getIntent().getBundleExtra("param").getString("tid").equalsIgnoreCase(
							GameSettings.NotificationType.GAME_CHAT.toString())) {						
				openChatScreen();
			}

			if(appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL) {
				setupBoardLayoutListener();
			}
			
			this.tutInvsScrTiles = new Vector<ScoreTile>();			
			for(int i=0; i< 100; i++) {
				this.tutInvsScrTiles.add(new ScoreTile(this)); 
			}
			onAccountLinked(ScreenIds.GAME_BOARD_SCREEN.name());
		} 
		
		// Runs on every init, not only on the first setup.
		registerGameCallbacks();
		
		// A reward earned while away from the screen is granted when the screen initializes again.
		if(this.analysisDialog != null) {
			if(this.analysisDialog.rewarded) {
				this.analysisDialog.grantReviewReward();
			}
		}
	}

	/**
	 * Returns whether any of the given tiles touches a tile already on the board.
	 */
	public boolean hasAdjacentTile(Vector<Tile> tiles) {
		boolean valid = false;
		Tile temp = null;
		TileLayout matrix = appStorage.getTileLayout();
		for(int i=0; i< tiles.size(); i++) {							
			Tile placedTile = tiles.elementAt(i);
			// k takes only -1 and +1. The neighbours above and below are checked before the ones
			// to the left and right.
			for(int k=-1;k<2 && !valid; k+=2) {								
				if(placedTile.row + k >= 0
						&& placedTile.row + k < 15) {
					// Only a neighbour whose tile has horizontal set counts. Once one tile has
					// such a neighbour, valid stays true and later tiles are not checked. An empty
					// vector gives false.
					temp = matrix.cells[placedTile.column][placedTile.row + k].getTile();
					if(temp != null && temp.horizontal) {
						valid = true;
					}else {
						valid = false;
					}	
				}

				if(!valid) {
					if(placedTile.column + k >= 0
							&& placedTile.column + k < 15) {
						temp = matrix.cells[placedTile.column + k][placedTile.row].getTile();
						if(temp != null && temp.horizontal) {
							valid = true;
						} else {
							valid = false;
						}	
					}
				}
			}

		}

		return valid;
	}

	/**
	 * Store the current vertical drag offset.
	 */
	public void setDragY(float dragY) {
		this.downY= dragY;		
	}

	/**
	 * Shuffle the rack tiles: randomly swap rack slots, then animate each tile view
	 * to its new slot position.
	 */
	public void animateRackShuffle() {
		TileLayout matrix = appStorage.getTileLayout();
		if(matrix != null) {
			Random radomizer = new Random();

			// Each of the 8 slots is swapped with a random slot, which may be itself. Empty slots
			// move too.
			for(int i=0; i<8; i++) {
				int j = radomizer.nextInt(8);
				TileView temp = matrix.rackTiles[i];
				matrix.rackTiles[i] = matrix.rackTiles[j];
				matrix.rackTiles[j] = temp;
			}

			for(int p=0;p<8; p++) {
				TileView tile = matrix.rackTiles[p];
				if(tile != null) {
					tile.column = p;
					// Row 15, one past the last board row, marks the tile as being in the rack at
					// column p.
					tile.row = 15;	
					Rect home = matrix.rackRects[p];	
					// The X offset is in multiples of the tile's own width. With home.left 300,
					// left 100 and width 50, the tile moves 4.0 widths right.
					animation[p] = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.RELATIVE_TO_SELF, ((float)(home.left) - (float)(tile.getLeft()))/(float)(tile.getWidth()),      
							TranslateAnimation.RELATIVE_TO_SELF, 0, 
							TranslateAnimation.RELATIVE_TO_SELF, 0);
					// The listener gets the new slot index, so it can settle the tile there when
					// the 500 ms animation ends.
					animation[p].setAnimationListener(tile.new ShuffleAnimationListener(p));
					animation[p].setDuration(500);  
					tile.startAnimation(animation[p]);	
				}
			}
		}
	}

	/**
	 * Determine whether another tile can be added in the direction given by the first two
	 * tiles of the current move. The next open cell found is stored in currentPos.
	 */
	public boolean findNextOpenSlot() {		
		boolean isOkay = false;

		// A direction exists only from two placed tiles, so a single tile or none returns false
		// and leaves currentPos unchanged.
		int counts = startingTilePos.size();
		if(counts > 1) {
			isOkay = isPlacementConnected();
			if(isOkay) {
				// Read the positions of the first two tiles placed in this move.
				int firstRow = 0;
				int firstCol = 0;
				int currentRow = 0;
				int currentCol = 0;
				int ct = 1;
				for(int i=0; i< startingTilePos.size(); i++) {
					GridCell cell = startingTilePos.get(i);				
					if(ct == 1) {
						firstRow = cell.getRow(); 
						firstCol = cell.getColumn();
						ct++;
					} else {
						currentRow = cell.getRow();
						currentCol = cell.getColumn();
						break;
					}
				}

				// dir 1 walks left, 2 up, 3 right, 4 down, starting one cell past the second tile.
				// With the first tile at (7,7) and the second at (7,8), the walk starts at (7,9)
				// going right.
				int dir;
				if(firstRow == currentRow) {					
					if(firstCol > currentCol) {
						currentCol--;
						dir = 1;
					} else {  
						currentCol++;
						dir = 3;
					}
				} else if (firstRow > currentRow) {
					currentRow--;
					dir = 2;
				} else {
					currentRow++;
					dir = 4;
				}

				TileLayout tl = appStorage.getTileLayout();

				//go through the direction of the move until an open slot is found.
				isOkay = false;
				// Occupied cells are skipped, so the slot found can lie past other tiles in the
				// same line.
				while(currentRow > -1 && currentRow < 15	
						&& currentCol > -1	
						&& currentCol < 15) {
					if (tl.cells[currentRow][currentCol].getTile() == null) {
						isOkay = true;
						break;
					}						
					
					if(dir == 1) {
						currentCol--;
					} else if(dir == 2) {
						currentRow--;
					} else if(dir == 3) {
						currentCol++;
					} else if(dir == 4) {
						currentRow++;
					}

				}

				// currentPos is written even when no open cell was found. It then holds the first
				// out-of-range coordinate, such as column 15 or row -1.
				this.currentPos[0] = currentRow;
				this.currentPos[1] = currentCol;
				return isOkay;
			} 
		}
		return isOkay;
	}

	/**
	 * Set the current index.
	 */
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

}
