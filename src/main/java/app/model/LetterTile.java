package app.model;

public class LetterTile {

    public int row;
    public int column;
    public char letter;
    public char originalLetter;
    public boolean vertical, horizontal, blank, found = false;
    /**
     * A non-letter is a blank and keeps its character. A lowercase letter is a blank shown as '*',
     * with the letter kept in originalLetter.
     */
    public LetterTile(char ch, int col, int row, boolean horizontal, boolean vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.row = row;
        this.column = col;
        letter = ch;
        if (!Character.isLetter(ch)) {
            blank = true;
        } else if (Character.isLowerCase(letter)) {
            originalLetter = letter;
            letter = '*';
            blank = true;
        } else {
            blank = false;
        }
    }
    
    /**
     * Unlike the first constructor, set and the next constructor take the blank flag as given and
     * never derive it from ch.
     */
    public void set( char ch, int col, int row, boolean h, boolean v, char ol, boolean b ) {
    	this.horizontal = h;
    	this.vertical = v;
    	this.row = row;
        this.column = col;
        letter = ch;
        originalLetter = ol;
        if ( b == true ) {
        	blank = true;
        } else {
        	blank = false;
        }
    }
    
    public LetterTile(char ch, int col, int row, boolean h, boolean v, char ol, boolean b ) {
        this.horizontal = h;
        this.vertical = v;
        this.row = row;
        this.column = col;
        letter = ch;
        originalLetter = ol;
        if ( b == true ) {
        	blank = true;
        } else {
        	blank = false;
        }
    }

}
