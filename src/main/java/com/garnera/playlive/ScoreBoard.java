/*
 * Holds the scoring tables for a 15 by 15 board: a bonus code for each cell and a point value for
 * each letter, both parsed from compact text specs. The constructor only stores the layout and
 * bonus specs, using built-in defaults when either is null. setLanguage must run before any score
 * lookup, since it chooses the letter-value spec and then builds both tables. The remaining
 * helpers compare Tile values and heights.
 */
package com.garnera.playlive;

import app.callback.Tile;

import com.garnera.dranenix.MainActivity;

import java.lang.reflect.Array;
import java.util.Comparator;
import java.util.Vector;

public class ScoreBoard {
   private MainActivity activity;
   public String[][] board = null;
   public String[][] bonusMap = null;
   public String[][] letterScores = null;
   public String boardLayout = null;
   public String bonusSpec = null;
   public String letterValueSpec = null;

   public ScoreBoard(MainActivity mainAct, String layout, String bonus) {
      this.activity = mainAct;
      if (layout == null) {
         this.boardLayout = "RWWLWWWRWWWLWWRWWPWWWLWLWWWPWWWPWWWBWWWBWWWPWLWWWPWWWWWPWWWLWWWPWWWWWWWPWWWWWBWWWLWLWWWBWWWLWWWLWWWLWWWLWRWWWWWWPWWWWWWRWLWWWLWWWLWWWLWWWBWWWLWLWWWBWWWWWPWWWWWWWPWWWLWWWPWWWWWPWWWLWPWWWBWWWBWWWPWWWPWWWLWLWWWPWWRWWLWWWRWWWLWWR";
      } else {
         this.boardLayout = new String(layout);
      }

      if (bonus == null) {
         this.bonusSpec = "P,2W|L,2L|B,3L|R,3W|G,4W|W, ";
      } else {
         this.bonusSpec = new String(bonus);
      }

   }

   /**
    * An empty or one-tile vector gives true, since only neighbouring pairs are compared;
    * allSameValue works the same way on value.
    */
   public boolean allSameHeight(Vector<Tile> arr) {
      boolean result = true;

      for(int i = 1; i < arr.size(); ++i) {
         Tile tile1 = arr.elementAt(i - 1);
         Tile tile2 = arr.elementAt(i);
         if (tile1.height != tile2.height) {
            result = false;
            break;
         }
      }

      return result;
   }

   public boolean allSameValue(Vector<Tile> arr) {
      boolean result = true;

      for(int i = 1; i < arr.size(); ++i) {
         Tile tile1 = arr.elementAt(i - 1);
         Tile tile2 = arr.elementAt(i);
         if (tile1.value != tile2.value) {
            result = false;
            break;
         }
      }

      return result;
   }

   // The blank tile '*' is stored in row 26, letters A-Z in rows 0-25
   public int letterScore(char letter) {
      // Example: 'C' gives 67 - 65 = 2, and row 2 is {"C","4"}, so the score is 4. Row 26 is the
      // "a,0" entry in each spec that setLanguage sets, so a blank scores 0.
      String val = this.letterScores[letter == '*' ? 26 : letter - 65][1];
      int ival = Integer.parseInt(val);
      return ival;
   }

   public int tileScore(Target slot) {
      String val = this.letterScores[slot.letter == '*' ? 26 : slot.letter - 65][1];
      int ival = Integer.parseInt(val);
      return ival;
   }

   public int pieceScore(TileView piece) {
      String val = this.letterScores[piece.letter == '*' ? 26 : piece.letter - 65][1];
      int ival = Integer.parseInt(val);
      return ival;
   }

   /**
    * Each "code,value" entry becomes one row; for example, "R,3W" gives {"R","3W"}. The space in
    * "W, " keeps split from dropping the value, which would otherwise leave the row's second
    * element null.
    */
   public void buildBonusMap() {
      String[] arr1 = this.bonusSpec.split("\\|");
      this.bonusMap = (String[][])Array.newInstance(String.class, new int[]{arr1.length, 2});

      int nk;
      for(nk = 0; nk < arr1.length; ++nk) {
         String[] arr2 = arr1[nk].split(",");

         for(int i = 0; i < arr2.length; ++i) {
            this.bonusMap[nk][i] = arr2[i];
         }
      }

      // Cell (row, col) reads layout character row*15+col, so the layout needs at least 225
      // characters; (1, 2) reads index 17. The first matching code wins, a space value becomes
      // "1L", and a character that matches no code leaves the cell null.
      this.board = (String[][])Array.newInstance(String.class, new int[]{15, 15});

      for(nk = 0; nk < 15; ++nk) {
         for(int i = 0; i < 15; ++i) {
            int k = nk * 15 + i;
            char lc = this.boardLayout.charAt(k);

            for(int j = 0; j < arr1.length; ++j) {
               if (lc == this.bonusMap[j][0].charAt(0)) {
                  if (this.bonusMap[j][1].charAt(0) == ' ') {
                     this.board[nk][i] = "1L";
                  } else {
                     this.board[nk][i] = this.bonusMap[j][1];
                  }
                  break;
               }
            }
         }
      }

   }

   public void buildLetterScores() {
      // Rows keep spec order, so A-Z land in rows 0-25, as letterScore's index arithmetic expects.
      String[] arr1 = this.letterValueSpec.split("\\|");
      this.letterScores = (String[][])Array.newInstance(String.class, new int[]{arr1.length, 2});

      for(int nk = 0; nk < arr1.length; ++nk) {
         String[] arr2 = arr1[nk].split(",");

         for(int i = 0; i < arr2.length; ++i) {
            this.letterScores[nk][i] = arr2[i];
         }
      }

   }

   /**
    * Any code other than IT or FR, ignoring case, gets the default table; calling again rebuilds
    * both tables from the current specs.
    */
   public void setLanguage(String lang) {
      if (lang.equalsIgnoreCase("IT")) {
         this.letterValueSpec = "A,1|B,4|C,4|D,2|E,1|F,5|G,2|H,5|I,1|J,10|K,6|L,1|M,4|N,1|O,1|P,4|Q,12|R,1|S,1|T,2|U,1|V,5|W,5|X,10|Y,5|Z,12|a,0|b,0|c,0|d,0|e,0|f,0|g,0|h,0|i,0|j,0|k,0|l,0|m,0|n,0|o,0|p,0|q,0|r,0|s,0|t,0|u,0|v,0|w,0|x,0|y,0|z,0";
      } else if (lang.equalsIgnoreCase("FR")) {
         this.letterValueSpec = "A,1|B,4|C,4|D,2|E,1|F,5|G,2|H,5|I,1|J,10|K,12|L,1|M,2|N,1|O,1|P,3|Q,8|R,1|S,1|T,1|U,1|V,5|W,12|X,12|Y,12|Z,12|a,0|b,0|c,0|d,0|e,0|f,0|g,0|h,0|i,0|j,0|k,0|l,0|m,0|n,0|o,0|p,0|q,0|r,0|s,0|t,0|u,0|v,0|w,0|x,0|y,0|z,0";
      } else {
         this.letterValueSpec = "A,1|B,4|C,4|D,2|E,1|F,5|G,2|H,5|I,1|J,8|K,6|L,1|M,4|N,1|O,1|P,4|Q,12|R,1|S,1|T,2|U,1|V,5|W,5|X,8|Y,5|Z,12|a,0|b,0|c,0|d,0|e,0|f,0|g,0|h,0|i,0|j,0|k,0|l,0|m,0|n,0|o,0|p,0|q,0|r,0|s,0|t,0|u,0|v,0|w,0|x,0|y,0|z,0";
      }

      this.buildBonusMap();
      this.buildLetterScores();
   }

   /**
    * Both comparators sort ascending, this one by value and RankComparator by height.
    */
   public class ScoreComparator implements Comparator<Tile> {
      @Override
      public int compare(Tile arg0, Tile arg1) {
         return (new Integer(arg0.value)).compareTo(new Integer(arg1.value));
      }
   }

   public class RankComparator implements Comparator<Tile> {
      @Override
      public int compare(Tile arg0, Tile arg1) {
         return (new Integer(arg0.height)).compareTo(new Integer(arg1.height));
      }
   }
}
