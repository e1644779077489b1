package com.garnera.dranenix;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import app.model.BoardCell;
import app.model.GameState;
import app.model.GridCell;
import app.model.ItemConfig;
import app.model.Tile;
import app.model.TileLayout;
import app.model.TileView;
import app.dictionary.Dictionary;
import app.codec2.GameSettings;

import app.dictionary.Rack;

public class GameBoardActivity extends MainActivity implements View.OnLongClickListener
{
	public static float boardScale = 1.0f;
	private Rack rack = null;
	private Rack otherRack = null;
	private String currentWord = null;
	private int boardMode = 1;
	private int touchMode = 0;
	private ScaleGestureDetector scaleGestureDetector = null;
	private View.OnTouchListener boardTouchListener = new BoardTouchListener();
	public RelativeLayout mainLayout = null;
	public RelativeLayout boardLayout = null;
	public RelativeLayout rackLayout = null;
	public ImageView boardImage2 = null;
	public ImageView boardImage = null;
	private ImageView overlayImage = null;
	private ImageView arrowImage = null;
	private ImageView markerImage = null;
	private Bitmap centerTileBitmap = null;
	private Bitmap doubleLetterBitmap = null;
	private Bitmap boardBitmap = null;
	private Bitmap doubleWordBitmap = null;
	private Bitmap letterRBitmap = null;
	public Bitmap boardBitmap2 = null;
	public Bitmap boardBitmapAlt = null;
	private Canvas boardCanvas = null;
	private Canvas boardCanvasAlt = null;
	public Vector<GridCell> placedTiles = null;
	private LinearLayout scoreLayout = null;
	private LinearLayout buttonLayout = null;
	public int tileGap = 0;
	private Vector<String> wordList = null;
	private AlertDialog.Builder alertBuilder = null;
	DictionaryDialog tileAdapter = null;
	public boolean isValidPlacement()
	{
		// stays true while no committed tile covers the centre square, i.e. on the first move
		boolean bummer = true;
		boolean newInRow = false;
		boolean coversCenter = false;
		String word = "";
		Vector<Tile> set = 
			new Vector<Tile>();
		String words = "";
		TileLayout virtualPlayer = 
			appStorage.getTileLayout();
		for(int i = 0; i<15; i++)
		{
			String horizontalWord = "";
			String verticalWord = "";
			newInRow = false;
			boolean newInColumn = false;
			for(int j = 0; j<15; j++)
			{
				Tile t = 
					virtualPlayer.cells[i][j].getTile();
				if(t != null)
				{
					// Blanks add their original letter in lower case and other tiles add their
					// letter in upper case, so a blank stays visible in the word text.
					horizontalWord+=t.blank ? Character.toLowerCase(t.originalLetter)
							: Character.toUpperCase(t.letter);
					// Tiles whose horizontal flag is false are treated as placed this move. They
					// go into the set and are encoded as "letter|column|row", using the
					// lower-cased original letter for blanks.
					if(!t.horizontal)
					{
						if(coversCenter == false)
						{
							if(t.column==7 && t.row==7)
								coversCenter = true;
						}
						set.add(t);
						if(word.length()>0)
							word+=",";
						word+=(t.blank ? Character.toLowerCase(t.originalLetter)
								: t.letter)+"|"+t.column+"|"+t.row;
						if(newInRow==false)
							newInRow = true;
					}
					else if(bummer)
					{
						if(t.column == 7 && t.row == 7)
						{
							bummer = false;
						}
					}
					// A run that reaches index 14 has no empty cell after it, so it is flushed
					// here. It is only kept if it is at least two letters long and holds a new
					// tile.
					if(horizontalWord.length()>1 && t.row==14 && newInRow)
					{
						words+=horizontalWord;
						words+=",";
						horizontalWord = "";
						newInRow = false;
					}
				}
				else
				{
					if(horizontalWord.length()>1)
					{
						if(newInRow)
						{
							words+=horizontalWord;
							words+=",";
						}
					}
					horizontalWord = "";
					newInRow = false;
				}
				// Same scan with the indices swapped, which collects vertical runs in the same
				// pass.
				t = 
					virtualPlayer.cells[j][i].getTile();
				if(t != null)
				{
					verticalWord+=t.blank ? Character.toLowerCase(t.originalLetter)
						: Character.toUpperCase(t.letter);
					if(!t.horizontal)
					{
						if(newInColumn==false)
							newInColumn = true;
					}
					if(verticalWord.length()>1 && t.column==14 && newInColumn)
					{
						words+=verticalWord;
						words+=",";
						verticalWord = "";
						newInColumn = false;
					}
				}
				else
				{
					if(verticalWord.length()>1)
					{
						if(newInColumn)
						{
							words+=verticalWord;
							words+=",";
						}
					}
					verticalWord = "";
					newInColumn = false;
				}
			}
		}
		Collections.sort(set,
			appStorage.getPlacementChecker().new ColumnComparator());
		int count = 1;
		boolean success = 
			appStorage.getPlacementChecker().inOneColumn(set);
		boolean success2 = 
			appStorage.getPlacementChecker().inOneRow(set);
		try
		{
			if(success)
			{
				Tile t = set.elementAt(0);
				for(int i = t.row+1; i<15; i++)
				{
					Tile t2 = virtualPlayer.cells[t.column][i].getTile();
					if(t2 != null)
					{
						if(t2.horizontal==false)
							count++;
					}
					else
						break;
				}
			}
			else if(success2)
			{
				Collections.sort(set,
					appStorage.getPlacementChecker().new RowComparator());
				Tile t = set.elementAt(0);
				for(int i = t.column+1; i<15; i++)
				{
					Tile t2 = virtualPlayer.cells[i][t.row].getTile();
					if(t2 != null)
					{
						if(t2.horizontal==false)
							count++;
					}
					else
						break;
				}
			}
		}
		catch(Exception e)
		{
			// no placed tile or a failed lookup simply ends the count
		}
		// Tiles placed this move count as contiguous only if walking on from the first one,
		// through filled cells, reaches all of them; committed tiles bridge gaps but are not
		// counted. Example: new tiles in rows 3, 4 and 6 with a committed tile in row 5 give count
		// 3, which equals the set size of 3.
		boolean contiguous = (count==set.size()) ? true : false;
		boolean adjacent = hasAdjacentTile(set);
		boolean valid = true;
		// The placement is rejected if no tile was placed. On the first move it is also rejected
		// with fewer than two tiles or if the centre square is not covered.
		if(set.size()==0 || (bummer==true && 
			(set.size()<2 || coversCenter==false)))
		{
			valid = false;
		}
		if(valid == true)
		{
			if(contiguous)
			{
				// Touching an existing tile is only required once a committed tile covers the
				// centre.
				if(adjacent || bummer)
					valid = true;
				else
					valid = false;
			}
			else
				valid = false;
		}
		if(valid == true)
		{
			// When no run of two or more letters was formed, the dictionary check is skipped and
			// valid stays as it was.
			if(words.length()>1)
			{
				int longest = 0;
				boolean wordChosen = false;
				String[] wl = words.split(",");
				word = abbreviateWords(word);
				for(int i = 0; i<=wl.length-1; i++)
				{
					if(longest < wl[i].length())
					{
						// If abbreviateWords returns a single character, the longest formed word
						// becomes currentWord. Otherwise the first formed word is taken.
						if(wordChosen==false && word.length()==1)
						{
							longest = wl[i].length();
							this.currentWord = wl[i];
						}
					}
					if(wordChosen==false)
					{
						if(word.length()>1)
						{
							this.currentWord = wl[i];
							wordChosen = true;
						}
					}
					// Every formed word must be in the dictionary, checked in lower case, and the
					// first miss ends the check.
					if(!Dictionary.isWord(wl[i].toLowerCase()))
					{
						valid = false;
						break;
					}
				}
			}
		}
		return valid;
	}
	public void handleTurnResponse(final JSONObject response, final String moveInfo)
	{
		runOnUiThread(new Thread()
		{
			public void run()
			{
				GameState currentGame = 
					appStorage.getGameState();
				if(response!=null)
				{
					if(response.optString("check").equalsIgnoreCase("FAILURE"))
					{
						// An "Invalid user" failure gets a different dialog title and is not
						// tracked.
						if(response.optString("msg").equalsIgnoreCase("Invalid user"))
						{
							showErrorDialog(R.string.d_message,response.optString("msg"));
						}
						else
						{
							session.track(GameSettings.errorCount);
							showErrorDialog(R.string.d_oops,response.optString("msg"));
						}
					}
					else 
					{
						appStorage.getAccount().player.moveInProgress = false;
						currentGame.isMyTurn = false;
						// previousRack holds the rack from before the players loop overwrites
						// localCurrentRack. updateRackLetters needs both the old rack and the new
						// one.
						String previousRack = null;
						String key = 
							null;
						// The move tile count goes up on every non-failure response, before the
						// data is read.
						appStorage.getGameState().moveTileCount++;
						// Single-pass block.
						do
						{
							previousRack = currentGame.localCurrentRack;
							JSONObject data = 
								response.optJSONObject("data");
							JSONObject wdsrNode = null;
							if(data != null)
							{
								wdsrNode = data.optJSONObject("wdsr");
							}
							if(wdsrNode != null)
							{
								String value = wdsrNode.optString("current_turn");
								if(value!=null && value.length()>0)
								{
									currentGame.currentTurnNumber = value;
									int currentTurnCode = Integer.parseInt(value);
									// Turn codes 1 to 4 map to the player ids. Any other code
									// leaves currentTurnId unchanged.
									switch(currentTurnCode)
									{
										case 1:
										{
											currentGame.currentTurnId = currentGame.player1Id;
										}
										break;
										case 2:
										{
											currentGame.currentTurnId = currentGame.player2Id;
										}
										break;
										case 3:
										{
											currentGame.currentTurnId = currentGame.player3Id;
										}
										break;
										case 4:
										{
											currentGame.currentTurnId = currentGame.player4Id;
										}
									}
								}
								currentGame.turnScore = "0";
								int cpi = Integer.parseInt(appStorage.getAccount().player.getPlayerNumber(
									appStorage.getAccount().player.getUserId()));
								switch(cpi)
								{
									case 1:
									{
										currentGame.lastWordOwner = currentGame.player1Id;
									}
									break;
									case 2:
									{
										currentGame.lastWordOwner = currentGame.player2Id;
									}
									break;
									case 3:
									{
										currentGame.lastWordOwner = currentGame.player3Id;
									}
									break;
									case 4:
									{
										currentGame.lastWordOwner = currentGame.player4Id;
									}
								}
								JSONObject boardData = 
									wdsrNode.optJSONObject("boarddata");
								JSONArray playedWords = null;
								JSONArray wordPlayed = null;
								if(boardData != null)
								{
									playedWords = boardData.optJSONArray("wordsplayed");
								}
								if(playedWords!=null && playedWords.length()>0)
								{
									wordPlayed = playedWords.optJSONArray(playedWords.length()-1);
								}
								if(wordPlayed != null && wordPlayed.length()>0)
								{
									key = wordPlayed.optString(wordPlayed.length()-1);
								}
								
								// The last entry of the last "wordsplayed" array is split on
								// commas, and the length of its second field is stored as the
								// count. Example: "x,ABC" gives "3".
								String[] parts = key.split(",");
								key = Integer.toString(parts[1].length());
								if(key!=null)
								{
									currentGame.lastWordText = key;
									currentGame.lastWordScore = "s";
									appStorage.getLastMoves().put(currentGame.gameId, 
										new ItemConfig(
											getString(R.string.You),
											false,
											getString(R.string.swapped_tile)+" ("+key+")",
											false,
											null,
											null,
											appStorage.getAccount().player));
								}

								currentGame.gameStatus = 
									wdsrNode.optString("game_status");
								JSONArray wa = 
									wdsrNode.optJSONArray("winner");
								if(wa != null)
								{
									// The winner is taken from the last element of the "winner"
									// array.
									currentGame.winnerId = wa.optString(wa.length()-1);
								}
								currentGame.gameOverReason = wdsrNode.optString("gameover_reason");
									
								JSONArray playersArray = 
									wdsrNode.optJSONArray("players");
								if(playersArray != null)
								{
									for(int i = 0; i<playersArray.length(); i++)
									{
										JSONObject playerObject = 
											playersArray.optJSONObject(i);
										if(playerObject!=null)
										{
											String recordId;
											if(playerObject.optString("pid").equalsIgnoreCase(currentGame.localPlayerId))
											{
												recordId = 
													playerObject.optString("currentrack");
												currentGame.localCurrentRack = recordId;
											}
											// For status "f", the rack of pid "1" goes to player 1
											// and the rack of every other pid goes to player 2.
											if((currentGame.gameStatus.equalsIgnoreCase("f")))
											{
												if(playerObject.optString("pid").equalsIgnoreCase("1"))
													currentGame.player1CurrentRack = playerObject.optString("currentrack");
												else
													currentGame.player2CurrentRack = playerObject.optString("currentrack");
											}
										}
									}
								}
								updateRackLetters(previousRack.toUpperCase(), currentGame.localCurrentRack.toUpperCase(),moveInfo);
								appStorage.saveGameState(currentGame);
								updateTurnInfo();
								updateButtonVisibility();
								checkPaceMessage();
								scrollBoardDelayed();
							}
						}
						while(false);
					}
				}
				else
				{
					session.track(GameSettings.passCount);
					showErrorDialog(R.string.d_oops,
						getResources().getString(R.string.network_err_msg));
				}
			}
		});
	}
	/**
	 * Runs on the UI thread. The board tiles are cleared and the texts updated before the board is
	 * redrawn last.
	 */
	public void refreshAfterMove()
	{
		runOnUiThread(new Thread()
		{
			public void run()
			{
				clearBoardTiles();
				updateRemainingScore();
				updateResultText();
				buildPlayerInfoText();
				updateButtonVisibility();
				session.track(GameSettings.rackTileCount);
				redrawBoard();
			}
		});
	}
	/**
	 * Returns true only if a tile landed on watchedSlot. The slot range is read from dragRange
	 * after findRackSlot runs.
	 */
	public boolean shiftRackTiles(int targetSlot, int watchedSlot)
	{
		findRackSlot(targetSlot, watchedSlot);
		int[] range = dragRange;
		boolean reachedWatched = false;
		// range[0] == 1: tiles slide one slot to the left, else one slot to the right
		if(range[0]==1)
		{
			int animIndex = 0;
			for(int i = range[1]; i<targetSlot; i++)
			{
				TileView[] rackTiles = appStorage.getTileLayout().rackTiles;
				int next = i+1;
				TileView tile = rackTiles[next];
				if(tile != null)
				{
					tile.col = i;
					// Row 15 marks a rack position, one past the last board row 14.
					tile.row = 15;
					appStorage.getTileLayout().rackTiles[i] = tile;
					if(i==watchedSlot)
						reachedWatched = true;
					appStorage.getTileLayout().rackTiles[next] = null;
					// The offset is expressed as a fraction of the tile's width because
					// RELATIVE_TO_SELF is used.
					tileAnimations[animIndex] = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF,
						(appStorage.getTileLayout().rackRects[i].left-tile.getLeft()+tile.getWidth()
							+(tileGap+dpToPx(8)))/(float)tile.getWidth(),
						Animation.RELATIVE_TO_SELF,
						0.0f,Animation.RELATIVE_TO_SELF,0.0f);
					tileAnimations[animIndex].setAnimationListener(
						tile.new TileAnimationListener(i));
					tileAnimations[animIndex].setFillEnabled(true);
					tileAnimations[animIndex].setFillAfter(true);
					tileAnimations[animIndex].setDuration(100);
					tile.startAnimation(tileAnimations[animIndex]);
					animIndex++;
				}
			}
		}
		else
		{
			int animIndex = 0;
			for(int i = range[1]; i>targetSlot; i--)
			{
				TileView[] rackTiles = appStorage.getTileLayout().rackTiles;
				int previous = i-1;
				TileView tile = rackTiles[previous];
				if(tile != null)
				{
					tile.col = i;
					tile.row = 15;
					appStorage.getTileLayout().rackTiles[i] = tile;
					if(i==watchedSlot)
						reachedWatched = true;
					appStorage.getTileLayout().rackTiles[previous] = null;
					tileAnimations[animIndex] = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF,
						(appStorage.getTileLayout().rackRects[i].left-tile.getLeft()-tile.getWidth()
							-(tileGap+dpToPx(8)))/(float)tile.getWidth(),
						Animation.RELATIVE_TO_SELF,
						0.0f,Animation.RELATIVE_TO_SELF,0.0f);
					tileAnimations[animIndex].setAnimationListener(
						tile.new TileAnimationListener(i));
					tileAnimations[animIndex].setFillEnabled(true);
					tileAnimations[animIndex].setFillAfter(true);
					tileAnimations[animIndex].setDuration(100);
					tile.startAnimation(tileAnimations[animIndex]);
					animIndex++;
				}
			}
		}
		return reachedWatched;
	}
	private GestureDetector gestureDetector3 = null;
	private Paint boardPaint = null;
	private int[] dragRange = new int[]{-1,-1};
	/**
	 * There is one animation per rack slot, and the rack has 8 slots.
	 */
	private TranslateAnimation[] tileAnimations = new TranslateAnimation[8];
	
	private enum SortMode
	{
		SPECIAL_SORT,
		ATOZ_SORT;
	}
	public void sortTiles(SortMode sortMode)
	{
		try
		{
			TileLayout p = 
				appStorage.getTileLayout();
			if(p != null)
			{
				switch(sortMode)
				{
					case SPECIAL_SORT:
					{
						// SPECIAL_SORT puts the vowels AEIOU first in letter order, followed by
						// all other slots. Empty slots go into the second group, so the rack keeps
						// all 8 entries.
						List<TileView> mergedSet = new ArrayList<TileView>();
						List<TileView> set1 = new ArrayList<TileView>();
						List<TileView> set2 = new ArrayList<TileView>();
						for(int i = 0; i<8; i++)
						{
							TileView tile = 
								p.rackTiles[i];
							if(tile != null)
							{
								String value = 
									String.valueOf(tile.letter);
								if(("AEIOU").contains(value))
									set1.add(p.rackTiles[i]);
								else
									set2.add(p.rackTiles[i]);
							}
							else
								set2.add(p.rackTiles[i]);
						}
						if(set1.size()>0)
						{
							Collections.sort(set1, 
							new Comparator<TileView>()
								{
									@Override
									public int compare(
										TileView t1,
										TileView t2)
									{
										if(t1 != null && t2!= null)
										{
											return String.valueOf(t1.letter)
												.compareToIgnoreCase(String.valueOf(t2.letter));
										} 
										else
										{
											return 0;
										}
									}
								});
							mergedSet.addAll(set1);
						}
						if(set2.size()>0)
						{
							Collections.sort(set2, 
							new Comparator<TileView>()
								{
									@Override
									public int compare(
										TileView t1,
										TileView t2)
									{
										String value = "";
										String value2 = "";
										int v1 = (t1==null) ? 0 : t1.getValue();
										int v2 = (t2==null) ? 0 : t2.getValue();
										value = (t1==null) ? "" :
												String.valueOf(t1.letter);
										value2 = (t2==null) ? "" :
												String.valueOf(t2.letter);
										// Empty slots sort to the end.
										if(value.isEmpty())
											return 1;
										if(value2.isEmpty())
											return -1;
										// Tiles of equal value are ordered by letter. When both
										// are letters they go in ascending value, otherwise in
										// descending value.
										if(v1==v2)
											return value.compareToIgnoreCase(value2);
										if(Character.isLetter(value.charAt(0))
											&& Character.isLetter(value2.charAt(0)))
										{
											return v1-v2;
										} 
										else
										{
											return v2-v1;
										}
									}
								});
							mergedSet.addAll(set2);
						}
						if(mergedSet.size()>0)
							p.rackTiles = mergedSet.toArray(
								new TileView[mergedSet.size()]);

					}
					break;
					case ATOZ_SORT:
					{
						List<TileView> set1 = new ArrayList<TileView>();
						// ATOZ_SORT sorts all 8 slots by letter, with empty slots last.
						for(int i = 0; i<8; i++)
						{
							set1.add(p.rackTiles[i]);
						}
						if(set1.size()>0)
						{
							Collections.sort(set1, 
								new Comparator<TileView>()
								{
									@Override
									public int compare(
										TileView t1,
										TileView t2)
									{
										String value = "";
										String value2 = "";
										value = (t1==null) ? "" :
												String.valueOf(t1.letter);
										value2 = (t2==null) ? "" :
												String.valueOf(t2.letter);
										if(value.isEmpty())
											return 1;
										if(value2.isEmpty())
											return -1;
										return value.compareToIgnoreCase(value2);
									}
								});
							p.rackTiles = set1.toArray(
								new TileView[set1.size()]);
						}
					}
					break;
				}
				// After sorting, each tile takes the column of its new index and slides to that
				// slot's rect over 500 ms.
				for(int i = 0; i<8; i++)
				{
					TileView tile = p.rackTiles[i];
					if(tile==null)
						continue;
					tile.col = i;
					tile.row = 15;
					Rect r = p.rackRects[i];
					tileAnimations[i] = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF,
						(r.left-tile.getLeft())/(float)
						tile.getWidth(),
						Animation.RELATIVE_TO_SELF,
						0.0f,Animation.RELATIVE_TO_SELF,0.0f);
					tileAnimations[i].setAnimationListener(
						tile.new TileAnimationListener(i));
					tileAnimations[i].setDuration(500);
					tile.startAnimation(tileAnimations[i]);
				}
			}
		}
		catch(Exception e)
		{
			logError(e);
		}
	}
	public boolean hasPlacedTiles()
	{
		return (placedTiles!=null && placedTiles.size()>0);
	}
	
	/**
	 * The turn id is stored in boardMode2.
	 */
	public void setCurrentTurn(int turnId)
	{
		boardMode2 = turnId;
	}
	private int boardMode2 = 0;
	public void drawBoard(int boardMode)
	{
		boolean useBonusImages = appStorage
			.getPreferences().showBonusImages();

		Rect r = null;
		for(int i = 0; i<15; i++)
		{
			for(int j = 0; j<15; j++)
			{
				BoardCell cell = 
					appStorage.getTileLayout().cells[i][j];
				// Every cell is first filled light grey. The bonus bitmap or colour below is then
				// drawn over it.
				boardPaint.setARGB(255,236,236,236);
				boardCanvas.drawRect(
					cell.left,
					cell.top,
					cell.right,
					cell.bottom,
					boardPaint);
				Rect r1 = new Rect(
					cell.left,
					cell.top,
					cell.right,
					cell.bottom);
				// The alternate canvas is optional, and every draw on it is guarded.
				if(boardCanvasAlt!=null)
				{
					boardCanvasAlt.drawRect(
						cell.altLeft,
						cell.altTop,
						cell.altRight,
						cell.altBottom,
						boardPaint);
					r = new Rect(
						cell.altLeft,
						cell.altTop,
						cell.altRight,
						cell.altBottom);
				}
				// The centre square, at 7,7, always gets the centre bitmap on both canvases.
				if(i==7 && j==7)
				{
					boardCanvas.drawBitmap(centerTileBitmap, null,
						new Rect(
							cell.left,
							cell.top,
							cell.right,
							cell.bottom), 
						null);
					if(boardCanvasAlt!=null)
					{
						boardCanvasAlt.drawBitmap(centerTileBitmap, null,
							new Rect(
								cell.altLeft,
								cell.altTop,
								cell.altRight,
								cell.altBottom),
							null);
					}
				}
				if(useBonusImages)
				{
					if(cell.bonusType=='L')
					{
						boardCanvas.drawBitmap(doubleLetterBitmap, null, 
							r1, null);
						if(boardCanvasAlt!=null)
							boardCanvasAlt.drawBitmap(doubleLetterBitmap, null, 
								r, null);
					}
					else if(cell.bonusType=='B')
					{
						boardCanvas.drawBitmap(boardBitmap, null, 
							r1, null);
						if(boardCanvasAlt!=null)
							boardCanvasAlt.drawBitmap(boardBitmap, null, 
								r, null);
					}
					else if(cell.bonusType=='P')
					{
						boardCanvas.drawBitmap(doubleWordBitmap, null, 
							r1, null);
						if(boardCanvasAlt!=null)
							boardCanvasAlt.drawBitmap(doubleWordBitmap, null, 
								r, null);
					}
					else if(cell.bonusType=='R')
					{
						boardCanvas.drawBitmap(letterRBitmap, null, 
							r1, null);
						if(boardCanvasAlt!=null)
							boardCanvasAlt.drawBitmap(letterRBitmap, null, 
								r, null);
					}
				}
				else
				{
					// Type 'C' skips the colour fill so the centre bitmap is not painted over. Any
					// other unlisted type is redrawn in the grey set above.
					if(cell.bonusType=='C')
						continue;
					else if(cell.bonusType=='L')
						boardPaint.setARGB(255,176,205,247);
					else if(cell.bonusType=='B')
						boardPaint.setARGB(255,48,104,195);
					else if(cell.bonusType=='P')
						boardPaint.setARGB(255,247,176,182);
					else if(cell.bonusType=='R')
						boardPaint.setARGB(255,200,1,1);
					boardCanvas.drawRect(
						r1,
						boardPaint);
					if(boardCanvasAlt!=null)
						boardCanvasAlt.drawRect(
							r,
							boardPaint);
				}
			}
		}
		// The parameter hides the field boardMode. A value of 1 shows the main bitmap, and any
		// other value shows the alternate bitmap if there is one.
		boardImage2.setImageBitmap(boardMode==1?boardBitmap2:
			(boardBitmapAlt==null?boardBitmap2:boardBitmapAlt));
	}
}
