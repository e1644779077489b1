package com.garnera.dranenix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import config.GameSettings;
import app.dictionary.Rack;
import app.model.GameLabels;
import app.model.GridCell;
import model.Move;
import app.model.PossibleMovesPanel;
import app.model.ScoreTile;
import app.model.Tile;
import app.model.TileLayout;
import app.model.TileView;
import java.util.Vector;

public class GameBoardActivity extends MainActivity implements View.OnLongClickListener {

	private Rack rack = null;

	// Layout elements
	public RelativeLayout boardLayout = null;
	public RelativeLayout rackLayout = null;
	public RelativeLayout overlayLayout = null;
	public RelativeLayout rackLayout2 = null;
	public ViewGroup rootLayout = null;
	public ImageView boardImage2 = null;

	// Vector of tiles placed on the board
	public Vector<GridCell> placedTiles = null;

	// Selected board square
	public int[] lastMove = new int[2];

	// Layout elements
	private PossibleMovesPanel activeGame = null;
	private Vector<ScoreTile> rackTiles = null;
	private GameLabels gameComponent = null;

	// Dialogs for the menu
	private AlertDialog.Builder menuBuilder = null;
	private AlertDialog menuDialog = null;

	// Menu item array
	private Vector<String> menuItems;

	/**
	 * Stays {-1,-1} until findRackSlot runs, then holds {mode, slot}.
	 */
	private int[] dragRange = {-1,-1};
	
	private enum SortMode
	{
		SPECIAL_SORT,
		ATOZ_SORT
	}

	/**
	 * Show the current move again, or reset the board when there is none
	 */
	public void refreshCurrentMove() {
		Move move;
		if (appStorage.getMoveHistory() != null) {
			move = appStorage.getMoveHistory().getCurrentMove();
		} else {
			move = null;
		}

		if (move == null) {
			// Both are flagged before the reset, so board and rack are treated as needing a
			// redraw.
			GameSettings.boardDirty = true;
			GameSettings.rackDirty = true;
			resetBoardView();
		} else {
			// At zoom level 2 the board is scrolled back and zoomed out before the move is drawn.
			if (getZoomLevel() == 2) {
				boardImage2.scrollBy(-boardOffsetX, -boardOffsetY);
				moveBoardElements(getBoardOffsetX(), getBoardOffsetY());
				toggleZoom();
			}
			showMove(move, true);
		}
	}
	
	/**
	 * Precondition: preferredSlot is in 0..7; -1 skips the left scan and then fails on
	 * rackTiles[-1]. The result goes to dragRange as {mode, slot}. Mode 1 means shift into the
	 * free slot found on the left, mode 2 means the first free slot at or right of preferredSlot.
	 * Example: slots 2 and 3 full, slot 1 empty, preferredSlot 3 gives insertLeft 2 and dragRange
	 * {1, 1}.
	 */
	public void findRackSlot(int preferredSlot, int tileExcluded) {

		boolean foundValidLeft = false;
		int leftSpot = preferredSlot;
		int insertLeft = 0;
		int chosenSpot = -1;
		
		// Check left, counting the occupied slots that are passed
		while (leftSpot > -1) {
			if (appStorage.getTileLayout().rackTiles[leftSpot] == null) {
				foundValidLeft = true;
				break;
			}
			if (tileExcluded == leftSpot) {
				foundValidLeft = true;
				break;
			}
			insertLeft = insertLeft + 1;
			leftSpot = leftSpot - 1;
		}

		// With no free slot on the left, leftSpot has run to -1; zeroing insertLeft keeps that -1
		// from being used below.
		if (foundValidLeft == false) {
			insertLeft = 0;
		}

		// Check right
		for (int i = preferredSlot; i < 8; i++) {
			if (appStorage.getTileLayout().rackTiles[i] == null) {
				chosenSpot = i;
				break;
			}
			if (tileExcluded == i) {
				chosenSpot = i;
				break;
			}
		}

		// An empty preferredSlot gives insertLeft 0, so it lands in mode 2 with chosenSpot equal
		// to preferredSlot. If nothing is free on either side, the result is {2, -1}.
		dragRange[0] = (insertLeft > 0)?1:2;
		dragRange[1] = (insertLeft > 0)?leftSpot:chosenSpot;


	}

	
	
	public void moveTileToRack(int x, int y) {
		
		TileLayout layout = appStorage.getTileLayout();

		TileView tile = layout.tiles[x][y];
		if (tile == null) {
			return;
		}

		layout.tiles[x][y] = null;
		boardLayout.removeView(tile);

		// Takes the lowest free rack slot.
		for (int i = 0; i < 8; i++) {
			if (layout.rackTiles[i] == null) {

				tile.setAnalizeGame(false);
				tile.refreshCache();
				tile.placeTile(false, i, 15);
				layout.rackTiles[i] = tile;
				rackLayout.addView(tile);
				break;
			}
		}
	}


	public void promptPlaceOnRack() {
		// Switches mode only when no tile has been placed this turn.
		if (placedTiles.size() == 0) {
			updateModeLayout(GameSettings.MoveMode.MODE_PLACE_ON_RACK);
		}
	}

	public void scrollBoardDelayed() {

		if (getZoomLevel() == 2) {
			if (boardLayout == null) {
				return;
			}
			// The Thread is never started; it is only a Runnable that uiHandler runs after 500 ms
			// on its own looper thread.
			Thread worker = new Thread(new Runnable() {
				public void run() {
					try {
						// Checked again because zoom or layout may change during the 500 ms delay.
						if (getZoomLevel() == 2 && boardLayout != null) {
							boardImage2.scrollBy(0 - boardOffsetX, 0 - boardOffsetY);

							GameBoardActivity.this.moveBoardElements(getBoardOffsetX(), getBoardOffsetY());
							GameBoardActivity.this.toggleZoom();
						}
					} catch (Exception e) {}
				}
			});

			uiHandler.postDelayed(worker, 500);
		}
	}

	public void returnTileToRack(int x, int y) {
		TileLayout layout = appStorage.getTileLayout();
		TileView view = (TileView) layout.tiles[x][y];

		if (view == null) {
			return;
		}

		// The board is changed only when the rack has a free slot; with a full rack the tile stays
		// where it is.
		for (int i = 0; i < 8; i++) {
			if (layout.rackTiles[i] == null) {
				boardLayout.removeView(view);

				// Tile is no longer on the board
				layout.tiles[x][y] = null;

				// Clear the cell's tile
				layout.cells[x][y].setTile(null);
				view.releaseCache();

				// The rack gets a fresh view built from the letter; the board view's cache is
				// released and it is not reused.
				TileView boardTile = new TileView(this, view.letter, i, 15, false, false);

				rackLayout.addView(boardTile);
				layout.rackTiles[i] = boardTile;

				break;
			}
		}
	}

	/**
	 * Places the tile on the square stored in lastMove, so lastMove must be set before this is
	 * called.
	 */
	public void moveTileToBoard(int index) {
		TileLayout layout = appStorage.getTileLayout();
		TileView tile = layout.rackTiles[index];
		if (tile == null) {
			return;
		}

		// Remove the tile from the rack
		layout.rackTiles[index] = null;
		this.rackLayout.removeView(tile);

		// Move the tile to the board
		layout.tiles[lastMove[0]][lastMove[1]] = tile;
		layout.cells[lastMove[0]][lastMove[1]].setTile(new Tile(
				tile.letter, lastMove[0],lastMove[1], false, false));
		// Recorded so promptPlaceOnRack can tell whether anything was placed this turn.
		placedTiles.add(new GridCell(lastMove[0],lastMove[1], tile.getValue()));

		// Position the tile on the board
		tile.placeTile(true, lastMove[0], lastMove[1]);

		// Add tile to board and refresh score
		boardLayout.addView(tile);
		showMoveScore(calculatePlacementScore(lastMove[0], lastMove[1], tile.getValue(), 0));

		showTutorial();
	}

	public void scrollToTile(final TileView view) {
		if (view == null) {
			return;
		}

		if (boardLayout == null) {
			return;
		}

		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					// Zooms only when auto zoom is on and the board is at zoom level 1.
					if (session.isAutoZoom() == false || getZoomLevel() != 1 || boardLayout == null) {
						return;
					}
					setCurrentIndex(0);
					setCurrentTurn(0);

					// The centre of the tile as a fraction of board size. Example: left 100, width
					// 40, board width 600 gives (100+20)/600 = 0.2.
					float newX = (view.getLeft() + view.getWidth() / 2) / (float) boardLayout.getWidth();
					float newY = (view.getTop() + view.getHeight() / 2) / (float) boardLayout.getHeight();

					setDragX(newX * GameBoardActivity.boardScale);
					setDragY(newY * GameBoardActivity.boardScaleY);

					toggleZoom();
				} catch (Exception e) {	}
			}
		});
		uiHandler.postDelayed(worker, 500);
	}

	public void clearTileViews() {
		if (rackTiles != null) {
			for (int i = 0; i < rackTiles.size(); i++) {
				// These views are removed from boardLayout, not rackLayout.
				boardLayout.removeView(rackTiles.get(i));
				rackTiles.get(i).shown = false;
				rackTiles.get(i).clearState();
				rackTiles.get(i).invalidate();
			}
		}
	}

	/**
	 * Move the rack tile matching the letter onto the board
	 * 
	 * @param tileLetter Letter of tile to place
	 * @param x X-Coordinate of placement
	 * @param y Y-Coordinate of placement
	 * @param fromOutside Whether the tile is marked for game analysis
	 */
	public void placeLetterTile(char tileLetter, int x, int y, boolean fromOutside) {
		// Check that requested tile is on the rack
		TileLayout layout = appStorage.getTileLayout();
		TileView tile = null;

		for (int i = 0; i < 8; i++) {

			tile = (TileView) layout.rackTiles[i];

			if (tile == null) {
				continue;
			}

			// A lower-case letter takes the first blank on the rack; an upper-case one needs a
			// tile whose letter matches exactly. Any other character matches nothing. If no tile
			// matches, the board is left unchanged.
			if (Character.isLowerCase(tileLetter)) {
				// Tile has to be blank to place as lower case
				if (tile.blank == false) {
					continue;
				}
			} else if (Character.isUpperCase(tileLetter)) {
				// Tile has to be regular to place as upper case
				if (tileLetter != tile.letter) {
					continue;
				}
			} else {
				continue;
			}

			// Remove tile from rack
			layout.rackTiles[i] = null;
			rackLayout.removeView(tile);

			// We found and placed requested tile
			if (tile.blank == false) {
				tile.placeTile(true, x, y);
			} else {
				tile.placeAsBlank(tileLetter, x, y);
			}
			
			// Only ever sets the flag; a false value keeps whatever state the tile already has.
			if ( fromOutside == true ) {				
				tile.setAnalizeGame(true);
			}
			
			tile.refreshCache();

			// Add tile to board stack
			layout.tiles[x][y] = tile;

			// Add tile to linear layout
			boardLayout.addView(tile);
			return;
		}
	}

	/**
	 * Show submit move confirmation
	 */
	public void showSubmitDialog() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {

				try {
					String send_move = getString(R.string.send_move);

					if (session.isFewMovesSent() == true) {
						send_move += getString(R.string.disable_from_settings_page);
					}

					// Counted each time the dialog is shown, before the player answers.
					session.incrementSendMoveCount();
					alertBuilder = new AlertDialog.Builder(GameBoardActivity.this);
					// The roles are crossed: the positive button carries the NO label and only
					// cancels, while the negative button carries yes and submits the play.
					alertBuilder.setMessage(send_move).setCancelable(true)
							.setPositiveButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_CANCEL_PLAY_BUTTON.name());

									dialog.cancel();
									alertBuilder = null;
								}
							}).setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									onPlayButtonClicked();

									logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_SUBMIT_PLAY_BUTTON.name());

									dialog.cancel();
									alertBuilder = null;

									return;
								}
							});

					AlertDialog compose_alert = alertBuilder.create();
					compose_alert.show();

				} catch (Exception ex) {};
			}
		});
	};

	/**
	 * Each call recycles the bitmap returned by the previous call, so callers must not keep an
	 * earlier result. An empty cell returns that previous bitmap unchanged, which may be null.
	 */
	public Bitmap renderTile(int x, int y) {

		boardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		boardPaint.setAntiAlias(true);
		boardPaint.setFakeBoldText(true);

		TileLayout layout = appStorage.getTileLayout();
		Tile grid = layout.cells[x][y].getTile();

		if (grid == null) {
			return helpBitmap;
		}

		// Default text color
		if ((grid != null) && (grid.found == true)) {
			boardPaint.setARGB(255, 255, 255, 255);
		} else {
			boardPaint.setARGB(255, 0, 0, 0);
		}

		Rect boundsRect = new Rect(0, 0, this.boardSize, this.boardSize);

		if (helpBitmap != null) {
			helpBitmap.recycle();
			helpBitmap = null;
		}

		// Decoded once and kept as a mutable ARGB_8888 copy; every call scales from this cached
		// bitmap.
		if (centerBitmap == null) {
			centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.l0l).copy(Bitmap.Config.ARGB_8888,
					true);
		}

		helpBitmap = Bitmap.createScaledBitmap(centerBitmap, boundsRect.width(), boundsRect.height(), false);

		Canvas c = new Canvas(helpBitmap);
		c.setDrawFilter(this.drawFilter);

		// Add tile background
		Bitmap scaledHelpBitmap = null;
		// Found tiles get a blue background with white text, others yellow with black. Blanks
		// switch the text to red below.
		if (grid.found == true) {
			scaledHelpBitmap = this.scaleBitmap(layout.getBitmap(GameSettings.TileColor.TILE_BLUE),
					boundsRect.height(), boundsRect.width());

		} else {
			scaledHelpBitmap = this.scaleBitmap(layout.getBitmap(GameSettings.TileColor.TILE_YELLOW),
					boundsRect.height(), boundsRect.width());
		}

		c.drawBitmap(scaledHelpBitmap, 0, 0, boardPaint);

		String txt = "";

		if (grid.blank == true) {
			boardPaint.setARGB(255, 255, 0, 0);
			txt = Character.toString(grid.originalLetter).toUpperCase();
		} else {
			txt = Character.toString(grid.letter).toUpperCase();
		}

		Rect bounds = new Rect();
		float f1 = 0.6f; 
		boardPaint.setTextSize(3+ GameSettings.tileSpacing*f1);
		// Only the first character is measured, so txt is expected to be one letter.
		boardPaint.getTextBounds(txt, 0, 1, bounds);

		// Example with boardSize 60 and a glyph 20 wide: offset is (60-20)/3 = 13.3, or
		// (60-20)/2.2 = 18.2 for a blank. delta is then 60-20-13.3 = 26.7, the space right of the
		// letter.
		float offset = (float) (((boundsRect.right - boundsRect.left) - bounds.width()) / ((grid.blank == true) ? 2.2 : 3));

		float letterYspot = (float) ((boundsRect.bottom - boundsRect.top) - (bounds.height() / 1.8));
		float delta = (float) ((boundsRect.right - boundsRect.left) - bounds.width() - offset);

		// Draw letter value
		c.drawText(txt, offset, letterYspot, boardPaint);

		int remaining = appStorage.getTileBag().countRemaining(grid.letter);
		if (remaining > 0) {
			Rect range = new Rect();

			// Draw remaining count
			boardPaint.setTextSize(1+0.30f*GameSettings.tileSpacing);
			boardPaint.getTextBounds(Integer.toString(remaining), 0, Integer.toString(remaining).length(), range);
			letterYspot = (float) ((boundsRect.bottom - boundsRect.top) - (range.height() / 2.75f));

			// Two-digit counts divide the leftover space by 5 instead of 2.5, so they start
			// further left and still fit.
			if (remaining > 9) {
				offset = (float) ((boundsRect.right - boundsRect.left) - delta + ((delta - range.width()) / 5));
				c.drawText(Integer.toString(remaining), offset, letterYspot, boardPaint);
			} else {
				offset = (float) ((boundsRect.right - boundsRect.left) - delta + ((delta - range.width()) / 2.5));
				c.drawText(Integer.toString(remaining), offset, letterYspot, boardPaint);
			}
		}

		scaledHelpBitmap.recycle();
		return helpBitmap;
	}

	/**
	 * Open the possible moves panel
	 */
	public void showRackView() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				// Only one panel is opened at a time.
				if (activeGame != null) {
					return;
				}

				session.playSound(GameSettings.scoreTotal);

				activeGame = new PossibleMovesPanel(GameBoardActivity.this, overlayLayout, rootLayout);
				activeGame.setOnActionListener(new PossibleMovesPanel.PanelActionListener() {});

				activeGame.setComponent(gameComponent);
				rootLayout.addView(activeGame);
				activeGame.setVisibility(View.VISIBLE);
			}
		});
	}

	public void updateButtonVisibility() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				archivePanel.setVisibility(View.VISIBLE);

				hintPanel.setVisibility(View.GONE);

				helpBar.setVisibility(View.GONE);
				hiddenTitleView.setVisibility(View.GONE);

				// Three states: finished game ("F"), the player's turn, and waiting for the other
				// side. Robot sync targets hide the archive controls in the finished state.
				if (appStorage.getGameInfo().status.equalsIgnoreCase("F")) {
					if ((appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN)
							|| (appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST)) {

						boardControlsLayout.setVisibility(View.GONE);
						lineLayout14.setVisibility(View.GONE);
						lineLayout15.setVisibility(View.GONE);
						archiveControls.setVisibility(View.GONE);
						lineLayout18.setVisibility(View.VISIBLE);
						actionLayout.setVisibility(View.GONE);
						analyzeButton2.setVisibility(View.GONE);
						archiveNextButton.setVisibility(View.GONE);
					} else {
						lineLayout15.setVisibility(View.GONE);
						boardControlsLayout.setVisibility(View.GONE);
						lineLayout14.setVisibility(View.GONE);
						archiveControls.setVisibility(View.GONE);
						archivePanel.setVisibility(View.GONE);

						actionLayout.setVisibility(View.VISIBLE);
						archiveNextButton.setVisibility(View.VISIBLE);
						analyzeButton2.setVisibility(View.VISIBLE);
						lineLayout18.setVisibility(View.GONE);
					}
				} else if (appStorage.getGameInfo().myTurn == true) {
					if ((appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN)
							|| (appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST)) {

						if (appStorage.getGameMode().getName().equalsIgnoreCase("SOLITAIRE")) {
							lineLayout15.setVisibility(View.GONE);
						} else {
							if (appStorage.getGameMode().getName().equalsIgnoreCase("PASS_N_PLAY")) {
								boardImage.setVisibility(View.VISIBLE);
								lineLayout15.setVisibility(View.VISIBLE);
							} else {
								lineLayout15.setVisibility(View.VISIBLE);
							}
						}
					} else {
						lineLayout15.setVisibility(View.VISIBLE);
					}

					boardControlsLayout.setVisibility(View.VISIBLE);
					lineLayout14.setVisibility(View.GONE);
					archiveControls.setVisibility(View.GONE);
					lineLayout18.setVisibility(View.VISIBLE);
					actionLayout.setVisibility(View.GONE);
					analyzeButton2.setVisibility(View.GONE);
					archiveBackGameButton.setVisibility(View.GONE);
					archiveNextButton.setVisibility(View.GONE);
				} else {
					lineLayout15.setVisibility(View.GONE);
					boardControlsLayout.setVisibility(View.GONE);

					if (appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL) {
						lineLayout14.setVisibility(View.GONE);
					} else {
						lineLayout14.setVisibility(View.VISIBLE);
					}

					archiveControls.setVisibility(View.VISIBLE);
					musicIcon.setImageResource(R.xml.select_next_btn);
					nextLabel.setTextColor(Color.parseColor("#69717e"));

					lineLayout18.setVisibility(View.VISIBLE);
					actionLayout.setVisibility(View.GONE);
					analyzeButton2.setVisibility(View.GONE);
					archiveBackGameButton.setVisibility(View.GONE);
					archiveNextButton.setVisibility(View.GONE);
				}

				// Every visibility change resets the displayed move score to 0.
				showMoveScore(0);
			}
		});
	}

	public void showSortDialog() {

		menuBuilder = new AlertDialog.Builder(this);
		menuItems = new Vector<String>();

		menuItems.addElement(getString(R.string.shuffle_tiles));
		menuItems.addElement(getString(R.string.special_sort));
		menuItems.addElement(getString(R.string.az_sort));

		CharSequence[] array = menuItems.toArray(new CharSequence[menuItems.size()]);

		menuBuilder.setItems(array, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (session != null) {
					session.playSound(GameSettings.gameCount);
				}
				// The cases follow the order the items were added to menuItems, so both must
				// change together.
				switch (which) {

					case 0: {
						animateRackShuffle();
						break;
					}

					case 1: {
						sortTiles(SortMode.SPECIAL_SORT);
						break;
					}

					case 2: {
						sortTiles(SortMode.ATOZ_SORT);
						break;
					}
				}

			}
		});

		menuDialog = menuBuilder.create();
		menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (menuItems != null) {
					menuItems.removeAllElements();
					menuItems = null;
				}
				menuBuilder = null;
			}
		});
		menuDialog.show();
	}

	public void showFeatureDialog() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				try {
					// A builder that is still set blocks a second dialog; it is cleared only by
					// the OK button.
					if (featureDialogBuilder != null) {
						return;
					}

					featureDialogBuilder = new AlertDialog.Builder(GameBoardActivity.this);
					featureDialogBuilder.setMessage(getString(R.string.get_feature_again)).setCancelable(true)
							.setNeutralButton(getString(R.string.com_facebook_dialogloginactivity_ok_button),
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int id) {

											session.setWordMeaning(false);
											rackLayout2.setVisibility(View.GONE);

											dialog.cancel();
											featureDialogBuilder = null;
										}
									});

					AlertDialog compose_alert = featureDialogBuilder.create();
					compose_alert.show();

				} catch (Exception ex) {};
			}
		});
	}

	@Override
	public void showStatistics()
	{
		runOnUiThread(new Thread() {
			@Override
			public void run() {

				try {
					launchIntent = new Intent(GameBoardActivity.this, StatisticsActivity.class);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(launchIntent, 10002);
					overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
					
				} catch (Exception ex) {};
			}
		});
   }

	public void openStatistics() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				try {
					launchIntent = new Intent(GameBoardActivity.this, StatisticsActivity.class);
					launchIntent.putExtra("offline_stats", true);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// Uses the same request code as showStatistics; the only difference is the
					// offline_stats extra.
					GameBoardActivity.this.startActivityForResult(launchIntent, 10002);
					overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

				} catch (Exception ex) {};
			}
		});
	}


	private ImageView musicIcon = null;
	private final Handler uiHandler = new Handler();

	BoardDelegate placementDelegate = null;

	private Bitmap centerBitmap = null;
	private Bitmap helpBitmap = null;
	private Paint boardPaint = null;
	/**
	 * Clears no flags and sets FILTER_BITMAP_FLAG, so bitmaps drawn on the tile canvas are
	 * filtered when scaled.
	 */
	private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);

	private LinearLayout actionBar = null;
	private LinearLayout archivePanel = null;
	private LinearLayout hintPanel = null;
	private LinearLayout actionLayout = null;
	private LinearLayout boardControlsLayout = null;

	private LinearLayout lineLayout14 = null;
	private LinearLayout lineLayout15 = null;
	private LinearLayout archiveControls = null;

	private LinearLayout helpBar = null;

	private LinearLayout archiveNextButton = null;
	private LinearLayout lineLayout18 = null;
	private LinearLayout analyzeButton2 = null;

	private LinearLayout archiveBackGameButton = null;

	private TextView nextLabel = null;
	private TextView hiddenTitleView = null;
	private TextView boardImage = null;

	ScoreBoard boardHelper2 = null;

	DictionaryDialog tileAdapter = null;

	boolean boardFlag = false;

	private AlertDialog.Builder alertBuilder = null;
	private AlertDialog.Builder featureDialogBuilder = null;

	private GestureDetector gestureDetector3 = null;

	private int boardSize = 0;
	public static float boardScale = 1.0f;
	public static float boardScaleY = 1.0f;

	private int boardOffsetX = 0;
	private int boardOffsetY = 0;

	private int boardMode = 1;
}
