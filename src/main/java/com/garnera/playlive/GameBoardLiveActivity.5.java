package com.garnera.playlive;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callback.BoardOverlay;
import app.callback.Cell;
import app.callback.PlayerInfo;
import app.callback.ScoreCalculator;
import app.callback.Tile;
import app.codec2.GameSettings;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameBoardLiveActivity extends MainActivity
{
	
	public Vector<Cell> placedTiles = null;
	
	private int multiplier = 1; 
	private int horizontalScore = 0; 
	private int bonusPoints = 0;
	private int bingoType = 0;

    private int colHint = 0;
    
    private int lastScore = 0;
    private LinearLayout centerLayout = null;
	private LinearLayout opponentRackLayout = null;
	private LinearLayout bottomLayout = null;

    private int playerCount = 1;

    private boolean scrollLocked = false;
	private boolean isTablet = false;

	private TextView titleLabel = null;
	private TextView moveLabel = null;
	private TextView detailLabel = null;

	private String gameKey = null;
	private String lastMessage = null;

    public void setTileScale(float tileScale) {
        this.tileScale = tileScale;
    }

    private float tileScale = 0f;

    private int cellGap = 0;

    private Bitmap backgroundBitmap = null;

    /**
     * Creates the bitmap of the tile lying on the given board cell
     * @param row the row of the cell
     * @param col the column of the cell
     * @return the tile bitmap, or the previous one if the cell is empty
     */
    public Bitmap createTileBitmap(int row, int col)
	{
        boardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boardPaint.setAntiAlias(true);
        boardPaint.setFakeBoldText(true);
        Tile tile = appStorage.getBoard().cells[row][col].getTile();
        if(tile!=null){
            // Own tiles get white text, opponent tiles black.
            if (!tile.mine)
                boardPaint.setARGB(255, 0, 0, 0); //black
            else
                boardPaint.setARGB(255, 255, 255, 255);
            Rect bmBounds = new Rect(0, 0, cellGap, cellGap);
            //scale the tile artwork
            if (this.backgroundBitmap != null) {
                // Recycling the last result means a bitmap returned by an earlier call is unusable
                // once this runs for an occupied cell. An empty cell returns the previous bitmap
                // unchanged, or null before the first tile.
                this.backgroundBitmap.recycle();
                this.backgroundBitmap = null;
            }
            // The board artwork is decoded once and kept as a mutable ARGB_8888 copy for later
            // scaling.
            if (gridBitmap==null) {
                gridBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.l0l);
                gridBitmap = gridBitmap.copy( Bitmap.Config.ARGB_8888, true);
            }
            // cellGap must be positive, because Bitmap.createScaledBitmap rejects a zero width or
            // height.
            this.backgroundBitmap= Bitmap.createScaledBitmap(gridBitmap, bmBounds.width(), bmBounds.height(), false);
            Canvas bitmapCanvas = new Canvas(this.backgroundBitmap);
            bitmapCanvas.setDrawFilter(drawFilter);
            Bitmap tileBitmap;
            if (tile.mine) {//if it is from this team
                tileBitmap = this.scaleBitmap(appStorage.getBoard().getBitmap(GameSettings.TileColor.TILE_BLUE), bmBounds.height(), bmBounds.width());
            } else {
                tileBitmap = this.scaleBitmap(appStorage.getBoard().getBitmap(GameSettings.TileColor.TILE_YELLOW), bmBounds.height(), bmBounds.width());
            }
            bitmapCanvas.drawBitmap(tileBitmap, 0, 0, this.boardPaint);
            String sLetter;
            if (tile.isBlank)// if it is a blank
            {
                boardPaint.setARGB(255, 255, 0, 0);//change color
                sLetter = Character.toString(tile.blankLetter).toUpperCase();//use the assigned letter
            }
            else
                sLetter = Character.toString(tile.letter).toUpperCase();
            Rect bounds = new Rect();
            // The scale is 0.6 on a phone, 0.7 on a tablet and 1.5 on a tablet with ratio three.
            // With tileSpacing 40, a phone letter is 40*0.6+3 = 27 px.
            float fontScale =(!isTablet)?.6f:(!isRatioThree())?.7f:1.5f;
            boardPaint.setTextSize(GameSettings.tileSpacing * fontScale + 3);
            boardPaint.getTextBounds(sLetter, 0, 1, bounds);
            //calculate the offset for the tile character
            float xOffset = (float) ((((bmBounds.right - bmBounds.left) - bounds.width()) / (tile.isBlank ? 2.2 : 3.0)));
            double yOffset = bmBounds.bottom * 2.12 / 3.0;
            // This is the width left to the right of the letter (60-18-14 = 28 in the example),
            // where the points go.
            float letterSpacing=(bmBounds.right - bmBounds.left) - bounds.width() - xOffset;

            //draw the letter (A-Z)
            bitmapCanvas.drawText(sLetter, xOffset, (float) yOffset, this.boardPaint);
            //draw the points of the letter if it has any
            int points = appStorage.getLetterSet().getPoints(tile.letter);
            if (points > 0)
            {
                fontScale =(!isTablet)?.3f:(!isRatioThree())?.4f:1f;
                this.boardPaint.setTextSize(GameSettings.tileSpacing * fontScale + 1);
                Rect pointsBounds = new Rect();
                this.boardPaint.getTextBounds(Integer.toString(points), 0, Integer.toString(points).length(), pointsBounds);
                float yOffset2 = (bmBounds.bottom - bmBounds.top) - (pointsBounds.height() / 2.75f);
                if (points>9){
                    // Two-digit values start further left: with 28 px spare and a 14 px number, x
                    // = 32+14/5 = 34.8, while a single 8 px digit sits at 32+20/2.5 = 40.
                    float xOffset2 = (bmBounds.right - bmBounds.left)-letterSpacing + (((letterSpacing - pointsBounds.width()) / 5.0f));
                    bitmapCanvas.drawText(Integer.toString(points), xOffset2, yOffset2, this.boardPaint);
                }else {
                    xOffset = (float) ((bmBounds.right - bmBounds.left)-letterSpacing + (((letterSpacing - pointsBounds.width()) / 2.5)));
                    bitmapCanvas.drawText(Integer.toString(points), xOffset, yOffset2, this.boardPaint);
                }
            }
            tileBitmap.recycle();
        }
        return this.backgroundBitmap;
    }

    public void showTileRack(final String rackString)
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				//add the letters to the draggable tile views
				if (rackString!=null) {
					// A null rack string leaves the current rack untouched.
					clearRackTiles();
                    String sorted = sortLetters(rackString);
					for (int i=0;sorted!=null&&i<sorted.length();i++) {
						// Only the first eight sorted letters are shown, and index i is both the
						// rack slot and the slot in fadeAnimations, which holds eight.
						if (i<8) {//max of 8 tiles allowed on rack
							final TileView tileView2 = new TileView(GameBoardLiveActivity.this, sorted.charAt(i), i, 15, false,false,isTablet);
							rackLayout2.addView(tileView2);
							appStorage.getBoard().rack[i] = tileView2;
							fadeAnimations[i]=new AlphaAnimation(0.0f,1.0f);
							fadeAnimations[i].setDuration(10L);
							tileView2.startAnimation(fadeAnimations[i]);
						}
					}
				}
			}
		});
		
	}
    private ScoreCalculator helpDialog=null;

	public void showHelpDialog()
	{
        // The calculator is created once and reused, and each call rescores the board.
        if (helpDialog == null) {
            helpDialog = new ScoreCalculator(this);
        }
            helpDialog.rescoreBoard();
	}


	
	private AlphaAnimation[] fadeAnimations = new AlphaAnimation[8]; 

	public void pickRackSlot(int startAtPosition, int positionToIgnore)
	{
		// The result goes to boardPosition, and the slot before the start wins when free slots lie
		// on both sides. Start 5 with 5 and 4 taken and 3 free gives {1,3}; a free start gives
		// {2,5}; 0..5 taken with 6 free gives {2,6}; a full rack gives {2,-1}. startAtPosition
		// must be 0..7.
		int rackPlace1 = -1;
	    int rackPlace2 = -1;
		int backTrackCounter = 0;
		boolean found = false;
		// backTrackCounter counts the occupied slots passed before the free one.
		for (int i=startAtPosition;i>-1;i--)
		{
			//if the rack place is free then place the dropped tile there
			if (appStorage.getBoard().rack[i] == null || positionToIgnore == i)
			{
				rackPlace2 = i;
				found = true;
				break;
			}
			backTrackCounter++;
		}
		// Reset so a failed backward search falls through to the forward result.
		if (!found)//then no more room were the tile came from
			backTrackCounter = 0;

		//find the nearest free rack space after start
		for (int i=startAtPosition;i<8;i++)
		{
			if (appStorage.getBoard().rack[i]==null || positionToIgnore == i )
			{
				rackPlace1 = i;
				break;
			}
		}

		// 1: the free slot lies before the start position, 2: at or after it
		boardPosition[0]=(backTrackCounter>0)?1:2;
		boardPosition[1] = (boardPosition[0]==1)?
				rackPlace2:rackPlace1;
	}
	public void setSelectedSlot(int selectedTileOnRack)
	{
        this.playerCount=selectedTileOnRack;
	}

	private int[] boardPosition = { -1,-1};
	//send a move to the server
	public void sendMove(final JSONArray passedTiles) {
		// This runs off the main thread because Android forbids network access on it. Any failure
		// is only logged, and the caller is not told.
		new Thread(new Runnable(){
			@Override
			public void run(){
				try {
					JSONObject msgObj= new JSONObject();
					msgObj.put("action", LiveSocketClient.LiveCommand.MOVE.getCommand());
					msgObj.put("channel", "wdsr");
					msgObj.put("uuid", GameSettings.dictionaryName);
					msgObj.put("guid",GameSettings.userName);
					msgObj.put("gid",appStorage.getLiveGame().gameId);
					msgObj.put("pid",appStorage.getLiveGame().myPlayerId);
					msgObj.put("move",passedTiles);
					LiveSocketClient socketClient = LiveSocketClient.getInstance(GameBoardLiveActivity.this);
					socketClient.send(msgObj);
				}catch(Exception oe){
					MainActivity.logError(oe);
				}
			}
		}).start();
	}
	public RelativeLayout boardLayout2 = null;

	public RelativeLayout rackLayout2 = null;
	private ImageView boardImage = null;
	private Bitmap gridBitmap = null;
	public Bitmap boardBitmap2 = null;
	
	private Paint boardPaint=null;
	private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
	private Vector<BoardOverlay> tileViews = null;

	private LockableScrollView boardScroll = null;




	public void updateTurnInfo()
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try 
				{
					// Reset on every refresh so no earlier text carries over.
					gameKey ="";
					lastMessage = "";
					com.garnera.playlive.GameState gameState = appStorage.getLiveGame();
					if (null!=gameState){
						PlayerInfo oppInfo = gameState.players.get(gameState.opponentPid);
						// Status "F" ends the game, and the winner is compared ignoring case.
						if (gameState.gameStatus.equalsIgnoreCase("F")){
							showGameOverText(GameBoardLiveActivity.this,getString(R.string.game_over));
							if (gameState.winner!=null&&gameState.winner.length()>0){
								if (gameState.myPlayerId.equalsIgnoreCase(gameState.winner)){
									appendInfoText(GameBoardLiveActivity.this,getString(R.string.you_won));
								}else {
									appendInfoText(GameBoardLiveActivity.this,getString(R.string.you_lost));
								}
								appendInfoText(GameBoardLiveActivity.this," ("+gameState.players.get(gameState.myPlayerId).getTeam()+") vs ("+gameState.players.get(gameState.opponentPid).getTeam()+") ");
							}
						}else {
							gameKey = "Dranenix Live";
							if (gameState.lastWordDirection.equalsIgnoreCase("p")){
								String pronoin = (gameState.lastWordPlayerId.equalsIgnoreCase(gameState.myPlayerId))?"You":"Opp";
								appendInfoText(GameBoardLiveActivity.this,pronoin+" passed");
							}else if (gameState.lastWordDirection.equalsIgnoreCase("s")) {
                                appendInfoText(GameBoardLiveActivity.this, getString(R.string.TURN_SWAPED));
                                if (gameState.lastWordPosition != null) {
                                    appendInfoText(GameBoardLiveActivity.this, " " + gameState.lastWordPosition);
                                    appendInfoText(GameBoardLiveActivity.this, " tile" + (gameState.lastWordPosition.length() > 1 ? "s" : ""));
                                }
                            }else if (gameState.lastWordDirection.equalsIgnoreCase("r")) {
                                appendInfoText(GameBoardLiveActivity.this, gameState.lastWordPosition);
                                appendInfoText(GameBoardLiveActivity.this, " (");
                                appendInfoText(GameBoardLiveActivity.this, gameState.wordsPlayedScore);
                                appendInfoText(GameBoardLiveActivity.this, ")");
							}else {
                                lastMessage ="";
							}

                            String tilesOnRack = (oppInfo!=null)?oppInfo.getCity():"0";
                            // getCity carries the opponent's rack count here. A missing player
                            // gives "0", and an empty value counts as 8.
                            int tilesPlayer2 = (tilesOnRack!=null&&tilesOnRack.length()>0)?Integer.parseInt(tilesOnRack):8;
                            // A non-numeric count throws NumberFormatException, which the catch
                            // below logs before the labels are set. For example, 20 in the bag
                            // plus 7 gives "27 Unseen tiles", and only counts above 1 get the
                            // plural.
                            int unseen = Integer.parseInt(gameState.tilesInBag)+tilesPlayer2;

                            String tilesLoft = unseen + " Unseen tile" + ((unseen > 1) ? "s" : "");
                            // lastMoveId 0 on our own turn marks the opening move.
                            if (gameState.myTurn&&Integer.parseInt(gameState.lastMoveId)==0)//if start of game
                            {
                                tilesLoft = "Your turn";
                            }
                            if (!lastMessage.equalsIgnoreCase(""))
                                appendInfoText(GameBoardLiveActivity.this, " - " + tilesLoft);
                            else
                                appendInfoText(GameBoardLiveActivity.this, tilesLoft);

						}


				        if(moveLabel==null) {
                            moveLabel = (TextView) findViewById(R.id.turninfo_txt1);
                        }
						moveLabel.setText(gameKey);
						if (lastMessage.equalsIgnoreCase(""))
							detailLabel.setVisibility(View.GONE);
						else {
								detailLabel.setText(lastMessage);
								detailLabel.setVisibility(View.VISIBLE);
						}
					}
				}catch (Exception ex){
					logError(ex);
				}


			}
		});
	}

	private AlertDialog.Builder dialogBuilder = null;
	
	@Override
	public void onSystemMessage(String label)
	{
		if (label.equals("goPreviousScreen"))
		{
			finish();
			// The transition must follow finish() directly to replace the default exit animation.
			overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
		}
	}

	@Override
	public void onSwipeRight()
	{
       // Hiding happens only while the layout is visible, so repeated swipes do nothing.
       if (contentLayout.getVisibility()==View.VISIBLE)
		{
			hideViewAnimated(contentLayout);
		}
	}

    /**
     * Adds the scores of the words crossing the given cell, following the
     * neighbouring tiles recursively; dir is the side the call came from (0 for the first call)
     */
    public void scoreWordAt(int row, int col, int theScore, int dir)
    {
        // dir names the side the caller lies on: 1 west, 3 east, 2 north, 4 south. Each matching
        // scan below is skipped, so a recursive call never walks back to the cell it came from.
        // Totals go into horizontalScore, bonusPoints, multiplier and bingoType, which this method
        // only adds to and never resets.
        int wordMultiplier = 1;
        // layoutCode is read as a 15 by 15 grid in row order, so row 7, col 7 reads index 7*15+7 =
        // 112.
        char spot = layoutCode.charAt(row * 15 + col);
        switch (spot)
        {
            case 'L':
                theScore = theScore * 2;
                break;
            case 'B':
                theScore = theScore * 3;
                break;
            case 'P':
                wordMultiplier = 2;
                // The word multiplier builds up across squares in one scoring pass: from 1 a 'P'
                // square gives 2, from 2 it gives 4, while an odd value such as 3 is left as it
                // is.
                this.multiplier = (multiplier < 2) ? 2 : ((multiplier % 2 == 0) ? multiplier * 2 : multiplier);
                break;
            case 'R':
                wordMultiplier = 3;
                // From 1 an 'R' square gives 3 and from 2 it gives 6; values divisible by 3 triple
                // again, and anything else (4, say) stays unchanged.
                this.multiplier = (multiplier < 3) ? multiplier * 3 : ((multiplier % 3 == 0) ? multiplier * 3 : multiplier);
                break;
            case 'C':
                // A 'C' square sets the multiplier to 2 unless it is already above 2, in which
                // case it doubles.
                this.multiplier = (this.multiplier > 2) ? this.multiplier * 2 : 2;
                break;
        }
        if (dir == 2 || dir == 4)
        {
            this.colHint = 2;
        }
        else if (dir == 1 || dir == 3)
        {
            this.colHint = 1;
        }
        else
        {
            this.colHint = 0;
        }
        boolean wordLeftHasBlank = false;
        int wordScore = 0;
        int currentTileScore;
        //does the tile touch another word on the west side (continue from center west)
        if (col > 0 && dir != 1)
        {
            // Locked tiles add their plain letter points with no square bonus. The first unlocked
            // tile is scored by a recursive call instead and ends this scan; an empty cell ends it
            // too.
            for (int xw = col - 1; xw >= 0; xw--)
            {
                Tile tile= appStorage.getBoard().cells[row][xw].getTile();
                if (tile!=null) {
                    if (!tile.locked) {
                        bingoType++;
                        scoreWordAt(row, xw, appStorage.getLetterSet().getPoints(tile.letter), 3);
                        break;
                    } else {
                        wordLeftHasBlank = tile.isBlank;
                        currentTileScore = appStorage.getLetterSet().getPoints(tile.letter);
                        wordScore = wordScore + currentTileScore;
                    }
                } else
                    break;
            }

        }

        //does the tile touch another word on the east side (continue from center east)
        boolean wordRightHasBlank = false;
        if (col < 14 && dir != 3)
        {
            for (int xw2 = col + 1; xw2 <= 14; xw2++)
            {
                Tile tile= appStorage.getBoard().cells[row][xw2].getTile();
                if (tile!=null) {



                    if (!tile.locked) {
                        bingoType++;
                        scoreWordAt(row, xw2, appStorage.getLetterSet().getPoints(tile.letter), 1);
                        break;
                    } else {
                        wordRightHasBlank = tile.isBlank;
                        currentTileScore = appStorage.getLetterSet().getPoints(tile.letter);
                        wordScore += currentTileScore;
                    }
                } else
                    break;
            }

        }

        if (wordScore>0){//if there is a word score it
            // Along a horizontal chain the neighbour points are added bare; otherwise the square's
            // word multiplier applies. For example, 3 points on a 'P' beside 4 locked points adds
            // (4+3)*2 = 14.
            if (dir==1||dir==3||(dir==0?colHint==1:false))
                horizontalScore+=wordScore+theScore;
            else// if across add word multiplier
                horizontalScore+=(wordScore+theScore)*wordMultiplier;
        }
        else if (dir == 1 || dir == 3 || (dir == 0 ? colHint == 1 : false))
        {
            horizontalScore += theScore;
        }
        else if (wordLeftHasBlank || wordRightHasBlank)
            horizontalScore += theScore * wordMultiplier;
        // Cleared so the across neighbours are not counted again in the down word.
        wordScore = 0;
        //does the tile touch another word on the north side (continue from center north)
        boolean wordBelowHasBlank = false;
        if (row > 0 && dir != 2)
        {
            for (int yw = row - 1; yw >= 0; yw--)
            {
                Tile tile= appStorage.getBoard().cells[yw][col].getTile();
                if (tile!=null) {

                    if (!tile.locked) {
                        bingoType++;
                        scoreWordAt(yw, col, appStorage.getLetterSet().getPoints(tile.letter), 4);
                        break;
                    } else {
                        wordBelowHasBlank = tile.isBlank;
                        currentTileScore = appStorage.getLetterSet().getPoints(tile.letter);
                        wordScore += currentTileScore;
                    }
                } else
                    break;
            }

        }
        //does the tile touch another word on the south side (continue from center south)
        boolean wordAboveHasBlank = false;
        if (row < 14 && dir != 4)
        {
            for (int yw2 = row + 1; yw2 <= 14; yw2++)
            {
                Tile tile= appStorage.getBoard().cells[yw2][col].getTile();
                if (tile!=null) {

                    if (!tile.locked) {
                        bingoType++;
                        scoreWordAt(yw2, col, appStorage.getLetterSet().getPoints(tile.letter), 2);
                        break;
                    } else {
                        wordAboveHasBlank = tile.isBlank;
                        currentTileScore = appStorage.getLetterSet().getPoints(tile.letter);
                        wordScore += currentTileScore;
                    }
                } else
                    break;

            }


        }
        // Same rule as across, but down words land in bonusPoints and a vertical chain skips the
        // word multiplier.
        if (wordScore>0){
            if (dir==2||dir==4||(dir==0?colHint==2:false))
                bonusPoints+=wordScore+theScore;
            else //if across add word multiplier
                bonusPoints+=(wordScore+theScore)*wordMultiplier;
        }
        else if (dir == 2 || dir == 4 || (dir == 0 ? colHint == 2 : false))
        {
            bonusPoints += theScore;
        }
        else if (wordAboveHasBlank || wordBelowHasBlank)
            bonusPoints += theScore * wordMultiplier;
    }

    /**
     * Add a bonus view for the new score
     * @param xPos the x coordinate where to position the bonus view
     * @param yPos the y coordinate
     * @param score the last score received
     */
    public void addScoreView(final boolean rackRedraw,final int xPos,final int yPos,final int score)
    {
        BoardOverlay scoreView = null;
        //try to re-use a view
        for (int index=0;index<tileViews.size();index++)
        {
            // The first detached overlay is reused; when all are attached, nothing is shown.
            // tileViews must already be set.
            if (!tileViews.get(index).attached)
            {
                scoreView = tileViews.get(index);
                break;
            }
        }
        if (scoreView != null)
        {
            scoreView.setScore(score);
            scoreView.setPosition(xPos,yPos);
            // A "0" score is never attached, so the overlay stays free for reuse.
            if (!scoreView.getScore().equalsIgnoreCase("0")){
                boardLayout2.addView(scoreView);
                scoreView.attached = true;
            }
        }
    }

    public void clearScoreViews()
    {
        // A null list is a no-op. Every overlay is marked detached so addScoreView can reuse it.
        if (tileViews != null)
        {
            for (int index=0;index<tileViews.size();index++)
            {
                boardLayout2.removeView(tileViews.get(index));
                tileViews.get(index).attached = false;
                tileViews.get(index).clear();
                tileViews.get(index).invalidate();
            }
        }
    }

    public void setBoardScrollEnabled(boolean scrollingEnabled)
    {
        if (!scrollLocked)
        {
            // While scrollLocked is set, requests are ignored, and when getPlayerCount() is 2,
            // scrolling stays off.
            boardScroll.setScrollingEnabled((getPlayerCount()==2?false:scrollingEnabled));
        }
    }

    public int computeLastScore() {
        lastScore = 0;
        if (placedTiles.size()>0){
            // Only the last non-null cell is scored, and only when isPlacementInLine() holds.
            // Otherwise, or with an empty list, the result is 0. placedTiles must not be null.
            for (int i=placedTiles.size()-1;i>=0;i--){
                Cell cell = placedTiles.get(i);
                if(cell!=null) {
                    if (isPlacementInLine()) {
                        lastScore = computeScore(cell.getRow(), cell.getCol(), cell.getValue(), 0);
                    }
                    break;
                }
            }
        }
        return lastScore;
    }

}
