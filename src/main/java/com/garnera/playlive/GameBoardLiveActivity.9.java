package com.garnera.playlive;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.AnalyticsEvent;
import app.codec2.ScreenIds;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;
import com.garnera.dranenix.StatisticsActivity;
import app.dictionary.Dictionary;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import app.callback.BoardOverlay;
import app.callback.BoardView;
import app.callback.Cell;

/**
 * Board screen for a live game. Handles touch, pinch and double-tap zoom, tile moves between the
 * 15x15 board and the 8-slot rack, and the resign and pass dialogs.
 */
public class GameBoardLiveActivity extends MainActivity {

	private TextView	hiddenLabel = null;
	private TextView 	lastMoveLabel = null;
	private TextView 	playLabel = null;
	private TextView 	preMoveLabel = null;

	private float 	touchX, touchY;
	private int		scrollOffsetX = 0;
	private int 	scrollOffsetY = 0;

	private ScaleGestureDetector scaleDetector = null;
	private AlertDialog.Builder resignBuilder = null;
	private AlertDialog.Builder	confirmBuilder2 = null;
	
	public RelativeLayout boardLayout2 = null;
	public RelativeLayout rackLayout2 = null;
	public RelativeLayout overlayContainer = null;
	
	private ImageView boardImage = null;
	private ImageView 	optionButton = null;  
	private ImageView	playButton = null;
	private ImageView	preMoveButtonImage = null;

	private final Handler handler = new Handler();

	public Bitmap boardBitmap = null;
	public Bitmap altBoardBitmap = null;

	private int moveIndex = 0;
	private int passCount = 0;
	
	private LinearLayout centerLayout = null;
	private LinearLayout opponentRackLayout = null;
	private LinearLayout boardButtons = null;
	private LinearLayout rematchButton = null;
	private LinearLayout bottomLayout = null;
	private LinearLayout feedbackRow = null;
	private LinearLayout footerRow = null;
	private LinearLayout headerRow = null;
	
	private AlphaAnimation[] fadeAnimations = new AlphaAnimation[8];

	private LockableScrollView boardScroll = null;
	private boolean isTablet = false;
	
	private Vector<BoardOverlay> tileViews = null;
	private Timer resetTimer = null;
	public boolean gestureEnabled = true;
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	private String lastMessage = null;
	private boolean isDialogShown = false;
	
	private enum SortMode {
		SHUFFLE, SPECIAL_SORT, ATOZ_SORT
	}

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
					tileViews.get(index).refreshScoreView();
				}
			}
		}
	}
	
	public void moveTileToRack(int row, int col){
		BoardView board = appStorage.getBoard();
		TileView tile = board.tiles[row][col];
		if(tile != null){
			// The tile goes to the first empty slot of the 8-slot rack. If the rack is full or the
			// cell has no tile, nothing changes.
			for(int pos = 0; pos < 8; pos++){
				if(board.rack[pos] == null){
					// The board view, tile array and cell letter are all cleared before the old
					// tile's cache is recycled. A new TileView is then built for the rack instead
					// of reusing the old view.
					boardLayout2.removeView(tile);
					board.tiles[row][col] = null;
					board.cells[row][col].setLetter(null);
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
		// The Thread is only used as a Runnable here; runOnUiThread runs its run() on the UI
		// thread.
		runOnUiThread(new Thread(){
			@Override
			public void run(){
				try{
					launchIntent = new Intent (GameBoardLiveActivity.this, StatisticsActivity.class);
					launchIntent.putExtra("playlive", true);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Request code 10002 identifies this statistics launch when its result
					// returns.
					startActivityForResult(launchIntent, 10002);
					overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
				}catch(Exception e){
					// ignore
				}	
			}
		});
	}
	
	/**
	 * True if any board tile is not locked. The break leaves only the inner loop, but the result
	 * stays correct because the flag is never reset.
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
	
	public void updateLayoutVisibility(){
		runOnUiThread(new Thread(){
			@Override
			public void run(){
				opponentRackLayout.setVisibility(View.VISIBLE);
				boardButtons.setVisibility(View.GONE);	
				footerRow.setVisibility(View.GONE);
				headerRow.setVisibility(View.GONE);
				hiddenLabel.setVisibility(View.GONE);
				
				// Status "F" hides play controls and shows rematch; otherwise the layout depends
				// on whose turn it is and on pending tiles.
				if(appStorage.getGameState().gameStatus.equalsIgnoreCase("F")){
					feedbackRow.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.GONE);
					opponentRackLayout.setVisibility(View.GONE);
					rematchButton.setVisibility(View.VISIBLE);
					optionButton.setVisibility(View.VISIBLE);
				}else if(appStorage.getGameState().myTurn){
					if(hasPendingTiles()){
						footerRow.setVisibility(View.VISIBLE);
						boardButtons.setVisibility(View.VISIBLE);
						opponentRackLayout.setVisibility(View.GONE);
						showHelpDialog();
						if(session.isPlayCheckEnabled()){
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
				// Every branch ends by resetting the shown move score to 0.
				showMoveScore(0);	
			}
		});
	}

	// Re-enables board gestures once the zoom transition has finished
	class ResetGestureTask extends TimerTask {
		@Override
		public void run(){
			gestureEnabled = true;
		}
	}
	
	public class BoardTouchListener implements View.OnTouchListener{

		@Override
		@SuppressLint("NewApi")
		public boolean onTouch(View view, MotionEvent event) {
	        try{
	        	// The scale detector sees every event first, so a pinch is noticed even while the
	        	// gesture detector also handles scrolling.
	        	if(hasMinSdk() && scaleDetector != null){
	        		scaleDetector.onTouchEvent(event);
			        // Masking drops the pointer-index bits, so ACTION_POINTER_UP matches whichever
			        // finger lifted.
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
		                // Index of the pointer that lifted, taken from the high bits of the
		                // action. With two fingers down, lifting the second gives index 1.
		                final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		                final int pointerId = event.getPointerId(pointerIndex);
		                // Only when the tracked finger lifts does tracking move to the other one
		                // (index 1 if 0 lifted, else 0); otherwise the tracked pointer stays.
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
	        	// Every event reaches the gesture detector, even when the scale branch above is
	        	// skipped.
	        	return getGestureDetector().onTouchEvent(event);	
	        }catch(Exception e){
	        	MainActivity.logError(e);
	        }
			return false;
		}
	}
	
	public void refreshPlacedTiles(){
		for(int row = 0; row < 15; row++){
			for(int col = 0; col < 15; col++){
				if(appStorage.getBoard().cells[row][col].getLetter() != null){
					drawTile(row, col);
				}
			}
		}
	}
	
	public void updatePlayButtons(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){

				// The valid-play colouring needs the footer visible and a loaded dictionary;
				// otherwise the header's pre-move button is styled from isDialogShown.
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

	public void showResignDialog(){
		runOnUiThread(new Thread(){
			@Override
			public void run(){
				try{
					final GameState state = appStorage.getGameState();
					// Only status "A" offers the dialog; any other status, a null state or a parse
					// failure of moveCount returns to the previous screen.
					if(state != null && state.gameStatus.equalsIgnoreCase("A")){
						// moveCount is a string. From 2 moves on, the dialog offers resign; before
						// that, it offers deleting the game.
						String message = getString(Integer.parseInt(state.moveCount) >= 2 ?
							R.string.resignmsg : R.string.deletegame);
						String decision = getString(Integer.parseInt(state.moveCount) >= 2 ?
							R.string.RESIGN : R.string.DELETE);
						resignBuilder = new AlertDialog.Builder(GameBoardLiveActivity.this);
						resignBuilder.setMessage(message)
							.setCancelable(true)
							.setPositiveButton(decision, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int id) {
									// Status is read again at click time, since the dialog can
									// stay open while the game state changes.
									if(!state.gameStatus.equalsIgnoreCase("F")){
										if(Integer.parseInt(state.moveCount) >= 2){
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
	    	// Returning true on down makes the detector keep delivering the rest of the gesture,
	    	// so scroll and double tap can fire.
	    	return true;
	    }
	    
		@Override
		public boolean onDoubleTap(MotionEvent event) {  
			if(gestureEnabled){
		    	// Gestures stay off until ResetGestureTask runs 700 ms later, so a second tap or
		    	// pinch can't toggle zoom again mid-transition.
		    	gestureEnabled = false;  
		    	if(getPlayerCount() == 1){
		    		setTouchStartX(0);
		    		setTouchStartY(0);
		    		// The tap point is passed as a fraction of the board image. A tap at x=300 on
		    		// a 600-pixel-wide image gives 0.5.
		    		setTileScale(event.getX()/boardImage.getWidth());
		    		setDragOffset(event.getY()/boardImage.getHeight());
				}else if(getPlayerCount() == 2){
					// The stored scroll offsets are undone and all tiles shifted before
					// toggleZoom.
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
			float scale = detector.getScaleFactor();
			if(gestureEnabled){
				// Pinching only acts when the direction fits the state: spreading (scale > 1) when
				// getPlayerCount() is 1, squeezing (scale < 1) when it is 2.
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
			// Returning true tells ScaleGestureDetector the factor was used, so each later factor
			// is measured from this event rather than accumulated.
			return true;
		}
	}
	
	public class BoardAnimationEndListener implements Animation.AnimationListener{
		@Override
		public void onAnimationEnd(Animation animation) {	
            boardImage.invalidate();
            if(getPlayerCount() == 1){
            	boardImage.setImageBitmap(boardBitmap);
            }else{
            	// Falls back to boardBitmap when no alternate bitmap exists.
            	boardImage.setImageBitmap(altBoardBitmap != null ? altBoardBitmap : boardBitmap);
            }
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	}
	
	public class RowComparator implements Comparator<Cell> {
		@Override
        public int compare(Cell t1, Cell t2){
            // Orders cells by row ascending; ColumnComparator does the same by column.
            return new Integer(t1.getRow()).compareTo(new Integer(t2.getRow()));
        }
	}
	
	public class ColumnComparator implements Comparator<Cell> {
		@Override
        public int compare(Cell t1, Cell t2){
            return new Integer(t1.getCol()).compareTo(new Integer(t2.getCol()));
        }
	}
	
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

	private int[] bestMove = {-1, -1};
	
	public void updateTurnState2(){
		updateBestMove();
		// Both entries are -1 when there is no best move.
		if(bestMove[0] != -1 && bestMove[1] != -1)
			showHelpDialog();
		else if (tileViews != null)
			clearScoreViews();
	}

	public void clearBoard(){
		// The null check guards only the loops; overlays are still cleared when there is no board.
		if (appStorage.getBoard() != null)
		for(int row = 0; row < 15; row++){
			for(int col = 0; col < 15; col++){
				if(appStorage.getBoard().cells[row][col].getLetter() != null){
					appStorage.getBoard().cells[row][col].setLetter(null);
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
