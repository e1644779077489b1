/*
 * Holds a letter code and its board position. The point value comes from Bag.pointValues at
 * construction, so the letter must be a valid index there. moveIndex starts at -1.
 */
package app.dictionary;

public class Tile {
	int letter;
	public byte value;
    Position position;
    public boolean placed=false;
    public boolean locked=false;
    public byte moveIndex=-1;
    
     protected Tile(Position p ,int l) {
        position=p;
        letter=l;
        value=Bag.pointValues[l];
    } 
  
    public int getLetter() {
    	return letter;
    }

    
    public Position getPosition() {
    	return position;
    }
    
	public String toString() {
		return position.toString()+" Letter "+letter+" TileValue "+value+" MoveIndex "+moveIndex;
	}
}
