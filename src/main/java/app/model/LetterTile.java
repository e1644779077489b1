/*
 * Draws one square game tile of a given pixel size: a gray tile face, the letter in the upper part
 * and its point value at the lower right. The value is looked up once, at construction, from the
 * app's letter set. Clicks are passed to an optional TileClickListener along with the tile itself.
 */
package app.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.view.View;

import com.garnera.dranenix.MainActivity;

import app.codec2.GameSettings;

public class LetterTile extends View {

	private MainActivity activity = null;
	private final Paint paint = new Paint();
	private int points = 0;
	private int size = 0;
	public char letter;
	public boolean blank;
	public boolean enabled = true;
	private final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
            Paint.FILTER_BITMAP_FLAG);
  
	public interface TileClickListener {
		public void onTileClicked(LetterTile tile);
	}

	public LetterTile(MainActivity activity, char letter, int size, final TileClickListener listener) {
		super(activity);
		this.activity = activity;
		this.size = size;
		this.letter = letter;
		// A space tile gets no lookup and keeps 0 points, so onDraw shows no number on it.
		if (letter != ' ') {
			this.points = activity.appStorage.getLetterSet().getTileValue(this);
		}
		// Any non-letter, such as a space or '?', is treated as blank and drawn with its own
		// offsets.
		if (!Character.isLetter(this.letter)) {
			this.blank = true;
		}
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		setClickable(true);
		setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		        if (listener != null) {
					listener.onTileClicked(LetterTile.this);
				}
		    }
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
        Rect r = new Rect(0, 0, this.size, this.size);
        canvas.setDrawFilter(drawFilter);
        // The face comes from the tile layout if one is set, else from the board; with neither,
        // only the text is drawn.
        if (this.activity.appStorage != null) {
	        if (this.activity.appStorage.getTileLayout() != null) {
	        	canvas.drawBitmap(this.activity.appStorage.getTileLayout().getBitmap(GameSettings.TileColor.TILE_GRAY), null, r, paint);
	        } else if (this.activity.appStorage.getBoard() != null) {
	        	// The live board sets no tile layout; its own geometry holds the tile face.
	        	canvas.drawBitmap(this.activity.appStorage.getBoard().getBitmap(GameSettings.TileColor.TILE_GRAY), null, r, paint);
	        }
        }
        paint.setARGB(255, 0, 0, 0);
        // Text scales with the tile: at size 50 the letter is 33 px and the value 16 px.
        float textSize = 3 + (0.6f * this.size);
        paint.setTextSize(textSize);
        String word = Character.toString(this.letter);
        word = word.toUpperCase();
        Rect bounds = new Rect();
        paint.getTextBounds(word, 0, 1, bounds);
        double f = this.blank ? 2.0 : 2.25;
        // X is a fixed fraction of the width minus half the glyph width. At size 50 that fraction
        // gives 18.75 px for a letter and about 23.26 px for a blank, and the baseline sits at
        // about 35.3 or 36.8 px.
        float displayText2 = (float) ((f * r.right / (this.blank ? 4.3 : 6.0)) - bounds.width() / 2);
        canvas.drawText(word, displayText2, (float) ((this.blank ? 2.21 : 2.12) * r.bottom / 3.0),
                paint);
        float displayPoints;
        if (points > 0) {
	        textSize = 1 + (0.3f * this.size);
	        paint.setTextSize(textSize);
	        word = Integer.toString(this.points);
	        bounds = new Rect();
	        // Only the first digit is measured, so a two-digit value is shifted by half of one
	        // digit's width.
	        paint.getTextBounds(word, 0, 1, bounds);
	        // Two-digit values start further left than single digits so they fit: 3.5/7 of the
	        // width, 25 px at size 50, against 4.5/7, about 32 px. Both use a baseline at 90% of
	        // the height.
	        if (points > 9) {
	        	displayPoints = (float) ((3.5 * r.right / 7.0) + bounds.width() / 2);
		        canvas.drawText(word,
		        		displayPoints,
						(float) (4.5 * r.bottom / 5.0), paint);
	        } else {
	        	displayPoints = (float) ((4.5 * r.right / 7.0) + bounds.width() / 2);
		        canvas.drawText(word,
		        		displayPoints,
						(float) (4.5 * r.bottom / 5.0), paint);
	        }
        }
    }
}
