/*
 * Builds a panel listing how many tiles of each letter remain. The constructor picks a
 * comma-separated count list by language code (FR, IT, or any other code for the default list) and
 * parses it into letterCounts slots for A to Z plus a last slot for blanks. It then subtracts
 * every locked tile on the current board. buildBagView lays those 27 counts out in three columns
 * of nine rows; each row is a yellow tile showing the letter and its score beside the remaining
 * count.
 */
package app.ui;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Tile;
import app.model.BoardCell;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;
import com.garnera.playlive.GameBoardLiveActivity;

public class TileBagView {
    private MainActivity activity = null;
    /**
     * Slots 0 to 25 are A to Z and slot 26 is the blank. A count list with more than 27 entries
     * would overflow it.
     */
    private int[] letterCounts = new int[27];
    private String frenchCounts = "9,2,2,3,15,2,2,2,8,1,1,5,3,6,6,2,1,6,6,6,6,2,1,1,1,1,2";
    private String italianCounts = "14,3,6,3,11,3,2,2,12,0,0,5,5,5,15,3,1,6,6,6,5,3,0,0,0,2,2";
    private String englishCounts = "8,2,2,3,11,2,2,2,8,1,1,3,2,5,7,2,1,5,3,5,3,2,2,1,3,1,2";
    private String[] tileLetters;

    public TileBagView(MainActivity activity, String language) {
        this.activity = activity;
        // The language must not be null, since equalsIgnoreCase is called on it. Case is ignored,
        // so fr and FR both match.
        if (language.equalsIgnoreCase("FR")) {
            tileLetters = frenchCounts.split(",");
        } else if (language.equalsIgnoreCase("IT")) {
            tileLetters = italianCounts.split(",");
        }else {
            tileLetters = englishCounts.split(",");
        }
        for (int i = 0; i < tileLetters.length; i++) {
            letterCounts[i] = Integer.parseInt(tileLetters[i]);
        }
        // Runs after the totals are parsed, so placed tiles come off the per-language starting
        // numbers.
        subtractPlacedTiles();
    }

    /**
     * Takes every placed tile off the starting totals, over the full 15x15 board. Only tiles whose
     * locked flag is set are counted.
     */
    private void subtractPlacedTiles() {
        // A GameBoardLiveActivity reads the live board and any other activity reads the stored
        // tile layout. Either grid must be at least 15 by 15.
        BoardCell[][] cells = activity instanceof GameBoardLiveActivity ? activity.appStorage.getBoard().cells
                : activity.appStorage.getTileLayout().cells;
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 15; col++) {
                Tile tile = cells[row][col].getTile();
                if (tile != null && tile.locked) {
                    // Letters map by their char code, so 'A' (65) gives 0 and 'C' (67) gives 2.
                    int idx = tile.letter - 65;
                    // letters below 'A' are blanks, counted in the last slot
                    if (idx < 0) {
                        letterCounts[26]--;
                    } else {
                        letterCounts[idx]--;
                    }
                }
            }
        }
    }

    public LinearLayout buildBagView() {
        LinearLayout columnLayout = new LinearLayout(activity);
        columnLayout.setOrientation(LinearLayout.HORIZONTAL);
        columnLayout.setPadding(0, activity.scaleHeight(5), 0, 0);
        int tileIndex = 0;
        // Three columns of nine rows give exactly 27 rows, so tileIndex runs from 0 to 26 and the
        // break only guards that bound. The column is tileIndex / 9 and the row is tileIndex % 9,
        // so index 20 lands in column 2, row 2, as 'U'.
        for (int col = 0; col < 3; col++) {
            LinearLayout colLayout = new LinearLayout(activity);
            colLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams colParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only the first two columns get a right margin, so the last column has none.
            if (col != 2) {
                colParams.rightMargin = activity.scaleWidth(38);
            }
            for (int row = 0; row < 9; row++) {
                if (tileIndex > 26) break;
                LinearLayout rowLayout = new LinearLayout(activity);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = activity.scaleHeight(1);
                rowParams.bottomMargin = activity.scaleHeight(1);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                // The tile and the count beside it share these params, so both are the same scaled
                // 36 square.
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                        activity.scaleWidth(36), activity.scaleHeight(36));
                LinearLayout cell = new LinearLayout(activity);
                cell.setGravity(Gravity.CENTER);
                cell.setBackgroundColor(Color.rgb(255, 213, 51));
                cell.setOrientation(LinearLayout.HORIZONTAL);

                rowLayout.addView(cell, cellParams);
                TextView letterView = new TextView(activity);
                letterView.setTextColor(Color.BLACK);
                letterView.setTypeface(activity.appStorage.getFonts().regular);
                letterView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(17));
                LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                scoreParams.topMargin = activity.scaleWidth(6);
                scoreParams.leftMargin = activity.scaleWidth(1);
                TextView scoreView = new TextView(activity);
                scoreView.setTextColor(Color.BLACK);
                scoreView.setTypeface(activity.appStorage.getFonts().regular);
                scoreView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
                // For index 26 this is the character after 'Z', so the score fetched for it is not
                // shown and the tile shows * instead.
                char letter = (char) (tileIndex + 65);
                int score = activity.appStorage.getLetterSet().getLetterScore(letter);
                if (tileIndex != 26) {
                    letterView.setText(letter + "");
                    scoreView.setText(score + "");
                } else {
                    letterView.setText("*");
                }

                cell.addView(letterView);
                cell.addView(scoreView, scoreParams);
                TextView countView = new TextView(activity);
                countView.setGravity(Gravity.CENTER);
                countView.setTextColor(Color.rgb(154, 154, 154));
                countView.setText(letterCounts[tileIndex] + "");
                countView.setTypeface(activity.appStorage.getFonts().regular);
                // This second color call replaces the gray set above, so the resource color is
                // what shows.
                countView.setTextColor(activity.getResources().getColor(R.color.TILE_BAG_GRAY));
                countView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(20));
                rowLayout.addView(countView, cellParams);
                tileIndex++;
                colLayout.addView(rowLayout, rowParams);
            }
            columnLayout.addView(colLayout, colParams);
        }
        return columnLayout;
    }
}
