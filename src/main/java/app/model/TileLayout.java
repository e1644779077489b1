/*
 * Holds the pixel geometry and tile bitmaps for a 15 by 15 board and a row of rack slots. The
 * constructor decodes one bitmap per GameSettings.TileColor in enum order, which lets getBitmap
 * index by ordinal. layoutRects copies each BoardCell's bounds into cellRects, clears placed tiles
 * and lays out rack slots from left to right. release recycles the bitmaps and nulls the arrays,
 * after which layoutRects would fail.
 */
package app.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import app.codec2.GameSettings;

import com.garnera.dranenix.MainActivity;

public class TileLayout {

	private MainActivity activity;
	public Rect[][] cellRects = new Rect[15][15];
	public BoardCell[][] cells = new BoardCell[15][15];
	public Rect[] rackRects = new Rect[8];
	public TileView[][] tiles = new TileView[15][15];
	public TileView[] rackTiles = new TileView[15];
	private GameSettings.TileColor[] tileTypes;
	public Bitmap[] bitmaps = new Bitmap[5];
	
	public TileLayout(MainActivity act) {
		activity = act;
		tileTypes = GameSettings.TileColor.values();
		Resources resources = activity.getResources();
		for (int i = 0; i < tileTypes.length; ++i) {
			bitmaps[i] = BitmapFactory.decodeResource(resources, tileTypes[i].getDrawableId());
		}
	}

	/**
	 * Requires cells to be filled beforehand, since every BoardCell is read. All rack slots share
	 * top scaleWidth(1) and bottom tileSpacing; for example, padding 4, tileSpacing 40 and
	 * scaleWidth(1) of 2 place slot 0 from x 6 to 46 and start slot 1 at 50.
	 */
	public void layoutRects(int padding) {
		int left, top, right, bottom;
		bottom = GameSettings.tileSpacing;
		for (int i = 0; i < 15; ++i) {
			for (int j = 0; j < 15; ++j) {
				BoardCell cell = cells[i][j];
				cellRects[i][j] = new Rect(cell.left, cell.top, cell.right, cell.bottom);
				tiles[i][j] = null;
			}
		}
		int x = activity.scaleWidth(1) + padding;
		top = activity.scaleWidth(1);
		for (int i = 0; i < 8; ++i) {
			left = x;
			right = (x + GameSettings.tileSpacing);
			rackRects[i] = new Rect(left, top, right, bottom); 
			x += GameSettings.tileSpacing + padding;
		}
	}
	
	public void release() {
	  try{
		for (int i = 0; i < tileTypes.length; ++i) {
			Bitmap bitmap = bitmaps[i];
			if(bitmap != null) {
			  bitmap.recycle();
			  bitmaps[i] = null;
			}
		}
		cellRects = null;
		cells = null;
		rackRects = null;
		tiles = null;
		rackTiles = null;
	  } catch (Exception ex) { MainActivity.logError(ex); }
	}
	
	public Bitmap getBitmap(GameSettings.TileColor tileColor) {
		return bitmaps[tileColor.ordinal()];
	}
	
}
