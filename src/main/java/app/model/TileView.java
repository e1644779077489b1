/*
 * A touchable View for one letter tile that moves between an 8-slot rack (row 15) and a 15x15
 * board, keeping the shared TileLayout arrays (rackTiles, tiles, cells) in step with where the
 * view sits. A touch goes through onTouchEvent to pickUp, which moves the view into the root
 * layout. dragTo then makes it follow the finger and shift rack tiles, and drop resolves the
 * target through getTilePositionIndex before moveTo re-registers the tile and moves it into the
 * rack or board layout. onMeasure and onLayout size and place the view from its location, the zoom
 * level and the two flag bits, which the animations also set and clear. The tile image is drawn
 * once into a bitmap cache that later draws reuse, and blank tiles get their letter through a
 * dialog that calls back into this view.
 */
package app.model;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import app.codec2.GameSettings;
import app.ui.BlankTileDialog;
import com.garnera.dranenix.GameBoardActivity;
import com.garnera.dranenix.MainActivity;

/**
 * 
 * One single Tile View
 *
 * Tile views are laid out using absolute positioning (offsetLeftAndRight / offsetTopAndBottom).
 * Row 15 stands for the rack; columns 0..7 are the rack slots there.
 *
 */
@SuppressLint("ViewConstructor")
public class TileView extends View implements BlankTileDialog.Host
{
    public boolean 			    onRack;
    /**
     * Set true only after buildCache has finished drawing into cache; onDraw uses the cached
     * bitmap only while this is true.
     */
    private volatile boolean 	cacheReady;
    /**
     * Set by releaseCache when a bitmap was freed; while true onDraw draws nothing. Only
     * refreshCache clears it again.
     */
    private boolean             cacheReleased;
    public boolean 			    onBoard;
    /**
     * For a blank this holds '*', and the chosen letter lives in blankLetter.
     */
    public char 				letter;
    public char 				blankLetter;
    public boolean 			    blank;
    public boolean 			    blankAssigned;
    /**
     * GAMEBOARD means the tile is being dragged inside the root layout; BOARD and RACK mean it
     * rests in the board or rack layout.
     */
    public GameSettings.TileArea location = GameSettings.TileArea.RACK;         //current location
    public int 				    col;
    /**
     * Row 15 marks a rack slot, with col as the slot index 0..7; other rows are board cells.
     */
    public int 				    row;
    public Bitmap               snapshot = null;
    
    GameBoardActivity				activity = null;	// parent activity that does all the work...
    /**
     * Shared layout model holding cellRects, rackRects, cells, tiles and rackTiles; moveTo writes
     * into it, the lookup methods read it.
     */
    private TileLayout board = null;

    /**
     * Square bitmap of 2*tileSizeDp pixels, rendered by onDraw and then scaled onto the view's
     * measured size.
     */
    private Bitmap 				cache = null;
    /**
     * Marked tiles on the rack get the blue background and white text.
     */
    public boolean 				marked = false;
    /**
     * Adds the archive overlay and white text; it shows up only after the cache is rebuilt.
     */
    public boolean				archived = false;
    private Tile 				tile = null;
	private final Paint 		paint = new Paint();
	private final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,Paint.FILTER_BITMAP_FLAG); 
	/**
	 * Bit 2 makes onMeasure use tileSizeDp times the zoom level. Bit 1 makes onLayout at zoom 2
	 * subtract the board scroll offset instead of halving the cell position.
	 */
	private int 				flags = 0;
    public volatile boolean       pressed = false;
    public boolean 			    dragging = false;
    /**
     * Top-left position worked out in dragTo; onLayout uses it for a dragged tile that is not on
     * the board.
     */
    private int 				dragX=0;
    private int 				dragY=0;
    /**
     * Written by getTilePositionIndex: true when the tile centre lies outside the board layout.
     */
    private boolean 			offBoard = false;
	private BlankTileDialog     blankDialog = null;
	private Animation           animation = null;
	/**
	 * One slot per rack position; SlideAnimationListener replaces its slot's entry when a slide
	 * ends.
	 */
	private TranslateAnimation[] slideAnimations = new TranslateAnimation[8];     
	 
    public TileView( GameBoardActivity activity, char letter, int col, int row, boolean on_rack, boolean on_board)
    {
        super(activity);
        this.activity = activity;
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.board = activity.appStorage.getTileLayout();
        this.onRack = on_rack;
        this.onBoard = on_board;
        if (on_board) {
            location = GameSettings.TileArea.BOARD;
        }
        this.row = row;
        this.col = col;
        this.letter = letter;
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        // Decodes the letter. A non-letter gives an unassigned blank. A lowercase letter gives a
        // blank that already has its letter, so 'e' becomes blankLetter 'e' with letter '*'. An
        // uppercase letter is an ordinary tile.
        if(!Character.isLetter(this.letter))
        {
            this.blank = true;
        }
        else if(Character.isLowerCase(this.letter))
        {
            this.blankLetter = this.letter;
            this.letter = '*';
            this.blankAssigned = true;
            this.blank = true;
        }
        else
        {
            this.blank = false;
        }
    }

    /**
     * Renders the tile once into an offscreen bitmap and does nothing while a cache exists.
     */
    public void buildCache()
    {
        if(cache==null)
        {
    		// Cleared before drawing so that draw(c) below takes the full render path in onDraw,
    		// rather than copying the still-empty cache into itself.
    		this.cacheReady = false;
            cache = Bitmap.createBitmap(
            			GameSettings.tileSizeDp*2, 
            			GameSettings.tileSizeDp*2, 
            			Bitmap.Config.ARGB_8888);
        	Canvas c = new Canvas(cache); 
            // draw() runs onDraw, which ends by calling buildCache again; that nested call returns
            // at once because cache is already non-null.
            draw(c);
            this.cacheReady = true;
            // Triggers another pass, which now finds cacheReady true and draws the cached bitmap.
            invalidate();
        }
	}
 
    /**
     * Returns {slot, 15} for the lowest free rack slot, or {-1, -1} when all eight are taken or no
     * layout exists.
     */
    public int[] findEmptyRackSlot()
    {
    	int[] empty_slot = {-1,-1};
    	if(activity.appStorage.getTileLayout()!=null)
        {
    		TileView[] rack_tiles = activity.appStorage.getTileLayout().rackTiles;
    		for(int slot=0;slot<8;slot++)
    		{
	            if(rack_tiles[slot]==null)
	            {
	                empty_slot[0] = slot;
	                empty_slot[1] = 15;
                    break;
	            }
    		}
        }
        return empty_slot;
    }
 
    /**
     * Frees the bitmap. Once one has been freed, onDraw stops drawing until refreshCache runs.
     */
    public void releaseCache() 
    {
    	this.cacheReady = false;
    	if (cache!=null)
    	{
    		this.cacheReleased = true;
    		cache.recycle();
    		cache = null;
    	}
    }
     
    /**
     * Handles zoom levels 1 and 2. At zoom 1 the tile shrinks from 2x to 1x, pivoting on the
     * parent's origin; at zoom 2 it grows from 1x to 2x, pivoting on its own top-left corner.
     */
    public Animation createScaleAnimation(int duration)
    {
    	Animation createScaleAnimation = null;
    	int zoom = activity.getZoomLevel();
    	if (zoom==1)
    	{
            createScaleAnimation = new ScaleAnimation(
                    2.0f, 
                    zoom, 
                    2.0f, 
                    zoom,
                    Animation.RELATIVE_TO_PARENT, 
                    0.0f,
                    Animation.RELATIVE_TO_PARENT,
                    0.0f);
    	}
    	else if (zoom==2)
    	{
            createScaleAnimation = new ScaleAnimation(
                    1.0f, 
                    zoom, 
                    1.0f, 
                    zoom,
                    Animation.RELATIVE_TO_SELF, 
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f);
    	}
        createScaleAnimation.setDuration(duration);
        createScaleAnimation.setInterpolator(new AccelerateInterpolator());
        return createScaleAnimation;
    }
    
    /**
     * Maps the tile's centre to a target {col, row}. It tries the board first and falls back to
     * the rack, setting offBoard to match.
     */
    public int[] getTilePositionIndex()
    {
	    int zoom = activity.getZoomLevel();
		float zoomWidthPixels = activity.getScaleFactor();
		float zoomHeightPixels = activity.getBoardFractionY();
        float posX = getLeft();
        float posY = getTop();
        Rect tileRect = new Rect((int)posX, (int)posY, getRight(), getBottom());
        // Turns the view's rect from root layout coordinates into board layout coordinates, so it
        // can be tested against the board bounds.
        activity.rootLayout.offsetRectIntoDescendantCoords(activity.boardLayout,tileRect);
        posX = tileRect.left + getMeasuredWidth() / 2;
        posY = tileRect.top + getMeasuredHeight() / 2; 
        Rect boardRect = new Rect(0, 0, activity.boardLayout.getWidth(), activity.boardLayout.getHeight());
        // Outside the board, the same conversion is repeated against the rack layout and the slot
        // under the centre is looked up.
        if (!boardRect.contains((int)posX, (int)posY))
        {
            tileRect = new Rect((int)getLeft(), (int)getTop(), getRight(), getBottom());
            activity.rootLayout.offsetRectIntoDescendantCoords(activity.rackLayout,tileRect);
            posX = tileRect.left + getMeasuredWidth() / 2;
            posY = tileRect.top + getMeasuredHeight() / 2; 
            int[] rackCell = findRackSlot((int)posX,(int)posY);
            if (rackCell[0]==-1||rackCell[1]==-1)
            {
            	// Not over any slot: falls back to the first empty slot, which is still {-1,-1}
            	// when the rack is full.
            	rackCell = findEmptyRackSlot();
            }
        	offBoard = true;
        	return rackCell;
        }
        else
        {
        	// Adds the zoom scroll offset; at zoom 1 the (zoom-1) factor is 0. Example at zoom 2
        	// with board width 1000 and scale factor 0.25: posX grows by 250 before the cell
        	// lookup.
        	posX = (posX + activity.boardLayout.getWidth()*(zoom-1)*zoomWidthPixels);
        	posY = (posY + activity.boardLayout.getHeight()*(zoom-1)*zoomHeightPixels);
        }
        int[] boardCell = findBoardCell((int)posX,(int)posY);
    	offBoard = false;
        return boardCell;
    }
    
    /**
     * Builds a 500 ms slide, given in fractions of the parent's size, between the board's scrolled
     * origin and the cell at col/row. It also stores the slide in the animation field.
     */
    public Animation getTileTranslationAnimation()
    {
		GameBoardActivity host = activity;
		View boardView = host.boardLayout;
        int zoom = host.getZoomLevel();
        float widthPixels = host.getScaleFactor();
        float heightPixels = host.getBoardFractionY();
        Rect cellRect = new Rect(activity.appStorage.getTileLayout().cellRects[col][row]);
        if(zoom == 2) 
        {
          	  // Zoom 2: moves from the current spot to half the cell position minus the scroll
          	  // offset, divided by the board width.
          	  animation = new TranslateAnimation(
          			  Animation.RELATIVE_TO_PARENT,
          			  0.0f,
          			  Animation.RELATIVE_TO_PARENT,
          			  ((float)(cellRect.left/2) - (boardView.getWidth()*widthPixels*(zoom-1)))/(float)boardView.getWidth(),
          			  Animation.RELATIVE_TO_PARENT,
          			  0.0f,
          			  Animation.RELATIVE_TO_PARENT,
          			  ((float)(cellRect.top/2) - (boardView.getHeight()*heightPixels*(zoom-1)))/(float)boardView.getHeight()
          			  );
          	  
        } else {
          	  // Zoom 1: starts from the cell offset minus the scroll offset and ends at 0. For
          	  // cellRect.left 300, width 1000 and scale 0.1, fromX = (300-100)/1000 = 0.2.
          	  animation = new TranslateAnimation(    
          			  Animation.RELATIVE_TO_PARENT,
          			  ((float)(cellRect.left - boardView.getWidth()*widthPixels))/(float)boardView.getWidth(),
          			  Animation.RELATIVE_TO_PARENT,
          			  0.0f,
          			  Animation.RELATIVE_TO_PARENT,
          			  ((float)(cellRect.top - boardView.getHeight()*heightPixels))/(float)boardView.getHeight(),
          			  Animation.RELATIVE_TO_PARENT,
          			  0.0f
          			  );                	  
        }
        animation.setDuration(500);
        // The listener fixes up layout, flags and the leftover transform when the slide ends.
        animation.setAnimationListener(new TileAnimationListener());
        animation.setInterpolator(new AccelerateInterpolator());
      
		return animation;
    }
     
    public int  getValue()
    {
        return activity.appStorage.getLetterSet().getTileValue(this);	
    }
     
    public void placeTile(boolean placing, int col, int row) {
        if (placing) {
            this.placeOnBoard(col, row);
        } else {
            this.returnToRack(col, row);
        }
    }

    /**
     * Moves the view out of the board or rack layout (whichever holds it) into the root layout, so
     * it can be dragged over both areas.
     */
    public void pickUp(MotionEvent event)
    {
    	activity.setPlacementLocked(this.dragging);
    	activity.boardLayout.removeView(this);   	
    	activity.rackLayout.removeView(this);
    	location = GameSettings.TileArea.GAMEBOARD;
    	// Removed first because adding a View that still has a parent throws; the re-add also puts
    	// it last in drawing order.
    	activity.rootLayout.removeView(this);
    	activity.rootLayout.addView(this);
    	activity.rootLayout.bringChildToFront(this);
    	this.getParent().bringChildToFront(this);
    	activity.invalidateBoardView();
    }
    
    
    /**
     * Ends a drag by choosing the final cell and moving the tile there; any exception is logged
     * and the tile stays where it is.
     */
    public void drop(MotionEvent event)
    {
    	try
    	{
    		this.activity.setPlacementLocked(this.dragging);          
    		this.activity.session.playSound(GameSettings.soundPlaceTile);
    		int[] targetCoords = getTilePositionIndex();
    		// No cell or slot was found, so the target falls back to the tile's current col/row.
    		if(targetCoords[0]==-1)
    		{
    			targetCoords[0] = this.col;
    			targetCoords[1] = this.row;
    		}
    		else if(targetCoords[1]==15)
    		{
    			// A taken rack slot is opened by shifting rack tiles; the source slot is passed
    			// only when the tile came from the rack, otherwise -1.
    			if(this.board.rackTiles[targetCoords[0]]!=null
    					&& activity.shiftRackTiles(targetCoords[0], this.row==15?this.col:-1))
    			{
    				this.col = targetCoords[0];
    			}
    		}
    		else if(this.board.cells[targetCoords[0]][targetCoords[1]].getTile()!=null)
    		{
	    		targetCoords[0] = this.col;
	    		targetCoords[1] = this.row;
    		}
			this.moveTo(targetCoords[0], targetCoords[1]);
    		this.activity.invalidateBoardView();
	    	// With pre-move validation on, the play buttons are re-evaluated for the new
	    	// placement.
	    	if(this.activity.session.isPreMoveValidation())
	    	{
	    		this.activity.updatePlayButtons();
	    	} 
    	} 
    	catch (Exception e) 
    	{
    		MainActivity.logError(e);
        }
   }
    
    
    /// The tile is following the finger... 
    public void dragTo(MotionEvent event)
    {    
        // Works out the finger position in root layout coordinates. In centred mode the event
        // coordinates are local to the view, so the view position and, off the board, the rack and
        // overlay offsets are added. Otherwise raw screen coordinates are used.
        float posX = 0, posY = 0;
		this.activity.setPlacementLocked(this.dragging);  
		if(activity.isCentered())
		{
			posX = event.getX() + getX();
			posY = event.getY() + getY();
			if(!onBoard)
			{
        		posX += activity.rackLayout.getX() + activity.overlayLayout.getX();
        		posY += activity.rackLayout.getY() + activity.overlayLayout.getY();
			}
		}
		else
    	{
    		posX = (int)event.getRawX();
    		posY = (int)event.getRawY();
    	}		
    	// Centres the tile on the finger and lifts it by a scaled 35 (0 in centred mode) so the
    	// finger doesn't hide it. dragX/dragY keep this spot for onLayout.
    	this.dragX = (int)(posX - (getMeasuredWidth()/2));
    	this.dragY = (int)(posY - getMeasuredHeight()- activity.scaleHeight(activity.isCentered()?0:35));
        // Shifts by the gap between the wanted left and the current left. Example: posX 400, left
        // 300, width 80 gives an offset of 400-300-40 = 60, so the new left is 360.
        this.offsetLeftAndRight((int)posX - getLeft() - this.getMeasuredWidth()/2);
        this.offsetTopAndBottom((int)posY - getTop() - getMeasuredHeight()- activity.scaleHeight(activity.isCentered()?0:35));
        int[] target = getTilePositionIndex();
        // Over the rack, the slot under the tile is opened by shifting neighbours, and the tile
        // takes that slot's index.
        if(target[0]!=-1&&offBoard&&activity.shiftRackTiles(target[0],this.row==15?this.col:-1))
        {
        	this.col = target[0];
        }
        this.activity.invalidateBoardView();
    }
		
	/**
	 * Moves the tile to a rack slot (row 15) or a board cell. It clears its old entry in the
	 * layout arrays, registers the new one, moves the view into the matching layout and refreshes
	 * mode and score.
	 */
	public void moveTo(int col_index, int row_index) 
	{
        try
        {
			// The old position is cleared from the model before col/row are overwritten, since
			// those fields are the only record of it.
			if(this.row==15)
				this.board.rackTiles[this.col]=null;
			else
			{
				this.board.tiles[this.col][this.row] = null;
        		this.board.cells[this.col][this.row].setTile(null);
			}
			this.row=row_index;
			this.col=col_index;
        	// The view is expected to be in the root layout after pickUp; removing it lets it be
        	// added to the rack or board layout below.
        	this.activity.rootLayout.removeView(this);
            if(row_index==15)
            {
            	this.board.rackTiles[this.col]=this;
            	this.onBoard=false;
                location = GameSettings.TileArea.RACK;
            	this.activity.rackLayout.addView(this);
            	activity.updateModeLayout(GameSettings.MoveMode.MODE_PLACE_ON_RACK);
				this.activity.showMoveScore(this.activity.updateLiveScore());
            }
            else
            {
            	this.board.tiles[this.col][this.row]=this;
				// Keeps the cell's existing Tile model if there is one and creates it only for an
				// empty cell.
				this.tile = this.board.cells[this.col][this.row].getTile();
            	if(tile==null)
            	{
	            	this.board.cells[this.col][this.row].setTile(
	            			new Tile(this.letter,this.col,this.row,false,false,this.blankLetter,this.blankAssigned));
            		this.tile = this.board.cells[this.col][this.row].getTile();
            	}
            	this.onBoard=true;
    			// At zoom 2 both flag bits are set, so onMeasure uses the zoomed size and onLayout
    			// subtracts the scroll offset.
    			if(activity.getZoomLevel()==2)
    			{
        			flags|=2;
        			flags|=1;
    			}
                location = GameSettings.TileArea.BOARD;
            	this.activity.boardLayout.addView(this);
            	activity.updateModeLayout(GameSettings.MoveMode.MODE_PLACE_ON_BOARD);
            	activity.scrollToTile(this);
            }
			// A blank back on the rack loses its letter and is redrawn empty; an unassigned blank
			// on the board opens the letter dialog.
			if(this.row==15)
			{
				if(this.blank)
				{
					this.blankAssigned = false;
					refreshCache();
				}
			}
			else if(this.blank&&!this.blankAssigned)
			{
				showBlankDialog();
			}
        }
        catch (Exception e) 
    	{
    		MainActivity.logError(e);
        }
    }
	
	/**
	 * Unlike releaseCache, this clears cacheReleased so onDraw renders again, then rebuilds the
	 * bitmap at once.
	 */
	public void refreshCache() 
	{
		this.cacheReady = false;
    	if (cache!=null)
    	{
    		this.cacheReleased = false;
    		cache.recycle();
    		cache = null;
    	}
        buildCache();
	}
       
    /**
     * Moves by twice the given amounts: (5, -3) shifts 10 px right and 6 px up.
     */
    public void offsetBy(int x, int y)
    {	
		this.offsetLeftAndRight(x*2);
		this.offsetTopAndBottom(y*2);
    }

    // given x and y find the cell that (x,y) maps onto... 
    public int[] findBoardCell(int x,int y)                //returns (x,y) of drop target
    {       
		// Scans all 15x15 cell rects. break only leaves the row loop, so if several rects held the
		// point the last matching column would win. Returns {-1,-1} when none match, or when the
		// scan throws, with the error logged.
		int[] free = {-1,-1}; //cell index		    	
    	try 
		{
			for(int i = 0; i < 15; i++)
			{
				for(int j = 0; j < 15; j++)
				{
					if(board.cellRects[i][j].contains(x,y))
					{
						free[0] = i;
						free[1] = j;
						break;
					}
				}
			}
		} catch (Exception e) 
		{
    		MainActivity.logError(e);
    	}
		return free;
    }

    @SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas)
    {
    	try 
    	{
    		// After releaseCache nothing is drawn until refreshCache.
    		if (cacheReleased) return;
    		canvas.setDrawFilter(drawFilter);
    		// Default size
    		int height = !cacheReady ? GameSettings.tileSizeDp*2 : getMeasuredHeight();
    		int width = !cacheReady ? GameSettings.tileSizeDp*2 : getMeasuredWidth(); 
    		Rect R = new Rect(0, 0, width, height);
    		if(cacheReady && cache!=null)
            {
            	canvas.drawBitmap(cache, null, R, paint);
            }
            else 
            {
				// Background: blue for marked rack tiles, yellow for other rack tiles, gray
				// otherwise, with the archive overlay on top.
				if(this.onRack)
				{
					if(this.marked)
						canvas.drawBitmap(board.getBitmap(GameSettings.TileColor.TILE_BLUE), null, R, paint);
					else
						canvas.drawBitmap(board.getBitmap(GameSettings.TileColor.TILE_YELLOW), null, R, paint);
				}
				else
					canvas.drawBitmap(board.getBitmap(GameSettings.TileColor.TILE_GRAY), null, R, paint);
                if(archived)
                {
                	canvas.drawBitmap(
							board.getBitmap(GameSettings.TileColor.TILE_ARCHIVE_BLUE), null, R, paint);
                }
            	if(this.marked||this.archived)
            	{
                    paint.setARGB(255, 255, 255, 255);                         		
            	}
            	else
        			paint.setARGB(255, 0, 0, 0);
				// Pressed tiles get larger letter and value text.
				if(this.pressed)
					paint.setTextSize(3.0f + GameSettings.tileSpacing*1.2f);
				else 
					paint.setTextSize(3.0f + GameSettings.tileSpacing*0.6f);
				String l;
				// An unassigned blank is cached with its background only, so it shows as an empty
				// tile.
				if (this.blank&&!blankAssigned)
	            {
					buildCache();
					return;
	            }
				else if(this.blank)
				{
					// An assigned blank draws its chosen letter in red.
					paint.setARGB(255, 255, 0, 0);
					l = Character.toString(this.blankLetter).toUpperCase(); 
				}
				else
					l = Character.toString(this.letter).toUpperCase();
				Rect letterBounds = new Rect();
				paint.getTextBounds(l, 0, 1, letterBounds);	
                // Horizontal letter position as a fraction of width, minus half the glyph width:
                // 2.25/6 = 0.375 for normal tiles, 2.0/4.3 ≈ 0.465 for blanks. With R.right 100
                // and a 20 px glyph, a normal tile gives x = 37.5 - 10 = 27.5.
                float x = (float) ((this.blank ? 2.0 : 2.25) * R.right / (this.blank ? 4.3 : 6.0) - letterBounds.width() / 2);
                float y = (float) ((this.blank ? 2.21 : 2.12) * R.bottom / 3.0); 
                canvas.drawText(l, x, y, paint);
				int value = this.activity.appStorage.getLetterSet().getTileValue(this);
				// A value of 0 draws no number. Two-digit values start further left (3.5/7 of
				// width against 4.5/7) so they fit; their width is measured from the first digit
				// only.
				if(value>0)
				{
					if(this.pressed)
						paint.setTextSize(1.0f + GameSettings.tileSpacing*0.6f);
					else
						paint.setTextSize(1.0f + GameSettings.tileSpacing*0.3f);
					Rect tileValueBounds = new Rect();
					paint.getTextBounds(Integer.toString(value), 0, 1, tileValueBounds);
					if(value>9)
						canvas.drawText(Integer.toString(value), 
								(float) (R.right*3.5/7+ + tileValueBounds.width()/2),
								(float) (R.bottom*4.5/5),
								paint);
					else
						canvas.drawText(Integer.toString(value), 
								(float) (R.right*4.5/7+ + tileValueBounds.width()/2), 
								(float) (R.bottom*4.5/5),
								paint);
                }
                // Caches this render. When onDraw runs from inside buildCache, cache is already
                // set and this call does nothing.
                if(!cacheReleased)
                	buildCache();
                } 
    		} 
    	catch (Exception e) 
		{
    		MainActivity.logError(e);
        }
    }
 
    /**
     * Ignores the given bounds and moves the view to its computed spot with relative offsets.
     * Board tiles use their cell rect, rack tiles their slot rect or drag position, adjusted for
     * zoom and drag state.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int width, int height)
    {
    	try 
    	{
    		if(this.board==null)	return;
            int posX = 0, posY = 0;
            if(onBoard)
            {    
            	Rect cellRect = new Rect(this.board.cellRects[this.col][this.row]); // where it will be
				float zoom = activity.getZoomLevel();
				float widthPixels = activity.getScaleFactor();          //zoom width
				float heightPixels = activity.getBoardFractionY();
            	// While dragging, the cell rect is taken into root coordinates, lifted by a scaled
            	// 35 and shifted back by the zoom scroll offset.
            	if(this.location==GameSettings.TileArea.GAMEBOARD)                              //still being moved by user ...
    			{
					GameBoardActivity host = activity;
					host.rootLayout.offsetDescendantRectToMyCoords(host.boardLayout,cellRect);
					posX = (int)(cellRect.left - (float)host.boardLayout.getWidth()*(zoom-1)*widthPixels);
					posY = (int)(cellRect.top - activity.scaleHeight(35) 
							- (float)host.boardLayout.getHeight()*(zoom-1)*heightPixels);
    			} 
    			else if(this.location==GameSettings.TileArea.BOARD)					//dropped and fixed on the board
    			{
					if(zoom==1)                         
        			{
        				posX = cellRect.left;
        				posY = cellRect.top;
        			}
        			else if(zoom == 2)                         
        			{
						// Zoom 2 with bit 1 set subtracts the scroll offset; without it the cell
						// position is simply halved.
						if((flags&1)==1)
						{
							posX = (int)(cellRect.left - (float)activity.boardLayout.getWidth()*(zoom-1)*widthPixels);
							posY = (int)(cellRect.top - (float)activity.boardLayout.getHeight()*(zoom-1)*heightPixels);
						}
						else
						{
		                    posX = (int)(cellRect.left/zoom);
		                    posY = (int)(cellRect.top/zoom);
						}
        			}
    			}
            }
            else					//on the rack 
            {
            	// Only col values inside rackRects are placed; any other value leaves the offsets
            	// at 0.
            	if (this.col<this.board.rackRects.length&&this.col>-1)
				{
					Rect cellRect = new Rect(this.board.rackRects[this.col]);
					// While dragging, the slot under the tile replaces the tile's own slot.
					if(dragging)
					{
						int[] coords = getTilePositionIndex();
						if(coords[0]>-1)
						{
	                    	cellRect = new Rect(this.board.rackRects[coords[0]]);
						}
					}
					if(this.location==GameSettings.TileArea.GAMEBOARD)
					{
						GameBoardActivity host = activity;
						host.rootLayout.offsetDescendantRectToMyCoords(host.rackLayout,cellRect);
						posX = cellRect.left;
	                    posY = cellRect.top - activity.scaleHeight(35);
	                    if(dragging)
	                    {
	                    	posX = this.dragX;
	                    	posY = this.dragY;
	                    }
	                }
	                else
	                {
	                    posX = cellRect.left;
	                    posY = cellRect.top;
	                    if(dragging)
	                    {
	                    	posX = this.dragX;
	                    	posY = this.dragY;
	                    }
	                }
				}
            }
            // relocate
            this.offsetLeftAndRight(posX);
            this.offsetTopAndBottom(posY);
        } 
    	catch (Exception e) 
		{
    		MainActivity.logError(e);
        }
    }
 
    /**
     * Ignores the measure specs. The size depends on onRack, onBoard, location, pressed and
     * dragging, and bit 2 of flags selects the size scaled by the zoom level.
     */
    @Override
    public void onMeasure(int width, int height)
    {
		int tilePixels = GameSettings.tileSpacing;   	    	
    	int finalWidth = tilePixels;
    	int finalHeight = tilePixels;
		if(!this.onRack)
		{
			if(onBoard)
			{
				if(location!=GameSettings.TileArea.GAMEBOARD)
				{
	            	if((flags&2)==2)                         		
	            	{
	                    finalWidth = GameSettings.tileSizeDp*activity.getZoomLevel();
	                    finalHeight = GameSettings.tileSizeDp*activity.getZoomLevel();
	            	} 
					else 
					{
	                    finalWidth = GameSettings.tileSizeDp;
	                    finalHeight = GameSettings.tileSizeDp;
	                }
				}
				else
				{
	                finalWidth = GameSettings.tileSpacing;
	                finalHeight = GameSettings.tileSpacing;
	                // A tile held over the board grows by a quarter of tileSpacing; with
	                // tileSpacing 40 it measures 50.
	                if(this.pressed)
	                {
	                    finalWidth += GameSettings.tileSpacing/4;
	                    finalHeight += GameSettings.tileSpacing/4;
	                }
				}
			}
			else
			{
                // Tiles neither on the rack flag nor on the board sit a scaled 2 px below
                // tileSpacing, and grow by a quarter while pressed or dragged.
                finalWidth = tilePixels - activity.scaleWidth(2);
                finalHeight = tilePixels - activity.scaleWidth(2);
                if(this.pressed||this.dragging)
                {
                    finalWidth = tilePixels + GameSettings.tileSpacing/4;
                    finalHeight = tilePixels + GameSettings.tileSpacing/4;
                }
			}			
		}
		else
		{
        	if((flags&2)==2)                         		
        	{
                finalWidth = GameSettings.tileSizeDp*activity.getZoomLevel();
                finalHeight = GameSettings.tileSizeDp*activity.getZoomLevel();
        	} 
			else 
			{
                finalWidth = GameSettings.tileSizeDp;
                finalHeight = GameSettings.tileSizeDp;
            }
		}
    	setMeasuredDimension(finalWidth, finalHeight);
    }

    /**
     * Handles the touch gesture: down picks the tile up (or auto-places it), move drags it, up
     * drops it. When the player is flagged every event is ignored but still consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	if(!activity.isPlayerFlagged())
    	{
			int actionCode = event.getAction();
			if (actionCode == MotionEvent.ACTION_DOWN)
			{
                this.dragging = false;
				// Returning false on ACTION_DOWN means the rest of the gesture is not delivered to
				// this view.
				if(this.onRack)
					return false;
				this.activity.session.playSound(GameSettings.soundTilePlacing);               
				// With auto placement on, tapping a tile that is not on the board sends it to the
				// next open board slot instead of starting a drag.
				if(!this.onBoard&&this.activity.session.isAutoTilePlaceEnabled())
				{
					if(this.activity.findNextOpenSlot())
					 {
		    			this.activity.isAnimating=true;
						this.activity.moveTileToBoard(this.col);
						this.activity.session.playSound(GameSettings.soundPlaceTile);               
				    	if(this.activity.session.isPreMoveValidation())
				    	{
				    		this.activity.updatePlayButtons();
				    	}   
						return false;
					 }
				}
                activity.setScrollEnabled(false);
				this.activity.isAnimating = false;
				this.pressed=true;
                this.pickUp(event);
				// Taking a tile off the board removes it from the board model and refreshes the
				// board straight away.
				if(this.row!=15)
				{
					this.activity.removeTileAt(this.col,this.row);
	                activity.refreshBoard2();
	            }
			}
			else if (actionCode == MotionEvent.ACTION_MOVE)
			{
                this.dragging = true;
				if(this.onRack){
					return false;
					}
				// Dragging is skipped while an auto-placement animation is running.
				if(!this.activity.isAnimating)
				{
		            this.dragTo(event);
		            this.pressed=true;
	            }
			} 
			else if (actionCode == MotionEvent.ACTION_UP) 
			{
                this.dragging = false;
                activity.setScrollEnabled(false);
				if(this.onRack){
					return false;
					}
			if(!this.activity.isAnimating)
			{
				this.pressed=false;			
				this.drop(event);
				// A tile dropped on the board is recorded in placedTiles and the move score is
				// shown. A tile dropped on the rack only updates the placement state.
				if(this.row!=15)
				{
					this.activity.placedTiles.add(new GridCell(this.col,this.row,getValue()));      	
					this.activity.showMoveScore(
							this.activity.calculatePlacementScore(this.col,this.row,this.getValue(),0));
                    activity.showTutorial();
				}
				else
	            {
	                activity.updatePlacementState();
	            }
	        }
		}
    	}
        return true;
    }

	/**
	 * Returns {slot, 15} for the first rack rect containing the point, or {-1,-1} when none does
	 * or the scan throws.
	 */
	public int[] findRackSlot(int x,int y)                //returns (x,y) of drop target
	{      
		int[] free = {-1,-1}; //cell index		    	
    	try 
		{
			for(int i=0;i<8;i++)
			{
				if(board.rackRects[i].contains(x,y))
				{
					free[0]=i;
					free[1]=15;
					break;
				}
			}
		} catch (Exception e) 
		{
    		MainActivity.logError(e);
    	}
		return free;			
	}
 
    @Override
    public void onBlankChosen(char letter)
    {
    	assignBlank(letter);
    }

    /**
     * No letter was chosen: the tile goes back to the rack and the score and placement state are
     * refreshed.
     */
    @Override
    public void onBlankCancelled()
    {
    	activity.returnTileToRack(col, row);
    	activity.removeTileAt(col, row);
    	activity.promptPlaceOnRack();
    	activity.showMoveScore(activity.updateLiveScore());
    	activity.updatePlacementState();
    }

    /**
     * Stores the chosen letter in both the view and the cell's Tile model, keeping letter as '*'.
     * It then redraws the cache to show the red letter and drops the dialog reference.
     */
    public void assignBlank(char newLetter)
    {
    	this.blankAssigned = true;
    	this.blankLetter = newLetter;
		tile = board.cells[col][row].getTile();
		if(tile!=null)		
		{
	        tile.set(this.letter, tile.column, tile.row, false, false,
	                this.blankLetter, this.blankAssigned);
	        board.cells[col][row].setTile(tile);
		}
		refreshCache();
        this.blankDialog = null;
    	if(this.activity.session.isPreMoveValidation())
    	{
    		this.activity.updatePlayButtons();
    	}
    }
    
    /**
     * Puts the view straight into the on-board state with a known blank letter. Unlike moveTo it
     * leaves the layout arrays and view parents alone.
     */
    public void placeAsBlank(char letter, int col, int row)
    {
    	this.row=row;
    	this.col=col;
    	onBoard = true;
		if(activity.getZoomLevel()==2)
			flags|=2 | 1;			
		location = GameSettings.TileArea.BOARD;
    	this.blankLetter = letter;
    	this.letter = '*';
    	this.blankAssigned = true;
    	this.blank = true;
        refreshCache();
    }
    
    /**
     * Sets the fields of an on-board tile and asks for a letter when it is an unassigned blank.
     * The layout arrays and view parent are left unchanged.
     */
    public void placeOnBoard(int col, int row) {
        this.row = row;
        this.col = col;
        onBoard = true;
        if (activity.getZoomLevel() == 2) {
            flags |= 2;
            flags |= 1;
        }
        location = GameSettings.TileArea.BOARD;

        this.requestFocus();

        if (blank && !blankAssigned) {
            showBlankDialog();
        }
    }

    /**
     * The new value shows only once the cache is rebuilt, because onDraw reuses the cached bitmap
     * while it is ready.
     */
    public void setAnalizeGame(boolean analyzing){
        this.archived = analyzing;
    }

    /**
     * Clearing flags returns onMeasure and onLayout to unzoomed sizing. A blank loses its
     * assignment, so it redraws as an empty tile.
     */
    public void returnToRack(int col, int row) 
    {
    	flags = 0;
        this.row = row;
        this.col = col;
        onBoard = false;
        location = GameSettings.TileArea.RACK;
        if (blank) {
        	this.letter = '*';
        	this.blankAssigned = false;
            refreshCache();
        }
    }

    /**
     * The dialog reports back through onBlankChosen or onBlankCancelled on this view.
     */
    public void showBlankDialog()
	{
		this.blankDialog = new BlankTileDialog(activity,this);
		blankDialog.show();
    }
	
    /**
     * Plays the scale and slide together. Bit 2 is cleared first so the view is measured at the
     * unzoomed size while it animates.
     */
    public void animateIntoPlace()
    {
        this.setVisibility(View.GONE);
    	this.setVisibility(View.VISIBLE);
    	flags &= ~2;

	// fillAfter keeps the end transform until TileAnimationListener replaces it. The listener sits
	// on the slide only, so it alone triggers the fix-up.
	AnimationSet tweenAnimationSet = new AnimationSet(false);
        tweenAnimationSet.setFillEnabled(true);
        tweenAnimationSet.setFillAfter(true);
        tweenAnimationSet.addAnimation(this.createScaleAnimation(500));
        tweenAnimationSet.addAnimation(this.getTileTranslationAnimation());

    	this.startAnimation(tweenAnimationSet);
    }
    
    /**
     * Runs when the slide to a cell ends. It settles the flags for the zoom level and asks for a
     * new layout, so onLayout puts the view on its cell.
     */
    public class TileAnimationListener implements Animation.AnimationListener
    {
		@Override
		public void onAnimationEnd(Animation animation)
		{
			requestLayout();							//triggers offset movement to cell...
		    if(activity.getZoomLevel()==1)
		    {
		    	flags &= ~1;
		    	flags &= ~2;
		    }
		    // At zoom 2 a zero-length identity slide with fill replaces the filled animation set,
		    // dropping its leftover transform now that the layout offsets place the tile.
		    if(onBoard&&activity.getZoomLevel()==2)
		    {
		    	flags |= 1;
		    	flags |= 2;
				setVisibility(View.GONE);
				Animation rebound = 
						new TranslateAnimation(
						    			Animation.RELATIVE_TO_SELF,
						    			(float)0.0,
						    			Animation.RELATIVE_TO_SELF,
						    			(float)0.0,
						    			Animation.RELATIVE_TO_SELF,
						    			(float)0.0,
						    			Animation.RELATIVE_TO_SELF,
						    			(float)0.0
						    			);
				rebound.setFillEnabled(true);
				rebound.setFillAfter(true);
				rebound.setDuration(0);
            	startAnimation(rebound);            	
				setVisibility(View.VISIBLE);
				// A blank that landed off the rack takes focus.
				if(blank&&!onRack)
				{
					requestFocus();
				}
		    }
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}
				
		@Override
		public void onAnimationStart(Animation animation)
		{
		}
    	
    }
   
    /**
     * Tied to one rack slot; when a slide ends it swaps that slot's entry for a 1 ms identity
     * slide without fill, so the slide's transform is dropped.
     */
    public class SlideAnimationListener implements Animation.AnimationListener 
    {
    	private int slot;
    	public SlideAnimationListener(int slot) 
    	{
    		this.slot = slot;
		}
    	
		@Override
		public void onAnimationStart(Animation animation) 
		{
		}
		
		@Override
		public void onAnimationEnd(Animation animation) 
		{
            setVisibility(View.GONE);
            slideAnimations[slot] = 
            		new TranslateAnimation(
            			Animation.RELATIVE_TO_SELF,
		    			(float)0.0,
		    			Animation.RELATIVE_TO_SELF,
		    			(float)0.0,
		    			Animation.RELATIVE_TO_SELF,
		    			(float)0.0,
		    			Animation.RELATIVE_TO_SELF,
		    			(float)0.0
		    			);		
            slideAnimations[slot].setDuration(1);
            startAnimation(slideAnimations[slot]);
            setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) 
		{
		}

    }    

}
