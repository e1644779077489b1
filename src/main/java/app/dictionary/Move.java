/*
 * Holds a move as a vector of tiles plus an offset, keeping the given vector by reference.
 * formatMove writes each tile as letter|row|col followed by a comma and ends with "}", so one tile
 * A at (8,8) gives "A|8|8,}".
 */
package app.dictionary;

import java.util.Vector;

public class Move {
	public Vector<Tile> tiles;  
	public int offset;

  Move() {
	this(new Vector<Tile>(),0);
   }

    public Vector<Tile> getTiles() {
    	return tiles;
    }
    
    public String formatMove(String u) { //summarize move as letter|row|col list
	    String move="";
	    for (int i=0;i<tiles.size();i++) {
	    	Tile tile=tiles.get(i);
	        int letter=tile.getLetter();
	        Position p=tile.getPosition();
	    	move+=Dictionary.letterChar(letter)+"|"+p.row()+"|"+p.col()+",";
	    }
	    return move+"}";
	   }

    public void setTiles(Vector<Tile> t, int o) {
    	tiles=t;
    	offset=o;
    }


    public String toString() {
    	String output="{"+offset+":";
    	for (int i=0;i<tiles.size();i++) output+=(Tile)tiles.get(i)+", ";
    	return output+"}";
    }
  
    public Move(Vector<Tile> t, int o) {
	    tiles=t;
	    offset=o;
	   }

}
