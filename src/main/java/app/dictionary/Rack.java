/*
 * Tracks a player's rack as per-letter counts from TileHolder, with 1..26 for letters and 27 for
 * blanks. Tiles move between the rack and a Bag that is static and so shared by every Rack. Rack
 * letters come lowercase, with '*' for a blank. Played and board letters come uppercase, and a
 * lowercase one marks a blank because 'c'-'A'+1 is 35, which has bit 32 set. drawn records only
 * the tiles added by the latest draw.
 */
package app.dictionary;

import java.util.Vector;

public class Rack extends TileHolder {
        Vector<Object> drawn=new Vector<Object>(8);
        static Bag bag;
        
        /**
         * Draws until the rack holds 8 tiles or the bag is empty.
         */
        void refill() {
           drawn.removeAllElements();
           int n=tileCount();
           while (bag.remaining()>0 && n<8) {
                int draw=bag.draw();
	        	drawn.addElement(new Integer(draw));
	            counts[draw]++; //tile count array
                n++;
            }
        }
        
        /**
         * Draws exactly n tiles without checking the bag; playLetters caps n at the bag's count.
         */
        void drawTiles(int n) {
            drawn.removeAllElements();
        	while (n>0) {
        		int draw=bag.draw();
	        	drawn.addElement(new Integer(draw));
	            counts[draw]++; //tile count array
	        	n--;
	        }
	    }
	

		/**
		 * Tiles in rl are taken from the bag only while it still has tiles. Board letters in bl
		 * are removed from the bag counts only when from is true.
		 */
		void initFrom(String rl,String bl,boolean from) {
		//bag=start from full or partial bag
        drawn.removeAllElements();
        for (int i=0;i<rl.length();i++) {
			if(bag.remaining()>0) {
	    		int ch=rl.charAt(i); //letter or *
	        	int x=ch=='*' ? 27 : ch-'a'+1; 
	        	bag.removeLetter(x); //remove tile from bag
	        	drawn.addElement(new Integer(x));
	            counts[x]++;
			}
        }
        if (!bl.equalsIgnoreCase("") && from==true) {
          for (char ch:bl.toCharArray()) { //remove tiles on board from bag
            int x=ch-'A'+1;
            if((x & 32)!=0) bag.counts[27]--;
	        else  bag.counts[x]--;
	      }
        }
    }

	public int pointValue() {  
		int total=0;
        for (char ch :
        		super.letters()) {
            int x=ch-'a'+1;
            total+=bag.pointOf(x);
	    }
		return total;
	}

	public int scoreOf(String text) { // Dictionary word
		int total=0;
		text=text.toLowerCase().replace("*","?");
        for (char ch:text.toCharArray()) {
            int x=ch-'a'+1;
            total+=bag.pointOf(x);
	    }
		return total;
	}
	
	public int remaining() {
	   return bag.remaining();
	}
	
	public Rack(Bag b) {
	    bag=b;
	    refill();
	} 
	
	public Rack(Bag b, String rl, String bl, boolean from) {
		bag = b;
    	initFrom(rl,bl,from);
	}

	/**
	 * Falls back to a blank when the letter is missing and returns it with bit 32 set, so 5
	 * becomes 37. Returns 0 when neither is held.
	 */
	int takeTile(int letter) { //called from place tile
		if (counts[letter]>0) {
			counts[letter]--; //remove from counts
			return letter;
		} else if (counts[27]>0) {
			counts[27]--; //remove from counts
			return letter | 32; 
        } else return 0;
	}

	void putBack(int tile) {
		if((tile & 32)!=0) counts[27]++; //Blank
		else counts[tile]++;
	}

	/**
	 * When the bag holds fewer than 8 tiles, returns the input unchanged. The given tiles go back
	 * into the bag only after refill, so they cannot be drawn straight back.
	 */
	public String exchange(String tclist) { //removes tile(s) and replace
		if(bag.remaining()<8) return tclist;

		char[] temps=tclist.toCharArray();
		int limit;
		for(int i=0,n=limit=temps.length;i<n;i++) {
			int letter=(temps[i]-'A'+1);
		   	if ((letter & 32)!=0) counts[27]--; //remove tiles from counts
			else counts[letter]--; 
		}
		refill();
		for (int j = 0; j < limit; j++) {
			int letter = temps[j] - 'A' + 1;
			if ((letter & 32) != 0)
				bag.counts[27]++; //add tiles to bag counts
			else
				bag.counts[letter]++;
		}
		return toString();
	}

      /**
       * n starts as the bag's count and is capped at the number of letters played, so the rack
       * gets as many new tiles as were played while the bag lasts.
       */
      public String playLetters(String ml) { //remove tile from rack
   	  int n=remaining();
      for (char ch:ml.toCharArray()) {
	   	   int letter=(ch-'A'+1);
	   	   if ((letter & 32)!=0) counts[27]--; //remove tiles from counts
		   else counts[letter]--; 
	    }	     
      if(n>0) {
		  n=n>=ml.length()?ml.length():n;
          drawTiles(n);
	  }
	  return toString();
    }

    /**
     * Letters above 26 are counted as blanks.
     */
    public void returnTiles(Move m) {
		for (int i=0;i<m.getTiles().size();i++) {
             int letter=m.getTiles().get(i).getLetter();
        	 if (letter>26) counts[27]--; //remove from counts
			 else counts[letter]--;
		}
		refill();
	}


	public String toString() {
		return super.toString();
	}

	
}
