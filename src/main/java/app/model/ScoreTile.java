package app.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.garnera.dranenix.GameBoardActivity;
import com.garnera.dranenix.MainActivity;
import com.garnera.playlive.GameBoardLiveActivity;

/**
 * Score bubble shown over the board. The boards keep a pool of these and take a free one
 * (attached false) for each score they show. The bubble is drawn once into bitmap and then
 * blitted; it is centred on the top-right corner of the board cell given to setPosition.
 */
public class ScoreTile extends View {

	private MainActivity activity = null;
	private Paint paint = new Paint();
	private String score = "0";
	private int cellX = 0, cellY = 0;

	/** True while the bubble is in a board layout; the boards set and clear it. */
	public boolean attached = false;
	/** 0: the bubble sits at its board position; 1: it was moved with the board by offsetBy (a layout puts it back on its cell). */
	public int state = 0;
	/** True while there is a score to show. */
	public boolean shown = false;
	/** The rendered bubble, null until drawn or after clear/release. */
	public Bitmap bitmap = null;
	/** The layout the bubble is shown in, null while it is not in one. */
	public View scoreView = null;

	public ScoreTile(MainActivity activity) {
		super(activity);
		this.activity = activity;
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setTextSize(activity.scaleWidthFloat(11));
	}

	public void setScore(int value) {
		score = String.valueOf(value);
		shown = value != 0;
		release();
		requestLayout();
		invalidate();
	}

	public String getScore() {
		return score;
	}

	/**
	 * The board cell the score belongs to, as the board's cell arrays index it ([x][y]).
	 */
	public void setPosition(int x, int y) {
		cellX = x;
		cellY = y;
		state = 0;
		requestLayout();
	}

	/**
	 * Moves the bubble with the board; each unit is two pixels, as for the tiles.
	 */
	public void offsetBy(int dx, int dy) {
		offsetLeftAndRight(dx * 2);
		offsetTopAndBottom(dy * 2);
		state = 1;
	}

	/**
	 * Lays the bubble out again; at its board position, the zoomed board's pan taken off.
	 */
	public void refresh() {
		requestLayout();
		invalidate();
	}

	/**
	 * Renders the bubble again and lays it out.
	 */
	public void redraw() {
		release();
		refresh();
	}

	/**
	 * Drops the score; the bubble shows nothing until setScore.
	 */
	public void clear() {
		score = "0";
		shown = false;
		release();
	}

	/**
	 * Drops the score and the state, and lays the bubble out again.
	 */
	public void reset() {
		clear();
		state = 0;
		refresh();
	}

	public void release() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		scoreView = (View) getParent();
	}

	@Override
	protected void onDetachedFromWindow() {
		scoreView = null;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int pad = activity.scaleWidth(4);
		int width = (int) paint.measureText(score) + 2 * pad;
		int height = (int) (paint.descent() - paint.ascent()) + pad;
		setMeasuredDimension(Math.max(width, height), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The zoomed board's pan (which a drag of the board moves) is taken off as the board's tile views take it off.
		Rect cell;
		float panX, panY;
		if (activity instanceof GameBoardLiveActivity) {
			GameBoardLiveActivity live = (GameBoardLiveActivity) activity;
			cell = live.appStorage.getBoard().cellRects[cellX][cellY];
			panX = live.boardLayout2.getWidth() * (live.getPlayerCount() - 1) * live.getTouchX();
			panY = live.boardLayout2.getHeight() * (live.getPlayerCount() - 1) * live.getTouchY();
		} else {
			GameBoardActivity board = (GameBoardActivity) activity;
			cell = board.appStorage.getTileLayout().cellRects[cellX][cellY];
			panX = board.boardLayout.getWidth() * (board.getZoomLevel() - 1) * board.getScaleFactor();
			panY = board.boardLayout.getHeight() * (board.getZoomLevel() - 1) * board.getBoardFractionY();
		}
		offsetLeftAndRight((int) (cell.right - panX) - getWidth() / 2);
		offsetTopAndBottom((int) (cell.top - panY) - getHeight() / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!shown || getWidth() == 0 || getHeight() == 0) return;
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			float radius = getHeight() / 2f;
			paint.setARGB(230, 40, 40, 40);
			c.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, paint);
			paint.setARGB(255, 255, 255, 255);
			float x = (getWidth() - paint.measureText(score)) / 2f;
			float y = (getHeight() - paint.descent() - paint.ascent()) / 2f;
			c.drawText(score, x, y, paint);
		}
		canvas.drawBitmap(bitmap, 0, 0, null);
	}
}
