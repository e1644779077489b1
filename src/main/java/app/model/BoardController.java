/*
 * Runs the computer opponent's turn on a word board. The constructor builds a Board from two
 * 15-row square patterns, plus a Rack that is either drawn fresh from the Bag or restored from
 * saved strings. updateBoard asks the board for moves from the rack, then filterAndSort trims them
 * by level and sorts them. It plays the first move the board accepts and records the played word,
 * an exchange or a pass in the GameState, which it loads at the start and saves at the end.
 */
package app.model;

import app.dictionary.Bag;
import app.dictionary.Board;
import app.dictionary.Move;
import app.dictionary.Rack;
import com.garnera.dranenix.GameBoardActivity;

import java.util.Collections;
import java.util.Vector;

public class BoardController {

	public static byte[][] grid = new byte[17][17];
    public Board board = null;
    private GameBoardActivity activity;
    private Bag wordSource;
    public Rack input;
    public int level = 1;
    /**
     * Set after a pass; if the next turn also finds no move, the rack is exchanged instead of
     * passing again, provided input.remaining() exceeds 8.
     */
    boolean hintPending = false;
    
    public BoardController( GameBoardActivity act, Bag src, String input, String discard ) {
    	wordSource = src;
    	activity = act;
    	String[] a = {"...+.......+...",
               "......+.+......",
               ".....*...*.....",
               "+.............+",
               "...............",
               "..*...+.+...*..",
               ".+...+...+...+.",
               "...............",
               ".+...+...+...+.",
               "..*...+.+...*..",
               "...............",
               "+.............+",
               ".....*...*.....",
               "......+.+......",
        	   "...+.......+..." };

		String[] b = { "*......*......*",
			"..+.........+..",
			".+...........+.",
			"....+.....+....",
			"...+.......+...",
			"...............",
			"...............",
			"*.............*",
			"...............",
			"...............",
			"...+.......+...",
			"....+.....+....",
			".+...........+.",
			"..+.........+..",
			"*......*......*"};
			
			
		board = new Board(a, b , activity);
        // An empty input string starts a new rack from the bag; otherwise the rack is rebuilt from
        // the saved tiles and discards. input must not be null here.
        if ( input.equalsIgnoreCase("") ) {
			this.input = new Rack( wordSource );
        } else {
			this.input = new Rack( wordSource, input, discard,false );
        }
        
	}
	
	
	/**
	 * The level sets a tile-count limit, and a move survives only with fewer tiles than that
	 * limit, so level 1 keeps moves of up to 4 tiles and level 4 up to 7. Level 5 skips the
	 * filter, and any other level leaves the limit at 0, which empties the list.
	 */
	private void filterAndSort() {
		if ( Board.pendingMoves.size()>0 ) {
			Vector<Move> moves = new Vector<Move>();
			// lower levels only keep moves with fewer tiles
			int c = 0;
			if ( level == 1 ) {
				c = 5;
			}
			if ( level == 2 ) {
				c = 6;
			}
			if ( level == 3 ) {
				c = 7;
			}
			if ( level == 4 ) {
				c = 8;
			}
			if ( level != 5 ) {
				for( int i=0 ; i<Board.pendingMoves.size() ; i++ ) {
					if ( Board.pendingMoves.elementAt(i).tiles.size() < c ) {
						moves.addElement( Board.pendingMoves.elementAt(i) );
					}
				}
				Board.pendingMoves = moves;
			}
			Collections.sort(Board.pendingMoves, new ScoreComparator());
		}
		return;
	}

	public void updateBoard() {
		GameState g = activity.appStorage.getGameState();
        
        boolean moveMade = false;
		// findMoves fills the static Board.pendingMoves, the same list filterAndSort reads and
		// replaces with its filtered copy.
		board.findMoves(input);
        if ( board.pendingMoves.size() > 0) {
        	filterAndSort();
        	Move nextMove = null;
        	// Moves are tried in sorted order, and the first one placeMove accepts is the one
        	// played.
        	for ( int i=0; i<board.pendingMoves.size() ; i++ ) {
        		nextMove = board.pendingMoves.get(i);
        		moveMade = board.placeMove( nextMove );
        		if ( moveMade ) {
        			break;
        		}
        	}
        	if ( moveMade ) {
        		board.commitMove(nextMove);
        		input.returnTiles(nextMove);
        		// The rack is saved as a string with blanks shown as '*'; an empty string means
        		// every tile is used, so the game is marked finished.
        		g.gameFlags = input.toString().replace('?', '*');
        		g.lastWordText = board.getValidWord();
        		g.lastWordScore = "r";
        		if ( activity.isSlideEnabled ) { 
        			activity.isSlideEnabled = false;
        		}
        		if ( g.gameFlags.length() == 0 ) { // rack is empty: game finished
        			g.gameStatus = "F";
        			g.hasBlankTile = false;
        		}
        	}
        }
        if ( !moveMade ) { // our move failed!
        	board.clearMove();
        	// Two failed turns in a row: the first passes with code "p", and the second exchanges
        	// the whole rack with code "s" and records how many tiles went back. If
        	// input.remaining() is 8 or less, the second turn passes again instead.
        	if ( hintPending && input.remaining() > 8 ) {
        		
        		g.lastWordScore = "s";
        		g.lastWordText = Integer.toString(input.toString().length());
        		g.gameFlags = input.exchange( input.toString().toUpperCase() ).replace('?', '*');
        		hintPending = false;
        		
        	} else {
        		
        		g.lastWordScore = "p";
        		g.lastWordText = null;
        		hintPending = true;
        	}
        }
        activity.appStorage.setGameState( g );
	}

}
