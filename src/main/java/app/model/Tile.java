/*
 * Holds one tile: its board row and column, its letter, the letter a blank stands for, and flags.
 * The five-argument constructor works out blank state from the character, while set and the
 * seven-argument constructor take every field as given.
 */
package app.model;

public class Tile {

    public int row;
    public int column;
    public char letter;
    public char originalLetter;
    public boolean vertical, locked, isBlank, found = false;
    public Tile(char ch, int col, int row, boolean locked, boolean vertical) {
        this.locked = locked;
        this.vertical = vertical;
        this.row = row;
        this.column = col;
        letter = ch;
        // A non-letter stays as letter and marks a blank with originalLetter unset; a lower-case
        // letter is a blank played as that letter, e.g. 'e' gives letter '*' and originalLetter
        // 'e'.
        if (!Character.isLetter(ch)) {
            isBlank = true;
        } else if (Character.isLowerCase(letter)) {
            originalLetter = letter;
            letter = '*';
            isBlank = true;
        } else {
            isBlank = false;
        }
    }
    
    /**
     * Overwrites every field in place; h becomes locked and v vertical.
     */
    public void set( char ch, int col, int row, boolean h, boolean v, char ol, boolean b ) {
    	this.locked = h;
    	this.vertical = v;
    	this.row = row;
        this.column = col;
        letter = ch;
        originalLetter = ol;
        if ( b == true ) {
        	isBlank = true;
        } else {
        	isBlank = false;
        }
    }
    
    public Tile(char ch, int col, int row, boolean h, boolean v, char ol, boolean b ) {
        this.locked = h;
        this.vertical = v;
        this.row = row;
        this.column = col;
        letter = ch;
        originalLetter = ol;
        if ( b == true ) {
        	isBlank = true;
        } else {
        	isBlank = false;
        }
    }

}
