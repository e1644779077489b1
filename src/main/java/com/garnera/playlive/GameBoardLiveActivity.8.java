package com.garnera.playlive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;
import ads.InterstitialManager;
import app.callback.BoardCell;
import app.callback.BoardOverlay;
import app.callback.BoardView;
import app.callback.Cell;
import app.callback.Tile;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.codec2.ScreenIds;
import app.dictionary.Dictionary;
import app.model.FriendManager;
import app.ui.TutorialTip;
import java.util.Collections;
import java.util.Vector;

public class GameBoardLiveActivity extends MainActivity {

	//Declarations
	public static float boardScaleX = 1.0F;
	public static float boardScaleY = 1.0F;
	private String lastWord = null;
	private TextView scoreLabel = null;
	private TextView moveLabel = null;
	private int scrollOffsetX = 0;
	private int scrollOffsetY = 0;
	public RelativeLayout containerLayout = null; 
	public RelativeLayout boardLayout2 = null;
	public RelativeLayout rackLayout2 = null;
	private LockableScrollView boardScroll = null;
	private LinearLayout centerLayout = null;
	private LinearLayout actionRow = null;
	private LinearLayout tabsContainer = null;
	private LinearLayout bottomLayout = null;
	
	FriendManager boardModel = null;
	ChatDialogView activityResultHandler = null;
	private boolean liveEnabled = true;
	private ImageView boardImage = null;
	
	private Animation zoomAnimation = null;
	private final Handler handler = new Handler();
	private Vector<BoardOverlay> tileViews = null;
	private GestureDetector gestureDetector2 = null;
	public int[] cursorPos = new int[2];
	private int savedX = 0;
	private int savedY = 0;
	private TutorialTip gameState = null;
	
	private boolean scrollLocked = false;
	private InterstitialManager boardListener = null;
	private String currentMessage = null;
	
	/*Builders*/
	private AlertDialog.Builder dialogBuilder = null;
	private AlertDialog.Builder confirmBuilder2 = null;
	public Vector<Cell> placedTiles = null;
	
	public void placeTileOnBoard(int rackIndex){
		BoardView board = appStorage.getBoard();
		TileView tileView = board.rack[rackIndex];
		
		if(tileView != null){
			board.rack[rackIndex] = null;
			// The tile view is removed from the rack layout before being added to the board
			// layout, because an Android View can have only one parent.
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
		if(session.isPlayCheckEnabled()){
			updatePlayButtons();
		}
	}
	
	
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
	
	public void toggleZoom(){
		// When getPlayerCount() is 1, the animation scales down from 2 and scrolling is enabled.
		// Otherwise it scales up from 1, scrolling is disabled and any tutorial tip is dismissed.
		// Both branches leave scrolling alone while scrollLocked is set.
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
		// Fill-after keeps the final scale once the animation ends. The end listener then swaps
		// the board bitmap.
		zoomAnimation.setFillEnabled(true);
		zoomAnimation.setFillAfter(true);
		zoomAnimation.setInterpolator(new AccelerateInterpolator());
		zoomAnimation.setAnimationListener(new BoardAnimationEndListener());
		boardImage.startAnimation(zoomAnimation);
		// Cell hit rectangles must be rescaled with the board image, or touches map to the wrong
		// cells.
		scaleBoardRects(getPlayerCount());
		refreshTiles();
	}
	
	public void zoomToTile(final TileView tile){
		if(tile != null && boardLayout2 != null){
			// The Thread is never started. It is only posted as a Runnable, so run() executes on
			// the handler's looper after 500 ms. Conditions are checked again because the zoom
			// state may change during the delay.
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						if(session.isAutoZoomEnabled() && getPlayerCount() == 1 && boardLayout2 != null){
							setTouchStartX(0);
							setTouchStartY(0);
							// The zoom pivot is the tile centre as a fraction of the board. A tile
							// at left 100 with width 40 on a 600-pixel-wide layout gives 120/600 =
							// 0.2, times boardScaleX.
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

	public boolean hasPlacedTiles(){
		// A null list counts as having no placed tiles.
		return (placedTiles != null && placedTiles.size() > 0);
	}

	public class BoardAnimationEndListener implements Animation.AnimationListener{
		
		@Override
		public void onAnimationEnd(Animation arg0) {
			boardImage.invalidate();
			// At getPlayerCount() 1 the board shows boardBitmap2. Otherwise it shows
			// altBoardBitmap when that exists.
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
	

	/* Events */
	AlertDialog connectionDialog = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results are forwarded only while a handler is set. The superclass call always runs
		// first.
		if(activityResultHandler != null){
			activityResultHandler.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onClick(View view) {
		// Each action is bound to three ids (the button, its text and its icon) so that a tap on
		// any of them does the same thing.
		switch(view.getId()){			
		case R.id.recallTilesBtn:
		case R.id.txtrecallTilesBtn:
		case R.id.ivrecallTilesBtn:
			session.track(GameSettings.moveCount);
			updateTurnState();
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
			session.track(GameSettings.gameCount);
			sortRack(SortMode.SHUFFLE);
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_SHUFFLE_BUTTON.name());
			break;
		case R.id.rematchBtn:
		case R.id.txtrematchBtn:
		case R.id.ivrematchBtn:
			session.track(GameSettings.scoreTotal);
			this.handleBackAction();
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_REMATCH_BUTTON.name());
			break;
		case R.id.passTurnButton:
		case R.id.txtpassTurnButton:
		case R.id.ivpassTurnButton:
			session.track(GameSettings.scoreTotal);
			showPassDialog();
			break;
		case R.id.swapTilesBtn:
		case R.id.txtswapTilesBtn:
		case R.id.ivswapTilesBtn:
			session.track(GameSettings.scoreTotal);
			
			// tileCount must hold a decimal integer, or parseInt throws. A swap is offered only
			// above 8.
			if(appStorage.getCurrentGame() != null && (Integer.parseInt(appStorage.getCurrentGame().tileCount) > 8)){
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
			session.track(GameSettings.scoreTotal);
			// This flag is reset to false in onCreate.
			GameSettings.highPriorityNotifications = true;
			showResignDialog();
			break;
		case R.id.gmbheading:
			session.track(GameSettings.scoreTotal);
			// A game whose status is "F" (any case) shows an error instead of the tile count. A
			// missing game or status is allowed through.
			if(appStorage.getCurrentGame() == null || appStorage.getCurrentGame().status == null|| !appStorage.getCurrentGame().status.equalsIgnoreCase("F"))
				showTileCount();
			else showErrorDialog(0, getString(R.string.game_not_in_progress));
			break;
		case R.id.ChatBtn:
		case R.id.chatborder:
			session.track(GameSettings.scoreTotal);
			showTutorial();
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_CHAT_BUTTON.name());
			break;
		case R.id.txtOptionBtn:
		case R.id.optionGameBtn:
		case R.id.ivGameBoardTab4:
			if(appStorage.getCurrentGame() == null || appStorage.getCurrentGame().status == null|| !appStorage.getCurrentGame().status.equalsIgnoreCase("F")){
				session.track(GameSettings.scoreTotal);
				showOptionsDialog();
			}else showErrorDialog(0, getString(R.string.game_not_in_progress));
			logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_OPTION_BUTTON.name());
			break;
		case R.id.preMoveBtn:
		case R.id.txtpreMoveBtn:
		case R.id.ivpreMoveBtn:
			session.track(GameSettings.scoreTotal);
			togglePreMove();
			break;
		case R.id.rlBottomDialogView:
			hideViewAnimated(contentLayout);
			break;
		case R.id.llDescription:
			openUrl("http://www.lexicon.example/dictionary/"+appStorage.getCurrentGame().currentWord+"/");
			break;
		case R.id.playMoveBtn:
		case R.id.txtplayMoveBtn:
		case R.id.ivplayMoveBtn:
			session.track(GameSettings.scoreTotal);
			if(session.isConfirmEnabled()){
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
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.gameboard_playlive);
        GameSettings.highPriorityNotifications = false;
        containerLayout = (RelativeLayout) findViewById(R.id.gameboardContainner);      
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
	 * This runs only when getPlayerCount() is 2. It undoes the saved scroll offsets and then
	 * toggles the zoom, after the same 500 ms delay used by zoomToTile.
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
	
	public boolean isRatioThree(){
		// The quotient is truncated. For example, width 1500 and height 1920 on a non-large device
		// gives 1500/480 = 3.125, which becomes 3.
		return GameSettings.largeDevice ? 
				((int) (GameSettings.boardHeightPixels/(GameSettings.boardWidthPixels/4))) == 3 : 
					((int) (GameSettings.boardWidthPixels/(GameSettings.boardHeightPixels/4))) == 3;
	}
	
	@Override
	protected void onRestart() 
	{
		// The flag is cleared before the superclass restart logic runs.
		this.liveEnabled = false;
		super.onRestart();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // The interstitial manager is fetched once and kept, and only when auto tile placement is
        // off.
        if(!GameSettings.autoTilePlacement)
        	if(boardListener == null){
        		boardListener = InterstitialManager.getInstance(this);
        	}
    }
    
	@Override
	protected void onStop() {
		super.onStop();
	}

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
		runOnUiThread(new Thread(){
			@Override
			public void run(){
				try{
					// The dialog is built once and reused. It cannot be cancelled, so the only way
					// out is the button, which returns to the previous screen.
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
					
					 // The dialog is not shown on a finishing activity, because a dialog on a dead
					 // window cannot be displayed.
					 if(!GameBoardLiveActivity.this.isFinishing() && !connectionDialog.isShowing()){
						 connectionDialog.show();
					 }
					
				}catch(Exception ex){
				}
			}
		});
	}

	public void ensureRackMode() {
		// Unlike hasPlacedTiles, this assumes placedTiles is not null.
		if (this.placedTiles.size() == 0) {
			applyModeLayout(GameSettings.MoveMode.MODE_PLACE_ON_RACK);
		}
	}

	public boolean isValidPlay() {

		StringBuilder newTile = new StringBuilder();
		StringBuilder currentTiles = new StringBuilder();
		Vector<Tile> blocks = new Vector<Tile>();

		boolean play = true;
		boolean isFirstTurn = true;
		boolean isIntersecting = false;

		//Get all blocks on board
		BoardView board = appStorage.getBoard();
		// Each pass of i scans row i (cells[i][j]) and column i (cells[j][i]) at once. A run of
		// two or more letters is collected only if it holds at least one uncommitted tile. Runs
		// are flushed at an empty cell or at the board edge (index 14).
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
					tmpString.append(tile.isBlank ? Character.toLowerCase(tile.blankLetter)
							: Character.toUpperCase(tile.letter));

					//New tile
					if(!tile.committed){
						//Check if the series is intersecting.
						if(!isIntersecting && tile.row == 7 && tile.col == 7){
							isIntersecting = true;
						}
						//New tile
						blocks.add(tile);

						if(newTile.length() > 0) newTile.append(",");
						// Each new tile is recorded as "letter|row|col", comma-separated.
						newTile.append((tile.isBlank ? "" + Character.toLowerCase(tile.blankLetter) : "" + tile.letter) + "|"+tile.row + "|" + tile.col);
						if(!isWordTmp1)isWordTmp1 = true;
					}else{
						//Not first turn
						if(isFirstTurn && tile.row == 7 && tile.col == 7)isFirstTurn = false;
					}

					if(tmpString.length() > 1){
						if(tile.col == 14 && isWordTmp1){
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

				tile = board.cells[j][i].getTile();

				if(tile != null){

					tmpString2.append(tile.isBlank ? Character.toLowerCase(tile.blankLetter)
							: Character.toUpperCase(tile.letter));

					if(!tile.committed && !isWordTmp2){
						isWordTmp2 = true;
					}


					if(tmpString2.length() > 1){
						if(tile.row == 14 && isWordTmp2){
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
		Collections.sort(blocks, appStorage.getRules().new ColumnOrder());

		//Count the new tiles in the run that starts at the first new tile.
		int blocksPlaced = 1;
		boolean b1 = appStorage.getRules().checkRow(blocks);
		boolean b2 = appStorage.getRules().checkColumn(blocks);
		
		if(b1){
			try{
				Tile tile = blocks.elementAt(0);

				//There may be more tiles to the right
				for(int k = tile.col + 1; k < 15; k++){
					Tile t = board.cells[tile.row][k].getTile();
					if(t == null){
						break;
					}
					if(!t.committed){
						blocksPlaced++;
					}
				}    
				
			}catch(Exception ex){
			}
		}else if(b2){
			try{
				Collections.sort(blocks, appStorage.getRules().new RowOrder());
				Tile tile = blocks.elementAt(0);

				//There may be more tiles below
				for(int k = tile.row + 1; k < 15; k++){
					Tile t = board.cells[k][tile.col].getTile();
					if(t == null){
						break;
					}
					if(!t.committed){
						blocksPlaced++;
					}
				}    
				
			}catch(Exception ex){
			}
		}
		
		boolean isContiguos = blocksPlaced == blocks.size();
		boolean isConnected = isConnectedToBoard(blocks);

		// On the first turn, at least two new tiles are needed and one must sit on the centre cell
		// (7,7). A first turn is any board where no committed tile occupies the centre.
		if(blocks.size() == 0 || (isFirstTurn && (blocks.size() < 2 || (blocks.size() > 1 && !isIntersecting)))){
			play = false;
		}
		if(play && (!isContiguos || (!isConnected && !isFirstTurn))){
			play = false;
		}

		//Every word formed has to be in the dictionary.
		if(play && currentTiles.length() > 1){
			String[] oldTiles = currentTiles.toString().split(",");

			// If initials returns a single character, lastWord becomes the longest word found.
			// Otherwise it becomes the first listed word.
			String a1 = initials(newTile.toString());
			int def = 0;
			boolean defholeDef = false;
			for(int i = 0; i <= oldTiles.length-1; i++){
				if(def < oldTiles[i].length() && !defholeDef && a1.length() == 1){
					def = oldTiles[i].length();
					lastWord = oldTiles[i];
				}

				if(!defholeDef && a1.length() > 1){
					defholeDef = true;
					lastWord = oldTiles[i];
				}

				// Blanks are collected in lower case and other letters in upper case, so the word
				// is lower-cased here before the dictionary lookup.
				if(!Dictionary.isWord(oldTiles[i].toLowerCase())){
					play = false;
					break;
				}
			}
		}
		return play;
	}
	
    private enum SortMode { SHUFFLE, SPECIAL_SORT, ATOZ_SORT }
}
