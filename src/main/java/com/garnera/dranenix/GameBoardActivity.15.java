package com.garnera.dranenix;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import app.model.GameData;
import app.model.GameState;
import app.model.GridCell;
import app.model.ItemList;
import app.model.Tile;
import app.model.Tile2;
import app.model.TileLayout;
import app.model.TileView;
import savegame.SaveGameHelper;

public class GameBoardActivity extends MainActivity implements View.OnLongClickListener {
        
	private enum SortMode { SPECIAL_SORT, ATOZ_SORT };
    public static float boardScale=1.0f;
    private float tileScale,rackOffset;
    
    private int boardOffsetX=0;
    private int boardOffsetY=0;
    private ScaleGestureDetector scaleDetector=null;
    public ImageView boardImage2=null;
    private ImageView overlayImage=null;
    private Bitmap boardBitmap=null;
    public Bitmap boardBitmap2=null;
    public Bitmap boardBitmapAlt=null;
    private int wordMultiplier=1;
    private int busyFlag=0;
    private int crossScore=0;
    private int hitCount=0;
    private int direction=0;
    private enum GameButton{ GB_PASS,GB_SWAP,GB_NEXT,GB_PLAY,GB_DELETE,GB_RESIGN,GB_REFRESH,GB_FORSEWIN,GB_REMATCH };
    
    
 
    String boardCode=null;
    private boolean animationsEnabled=true;
    private Timer animTimer=null;
    public boolean gestureReady=true;
    private int activePointerId= -1;
    DictionaryDialog tileAdapter=null;    
    ScoreBoard boardHelper2=null;
    
    /**
     * True as soon as any tile view on the 15x15 layout has onRack false; the break leaves only
     * the column loop, so the remaining rows are still scanned without changing the result.
     */
    public boolean hasUnconfirmedTile(){
        boolean found=false;
        for(int r=0;r<15;r++){
            for(int c=0;c<15;c++){
                TileView tv=appStorage.getTileLayout().tiles[r][c];
                if(tv!=null){
                    if(!tv.onRack){
                        found=true;  //found unconfirmedTile
                        break;
                    }
                }
            }
        }
        return found;
    }
    
    /**
     * Only entries whose status is "r" (any case) are changed; index must be valid in both entries
     * and wordTiles.
     */
    public void highlightWord(int index){
        GameData gd=appStorage.getGameData();
        if(gd.entries.get(index).getStatus().equalsIgnoreCase("r")){
            ItemList list = gd.wordTiles.get(index);
            TileLayout layout=appStorage.getTileLayout();
            for(int a=0;a<list.getItems().size();a++){
                Tile2 t=(Tile2)list.getItems().get(a);
                TileView tv=layout.tiles[t.row][t.col];
                if(tv!=null){
                    if(!tv.onRack){
                        // Marks the word's tiles onRack and redraws their cache; unhighlightWord
                        // clears the same flag without the status check.
                        tv.onRack=true;
                        tv.setAnalizeGame(false);
                        tv.refreshCache();  //redraw cache
                        layout.tiles[t.row][t.col]=tv;
                    }
                }
            }
            appStorage.setTileLayout(layout);
        }
    }
    
    /**
     * Does nothing when there is no game state; modes other than delete and save are ignored.
     */
    public void handleMenuMode(SaveGameHelper.SaveMode mode){
        GameState gs=appStorage.getGameState();
        if(gs!=null){
            switch(mode){
                case MODE_DELETE:
                    // The state is cleared in memory and in the session before preferences are
                    // written, so the deletion is what gets persisted.
                    appStorage.setGameState(null);
                    session.setSavedGame(null);
                    session.savePreferences();
                    break;
                case MODE_SAVE:
                    session.setSavedGame(gs.serialize());
                    session.savePreferences();
                    break;
            }            
        }
    }
    public void unhighlightWord(int index){
        ItemList list = appStorage.getGameData().wordTiles.get(index);
        TileLayout layout=appStorage.getTileLayout();
        for(int a=0;a<list.getItems().size();a++){
            Tile2 t=(Tile2)list.getItems().get(a);
            TileView tv=layout.tiles[t.row][t.col];
            if(tv!=null){
                if(tv.onRack){
                    tv.onRack=false; //making it not to be on rack
                    tv.refreshCache();
                }
            }
        }
    }
    
    /**
     * Recursively scores a newly placed word: starting from the tile at row,col it walks each
     * side; confirmed tiles add their letter score, and the first unconfirmed tile is scored by a
     * recursive call that is told which side it was reached from, so that side is not walked
     * twice.
     */
    public void scoreAndExtendWord(int row,int col, int score,int source){
        // premiumLayout is read as a 15x15 grid in row order; e.g. row 2, col 3 reads index 33.
        char premium=premiumLayout.charAt((row*15)+col);
        int premiumType=1;
        switch(premium){
            case 'C':
                // wordMultiplier is a field, so it builds up across the recursive calls; here 1 or
                // 2 becomes 2, and 3 becomes 6.
                if(wordMultiplier>2){
                    wordMultiplier*=2; //DOUBLED MULTIPLIER
                }
                else {
                    wordMultiplier=2;
                }
                break;
            // Letter premiums scale only this tile's score, before it is added to either word.
            case 'B':
                score*=3;
                break;
            case 'L':
                score*=2;
                break;
            case 'R':
                // 1 becomes 3 and 2 becomes 6; from 3 upward it is tripled only when divisible by
                // 3, so 4 stays 4.
                if(wordMultiplier<3){
                    wordMultiplier*=3;    
                }
                else if(wordMultiplier%3==0){
                    wordMultiplier*=3;
                }
                premiumType=3;
                break;
            case 'P':
                // 1 becomes 2; from 2 upward only even values are doubled, so 3 stays 3.
                if(wordMultiplier<2){
                    wordMultiplier=2;       
                }
                else if(wordMultiplier%2==0){
                    wordMultiplier*=2;
                }
                premiumType=2;
                break;
        }
                
        //determine direction (source: 0 = first tile, 1/3 = reached from the left/right neighbour, 2/4 = from the upper/lower one)
        if(source==1 || source==3){
            direction=1;    
        }
        else if(source==2 || source==4){
            direction=2;
        }
        else{
            direction=0;
        }
        
        //EXTEND THE WORD HORIZONTAL
        boolean blankLeft=false;
        boolean blankRight=false;
        boolean blankTop=false;
        boolean blankBottom=false;
        int scoreH=0;
        int scoreV=0;
        
        //left check
        if(col>0 && source!=1){   
            // The walk stops at the first empty cell or unconfirmed tile; past an unconfirmed
            // tile, the recursive call continues the walk from there.
            for(int newCol=col-1;newCol>=0;newCol--){
                Tile letter = appStorage.getTileLayout().cells[row][newCol].getTile();
                if(letter!=null){
                    if(!letter.confirmed){
                        // Counts tiles reached by recursion; the starting tile is not counted.
                        hitCount++;
                        scoreAndExtendWord(row, newCol,appStorage.getScoring().getLetterScore(letter.character), 3);
                        break;
                    }
                    else{
                        blankLeft=letter.blank;
                        scoreH+=appStorage.getScoring().getLetterScore(letter.character);
                    }
                }
                else{
                    break; //empty square ends the word
                }
            }
        }
        
        //right check
        if(col<14 && source!=3){
            for(int newCol=col+1;newCol<=14;newCol++){
                Tile letter = appStorage.getTileLayout().cells[row][newCol].getTile();
                if(letter!=null){
                    if(!letter.confirmed){
                        hitCount++;
                        scoreAndExtendWord(row, newCol, appStorage.getScoring().getLetterScore(letter.character), 1);
                        break;
                    }
                    else{
                        blankRight=letter.blank;
                        scoreH+=appStorage.getScoring().getLetterScore(letter.character);
                    }
                }
                else{
                    break; //empty square ends the word
                }
            }
        }
        
        //H check
        int totalScore=scoreH; 
        if(totalScore>0){
            // Reached from a column (source 2 or 4), the row is a cross word and takes this
            // square's premiumType; e.g. neighbours worth 3 and 4 plus a tile worth 2 on an 'R'
            // square add (7+2)*3 = 27 to busyFlag.
            if( (source==2) || (source==4) ){                           
                busyFlag+=(totalScore+score)*premiumType;
            }
            else if((source==1) || (source==3) ){
                busyFlag+=(totalScore+score);
            }
            else{
                // direction is a field that every recursive call overwrites, so for the first tile
                // (source 0) it holds the value left by the last recursion, not the 0 set above; 1
                // here means the horizontal walk went on into another unconfirmed tile.
                if(source==0 && direction==1){
                    busyFlag+=(totalScore+score);   
                }
                else{
                    busyFlag+=(totalScore+score)*premiumType;    
                }
            }    
        }
        else if( (source==1) || (source==3) || (source==0 && direction==1) ){
            busyFlag+=score;
        }
        else if(blankLeft || blankRight){
            //scored blanks
            busyFlag+=score*premiumType;
        }      
        
        //EXTEND THE WORD VERTICAL
        
        //top check
        if(row>0 && source!=2){
            for(int newRow=row-1;newRow>=0;newRow--){
                Tile letter = appStorage.getTileLayout().cells[newRow][col].getTile();
                if(letter!=null){
                    if(!letter.confirmed){    
                        hitCount++;
                        scoreAndExtendWord(newRow, col, appStorage.getScoring().getLetterScore(letter.character), 4);
                        break;
                    }
                    else{
                        blankTop=letter.blank;
                        scoreV+=appStorage.getScoring().getLetterScore(letter.character);
                    }
                }else{
                    break; //empty square ends the word
                }    
            }   
        }   
        
        
        //bottom check
        if(row<14 && source!=4){
            for(int newRow=row+1;newRow<=14;newRow++){
                Tile letter = appStorage.getTileLayout().cells[newRow][col].getTile();
                if(letter!=null){
                    if(!letter.confirmed){
                        hitCount++;
                        scoreAndExtendWord(newRow, col, appStorage.getScoring().getLetterScore(letter.character), 2);
                        break;
                    }
                    else{
                        blankBottom=letter.blank;
                        scoreV+=appStorage.getScoring().getLetterScore(letter.character);
                    }
                }
                else{
                    break; //empty square ends the word
                }
            }
        }
         
        //V check
        totalScore=scoreV;
        if(totalScore>0){
            if( (source==1) || (source==3) ){
                crossScore+=(totalScore+score)*premiumType;
            }
            else if((source==2) || (source==4) ){
                crossScore+=(totalScore+score);
            }
            else{
                if(source==0 && direction==2){
                    crossScore+=(totalScore+score);   
                }
                else{
                    crossScore+=(totalScore+score)*premiumType;    
                }
            }    
        }
        else if( (source==2) || (source==4) || (source==0 && direction==2) ){
            crossScore+=score;
        }
        else if(blankTop || blankBottom){
            crossScore+=score*premiumType;
        } 
    }
    
    public class BoardAnimationListener implements Animation.AnimationListener{
        
        @Override
        public void onAnimationEnd(Animation animation) {
            
            boardImage2.invalidate(); //force update
            // Zoom level 1 shows boardBitmap2; other levels show boardBitmapAlt, falling back to
            // boardBitmap2 while it is null.
            boardImage2.setImageBitmap(getZoomLevel()==1 ? boardBitmap2 : boardBitmapAlt==null ? boardBitmap2 : boardBitmapAlt);
            
        }
        
        @Override
        public void onAnimationRepeat(Animation animation) {}
        

        @Override
        public void onAnimationStart(Animation animation) {}
        
    }
    
    
    
    public class BoardGestureListener extends GestureDetector.SimpleOnGestureListener { 
        @Override
        public boolean onDown(MotionEvent e) {            
            // Returning true for the down event keeps the rest of the gesture flowing, since
            // onTouch returns the detector's result.
            return true;
        } 
              
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
             
             if(gestureReady){             
                return panBoard((int)distanceX,(int)distanceY);    
            }
            else{
                return false;
            }
        } 
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // gestureReady stays false for 700 ms until GestureResetTask runs, blocking further
            // zooms and pans during the animation.
            if(gestureReady){
                gestureReady=false;
                if(getZoomLevel()==1){
                    setCurrentIndex(0);
                    setCurrentTurn(0);
                    // The tap point is stored as a fraction of the image size; e.g. a tap at x=240
                    // on a 480-wide image gives 0.5.
                    setDragX(e.getX()/boardImage2.getWidth());
                    setDragY(e.getY()/boardImage2.getHeight());   
                }
                else if(getZoomLevel()==2){
                    // The scroll offset is undone before zooming out, so the board returns to its
                    // unscrolled position.
                    boardImage2.scrollBy(-boardOffsetX, -boardOffsetY);
                    moveBoardElements(getBoardOffsetX(),getBoardOffsetY());
                }
                toggleZoom();
                
                //start timer
                animTimer = new Timer();
                animTimer.schedule(new GestureResetTask(),700);
            }
            return false;
        }
    }
    
    public class BoardTouchListener implements View.OnTouchListener {
        @SuppressLint("NewApi") 
		@Override
        public boolean onTouch(View v, MotionEvent event) {
            
            try{
                
                if(hasMinSdk() && scaleDetector!=null){
                    
                    // The scale detector sees every event before the gesture detector, and
                    // rackOffset/tileScale keep the last position of the active pointer for
                    // onScale to use as the zoom point.
                    scaleDetector.onTouchEvent(event);
                    int action=event.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:{
                            final float x = event.getX();
                            final float y = event.getY();
    
                            // Remember where we started (for dragging)
                            rackOffset = x;
                            tileScale = y;
                            // Save the ID of this pointer (for dragging)
                            activePointerId = event.getPointerId(0);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // Find the index of the active pointer and fetch its position
                            final int pointerIndex = event.findPointerIndex(activePointerId);
                            final float x = event.getX(pointerIndex);
                            final float y = event.getY(pointerIndex);


                            rackOffset=x;
                            tileScale=y;

                            break;
                        }
                        case MotionEvent.ACTION_POINTER_UP: {

                            // Extracts which pointer went up from the masked action bits.
                            final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                            final int pointerId = event.getPointerId(pointerIndex);

                            if (pointerId == activePointerId) {
                                // This was our active pointer going up. Choose a new
                                // active pointer and adjust accordingly.
                                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                                rackOffset = event.getX(newPointerIndex);
                                tileScale = event.getY(newPointerIndex);
                                activePointerId = event.getPointerId(newPointerIndex);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL: {
                            // -1 means no pointer is being tracked.
                            activePointerId = -1;
                            break;
                        }
                        case MotionEvent.ACTION_UP:{
                            activePointerId = -1;
                            break;
                        }                   
                    }
                    
                    
                }
                
                return getGestureDetector().onTouchEvent(event);    
            }
            catch(Exception e){
                logError(e);
                return false;
            }
            
            
        }
    }
    
    
    //this class handles the gestures
    private class BoardScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector detector){
            float scaleFactor=detector.getScaleFactor();
            if(gestureReady){
              // Only a spread at level 1 zooms in and only a pinch at level 2 zooms out; other
              // combinations leave the zoom as is.
              if(getZoomLevel()==1 && scaleFactor>1){            
                gestureReady=false;
                setCurrentIndex(0);
                setCurrentTurn(0);
                setDragX(rackOffset/boardImage2.getWidth());
                setDragY(tileScale/boardImage2.getHeight());
                toggleZoom();
                
                //start the timer
                animTimer = new Timer();
                animTimer.schedule(new GestureResetTask(),700);
                
            }
            else if(getZoomLevel()==2 && scaleFactor<1){
                gestureReady=false;
                boardImage2.scrollBy(-boardOffsetX, -boardOffsetY);
                moveBoardElements(getBoardOffsetX(),getBoardOffsetY());
                
                
                toggleZoom();
                
                //start the timer
                animTimer = new Timer();
                animTimer.schedule(new GestureResetTask(),700);
            }             
            }
            
            
            // Always true, so the detector treats each scale step as consumed.
            return true;
        }
    } 
    
    
    
    /**
     * Runs on the Timer's background thread and only reopens gestures.
     */
    class GestureResetTask extends TimerTask{
        @Override
        public void run(){
            gestureReady=true;    
        }
    }
    
    /**
     * Orders cells by ascending row.
     */
    public class RowComparator implements Comparator<GridCell> {
        @Override
        public int compare(GridCell a, GridCell b) {
            
            Integer i1=new Integer(a.getRow());
            Integer i2=new Integer(b.getRow());
            return i1.compareTo(i2);
            
        }
    }
    /**
     * Orders cells by ascending column.
     */
    public class ColumnComparator implements Comparator<GridCell> {
        @Override
        public int compare(GridCell a, GridCell b) {
            
            Integer i1=new Integer(a.getColumn());
            Integer i2=new Integer(b.getColumn());
            return i1.compareTo(i2);
            
        }
    }
    
    public void redrawWordTiles(int index) {
        GameData gd = appStorage.getGameData();
        // Same "r" status gate as highlightWord; each tile of the word is placed again at its
        // stored row and column.
        if (gd.entries.get(index).getStatus().equalsIgnoreCase("r")) {
            ItemList list = gd.wordTiles.get(index);
            for (int a = 0; a < list.getItems().size(); a++) {
                Tile2 t = (Tile2) list.getItems().get(a);
                placeLetterTile(t.letter, t.row, t.col, false);
            }
        }

    }
    



}
