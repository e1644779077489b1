/*
 * Holds the board's drawing state: tile-colour bitmaps decoded once at construction, screen
 * rectangles for the 15x15 cells and 8 rack slots, and the grid of placed TileViews. The
 * constructor loads the bitmaps, layoutRects rebuilds the rectangles from the BoardCell bounds
 * once cells is filled, and getBitmap looks bitmaps up by colour. release recycles the bitmaps and
 * nulls every array, after which the object cannot be used again.
 */
package app.callback;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.garnera.dranenix.MainActivity;

import app.codec2.GameSettings;
import app.model.BoardCell;

public class BoardView {
    public Bitmap[] bitmaps;
    public Rect[][] cellRects; // 15x15
    public Rect[] rackRects; // 8
    public com.garnera.playlive.TileView rack[]; // 15
    public com.garnera.playlive.TileView tiles[][]; // 15x15
    public BoardCell cells[][]; // 15x15
    private GameSettings.TileColor[] tileKinds;
    private MainActivity activity = null;

    public BoardView(MainActivity activity) {
        this.activity = activity;
        cellRects = new Rect[15][15];
        cells = new BoardCell[15][15];
        rackRects = new Rect[8];
        tiles = new com.garnera.playlive.TileView[15][15];
        rack = new com.garnera.playlive.TileView[15];
        bitmaps = new Bitmap[5];
        tileKinds = GameSettings.TileColor.values();
        Resources res = activity.getResources();
        // create tiles and tokens
        for (int index = 0; index < tileKinds.length; index++) {
            // Each bitmap is stored at its TileColor's ordinal, which is what lets getBitmap index
            // straight by resource.ordinal().
            bitmaps[index] = BitmapFactory.decodeResource(res, tileKinds[index].getDrawableId());
        }
    }

    public void layoutRects(int offsetX) {
        int x, y;
        for (int row = 0; row < 15; ++row) {
            for (int col = 0; col < 15; ++col) {
                // Every entry of cells must already be set, or this dereference throws; tiles is
                // cleared here, so placed tile views must be added again after a relayout.
                cellRects[row][col] = new Rect(cells[row][col].left, cells[row][col].top, cells[row][col].right, cells[row][col].bottom);
                tiles[row][col] = null;
            }
        }
        // rack
        x = offsetX + activity.scaleWidth(1);
        y = activity.scaleWidth(1);
        for (int index = 0; index < 8; index++) {
            // The slot's top is y but its bottom edge is the absolute value tileSpacing.
            rackRects[index] = new Rect(x, y, x + GameSettings.tileSpacing, GameSettings.tileSpacing);
            // offsetX serves both as the rack's left margin and as the gap between slots: with
            // offsetX 4, scaleWidth(1) of 2 and tileSpacing 40, slots start at x 6, 50 and 94.
            x += GameSettings.tileSpacing + offsetX;
        }
    }

    public void release() {
        try {
            int i = 0;
            for (i = 0; i < tileKinds.length; i++) {
                if (bitmaps[i] != null) {
                    // Recycling frees the pixel memory, and nulling the slot makes a second
                    // release skip it.
                    bitmaps[i].recycle();
                    bitmaps[i] = null;
                }
            }
            cellRects = null;
            cells = null;
            rackRects = null;
            tiles = null;
            rack = null;
        } catch (Exception e) {
            // A failure part way through is only logged, so some fields may still be set
            // afterwards.
            MainActivity.logError(e);
        }
    }

    public Bitmap getBitmap(GameSettings.TileColor resource) {
        return bitmaps[resource.ordinal()];
    }
}
