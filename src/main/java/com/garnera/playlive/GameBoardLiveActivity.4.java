package com.garnera.playlive;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callback.BoardCell;
import app.callback.BoardOverlay;
import app.callback.BoardView;
import app.callback.Cell;
import app.callback.Tile;
import app.codec2.GameSettings;

import ads.BannerManager;

import com.garnera.dranenix.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameBoardLiveActivity extends MainActivity
{
	public static float boardScaleX = 1;
	public static float boardScaleY = 1;

	private TextView hiddenLabel = null;
	private TextView scoreLabel = null;
	private TextView countText = null;
	public RelativeLayout boardLayout2 = null;
	public RelativeLayout rackLayout2 = null;
	private ImageView boardImage = null;
	private ImageView backgroundImage = null;
	private Bitmap boardBitmap = null;
	private Bitmap doubleLetterBitmap = null;
	private Bitmap bonusBitmap = null;
	private Bitmap doubleWordBitmap = null;
	private Bitmap cursorBitmap = null;
	public Bitmap boardBitmap2 = null;
	public Bitmap altBoardBitmap = null;
	private Paint boardPaint = null;
	private Canvas boardCanvas = null;
	private Canvas drawCanvas = null;
	public Vector<Cell> placedTiles = null;
	public boolean finished = false;
	private int colHint = 0;
	private int lastScore = 0;
	private LinearLayout centerLayout = null;
	private LinearLayout adTab = null;
	private LinearLayout rematchButton = null;
	private LinearLayout footerRow = null;
	private LinearLayout bottomLayout = null;
	private BannerManager boardSettings = null;
	private boolean isTablet = false;
	private Vector< BoardOverlay > tileViews = null;
	private String lastMessage = null;
	
	//For Rack Shuffle animation
	private TranslateAnimation[] slideAnimations = new TranslateAnimation[ 8 ];
	private enum SortMode { SHUFFLE, SPECIAL_SORT, ATOZ_SORT } 
	
	boolean awaitingRetry = false;
	private AlertDialog.Builder dialogBuilder = null;
	private boolean isDialogShown = false;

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
		// Runs even when there is no board, so the placed-tile list is always emptied.
		placedTiles.clear();
	}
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
							rackIndex = j + 1;
							boardLayout2.removeView( tv );
							appStorage.getBoard().tiles[ptc.getRow()][ptc.getCol()] = null;
							appStorage.getBoard().cells[ptc.getRow()][ptc.getCol()].setTile( ( Tile ) null);
							tv.recycleCache();
							// A new view is built for the rack layout because the old one has been
							// removed from the board layout and its cache recycled.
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
	
	public void sendDeleteGame()
	{
		try {
			// The flag is set before the message is built, so it stays true even if sending
			// throws.
			awaitingRetry = true;
			JSONObject json = new JSONObject();
			json.put( "action", LiveSocketClient.LC.DELETE_GAME.getCommand() );
			json.put( "channel", "wdsr" ); 
			json.put( "uuid", GameSettings.dictionaryName );
			json.put( "guid", GameSettings.userName );
			json.put( "gid", appStorage.getLiveGame().gameId );
			json.put( "pid", appStorage.getLiveGame().myPlayerId );
			LiveSocketClient.getInstance( this ).send(json);
		} catch (Exception e) {
			logError( e );
		} 
	}
	
	public void clearSideLayout() {
		runOnUiThread( new Thread() {
			@Override
			public void run() {
				try {
					// The side tab is only cleared when a banner manager exists.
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
	
	public void removePlacedTileAt( int row, int col )
	{
		for( int i = 0; i < placedTiles.size(); i++ )
		{
			// Only the first matching entry is removed.
			if( placedTiles.get( i ).matches( row, col ) )
			{
				placedTiles.remove( i );
				break;
			}
		}
	}
	
	public void updateBoardFromJson( final JSONArray tilesArray )
	{
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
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
								// Each entry is comma-separated, with the row at index 1, the
								// column at 2 and the letter as the first char of index 3. An
								// entry with fewer than four fields throws, which ends the whole
								// update.
								String bt = row.getString( j );
								String[] vals = bt.split( "," );
								int r = Integer.parseInt( vals[ 1 ] );
								int c = Integer.parseInt( vals[ 2 ] );
								TileView tv = boardView.tiles[ r ][ c ];
								if( tv != null ) 
								{
									if( appStorage.getLiveGame().myTurn )
									{
										// The rack is refilled at most once per update, on the
										// first incoming tile that already has a view while it is
										// this player's turn.
										if( refill )
										{
											refillRack();
											refill = false;
										}
									}
									else
									{
										// On the opponent's turn, any existing view at an incoming
										// position is dropped and redrawn as a board tile by the
										// pass below.
										boardLayout2.removeView( tv );
										tv.recycleCache();
										boardView.tiles[ r ][ c ] = null;
									}
								}
								
								
								// Incoming tiles start unlocked. The next pass locks those with no
								// tile view and marks them as newly placed.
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
									if( t.locked )
									{
										// Tiles locked by an earlier update lose their
										// newly-placed mark, so only the latest move stays marked.
										if ( t.newlyPlaced )
										{
											t.newlyPlaced = false;
										}
										drawTile( i, j );
									}
									else
									{
										if ( boardView.tiles[ i ][ j ] == null )
										{
											t.locked = true;
											t.newlyPlaced = true;
											drawTile( i, j );
										}
									}
								}
							}
						}
					}
					session.refresh( GameSettings.rackTileCount );
					restoreScroll();
					updateLayoutVisibility();
					// The saved board is restored only once it is this player's turn again and the
					// dialog flag was set.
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
	
	public void sendResign()
	{
		try {
			// The flag is set before the message is built, so it stays true even if sending
			// throws.
			awaitingRetry = true;
			JSONObject json = new JSONObject();
			json.put( "action", LiveSocketClient.LC.RESIGN.getCommand() );
			json.put( "channel", "wdsr" ); 
			json.put( "uuid", GameSettings.dictionaryName );
			json.put( "guid", GameSettings.userName );
			json.put( "gid", appStorage.getLiveGame().gameId );
			json.put( "pid", appStorage.getLiveGame().myPlayerId );
			LiveSocketClient.getInstance( this ).send(json);
		} catch (Exception e) {
			logError( e );
		} 
	}
	
	public boolean tryScrollBoard( int deltaX, int deltaY )
	{
		boolean scrolled = false;
		if( getPlayerCount() == 2 )
		{
			// getTouchX() is treated as a fraction of the width. For example, with a width of 600,
			// touch 0.5, delta 30, scale 1 and 2 players, the result is (300 + 60) / 600 = 0.6. A
			// scroll is only taken when both results stay within 0 and the board scale.
			float ndx = ( getTouchX() * boardLayout2.getWidth() + ( ( float )deltaX * GameBoardLiveActivity.boardScaleX * getPlayerCount() ) ) / ( float ) boardLayout2.getWidth();
			float ndy = ( getTouchY() * boardLayout2.getHeight() + ( ( float )deltaY * GameBoardLiveActivity.boardScaleY * getPlayerCount() ) ) / ( float ) boardLayout2.getHeight();
			if( ndx >= 0 && ndy >= 0 && ndx <= GameBoardLiveActivity.boardScaleX && ndy <= GameBoardLiveActivity.boardScaleY )
			{
				scrolled = true;
			}
			if( scrolled )
			{
				boardImage.scrollBy( deltaX , deltaY );
				// Tiles move opposite to the image scroll so they stay aligned with their cells.
				shiftAllTiles( -deltaX, -deltaY );
				setTileScale( ndx );
				setDragOffset( ndy );
				
				setTouchStartX( getScrollX() + deltaX );
				setTouchStartY( getScrollY() + deltaY );
			}
		}
		return scrolled;
	}

	public void handleBackAction()
	{
		try {
			rematchButton.setVisibility( View.GONE );
			// A finished game accepts a rematch. An unfinished one starts a new game against the
			// current opponent. Any exception falls back to leaving the screen.
			if( finished )
				sendRematchAccept();
			else
			{
				LiveGame game = appStorage.getLiveGame();
				if( game != null )
				{
					startNewGame( game.players.get( game.opponentPid ).getId(), true, "RMTCH", game.dictionary, null );
				}
				else
					returnToPreviousScreen();
			}
		}
		catch( Exception e ) { returnToPreviousScreen(); }
	}
	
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
		// Overlay views scroll together with the tile views.
		if( tileViews != null )
		{
			for( int i = 0; i < tileViews.size(); i++ )
				tileViews.get( i ).shiftBy( deltaX, deltaY );
		}
	}
	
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
					// Every slot, empty ones included, may swap with any of the 8 slots, so gaps
					// in the rack move along with the tiles.
					case SHUFFLE:
						// Shuffle tiles
						Random rnd = new Random();
						for( int i = 0; i < 8; i++ )
						{
							int newIndex = rnd.nextInt( 8 );
							TileView tempTV = rack.rack[ i ];
							rack.rack[ i ] = rack.rack[ newIndex ];
							rack.rack[ newIndex ] = tempTV;
						}
						break;
					case SPECIAL_SORT:
						// Sort tiles (vowels on the left, rest on the right)
						ArrayList<TileView> sortedTiles = new ArrayList<TileView>();
						ArrayList<TileView> vowels = new ArrayList<TileView>();
						ArrayList<TileView> rest = new ArrayList<TileView>();
						// Empty slots go into the rest list, whose comparator sorts them last.
						// Only upper-case A, E, I, O and U count as vowels.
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
						        		// Tiles of different value sort by ascending value only
						        		// when both letters are alphabetic. If either one is not,
						        		// the order flips to descending value.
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
						// Vowels plus rest always hold all 8 slots, so the rack array is replaced
						// by a new array of length 8.
						if( sortedTiles.size() > 0 )
						{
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
						        	// Empty slots compare as empty strings and are pushed to the
						        	// end of the rack.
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
	
							rack.rack = allTiles.toArray( new TileView[ allTiles.size() ] );
						}
						break;
				}
				// Slide it to the rack if needed
				for( int i = currentTileView; i < 8; i++ )
				{
					// Row 15 is one past the last board row (0 to 14) and marks a tile as sitting
					// on the rack, the same value used when tiles are returned to the rack. The
					// column becomes the new slot index.
					if( rack.rack[ i ] != null )
					{
						TileView tv = rack.rack[ i ];
						tv.col = i;
						tv.row = 15;
						Rect boardRect = rack.rackRects[ i ];
						// The X offset is measured in tile widths, from the tile's current left
						// edge to its slot. For example, a slot left of 200, a tile left of 80 and
						// a width of 60 give a slide of 2.0 widths. Y stays at 0.
						slideAnimations[ i ] = new TranslateAnimation(
				                Animation.RELATIVE_TO_SELF, 0.0f,
				                Animation.RELATIVE_TO_SELF, ( ( float )( ( boardRect.left - tv.getLeft() ) )
				                		/ ( float ) tv.getWidth() ),
				                Animation.RELATIVE_TO_SELF, 0,
				                Animation.RELATIVE_TO_SELF, 0);

						slideAnimations[ i ].setAnimationListener( tv.new AnimationEndListener( i ) );
						slideAnimations[ i ].setDuration( 500 );

						tv.startAnimation(slideAnimations[ i ] );				
					}
				}
			}
		} catch (Exception e) {
			logError( e );
		}
	}
	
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
			// The value is read as row,col pairs, so "7,7,7,8" marks (7,7) and (7,8). A trailing
			// unpaired value is ignored.
			String[] moveTileVals = moveTiles.split( "," );
			for( int i = 0; i < moveTileVals.length / 2; i++ )
			{
				int row = Integer.parseInt( moveTileVals[ i * 2 ] );
				int col = Integer.parseInt( moveTileVals[ i * 2 + 1 ] );
				Tile t = appStorage.getBoard().cells[ row ][ col ].getTile();
				if( t != null && t.locked )
				{
					t.newlyPlaced = true;
					appStorage.getBoard().cells[ row ][ col ].setTile( t );
				}
			}
		}
		refreshPlacedTiles();
		boardImage.setFocusable( true );
		boardImage.setFocusableInTouchMode( true );
	}
	
	public void drawBoard( int l_colHint )
	{
		boolean ishd = appStorage.getSettings().isHdBoard();
		for(int i = 0; i < 15; i++)
		{
			for(int j = 0; j < 15; j++)
			{
				BoardCell sq = appStorage.getBoard().cells[ i ][ j ];
				//  Draw square in background
				boardPaint.setARGB( 255, 236, 236, 236);
				boardCanvas.drawRect( sq.left, sq.top, sq.right, sq.bottom, boardPaint );	
				Rect boardRect = new Rect( sq.left, sq.top, sq.right, sq.bottom );
				// altRect stays null when there is no second canvas. It is only drawn on under the
				// same null check.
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
					if( sq.kind == 'L' ) 
					{
						boardCanvas.drawBitmap( doubleLetterBitmap, null, boardRect, null );
						if( drawCanvas != null )
							drawCanvas.drawBitmap( doubleLetterBitmap, null, altRect, null );
					}
					else if( sq.kind == 'B' ) 
					{
						boardCanvas.drawBitmap( bonusBitmap, null, boardRect, null );
						if( drawCanvas != null )
							drawCanvas.drawBitmap( bonusBitmap, null, altRect, null );
					}
					else if( sq.kind == 'P' ) 
					{
						boardCanvas.drawBitmap( doubleWordBitmap, null, boardRect, null );
						if( drawCanvas != null )
							drawCanvas.drawBitmap( doubleWordBitmap, null, altRect, null );	
					}
					else if( sq.kind == 'R' ) 
					{
						boardCanvas.drawBitmap( cursorBitmap, null, boardRect, null );
						if( drawCanvas != null )
							drawCanvas.drawBitmap( cursorBitmap, null, altRect, null );	
					}
				}
				else
				{
					// Colour board in case bitmaps are not used
					if( sq.kind != 'C' ) 
					{
						if( sq.kind == 'L' )
						{
							boardPaint.setARGB( 255, 176, 205, 247 );
						}
						else if( sq.kind == 'B' )
						{
							boardPaint.setARGB( 255, 48, 104, 195 );
						}
						else if( sq.kind == 'P' )
						{
							boardPaint.setARGB( 255, 247, 176, 182 );
						}
						else if( sq.kind == 'R' )
						{
							boardPaint.setARGB( 255, 200, 1, 1 );
						}
						boardCanvas.drawRect( boardRect, boardPaint );
						if( drawCanvas != null )
							drawCanvas.drawRect( altRect, boardPaint );
					}
				}
			}
		}
		// A hint of 1, or a missing alternate bitmap, shows boardBitmap2.
		boardImage.setImageBitmap(( l_colHint == 1 || altBoardBitmap == null ) ? boardBitmap2 : altBoardBitmap);		
	}
	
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
	
	public void showMoveScore( final int score )
	{
		runOnUiThread( new Thread() {
			@Override
			public void run()
			{
				// A score of 0 shows the plain score label. Any other value shows the hidden label
				// with the move score appended.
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
}
