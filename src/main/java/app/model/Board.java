/*
 * Keeps a 15 by 15 grid of bonus strings and a table of letter values, each parsed from a spec
 * string of pipe-separated entries with comma-separated fields. The constructor stores the layout
 * and bonus spec, using built-in defaults on null. applyLanguage then picks a letter spec and runs
 * both builders, so board and letterValues stay null, and the score lookups fail, until it has
 * run.
 */
package app.model;

import com.garnera.dranenix.MainActivity;

import java.util.Comparator;
import java.util.Vector;

public class Board {
	
	/**
	 * One value string per cell, copied from the matching bonusLayout entry; a cell whose layout
	 * character matches no code stays null.
	 */
	public String[][] board = null;
	/**
	 * Each row is one bonus entry in spec order: the code character at index 0 and its value at
	 * index 1.
	 */
	public String[][] bonusLayout = null;
	/**
	 * Indexed by letter offset, so row 0 holds A; each row is the letter and its value as text,
	 * parsed on every lookup.
	 */
	public String[][] letterValues = null;
	/**
	 * One code character per cell in row-major order, 15 per row, so it needs at least 225
	 * characters.
	 */
	public String  boardLetters = null;
	public String bonusSpec = null;
	public String letterSpec = null;
	MainActivity activity;
	


	
	public Board(MainActivity h, String _boardLetters, String _bonusSpec) {
		activity=h;
		if(_boardLetters==null){
			this.boardLetters="RWWLWWWRWWWLWWRWWPWWWLWLWWWPWWWPWWWBWWWBWWWPWLWWWPWWWWWPWWWLWWWPWWWWWWWPWWWWWBWWWLWLWWWBWWWLWWWLWWWLWWWLWRWWWWWWPWWWWWWRWLWWWLWWWLWWWLWWWBWWWLWLWWWBWWWWWPWWWWWWWPWWWLWWWPWWWWWPWWWLWPWWWBWWWBWWWPWWWPWWWLWLWWWPWWRWWLWWWRWWWLWWR";

		}else{
			this.boardLetters=new String(_boardLetters);
		}
		if(_bonusSpec==null)
		{
			this.bonusSpec="P,2W|L,2L|B,3L|R,3W|G,4W|W, ";

		}
		else{
			this.bonusSpec=new String(_bonusSpec);
		}
		
		
		
		
	}

	
	  /**
	   * True when each tile has the same row as the one before it, so every tile shares one row;
	   * an empty or one-tile vector gives true because the loop never runs.
	   */
	  public boolean isVertical(Vector<Tile> state) {

	        boolean sameRow = true;

	        for(int i = 1; i < state.size(); i++) {
	            // While its good, compare
	            Tile a = state.elementAt(i-1);
	            Tile b = state.elementAt(i);
	            if( a.row != b.row ) {
	                sameRow = false;
	                break;
	            }
	        }

	        return sameRow;
	    }

	    public boolean isHorizontal(Vector<Tile> state) {

	        boolean sameRow = true;

	        for(int i = 1; i < state.size(); i++) {
	            // While its good, compare
	            Tile a = state.elementAt(i-1);
	            Tile b = state.elementAt(i);
	            if( a.column != b.column) {
	                sameRow = false;
	                break;
	            }
	        }

	        return sameRow;
	    }

	    /**
	     * '*' goes to row 26, which is "a,0" in all three specs, and other characters index by
	     * their offset from 'A'; 'C' gives row 2, "C,4", so 4.
	     */
	    public int getLetterScore(char c) {
	            if( c == '*') {
	                c = 26;
	            } else {
	                c = (char) (c - 'A');
	            }
	           
	        	return Integer.parseInt(letterValues[c][1]);

	    	
	    }


			public int getTileValue(LetterTile c) {
				int value=0;	
				char letter;
			    if( c.letter == '*') {
			    	letter=26;
			    } else {
			    	letter= (char) (c.letter - 'A');
			    }
			    value=Integer.parseInt(letterValues[letter][1]);
		    	return value;
			}

			public int getTileValue(TileView tv){
				int value = 0;
				char letter;
				if(tv.letter=='*'){
					letter = 26;
				}else{
					letter = (char) (tv.letter - 'A');
				}
				value = Integer.parseInt(letterValues[letter][1]);
				return value;
			}

			public int getTileValue(com.garnera.playlive.TileView tv){
				char letter;
				if(tv.letter=='*'){
					letter = 26;
				}else{
					letter = (char) (tv.letter - 'A');
				}
				return Integer.parseInt(letterValues[letter][1]);
			}

	    public void buildBoard(){
	    			int i,j;
	    			
	    			
	    			String[] parts = bonusSpec.split("\\|");
	    			bonusLayout= new String[parts.length][2]; 
	    			
	    			
	    			for(i=0;i<parts.length; i++){
	    				String[] bonus = parts[i].split(",");
	    				
	    				for(j=0;j<bonus.length;j++){
	    					
	    					bonusLayout[i][j]=bonus[j];
	    					
	    				}
	    			}
	    			
	    			board = new String[15][15];
	    			
	    			for(i=0; i<15;i++){
	    				for(j=0;j<15;j++){
	    					char ch;
	    					// Row i, column j reads index i*15+j; row 1, column 2 reads character
	    					// 17.
	    					ch=boardLetters.charAt(i*15+j);
	    					for(int k=0; k<parts.length;k++){
	    						
	    							if(ch==bonusLayout[k][0].charAt(0)){
	    								// A blank value, as the default W entry has, is stored as
	    								// "1L".
	    								if(bonusLayout[k][1].charAt(0)==' '){
	    									board[i][j]="1L";
	    								}
	    								else{
		    								board[i][j]=bonusLayout[k][1];
	    								}
	    							
	    								break;
	    							}
	    						
	    					}
	    					
	    					
	    				}
	    			}
	    			
	    			
	    			}
	    	
	    	
	    	
	    
	
	    public void buildLetterValues(){
			int i,j;
			
	         
			String[] parts = letterSpec.split("\\|");

			letterValues = new String[parts.length][2]; 
			
			
			for(i=0;i<parts.length; i++){
				String[] letters = parts[i].split(",");
				
				for(j=0;j<letters.length;j++){
					letterValues[i][j]=letters[j];
					
				}
			}
			

	      	
			
	    }

	public void applyLanguage(String language )
		{

	    	// Matched ignoring case; any code other than IT or FR takes the last spec, and a null
	    	// language throws a NullPointerException.
	    	if(language.equalsIgnoreCase("IT")){
	    		letterSpec="A,1|B,4|C,4|D,2|E,1|F,5|G,2|H,5|I,1|J,10|K,6|L,1|M,4|N,1|O,1|P,4|Q,12|R,1|S,1|T,2|U,1|V,5|W,5|X,10|Y,5|Z,12|a,0|b,0|c,0|d,0|e,0|f,0|g,0|h,0|i,0|j,0|k,0|l,0|m,0|n,0|o,0|p,0|q,0|r,0|s,0|t,0|u,0|v,0|w,0|x,0|y,0|z,0";
	    	}
	    	else if(language.equalsIgnoreCase("FR")){
	    		letterSpec="A,1|B,4|C,4|D,2|E,1|F,5|G,2|H,5|I,1|J,10|K,12|L,1|M,2|N,1|O,1|P,3|Q,8|R,1|S,1|T,1|U,1|V,5|W,12|X,12|Y,12|Z,12|a,0|b,0|c,0|d,0|e,0|f,0|g,0|h,0|i,0|j,0|k,0|l,0|m,0|n,0|o,0|p,0|q,0|r,0|s,0|t,0|u,0|v,0|w,0|x,0|y,0|z,0";


	    	}else{
	    		letterSpec="A,1|B,4|C,4|D,2|E,1|F,5|G,2|H,5|I,1|J,8|K,6|L,1|M,4|N,1|O,1|P,4|Q,12|R,1|S,1|T,2|U,1|V,5|W,5|X,8|Y,5|Z,12|a,0|b,0|c,0|d,0|e,0|f,0|g,0|h,0|i,0|j,0|k,0|l,0|m,0|n,0|o,0|p,0|q,0|r,0|s,0|t,0|u,0|v,0|w,0|x,0|y,0|z,0";

	    	}
	    	
	    	// Both builders reparse their specs from scratch, so a second applyLanguage call
	    	// replaces board and letterValues.
	    	buildBoard();
			buildLetterValues();

	    }
	/**
	 * Sorts tiles by ascending row; being an inner class, it is created through a Board instance.
	 */
	public class RowOrder implements Comparator<Tile> {

		public int compare(Tile arg0, Tile arg1) {

			Integer o1 = new Integer(arg0.row);
			Integer o2 = new Integer(arg1.row);
			return o1.compareTo(o2);
		}
	}
	public class ColumnOrder implements Comparator<Tile> {

		public int compare(Tile arg0, Tile arg1) {

			Integer o1 = new Integer(arg0.column);
			Integer o2 = new Integer(arg1.column);
			return o1.compareTo(o2);
		}
	}


	
}
