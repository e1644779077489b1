package com.garnera.playlive;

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

import app.callback.BoardView;
import app.callback.Cell;
import app.model.Tile;
import app.ui.BlankTileDialog;
import app.codec2.GameSettings;
import com.garnera.dranenix.MainActivity;

public class TileView extends View implements BlankTileDialog.Host {

    public boolean locked;          // tile from a previous turn that cannot be moved
    public boolean onBoard;         // on board coordinates (vs rack)
    /**
     * Column 15 marks a rack tile, and row is then the rack slot index, 0 to 7. A board position
     * uses row and col from 0 to 14.
     */
    public int col;
    public int row;
    public char letter;
    public boolean isBlank;         // is this a blank playing tile?
    public char blankLetter;        // letter chosen for a blank playing tile
    public boolean letterChosen;    // for blank player tiles, has a letter been chosen?

    public Bitmap bitmapCache = null;
    GameBoardLiveActivity boardActivity = null;                 // local reference to the board activity
    private BoardView board = null;                             // local reference to the board
    private Bitmap renderCache = null;                          // cache bitmap of the tile
    private volatile boolean cacheValid = false;                // is the cache up-to-date?
    private boolean recycled = false;                           // is the cache turned off?

    private final Paint paint = new Paint();                    // the paint object to use when drawing the tile
    private final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    // the flag to set for the paint object

    private int flags = 0;                                      // resize the tile based on the number of players
    public GameSettings.TileArea zone = GameSettings.TileArea.RACK;

    public boolean highlighted = false;                         // is this tile to be highlighted?
    public boolean analyzeGame = false;                         // are we in Analyze mode?
    private boolean enlarged = false;                           // in the rack, should the tile be drawn large?
    private Tile currentTile = null;

    public volatile boolean pressed = false;
    private boolean dragging = false;
    private int dragOffsetX = 0;
    private int dragOffsetY = 0;
    private boolean offBoard = false;
    private BlankTileDialog letterDialog = null;

    private Animation translationAnimation = null;
    private TranslateAnimation[] resetAnimations = new TranslateAnimation[8];

    //************************************************************************************************

    /*
     * Call constructor.
     * 
     * 
     * Parameters:
     * boardActivity - the parent activity of the tile view
     * letter - letter value of the tile
     * r - starting row on the rack or board of the tile view
     * c - starting column on the rack or board of the tile view
     * locked - whether or not the tile has been played by the player
     * onBoard - whether or not the tile is on the board or the rack
     * isEnlarged - whether or not the tile should be enlarged if not on the board
     * 
     */
    public TileView(GameBoardLiveActivity boardActivity, char letter, int r, int c, boolean locked,
                    boolean onBoard, boolean isEnlarged) {
        super(boardActivity);

        this.boardActivity = boardActivity;
        this.enlarged = isEnlarged;

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        this.board = this.boardActivity.appStorage.getBoard();
        this.locked = locked;
        this.onBoard = onBoard;
        if (this.onBoard) {
            this.zone = GameSettings.TileArea.BOARD;
        }
        col = c;
        row = r;
        this.letter = letter;

        // create a new tile's paint object
        paint.setAntiAlias(true);          // turn on anti-aliasing
        paint.setFakeBoldText(true);       // turn fake bold text on
        
        // Any non-letter char makes a blank with no chosen letter. A lower-case letter makes a
        // blank whose letter is already chosen: the letter goes into blankLetter and letter
        // becomes '*'. Upper-case letters are ordinary tiles.
        if (!Character.isLetter(this.letter)) {
            // this signals a blank tile
            isBlank = true;
        } else if (Character.isLowerCase(this.letter)) {
            // this signals a blank tile with its letter already chosen
            blankLetter = this.letter;
            this.letter = '*';
            letterChosen = true;
            isBlank = true;
        }
    }

    //************************************************************************************************

    /*
     * buildCache method.
     * 
     * 
     * Calls the draw() to draw the tile on the canvas object.
     * 
     * 
     * This method does not return anything.
     * 
     */
    public void buildCache() {
        if (renderCache == null) {
            
            cacheValid = false;
            // The bitmap is twice tileSizeDp on each side. While the cache is invalid, onDraw uses
            // this same doubled size for its bounds, and once the cache is valid it scales the
            // bitmap down to the measured size.
            renderCache = Bitmap.createBitmap(GameSettings.tileSizeDp * 2, GameSettings.tileSizeDp * 2, Bitmap.Config.ARGB_8888);
            // renderCache is assigned before draw() runs. The buildCache() call that onDraw makes
            // at its end then sees a non-null cache and returns at once instead of recursing.
            // cacheValid stays false meanwhile, so onDraw paints the tile itself rather than
            // drawing the empty bitmap into itself.
            draw(new Canvas(renderCache));
            cacheValid = true;
            invalidate();
        }
    }

    //************************************************************************************************

    /*
     * findEmptyRackSlot method.
     * 
     * 
     * Determine the next open rack slot and return the row and column for that rack slot.
     * 
     * 
     * Parameters:
     * none
     * 
     * 
     * This method returns the row and column value of the next open rack slot.
     * 
     */
    public int[] findEmptyRackSlot() {
        int[] xy = new int[] { -1, -1 };

        if (boardActivity.appStorage.getBoard() != null) {
            // The rack has 8 slots, and the first empty one is returned with column 15. The result
            // is {-1, -1} when the rack is full or there is no board.
            for (int i = 0; i < 8; i++) {
                if (boardActivity.appStorage.getBoard().rack[i] == null) {
                    xy[0] = i;
                    xy[1] = 15;
                    break;
                }
            }
        }
        return xy;
    }

    //************************************************************************************************

    /*
     * recycleCache method.
     * 
     * 
     * This turns off the cache.
     * 
     * 
     * Parameters:
     * none
     * 
     * 
     * This method does not return anything.
     * 
     */
    public void recycleCache() {
        cacheValid = false;
        if (renderCache != null) {
            // recycled stops onDraw from painting anything until refreshCache clears it. It is set
            // only when a bitmap existed.
            recycled = true;
            renderCache.recycle();
            renderCache = null;
        }
    }

    //************************************************************************************************

    /*
     * createScaleAnimation method.
     * 
     * 
     * Based on the number of players in the game, determine the size of the tiles.
     * 
     * 
     * Parameters:
     * duration - time in milliseconds used for the return tile animations.
     * 
     * 
     * This method returns the animation for scaling the tiles.
     * 
     */
    public Animation createScaleAnimation(int duration) {
        int numberOfPlayers = boardActivity.getPlayerCount();
        Animation scaleAnimation = null;
        if (numberOfPlayers == 1) {
            // Only player counts 1 and 2 are handled. With one player the tile shrinks from twice
            // its size to normal about the parent's origin. With two it grows from normal to
            // double about its own top-left.
            scaleAnimation = new ScaleAnimation(2, numberOfPlayers, 2, numberOfPlayers, Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0);
        } else if (numberOfPlayers == 2) {
            scaleAnimation = new ScaleAnimation(1, numberOfPlayers, 1, numberOfPlayers, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0);
        }
        scaleAnimation.setDuration(duration);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        return scaleAnimation;
    }

    //************************************************************************************************

    /*
     * getTilePositionIndex method.
     * 
     * 
     * Retrieve the tile's position on the rack or the board.
     * 
     * 
     * Parameters:
     * none
     * 
     * 
     * This method returns the row/column value for the concerned tile.
     * 
     */
    public int[] getTilePositionIndex() {
        int[] rc;

        int numberOfPlayers = boardActivity.getPlayerCount();
        float xpercent = boardActivity.getTouchX();
        float ypercent = boardActivity.getTouchY();

        Rect cellRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
        boardActivity.boardView.offsetRectIntoDescendantCoords(boardActivity.boardLayout2, cellRect);

        int mid_x = cellRect.left + this.getMeasuredWidth() / 2;
        int mid_y = cellRect.top + this.getMeasuredHeight() / 2;

        Rect boardRange = new Rect(0, 0, boardActivity.boardLayout2.getWidth(), boardActivity.boardLayout2.getHeight());
        if (boardRange.contains(mid_x, mid_y)) {
            // The midpoint is shifted by the zoom scroll, width × (players - 1) × xpercent, before
            // the cell lookup. Example: width 1000, two players, xpercent 0.25 adds 250. With one
            // player the term is zero.
            int x = (int) (mid_x + boardActivity.boardLayout2.getWidth() * (numberOfPlayers - 1) * xpercent);
            int y = (int) (mid_y + boardActivity.boardLayout2.getHeight() * (numberOfPlayers - 1) * ypercent);
            rc = findBoardCell(x, y);
            offBoard = false;
        } else {
            cellRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
            boardActivity.boardView.offsetRectIntoDescendantCoords(boardActivity.rackLayout2, cellRect);

            mid_x = cellRect.left + this.getMeasuredWidth() / 2;
            mid_y = cellRect.top + this.getMeasuredHeight() / 2;
            rc = findRackSlot(mid_x, mid_y);

            // A tile that is off the board and over no rack slot falls back to the first empty
            // slot. When the rack is full both values stay -1.
            if (rc[0] == -1 || rc[1] == -1) {
                rc = findEmptyRackSlot();
            }
            offBoard = true;
        }
        
        return rc;
    }
    
    //************************************************************************************************

    /*
     * getTileTranslationAnimation method.
     * 
     * 
     * Calculate the translation of a tile from the drop position to the board's grid position. This
     * is used when resizing the BoardView.
     * 
     * 
     * Parameters:
     * none
     * 
     * 
     * This method returns the Translation object calculated for the current tile.
     * 
     */
    public Animation getTileTranslationAnimation() {
        View activity = boardActivity.boardLayout2;
        int numberOfPlayers = boardActivity.getPlayerCount();
        float xpercent = boardActivity.getTouchX();
        float ypercent = boardActivity.getTouchY();

        Rect destinationRect = new Rect(boardActivity.appStorage.getBoard().cellRects[row][col]);

        float ty0, ty1;
        float tx0, tx1;
        if (numberOfPlayers == 2) {
            ty0 = getTop() / activity.getHeight();
            ty1 = (destinationRect.top / 2 - activity.getHeight() * (numberOfPlayers - 1) * ypercent) / activity.getHeight();

            tx0 = getLeft() / activity.getWidth();
            tx1 = (destinationRect.left / 2 - activity.getWidth() * (numberOfPlayers - 1) * xpercent) / activity.getWidth();

            translationAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, tx0, Animation.RELATIVE_TO_PARENT, tx1,
                                                          Animation.RELATIVE_TO_PARENT, ty0, Animation.RELATIVE_TO_PARENT, ty1);
        } else {
            ty0 = (destinationRect.top - activity.getHeight() * ypercent) / activity.getHeight();
            ty1 = destinationRect.top / activity.getHeight();

            tx0 = (destinationRect.left - activity.getWidth() * xpercent) / activity.getWidth();
            tx1 = destinationRect.left / activity.getWidth();

            translationAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, tx0, Animation.RELATIVE_TO_PARENT, tx1,
                                                          Animation.RELATIVE_TO_PARENT, ty0, Animation.RELATIVE_TO_PARENT, ty1);
        }

        // The 500 ms duration matches the scale animation that playReturnAnimation runs alongside
        // it.
        translationAnimation.setDuration(500);
        translationAnimation.setAnimationListener(new TileAnimationListener());
        translationAnimation.setInterpolator(new AccelerateInterpolator());

        return translationAnimation;
    }

    //************************************************************************************************

    /*
     * TileAnimationListener class.
     * 
     * 
     * This implements the Android AnimationListener and will take the necessary actions when
     * resizing the BoardView and calling the method getTileTranslationAnimation().
     * 
     */
    public class TileAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            // Layout is requested so that onLayout places the tile at its final cell once the
            // animation ends.
            requestLayout();

            if (boardActivity.getPlayerCount() == 1) {
                // clear the flags settings
                flags &= ~1;
                flags &= ~2;
            }

            // A two-player board tile sets both flags, so its layout and size follow the zoomed
            // board. The zero-length, fill-after identity translation replaces the end transform
            // left by the set, and hiding then showing the view forces a redraw.
            if (onBoard && boardActivity.getPlayerCount() == 2) {
                // setting the flags
                flags |= 1;
                flags |= 2;

                // reset the view's animation state
                setVisibility(View.GONE);
                TranslateAnimation resetAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                resetAnimation.setFillEnabled(true);
                resetAnimation.setFillAfter(true);
                resetAnimation.setDuration(0);
                startAnimation(resetAnimation);
                setVisibility(View.VISIBLE);

                // A blank that is not locked takes focus.
                if (isBlank && !locked) {
                    requestFocus();
                }
            }
        }
    }

    //************************************************************************************************

    /*
     * FlickerAnimationListener class.
     * 
     * 
     * Resets the tile's animation state when an animation ends.
     * 
     */
    public class FlickerAnimationListener implements Animation.AnimationListener {
        private int index;

        public FlickerAnimationListener(int index) {
            this.index = index;
        }

        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
            // index selects a slot in resetAnimations, so it must be 0 to 7.
            resetAnimations[index] = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            // A 1 ms identity translation clears the transform left by the ended animation, and
            // the visibility toggle forces a redraw.
            resetAnimations[index].setDuration(1);
            startAnimation(resetAnimations[index]);
            setVisibility(View.VISIBLE);
        }
    }

    //************************************************************************************************

    /*
     * getValue method.
     * 
     * 
     * Retrieve the tile's point value.
     * 
     * 
     * Parameters:
     * none
     * 
     * 
     * This method returns the integer value for the letter value of the tile.
     * 
     */
    public int getValue() {
        return boardActivity.appStorage.getLetterSet().getTileValue(this);
    }

    //************************************************************************************************

    /*
     * placeAt method.
     * 
     * 
     * Place a new tile at the board or rack coordinates specified via the parameters.
     * 
     * 
     * Parameters:
     * isTileOnBoard - is the tile be placed on the board
     * r - the row
     * c - the column
     * 
     * 
     * This method does not return anything.
     * 
     */
    public void placeAt(boolean isTileOnBoard, int r, int c) {
        if (isTileOnBoard) {
            placeOnBoard(r, c);
        } else {
            placeOnRack(r, c);
        }
    }

    //************************************************************************************************

    /*
     * beginDrag method.
     * 
     * 
     * Called by onTouchEvent() to start a drag action for the tile based on the MotionEvent object.
     * 
     * 
     * Parameters:
     * e - the MotionEvent associated with the touch action
     * 
     * 
     * This method does not return anything.
     * 
     */
    public void beginDrag(MotionEvent e) {
        // When called from ACTION_DOWN, dragging has just been reset, so false is passed here.
        boardActivity.setTouchDisabled(dragging);

        // A view can have only one parent, so the tile is detached from both the board and rack
        // layouts. It is then added to boardView, where it draws above both while it is dragged.
        boardActivity.boardLayout2.removeView(this);
        boardActivity.rackLayout2.removeView(this);

        zone = GameSettings.TileArea.GAMEBOARD;
        boardActivity.boardView.removeView(this);
        // Removing and re-adding makes the tile the last child even when it was already in
        // boardView.
        boardActivity.boardView.addView(this);
        boardActivity.boardView.bringChildToFront(this);
        getParent().bringChildToFront(this);

        boardActivity.redrawBoard();
    }

    //************************************************************************************************

    /*
     * dropTile method.
     * 
     * 
     * Take steps to complete a drag action started in onTouchEvent(). This determines the final place for
     * the tile to be displayed when transitioning from the GAMEBOARD area to the board or rack area.
     * 
     * 
     * Parameters:
     * e - the MotionEvent associated with the touch action
     * 
     * 
     * This method does not return anything.
     * 
     */
    public void dropTile(MotionEvent e) {
        try {
            boardActivity.setTouchDisabled(dragging);

            boardActivity.session.playSound(GameSettings.soundPlaceTile);
            int[] rc = getTilePositionIndex();
            if (rc[0] != -1) {
                // A column other than 15 is a board cell. Dropping on an occupied cell sends the
                // tile back to its previous coordinates.
                if (rc[1] != 15) {
                    // attempting to move to an already occupied cell?
                    if (board.cells[rc[0]][rc[1]].getTile() != null) {
                        // if so, return the tile to its previous coordinates
                        rc[0] = row;
                        rc[1] = col;
                    }
                } else {
                    // attempting to move to rack (dedicated row)
                    if (board.rack[rc[0]] != null) {
                        // Dropping on an occupied rack slot shifts the rack tiles. The tile's own
                        // slot is passed only when it came from the rack (col 15), otherwise -1.
                        // On success, row is set to the target slot before moveTo runs.
                        if (boardActivity.shiftTiles(rc[0], (col == 15) ? row : -1)) {
                            row = rc[0];
                        }
                    }
                }
            } else {
                // return to original position
                rc[0] = row;
                rc[1] = col;
            }

            moveTo(rc[0], rc[1]);
            boardActivity.redrawBoard();
        } catch (Exception ex) {
            MainActivity.logError(ex);
        }
    }    

    //************************************************************************************************

    /*
     * dragTo method.
     * 
     * 
     * Take steps to report the drag motion performed in onTouchEvent(). This determines the current place 
     * for the tile to be displayed when transitioning to the GAMEBOARD area while still in drag 
     * mode.
     * 
     * 
     * Parameters:
     * e - the MotionEvent associated with the touch action
     * 
     * 
     * This method does not return anything.
     *  
     */
    public void dragTo(MotionEvent e) {
        boardActivity.setTouchDisabled(dragging);

        float xtempoffset_tile = 0;
        float ytempoffset_tile = 0;

        boolean isChromeOs = boardActivity.isChromeOsDevice();

        // On ChromeOS the event coordinates are relative to this view, so they are translated by
        // its position. For a rack tile the rack and outer layout offsets are added as well, to
        // reach boardView coordinates. Elsewhere the raw screen coordinates are used directly.
        if (isChromeOs) {
            xtempoffset_tile = e.getX() + getX();
            ytempoffset_tile = e.getY() + getY();
            if (!onBoard) {
                xtempoffset_tile = xtempoffset_tile + boardActivity.rackLayout2.getX()
                        + boardActivity.boardLayout4.getX();
                ytempoffset_tile = ytempoffset_tile + boardActivity.rackLayout2.getY()
                        + boardActivity.boardLayout4.getY();
            }
        } else {
            xtempoffset_tile = (int) e.getRawX();
            ytempoffset_tile = (int) e.getRawY();
        }

        // The tile is centred horizontally on the pointer and raised by its own height plus 35
        // scaled units, so the finger does not cover it; on ChromeOS the 35 is negated. The
        // offsets are stored so that onLayout keeps the tile under the pointer during a relayout
        // mid-drag.
        dragOffsetX = (int) (xtempoffset_tile - getMeasuredWidth() / 2);
        dragOffsetY = (int) (ytempoffset_tile - getMeasuredHeight() - boardActivity.scaleHeight(boardActivity.isChromeOsDevice() ? -35 : 35));

        // offsetLeftAndRight moves the view by a delta, so the current left and top are subtracted
        // to land the tile at the absolute target.
        offsetLeftAndRight((int) xtempoffset_tile - getLeft() - getMeasuredWidth()/2);
        offsetTopAndBottom((int) ytempoffset_tile - getTop() - getMeasuredHeight() - boardActivity.scaleHeight(boardActivity.isChromeOsDevice() ? -35 : 35));

        int[] rc = getTilePositionIndex();
        if (rc[0] != -1) {
            // Over the rack, the rack tiles shift live during the drag to open the slot under the
            // tile.
            if (offBoard) {
                if (boardActivity.shiftTiles(rc[0], (col == 15) ? row : -1)) {
                    row = rc[0];
                }
            }
        }        

        boardActivity.redrawBoard();
    }
    
    //************************************************************************************************

    /*
     * moveTo method.
     * 
     * 
     * Move a tile to a new location on the board or rack, and adjust the rendering of the board
     * accordingly.
     * 
     * 
     * Parameters:
     * r - the new row
     * c - the new column
     * 
     * 
     * This method does not return anything.
     * 
     */
    public void moveTo(int r, int c) {
        try {        
            // The old slot must be cleared before row and col change, because they still index it
            // here.
            if (col == 15) {
                board.rack[row] = null;
            } else {
                // A locked board tile never moves; the method returns before changing any state.
                if (board.tiles[row][col].locked) {
                    return;
                }

                board.tiles[row][col] = null;
                board.cells[row][col].setTile(null);
            }

            col = c;
            row = r;

            boardActivity.boardView.removeView(this);
            if (col == 15) {
                board.rack[row] = this;
                onBoard = false;

                zone = GameSettings.TileArea.RACK;
                boardActivity.rackLayout2.addView(this);
                boardActivity.applyModeLayout(GameSettings.MoveMode.MODE_PLACE_ON_RACK);
                boardActivity.showMoveScore(boardActivity.computeLastScore());
            } else {
                // save letters in the tile class
                board.tiles[row][col] = this;
                // An existing Tile in the target cell is reused. A new one is made only when the
                // cell has none, and it carries the blank letter and whether that letter was
                // chosen.
                currentTile = board.cells[row][col].getTile();
                if (currentTile == null) {
                    board.cells[row][col].setTile(new Tile(letter, row, col, false, false, blankLetter, letterChosen));
                    currentTile = board.cells[row][col].getTile();
                }

                onBoard = true;
                if (boardActivity.getPlayerCount() == 2) {
                    flags |= 1;
                    flags |= 2;
                }

                zone = GameSettings.TileArea.BOARD;
                boardActivity.boardLayout2.addView(this);
                boardActivity.applyModeLayout(GameSettings.MoveMode.MODE_PLACE_ON_BOARD);
                boardActivity.zoomToTile(this);
            }

            // A blank that arrives on the board without a letter asks for one. A blank that goes
            // back to the rack forgets its letter and is redrawn.
            if (col != 15) {
                if (isBlank && !letterChosen) {
                    showLetterDialog();
                }
            } else {
                if (isBlank == true) {
                    letterChosen = false;
                    refreshCache();
                }
            }
        } catch (Exception ex) {
            MainActivity.logError(ex);
        }
    }

    //************************************************************************************************

    /*
     * refreshCache method.
     * 
     * 
     * Redraw the tile's cache bitmap to support moving from one place to another.
     * 
     * 
     * Parameters:
     * none
     * 
     * 
     * This method does not return anything.
     * 
     */
    public void refreshCache() {
        cacheValid = false;
        if (renderCache != null) {
            // Unlike recycleCache, this re-enables drawing. buildCache then makes a fresh bitmap,
            // because renderCache was nulled.
            recycled = false;
            renderCache.recycle();
            renderCache = null;
        }
        buildCache();
    }

    //************************************************************************************************

    /*
     * nudge method.
     * 
     * 
     * Nudge a tile slightly in a direction.
     * 
     * 
     * Parameters:
     * dx - horizontal offset of the tile
     * dy - vertical offset of the tile
     * 
     * 
     * This method does not return anything.
     * 
     */
    public void nudge(int dx, int dy) {
        // Each unit moves the tile two pixels; nudge(3, -1) moves it 6 right and 2 up.
        this.offsetLeftAndRight(dx * 2);
        this.offsetTopAndBottom(dy * 2);

    }

    //************************************************************************************************

    /*
     * findBoardCell method.
     * 
     * 
     * Identify the board cell based on the tile's x and y coordinates.
     * 
     * 
     * Parameters:
     * xpos - x coordinate of the starting position of the tile
     * ypos - y coordinate of the starting position of the tile
     * 
     * 
     * This returns the row and column values of the board cell.
     * 
     */
    public int[] findBoardCell(int xpos, int ypos) {
        int[] rc = new int[] { -1, -1 };
        // The board is 15 by 15. The break leaves only the column loop, so later rows are still
        // scanned, and a match there would overwrite rc. A failing lookup is logged and returns
        // what was found so far.
        for (int r = 0; r < 15; r++) {
            for (int c = 0; c < 15; c++) {
                try {
                    if (board.cellRects[r][c].contains(xpos, ypos)) {
                        rc[0] = r;
                        rc[1] = c;
                        break;
                    }
                } catch (Exception ex) {
                    MainActivity.logError(ex);
                    return rc;
                }
            }
        }
        return rc;
    }

    //************************************************************************************************

    /*
     * onDraw method.
     * 
     * 
     * This represents the event to draw the tile by the canvas object. If the cache is valid, the
     * bitmap stored in the cache will be drawn to the canvas. Otherwise, the current state the tile
     * is used to draw the new canvas image.
     * 
     * 
     * Parameters:
     * canvas - the canvas to draw the tile on
     * 
     * 
     * This method does not return anything.
     * 
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // A recycled tile draws nothing at all.
            if (!recycled) {
                canvas.setDrawFilter(drawFilter);

                // While the cache is valid, its bitmap is scaled into the measured size. Otherwise
                // the tile is painted at the cache's doubled size, so the same code can fill the
                // cache bitmap.
                Rect bounds = new Rect(0, 0,
                                       cacheValid ? getMeasuredWidth() : GameSettings.tileSizeDp * 2,
                                       cacheValid ? getMeasuredHeight() : GameSettings.tileSizeDp * 2);
                if (cacheValid && renderCache != null) {
                    canvas.drawBitmap(renderCache, null, bounds, paint);
                } else {
                    // Locked tiles are blue when highlighted and yellow otherwise; tiles still in
                    // play are gray. Analyze mode lays the blue archive bitmap on top.
                    if (locked) {
                        if (highlighted) {
                            canvas.drawBitmap(board.getBitmap(GameSettings.TileColor.TILE_BLUE), null, bounds, paint);
                        } else {
                            canvas.drawBitmap(board.getBitmap(GameSettings.TileColor.TILE_YELLOW), null, bounds, paint);
                        }
                    } else {
                        canvas.drawBitmap(board.getBitmap(GameSettings.TileColor.TILE_GRAY), null, bounds, paint);
                    }

                    if (analyzeGame) {
                        canvas.drawBitmap(board.getBitmap(GameSettings.TileColor.TILE_ARCHIVE_BLUE), null, bounds, paint);
                    }

                    if (highlighted || analyzeGame) {
                        paint.setARGB(255, 255, 255, 255);
                    } else {
                        paint.setARGB(255, 0, 0, 0);
                    }

                    float xadjust = 3;

                    // The text size is a fraction of tileSpacing plus 3. Example: with tileSpacing
                    // 40, a tile neither pressed nor enlarged gets 0.6 × 40 + 3 = 27.
                    if (pressed) {
                        paint.setTextSize((enlarged ? (boardActivity.isRatioThree() ? 3.0F : 1.4F) : 1.2F) * GameSettings.tileSpacing + xadjust);
                    } else {
                        paint.setTextSize((enlarged ? (boardActivity.isRatioThree() ? 1.5F : 0.7F) : 0.6F) * GameSettings.tileSpacing + xadjust);
                    }

                    String letterValue;
                    Rect letterBound = new Rect();

                    if (isBlank) {
                        // A blank with no chosen letter shows only its background. It is cached at
                        // that stage, and the method returns before drawing the letter and value.
                        if (!letterChosen) {
                            buildCache();
                            return;
                        }
                        // A chosen blank letter is drawn in red, and the point value below is then
                        // drawn in red too.
                        paint.setARGB(255, 255, 0, 0);
                        letterValue = Character.toString(blankLetter).toUpperCase();
                    } else {
                        letterValue = Character.toString(letter).toUpperCase();
                    }

                    paint.getTextBounds(letterValue, 0, 1, letterBound);
                    // Example with bounds 100 wide: a normal letter is centred at 2.25 × 100 / 6 =
                    // 37.5 and a blank's at 2 × 100 / 4.3 ≈ 46.5. The baselines sit at 2.12/3 and
                    // 2.21/3 of the height.
                    canvas.drawText(letterValue, (float) ((isBlank ? 2 : 2.25) * bounds.right / (isBlank ? 4.3 : 6)
                            - letterBound.width() / 2), (float) ((isBlank ? 2.21 : 2.12) * bounds.bottom / 3), paint);

                    int tileValue = boardActivity.appStorage.getLetterSet().getTileValue(this);
                    // A zero value draws no digit.
                    if (tileValue > 0) {
                        xadjust = 1;
                        if (pressed) {
                            paint.setTextSize((enlarged ? (boardActivity.isRatioThree() ? 2.0F : 0.8F) : 0.6F) * GameSettings.tileSpacing + xadjust);
                        } else {
                            paint.setTextSize((enlarged ? (boardActivity.isRatioThree() ? 1.0F : 0.4F) : 0.3F) * GameSettings.tileSpacing + xadjust);
                        }

                        Rect digitBound = new Rect();
                        // Only the first digit is measured, so a two-digit value is offset by half
                        // of one digit's width.
                        paint.getTextBounds(Integer.toString(tileValue), 0, 1, digitBound);
                        // Values of 10 or more start at half the width and single digits at 4.5/7
                        // of it. Example width 100: 50 versus about 64, both on a baseline at 0.9
                        // of the height.
                        if (tileValue > 9) {
                            canvas.drawText(Integer.toString(tileValue), (float) (bounds.right * 3.5 / 7 + digitBound.width() / 2),
                                    (float) (bounds.bottom * 4.5 / 5), paint);
                        } else {
                            canvas.drawText(Integer.toString(tileValue), (float) (bounds.right * 4.5 / 7 + digitBound.width() / 2),
                                    (float) (bounds.bottom * 4.5 / 5), paint);
                        }
                    }
                }

                // The first successful draw fills the cache, and later draws blit it.
                if (!recycled) {
                    buildCache();
                }
            }
        } catch (Exception ex) {
            MainActivity.logError(ex);
        }
    }

    //************************************************************************************************

    /*
     * onLayout method.
     * 
     * 
     * Update the layout of the tile when repositioning in BoardView, RackView or GameBoardView.
     * 
     * 
     * Parameters:
     * changed - has the layout view changed?
     * left - the starting position of the view's left side
     * top - the starting position of the view's top side
     * right - the starting position of the view's right side
     * bottom - the starting position of the view's bottom side
     * 
     * 
     * This method does not return anything.
     * 
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        try {
            if (board != null) {
                int newLeft = 0, newTop = 0;
                if (onBoard) {
                    Rect cellRect = new Rect(board.cellRects[row][col]);
                    float numberOfPlayers = boardActivity.getPlayerCount();
                    float xpercent = boardActivity.getTouchX();
                    float ypercent = boardActivity.getTouchY();

                    switch (zone) {
                        case GAMEBOARD:
                            // The cell rect is in boardLayout2 coordinates, so it is converted to
                            // boardView, where dragged tiles live, and then shifted back by the
                            // zoom scroll.
                            boardActivity.boardView.offsetDescendantRectToMyCoords(boardActivity.boardLayout2, cellRect);
                            if (!enlarged) {
                                newLeft = (int) (cellRect.left - boardActivity.boardLayout2.getWidth() * (numberOfPlayers - 1) * xpercent);
                                // The tile is lifted by the same 35 scaled units as in dragTo.
                                // Enlarged tiles are instead centred on the cell by moving them
                                // half a cell up and to the left.
                                newTop = (int) (cellRect.top - boardActivity.scaleHeight(35) - boardActivity.boardLayout2.getHeight() * (numberOfPlayers - 1) * ypercent);
                            } else {
                                newLeft = (int) (cellRect.left - cellRect.width()/2 - boardActivity.boardLayout2.getWidth() * (numberOfPlayers - 1) * xpercent);
                                newTop = (int) (cellRect.top - cellRect.height()/2- boardActivity.boardLayout2.getHeight() * (numberOfPlayers - 1) * ypercent);
                            }
                            break;
                        case BOARD:
                            if (numberOfPlayers == 1) {
                                newLeft = cellRect.left;
                                newTop = cellRect.top;
    
                            } else if (numberOfPlayers == 2) {
                                // Bit 1 of flags makes a two-player board tile subtract the zoom
                                // scroll from its cell position; without it the cell coordinates
                                // are halved instead. Bit 2, read in onMeasure, scales the size by
                                // the player count. Both are set when a tile lands on the board in
                                // a two-player game, and placeOnRack clears them. Example: cell
                                // left 300, layout width 1000, xpercent 0.25 gives 300 - 250 = 50
                                // with bit 1 set, or 150 without it.
                                if ((flags & 1) == 1) {
                                    newLeft = (int) (cellRect.left - boardActivity.boardLayout2.getWidth() * (numberOfPlayers - 1) * xpercent);
                                    newTop = (int) (cellRect.top - boardActivity.boardLayout2.getHeight() * (numberOfPlayers - 1) * ypercent);
                                } else {
                                    // numberOfPlayers is a float, so this division is not integer
                                    // division; a cell left of 301 gives 150.
                                    newLeft = (int)(cellRect.left/numberOfPlayers);
                                    newTop = (int)(cellRect.top/numberOfPlayers);
                                }
                            }
                            break;
                    }
    
                    offsetLeftAndRight(newLeft);
                    offsetTopAndBottom(newTop);
                } else {
                    // A row outside the rack, such as -1, leaves both offsets at zero.
                    if ((row < board.rackRects.length) && (row > -1)) {
                        Rect cellRect = new Rect(board.rackRects[row]);
    
                        // While dragging, the slot under the tile replaces its own slot, but in
                        // both zone branches the stored drag offsets override the position.
                        if (dragging) {
                            int[] rc = getTilePositionIndex();
                            if (rc[0] > -1) {
                                cellRect = new Rect(board.rackRects[rc[0]]);
                            }
                        }
    
                        switch (zone) {
                            case GAMEBOARD:
                                boardActivity.boardView.offsetDescendantRectToMyCoords(boardActivity.rackLayout2, cellRect);
                                if (!enlarged) {
                                    newLeft = cellRect.left;
                                    newTop = cellRect.top - boardActivity.scaleHeight(35);
                                } else {
                                    newLeft = (int) (cellRect.left - cellRect.width()/2);
                                    newTop = (int) (cellRect.top - cellRect.height()/2);
                                }
                            
                                if (dragging) {
                                    newLeft = dragOffsetX;
                                    newTop = dragOffsetY;
                                }
                                break;
                            default:
                                newLeft = cellRect.left;
                                newTop = cellRect.top;
                                if (dragging) {
                                    newLeft = dragOffsetX;
                                    newTop = dragOffsetY;
                                }
                                break;
                        }
                    }
                    offsetLeftAndRight(newLeft);
                    offsetTopAndBottom(newTop);
                }
            }
        } catch (Exception ex) {
            MainActivity.logError(ex);
        }
    }

    //************************************************************************************************

    /*
     * onMeasure method.
     * 
     * 
     * Determine the size of the tile based on the number of players for the game.
     * 
     * 
     * Parameters:
     * widthMeasureSpec - the width of the tile in the MeasureSpec object
     * heightMeasureSpec - the height of the tile in the MeasureSpec object
     * 
     * 
     * This method does not return anything.
     * 
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int standardTileSize = GameSettings.tileSpacing;
        int tileSize = standardTileSize;

        // Locked tiles and settled board tiles use tileSizeDp, multiplied by the player count when
        // bit 2 of flags is set. A rack tile is tileSpacing less 2 scaled width units. Pressed
        // tiles grow to 1.25 × tileSpacing, or 2 × when enlarged; with 40 that is 50 or 80.
        if (!locked) {

            if (onBoard) {
                if (zone != GameSettings.TileArea.GAMEBOARD) {
                    if ((flags & 2) == 2) {
                        // scale the tile by the player count
                        tileSize = GameSettings.tileSizeDp * boardActivity.getPlayerCount();
                    } else {
                        // normal size
                        tileSize = GameSettings.tileSizeDp;
                    }
                } else {
                    tileSize = standardTileSize;
                    // In the drag layer only pressed enlarges the tile. On the rack, dragging
                    // enlarges it too.
                    if (pressed) {
                        if (enlarged) {
                            tileSize = 2 * standardTileSize;
                        } else {
                            tileSize = standardTileSize + standardTileSize / 4;
                        }
                    }
                }
            } else {
                tileSize = standardTileSize - boardActivity.scaleWidth(2);
                if (pressed || dragging) {
                    if (enlarged) {
                        tileSize = 2 * standardTileSize;
                    } else {
                        tileSize = standardTileSize + standardTileSize / 4;
                    }
                }
            }

        } else {
            if ((flags & 2) == 2) {
                // scale the tile by the player count
                tileSize = GameSettings.tileSizeDp * boardActivity.getPlayerCount();
            } else {
                // normal size
                tileSize = GameSettings.tileSizeDp;
            }
        }

        this.setMeasuredDimension(tileSize, tileSize);
    }

    //************************************************************************************************

    /*
     * onTouchEvent method.
     * 
     * 
     * Define what actions to take when the user touches the tile.
     * 
     * 
     * Parameters:
     * e - the touch MotionEvent object
     * 
     * 
     * This method returns whether the touch event was handled.
     * 
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (boardActivity.isGameFinished()) {
            // A finished game swallows every touch, so tiles can neither be picked up nor pass the
            // touch through to the board.
            return true;
        }

        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            dragging = false;

            if (locked) {
                // Returning false for a locked tile lets the parent take the gesture.
                return false;
            }
            boardActivity.session.playSound(GameSettings.soundTilePlacing);
            if (!onBoard) {
                if (boardActivity.session.isAutoTilePlaceEnabled()) {
                    if (boardActivity.findNextOpenCell()) {
                        boardActivity.tapPlaced = true;
                        boardActivity.placeTileOnBoard(row);
                        boardActivity.session.playSound(GameSettings.soundPlaceTile);
                        // Returning false from ACTION_DOWN gives up the rest of this gesture,
                        // because the tile was already placed by tap. tapPlaced also guards the
                        // MOVE and UP branches below.
                        return false;
                    }
                }
            }

            boardActivity.setBoardScrollEnabled(false);
            boardActivity.tapPlaced = false;
            pressed = true;
            beginDrag(e);
            // A tile lifted from the board is removed from the placed tiles at once, so the turn
            // state no longer counts it while it is dragged.
            if (col != 15) {
                boardActivity.removePlacedTileAt(row, col);
                boardActivity.updateTurnState();
            }
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            dragging = true;

            if (locked) {
                return false;
            }

            if (!boardActivity.tapPlaced) {
                dragTo(e);
                pressed = true;
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            dragging = false;

            boardActivity.setBoardScrollEnabled(false);

            if (locked) {
                return false;
            }
            if (!boardActivity.tapPlaced) {
                pressed = false;
                dropTile(e);
                if (col != 15) {
                    // Only a drop that lands on the board records a placed cell and a move score.
                    // A drop on the rack only refreshes the turn state.
                    boardActivity.placedTiles.add(new Cell(row, col, getValue()));
                    boardActivity.showMoveScore(boardActivity.computeScore(row, col, getValue(), 0));
                    boardActivity.showHelpDialog();
                } else {
                    boardActivity.updateTurnState2();
                }
            }
        }

        return true;
    }

    //************************************************************************************************

    /*
     * findRackSlot method.
     * 
     * 
     * Identify the rack slot based on the tile's x and y coordinates.
     * 
     * 
     * Parameters:
     * xpos - x coordinate of the starting position of the tile
     * ypos - y coordinate of the starting position of the tile
     * 
     * 
     * This returns the row and column values of the rack tile.
     * 
     */
    public int[] findRackSlot(int xpos, int ypos) {
        int[] rc = new int[] { -1, -1 };
        // The same 8 rack slots are searched; a failing lookup ends the search with what was found
        // so far.
        for (int i = 0; i < 8; i++) {
            try {
                if (board.rackRects[i].contains(xpos, ypos)) {
                    rc[0] = i;
                    rc[1] = 15;
                    break;
                }
            } catch (Exception ex) {
                MainActivity.logError(ex);
                break;
            }
        }
        return rc;
    }

    //************************************************************************************************

    @Override
    public void onBlankChosen(char letter) {
        assignBlankLetter(letter);
    }

    /**
     * No letter was chosen: the tile goes back to the rack and the turn state is refreshed.
     */
    @Override
    public void onBlankCancelled() {
        boardActivity.moveTileToRack(row, col);
        boardActivity.removePlacedTileAt(row, col);
        boardActivity.updateTurnState();
    }

    //************************************************************************************************

    /*
     * assignBlankLetter method.
     * 
     * 
     * Associate the BlankTileDialog selection to a blank tile.
     * 
     * 
     * Parameters:
     * letter - the blank letter selected by the user
     * 
     * 
     * This method does not return anything.
     * 
     */
    public void assignBlankLetter(char letter) {
        letterChosen = true;
        blankLetter = letter;

        // The chosen letter is stored in the board cell's Tile, while the view's own letter stays
        // '*'. When the cell has no Tile, only this view changes. refreshCache then redraws the
        // tile with the letter.
        currentTile = board.cells[row][col].getTile();
        if (currentTile != null) {
            currentTile.set(this.letter, currentTile.column, currentTile.row, false, false, this.blankLetter, letterChosen);
            board.cells[row][col].setTile(currentTile);
        }
        refreshCache();
        letterDialog = null;

        if (boardActivity.session.isPreMoveValidation()) {
            boardActivity.updatePlayButtons();
        }
    }

    //************************************************************************************************

    /*
     * placeOnBoard method.
     * 
     * 
     * Place a new tile on the board coordinates.
     * 
     * 
     * Parameters:
     * r - the row
     * c - the column
     * 
     * 
     * This method does not return anything.
     * 
     */
    public void placeOnBoard(int r, int c) {
    	
        // Only this view's fields change; unlike moveTo, board.tiles, board.cells and board.rack
        // are left as they are.
        row = r;
        col = c;

        onBoard = true;
        if (boardActivity.getPlayerCount() == 2) {
            // set the zoom layout flags
            flags |= 1;
            flags |= 2;
        }

        zone = GameSettings.TileArea.BOARD;
        requestFocus();
        if (isBlank && !letterChosen) {
            showLetterDialog();
        }
    }

    //************************************************************************************************

    /*
     * placeOnRack method.
     * 
     * 
     * Place a new tile on the rack.
     * 
     * 
     * Parameters:
     * r - the row
     * c - the column
     * 
     * 
     * This method does not return anything.
     * 
     */
    public void placeOnRack(int r, int c) {
        // Clearing flags drops both zoom bits, so the tile lays out and measures at rack size.
        flags = 0;

        row = r;
        col = c;

        onBoard = false;

        zone = GameSettings.TileArea.RACK;
        if (isBlank) {
            // mark tile as not ready to render cache
            letter = '*';
            letterChosen = false;
            // redraw the cached bitmap
            refreshCache();
        }
    }

    //************************************************************************************************

    /*
     * setAnalizeGame method.
     * 
     * 
     * Set the flag for Analyze mode of the previous game.
     * 
     * 
     * 
     * Parameters:
     * displayGame - is the game being used in Analyze mode?
     * 
     * 
     * This method does not return anything.
     * 
     */
    public void setAnalizeGame(boolean displayGame) {
        analyzeGame = displayGame;
    }

    //************************************************************************************************

    /*
     * showLetterDialog method.
     * 
     * 
     * Display the BlankTileDialog window for a new blank tile.
     * 
     * 
     * Parameters:
     * none
     * 
     * 
     * This method does not return anything.
     * 
     */
    public void showLetterDialog() {
        letterDialog = new BlankTileDialog(boardActivity, this);
        letterDialog.show();
    }

    //************************************************************************************************

    /*
     * playReturnAnimation method.
     * 
     * 
     * Display the return animation for a tile returning to a player.
     * 
     * 
     * Parameters:
     * none
     * 
     * 
     * This method does not return anything.
     * 
     */
    public void playReturnAnimation() {
        // Hiding and showing the view forces a redraw before the animation starts.
        setVisibility(View.GONE);
        setVisibility(View.VISIBLE);

        // clear the scaled-size flag
        flags &= ~2;
        
        // Bit 2 has just been cleared, so the tile measures at normal size while the scale
        // animation resizes it. fillAfter keeps the end state until TileAnimationListener resets
        // it.
        AnimationSet set = new AnimationSet(false);
        set.setFillEnabled(true);
        set.setFillAfter(true);
        set.addAnimation(createScaleAnimation(500));
        set.addAnimation(getTileTranslationAnimation());
        startAnimation(set);
    }
}
