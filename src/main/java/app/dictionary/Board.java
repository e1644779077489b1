/*
 * Keeps the board as two 17x17 byte grids: layer 0 is indexed [row][col] and layer 1 is its
 * transpose [col][row]. Playable cells are 1..15, with a zero border, so row logic serves both
 * directions. Per-row Square objects built over those row arrays search for moves into the shared
 * static pendingMoves, while anchors and tileScores hold cross-check data that updateAnchors
 * refreshes after tiles land. placeMove tries a move on the scratch BoardController.grid and
 * checks every word it forms against Dictionary; commitMove then writes the tiles into both
 * layers.
 */
package app.dictionary;

import com.garnera.dranenix.GameBoardActivity;
import com.garnera.dranenix.MainActivity;

import java.util.Vector;

import app.model.BoardController;

public class Board {

	byte[][][] grid;
	/**
	 * Static, so constructing another Board replaces the bonus layouts for every instance.
	 */
	static byte[][][] letterBonus;
	static byte[][][] layoutBonus; //1:normal 2:dword 3:tword 4:center cell
	Square[][] squares;
	private GameBoardActivity activity;
	byte[][][] anchors;
	/**
	 * Holds letter bitmasks from Mask.mask in the same [layer][row][col] layout; reset sets -1
	 * (every bit) inside and 0 on the border.
	 */
	int[][][] tileScores;
	Vector<String> pendingWords;
	private String moveText=null;
	private String validWord=null;
	/**
	 * Shared by all boards; findMoves clears it before each search, and commitMove and reset clear
	 * it too.
	 */
	public static Vector<Move> pendingMoves=new Vector<Move>(10);

    public Board(String[] b, String[] l, GameBoardActivity activity) {
    	//Inputs the layout strings for the two bonus grids
    	letterBonus=new byte[2][17][17];
    	layoutBonus=new byte[2][17][17];
    	pendingWords=new Vector<String>(5);
    	this.activity=activity;
    	// Parameter l feeds letterBonus and parameter b feeds layoutBonus.
    	loadLayout(letterBonus,l);
    	loadLayout(layoutBonus,b);
    	grid=new byte[2][17][17];
    	tileScores=new int[2][17][17];
    	anchors=new byte[2][17][17];
    	squares=new Square[2][17];
		// reset runs before the Squares are built, so the arrays they receive already hold their
		// starting values. Each Square is given references to its row arrays, so later writes to
		// grid, tileScores and anchors land in the same arrays.
		reset();
    	// Only rows 1..15 get a Square, so i-1 and i+1 reach the empty border rows 0 and 16 at the
    	// edges.
    	for (byte i=1;i<=15;i++) {
    		squares[0][i]=new Square(grid[0][i],grid[0][i-1],grid[0][i+1],tileScores[0][i],anchors[0][i],
    				letterBonus[0][i],layoutBonus[0][i],true,i,grid[0]);	
    		squares[1][i]=new Square(grid[1][i],grid[1][i-1],grid[1][i+1],tileScores[1][i],anchors[1][i],
    				letterBonus[1][i],layoutBonus[1][i],false,i,grid[1]);
    	}        
    }


    /**
     * Checks each word queued by collectAcross and collectDown and stops at the first unknown one,
     * leaving validWord null. Otherwise validWord ends as the last word checked. The list is
     * emptied either way.
     */
    public boolean validateWords() {
    	boolean result=true;
    	for (int i=0;i<pendingWords.size();i++) {
    		String word=pendingWords.get(i);
    		boolean check=true;
    		// A '*' follows a blank's letter. The collectors keep any text longer than one
    		// character, so a lone blank such as "E*" reaches here, becomes "E" and is not
    		// checked.
    		if (word.indexOf("*")>-1) {
    		   word=word.replace("*","");
    		   if (word.length()==1) check=false;
    		}
    		if (check) {
    			if (!Dictionary.isWord(word)) {
    				result=false;
    				validWord=null;
    				break;
    			}
    			validWord=word;
    		}
    	}
    	pendingWords.clear(); //remove pending words
    	return result;
    }

   /**
    * With the center cell empty, only an opening through the center is searched. Otherwise every
    * row of both layers is scanned for anchor moves, reusing one Move object throughout.
    */
   public void findMoves(Rack rack) {    	
    	pendingMoves.removeAllElements();
    	Move m=new Move();
    	if (grid[0][8][8]==0) squares[0][8].findCenterMove(m,rack); 
	    else for (int i=1;i<=15;i++) {
	    	   squares[0][i].findAnchorMoves(m,rack);
	     	   squares[1][i].findAnchorMoves(m,rack);
	         }
    }
    
    /**
     * Finds the full horizontal run through (row,col) in g and queues it when its text is longer
     * than one character; a blank adds two characters. Example: letters at cols 3..5 and col 4
     * make p back up to 2, then cols 3, 4 and 5 are read and the loop stops at empty col 6.
     */
    void collectAcross(int count,int row,int col,byte[][] g) {
    	// g is either grid[0] or grid[1]
    	StringBuffer buf=new StringBuffer();
        int p=col;
	    while (p>=0 && g[row][p]!=0) p--; //find start of word
		for (p=p+1;p<=15;p++) {
			//adjacent squares maybe empty
			byte letter=g[row][p];
			if (letter==0) {
				break;
			}
			buf.append(Dictionary.letterChar(letter));
		}
    	if (buf.length()>1) pendingWords.addElement(buf.toString());
    }

	public String getMoveText() {
		return moveText;
	}


	public String getValidWord() {
		return validWord;
	}

    /**
     * Tries move m without touching grid. It copies layer 0 into the static scratch
     * BoardController.grid and places the tiles there. Unless sliding is enabled, the move must
     * touch an existing letter; then every word formed is collected and validated. Returns false
     * on an occupied square, an unconnected move or any unknown word.
     */
    public boolean placeMove(Move m) {
    	//Checks partial moves for validity
	    boolean onGrid=false;
	    byte [][] g=BoardController.grid; //temp grid
	    for(int i=0;i<17;i++) {
	    	for(int j=0;j<17;j++) {
	    		g[i][j]=(byte)grid[0][i][j];
	    	}
	    }
	    // Drops words left from an earlier check.
	    pendingWords.setSize(0);
	    Position lastPos=new Position(0,0);
	    for (int i=0;i<m.getTiles().size();i++) { //place letters on board
	    	Tile tile=m.getTiles().get(i);
	    	Position p=tile.getPosition();
	    	int r=p.row;
	    	int c=p.col;
	        if(g[r][c]!=0) return false; //square taken
	    	if(!activity.isSlideEnabled) { //check to see if tile touches a tile on the board
	    		// The tile placed just before is not counted as a neighbour, because it is already
	    		// in g but is part of this move. The r!=1, r!=15, c!=1 and c!=15 tests keep the
	    		// look within cells 1..15.
	    		if (r!=1 && !(lastPos.col==c && lastPos.row==r-1) && g[r-1][c]!=0) onGrid=true;
	    		if (r!=15 && !(lastPos.col==c && lastPos.row==r+1) && g[r+1][c]!=0) onGrid=true;
	    		if (c!=1 && !(lastPos.col==c-1 && lastPos.row==r) && g[r][c-1]!=0) onGrid=true;
	    		if (c!=15 && !(lastPos.col==c+1 && lastPos.row==r) && g[r][c+1]!=0) onGrid=true;
	    	} else onGrid=true;
    		g[r][c]=(byte)(tile.getLetter());
    		lastPos=p;
	    }
	    if (!onGrid) return false; //move not connected to the board
	    Vector<Tile> t=m.tiles; //final tile positions
	    int n=t.size(); //new words formed by tiles in other direction
	    // One tile: collect both its row word and its column word.
	    if (n==1) { //single word in new direction
	    	Tile tile=t.elementAt(0);
	 	    collectAcross(1,(byte)tile.getPosition().row,(byte)tile.getPosition().col,g);
	 	    collectDown(1,(byte)tile.getPosition().row,(byte)tile.getPosition().col,g);
	    } else if (n>1) {
	    	Tile tile0=t.elementAt(0);
	    	Tile tile1=t.elementAt(1);
	    	// When the first two tiles share a column the move runs down. Each tile adds its cross
	    	// word across, and the main down word is queued once per tile, so it appears n times
	    	// in pendingWords.
	    	if (tile0.getPosition().col==tile1.getPosition().col) { //same column
	    	   for (int p=0;p<t.size();p++) {   			
	    			if (t.elementAt(p)!=null) {
	    				Tile tile=t.elementAt(p);
	    				collectAcross(n,tile.getPosition().row,tile.getPosition().col,g);
	    				collectDown(1,tile.getPosition().row,tile.getPosition().col,g);
	    			}
	    	   }
	    	} else for (int p=0;p<t.size();p++) {
	   			if (t.elementAt(p)!=null) {
	    			Tile tile=t.elementAt(p);
    				collectDown(n,tile.getPosition().row,tile.getPosition().col,g);
    				collectAcross(1,tile.getPosition().row,tile.getPosition().col,g);
		   		}
	    	}
	    }
		return validateWords();
    }


    /**
     * Same walk as collectAcross, but along column col of g.
     */
    void collectDown(int count,int row,int col,byte[][] g) {
	    StringBuffer buf=new StringBuffer();  	
	    int p=row;
	    while (p>=0 && g[p][col]!=0) p--; //find start of word
	    for (p=p+1;p<=15;p++) {
	    	byte letter=g[p][col];
   	        if (letter==0) { //if square is empty, then end word
	    		break;
	    	}    
	    	buf.append(Dictionary.letterChar(letter));		    		
	    } 	
	    if (buf.length()>1) pendingWords.addElement(buf.toString());
	}



    /**
     * Parses comma-separated "letter|row|col" entries with 0-based coordinates, so "C|7|7" goes to
     * grid[0][8][8] and grid[1][8][8]. The raw character code is stored. letterChar reads it
     * through its low five bits, so a lowercase letter also carries bit 32 and shows as a blank.
     */
    public void loadTiles(String newTiles) {
        //grid[type][row][col] index 0 and 16 for row and col are empty
	 try {
		    String [] tiles=newTiles.split(",");
		    for(int i=0;i<tiles.length;i++) {
		    	String []s=tiles[i].split("\\|");
			    int c=Integer.parseInt(s[2])+1;
		    	int r=Integer.parseInt(s[1])+1;
		    	grid[0][r][c]=grid[1][c][r]=(byte)(s[0].charAt(0));
		    }
		    // Anchors are updated only after every tile is placed, so each update sees the whole
		    // loaded board.
		    for(int i=0;i<tiles.length;i++) {
		    	String []s=tiles[i].split("\\|");
		    	updateAnchors(new Position(Integer.parseInt(s[1])+1,Integer.parseInt(s[2])+1));
		    }
	 } catch (ArrayIndexOutOfBoundsException e) {
		 MainActivity.logError(e);
	 }
    }
    
    /**
     * Same as loadTiles but for a list of "letter,row,col" strings; here any exception is logged.
     */
    public void loadTileList(Vector<String> tileList) {
        //grid[type][row][col] index 0 and 16 for row and col are empty
	 Object [] tiles=tileList.toArray();
	 try {
		    for(int i=0;i<tiles.length;i++) {
		    	String []s=tiles[i].toString().split(",");
		    	int r=Integer.parseInt(s[1].toString());
		    	int c=Integer.parseInt(s[2].toString());
		    	grid[0][r+1][c+1]=grid[1][c+1][r+1]=(byte)(s[0].charAt(0));
		    }
		    for(int i=0;i<tiles.length;i++) {
		    	String []s=tiles[i].toString().split(",");
		    	updateAnchors(new Position(Integer.parseInt(s[1])+1,Integer.parseInt(s[2])+1));
		    }
	 } catch (Exception e) {
		MainActivity.logError(e);
	 }
    }


    /**
     * Sets rows and columns 0 and 16 of both layers to n.
     */
    static void fillBorders(int[][][] g,int n) {
	    for (byte i=0;i<2;i++) {
	         for (byte j=0;j<17;j++) {
		         g[i][0][j]=g[i][16][j]=n;
		         g[i][j][0]=g[i][j][16]=n;
	         }
	    }	
    }


    static void fillGrid(int[][][] g,int n) {
	    for (int i=0;i<2;i++) for (int j=0;j<17;j++) java.util.Arrays.fill(g[i][j],n);
    }

    /**
     * Also zeroes BoardController.grid over the same 17x17 range, once per layer.
     */
    static void fillGrid(byte[][][] g,int n) {
	    for (int i=0;i<2;i++) { 	
	         for (int j=0;j<17;j++) {
		        for (int k=0;k<17;k++) {
		        	g[i][j][k]=(byte)n;   
		        	BoardController.grid[k][j]=0;
	            }
	         }
	    }
    }



    /**
     * Reads 15 strings of at least 15 characters each. '#' gives 4, '+' gives 2, '*' gives 3 and
     * any other character gives 1. Each value is written to layer 0 at [i+1][j+1] and transposed
     * into layer 1.
     */
    static void loadLayout(byte[][][] g, String [] vals) {
	    for (byte i=0;i<15;i++) {
 		   byte[] line=vals[i].getBytes(); 
		   int p=0;
	       for (byte j=0;j<15;j++) {
    	    int n;
     	    switch (line[p++]) {
     	      case '#' : n=4; break; /* center square */
     	      case '+' : n=2; break;
     	  	  case '*' : n=3; break;
     	 	  default  : n=1; break;
     		}
            g[1][j+1][i+1]=(byte)n;
            g[0][i+1][j+1]=(byte)n;
          }
	    }
	}

    /**
     * Asks the row Square of a filled cell for a mask on each side and stores each result in layer
     * 1 at [mask.index][p.row], the transposed cell. The column Square then does the same into
     * layer 0. mask.letter goes into anchors and the bitmask into tileScores.
     */
    void updateAnchors(Position p) {
    	/* building left rules and places anchors */
	    Mask mask=squares[0][p.row].maskFor(p.col,-1);
	    anchors[1][mask.index][p.row]=mask.letter;
	    tileScores[1][mask.index][p.row]=mask.mask;
	    /* building right rules and places anchors */
	    mask=squares[0][p.row].maskFor(p.col,1);
	    anchors[1][mask.index][p.row]=mask.letter;
	    tileScores[1][mask.index][p.row]=mask.mask;
 	    /* building rules before the tile in the other direction and places anchors */
		mask=squares[1][p.col].maskFor(p.row,-1);
		anchors[0][mask.index][p.col]=mask.letter;
		tileScores[0][mask.index][p.col]=mask.mask;
	    /* building rules after the tile in the other direction and places anchors */
	    mask=squares[1][p.col].maskFor(p.row,1);
	    anchors[0][mask.index][p.col]=mask.letter;
	    tileScores[0][mask.index][p.col]=mask.mask;
    		
    }
    
    
    /**
     * Prints the 15x15 playable area of layer 0, with empty cells as ". " and blanks as, for
     * example, "A* ".
     */
    public String toString() {
    	StringBuffer grid_buf=new StringBuffer();
        for (int i=1;i<16;i++) {
        	for (int j=1;j<16;j++) {
                if (grid[0][i][j]!=0) {
                    grid_buf.append(Dictionary.letterChar(grid[0][i][j])+" ");
                } else {
            		grid_buf.append(". ");
                }
            }
        	grid_buf.append("\n");
	    } 
    	return grid_buf.toString();
    }


    /**
     * Writes the tiles into both layers, refreshes anchors only after all are down, clears
     * pendingMoves and records the move text.
     */
    public void commitMove(Move m) {
	    moveText=null;
	    for (int i=0;i<m.getTiles().size();i++) { //place letters on board
	    	Tile tile=m.getTiles().get(i);
	        Position p=tile.getPosition();
	    	int letter=tile.getLetter();
	    	grid[0][p.row][p.col]=grid[1][p.col][p.row]=(byte)letter;
	    }
	    for (int i=0;i<m.getTiles().size();i++) { //update anchors
	    	Tile tile=m.getTiles().get(i);
	    	Position p=tile.getPosition();
	    	updateAnchors(p);
	    }

	    pendingMoves.removeAllElements();
	    moveText=m.formatMove("");
    }


    /**
     * tileScores gets -1 inside, every bit set so lettersOf would list all 26 letters, and 0 on
     * the border.
     */
    public void reset() { 
    	fillGrid(grid,0);
    	fillGrid(tileScores,-1);
    	fillBorders(tileScores,0);
    	fillGrid(anchors,0);
    	pendingMoves.setSize(0);
    	pendingWords.setSize(0);
    }

	public void clearMove() {
		moveText=null;
	}

}
