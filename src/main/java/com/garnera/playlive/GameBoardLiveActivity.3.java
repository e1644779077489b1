package com.garnera.playlive;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ads.BannerManager;
import app.callback.BoardCell;
import app.callback.BoardOverlay;
import app.callback.BoardView;
import app.callback.Cell;
import app.callback.DictionaryDialog;
import com.garnera.playlive.FeedbackForm;
import app.callback.PlayerInfo;
import app.codec2.AnalyticsEvent;
import app.codec2.GameSettings;
import app.codec2.ScreenIds;
import app.dictionary.Dictionary;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;
import java.util.Arrays;
import java.util.Vector;

public class GameBoardLiveActivity extends MainActivity {

	private TextView hiddenLabel = null;
	private TextView moveLabel = null;
	private TextView wordLabel = null;
	private TextView preMoveLabel = null;
	private int boardSize = 0;
    private Paint boardPaint = null;
    private LinearLayout centerLayout = null;
    private LinearLayout actionRow = null;
    private LinearLayout footerRow = null;
    private LinearLayout headerRow = null;

	CountDownTimer countDownTimer = null;

    private boolean isDialogShown = false;

    private ProgressBar myProgressBar = null;
    private ProgressBar opponentProgressBar = null;

	GameOverView overlayPanel = null;

    private void updateScoreLabels() {
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
                        GameState state = appStorage.getGameState();
                        PlayerInfo opponent = state.players.get(state.opponentPlayerId);
                        PlayerInfo myInfo = state.players.get(state.myPlayerId);
                        // A player missing from the map shows 0 in the label.
                        myScoreLabel.setText(" ("+ (myInfo != null ? myInfo.getTeam() : 0)  + ")");
                        opponentScoreLabel.setText(" ("+ (opponent != null ? opponent.getTeam() : 0)  + ")");
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});
    }

    // Keeps the placed tile with the highest row, or the highest column on a lower row.
    private void updateBestMove() {
		// Both coordinates start at -1, so an empty placedTiles leaves bestMove at {-1, -1}, the
		// same value the field starts with.
		this.bestMove[0] = -1;
		this.bestMove[1] = -1;
        for(int index = 0; index < this.placedTiles.size(); index++) {
            Cell cell = this.placedTiles.get(index);
            if(this.bestMove[0] < cell.getRow()) {
                this.bestMove[0] = cell.getRow();
                this.bestMove[1] = cell.getColumn();
            }
            else if(this.bestMove[1] < cell.getColumn()) {
                this.bestMove[0] = cell.getRow();
                this.bestMove[1] = cell.getColumn();
            }
        }
    }

    @Override
    public void onGameKey(int keyCode, KeyEvent event) {
        // Only the first press acts, so holding back does not repeat. Back closes an open content
        // panel first, and resigning is offered only when no panel is shown.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (this.contentLayout.getVisibility() == View.VISIBLE) {
                hideViewAnimated(this.contentLayout);
            } else {
                showResignDialog();
            }
        }
    }

    private void showTutorial() {
		if (this.activityResultHandler == null) {
			// Each panel is created on first use and reused afterwards. Nothing is shown while the
			// activity is finishing.
			this.activityResultHandler = new ChatDialogView(this, new ChatDialogView.ChatCloseListener() {
				@Override
				public void onClose() {
					hideViewAnimated(contentLayout);
				}
			});
		}
		if (!this.isFinishing()) {
			showViewAnimated(contentLayout, this.activityResultHandler.getView(), true);
		}
		updateTurnLabel();
	}
    
	private void showDictionary() {
		try {
			if (this.dictionaryDialog == null) {
				this.dictionaryDialog = new DictionaryDialog(this);
			}
			if (!this.isFinishing()) {
				showViewAnimated(contentLayout, this.dictionaryDialog.getView(), true);
			}
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_DICTIONARY_BUTTON.name());
		} catch (Exception e1) {
			MainActivity.logError(e1);
		}
	}

	private void showTwoLetterHelp() {
		try {
			if (this.playerInfo == null) {
				this.playerInfo = new TwoLetterDialog(this, new TwoLetterDialog.ChatCloseListener() {
					@Override
					public void onClose() {
						hideViewAnimated(contentLayout);
					}
				});
			}
			if (!this.isFinishing()) {
				showViewAnimated(contentLayout, this.playerInfo.getView(), true);
			}
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_TWO_LETTER_TAB.name());
		} catch (Exception e1) {
			MainActivity.logError(e1);
		}
	}

    private void showOverlayPanel(final int panelType, final boolean isWinner) {
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // finished takes the winner flag for this panel.
                        finished = isWinner;
						session.setSetting(GameSettings.rackTileCount);
                        if (overlayContainer != null) {
                            overlayContainer.removeAllViews();
                            overlayPanel = new GameOverView(GameBoardLiveActivity.this, isTablet, panelType, isWinner);
                            overlayContainer.addView(overlayPanel.createView());
                            overlayPanel.setButtonListener(new GameOverView.ButtonClickListener() {
                                    @Override
                                    public void onButtonClick(int btnId) {
                                    	try {
											switch (btnId) {
												case R.id.btnRematch:
													handleBackAction();
													break;

												case R.id.btnFeedback:
													showTwoLetterHelp();
													break;

												case R.id.btnClose:
													// Close empties the whole overlay container,
													// including the game-over view.
													if (overlayContainer != null) {
														overlayContainer.removeAllViews();
													}
													break;
											}
										} catch (Exception e1) {
                                    		MainActivity.logError(e1);
										}
                                    }
                                });
                            // The field is cleared once the view has been added and the listener
                            // set.
                            overlayPanel = null;
                        }
                    } catch (Exception e1) {
                        MainActivity.logError(e1);
                    }
                }
            });
    }

    private void showTileCount() {
    	try {
			if (!this.isFinishing() && this.matchListener != null) {
				showViewAnimated(contentLayout, this.matchListener.getView(), true);
			}
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_TILECOUNT_BUTTON.name());
		} catch (Exception e1) {
    		MainActivity.logError(e1);
		}
	}

	private void showWordDefinition() {
		try {
			final GameState state = appStorage.getGameState();
			if (state != null && !this.isFinishing()) {
                // The rack comes from the player's avatar URL field, with '*' shown as a space and
                // the text upper-cased. words stays null when no tiles are placed.
                final String rack = state.players.get(state.myPlayerId).getAvatarUrl().replace('*',' ').toUpperCase();
                final String words = hasPlacedTiles() ? getWordText().replace('*', ' ').toUpperCase() : null;
				// The swap dialog is built once, so its listener keeps the state captured on the
				// first call.
				if (this.moveHistory == null) {
					this.moveHistory = new SwapDialog(this, new SwapDialog.OnSwapConfirmListener() {
						@Override
						public void onSwapConfirmed(String swapRackTiles) {
                            // A swap is not sent once the status is "F", but the panel still
                            // closes.
                            if (!state.gameStatus.equalsIgnoreCase("F")) {
                                sendSwap(swapRackTiles);
                            }
							hideViewAnimated(contentLayout);
						}
					});
				}
				if (!this.isFinishing()) {
					showViewAnimated(contentLayout, this.moveHistory.createView(rack, words), true);
				}
			}
		} catch (Exception e1) {
			MainActivity.logError(e1);
		}
	}

	private void showTwoLetterList() {
		try {
			if (this.gameResult == null) {
				this.gameResult = new FeedbackForm(this);
			}
			if (!this.isFinishing()) {
				showViewAnimated(contentLayout, this.gameResult.createView(), true);
			}
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_TWO_LETTER_TAB.name());
		} catch (Exception e1) {
			MainActivity.logError(e1);
		}
    }
    
    /**
     * Sorts the characters by code. For example, "BAT" becomes "ABT", and upper-case letters sort
     * before lower-case ones.
     */
    private String sortLetters(String word) {
		char[] alphabet = word.toCharArray();
		Arrays.sort(alphabet);
		return new String(alphabet);
	}

    private void loadDictionaryButton() {
    	// The banner is attached only when automatic tile placement is off.
    	if (!GameSettings.autoTilePlacement) {
			this.boardSettings = BannerManager.getInstance(this);
			this.boardSettings.attachTo(this.adTab, null);
        }
    }
    
    private void resizeBoard(int cellSize, boolean defaultSize) {
        // The cell gap is twice the given size, and the board adds 16 line bands of 2 pixels each.
        // For example, a size of 20 gives a gap of 40 and a board of 40 * 15 + 32 = 632.
        this.cellGap = 2 * cellSize;
        int boardSize = this.cellGap * 15 + 32;
        renderBoardBitmap(boardSize, this.cellGap, 2, defaultSize);
	}

	/**
	 * Loads the dictionary on a background thread and marks the game state as loading first. A
	 * null or unknown code clears the dictionary and sets both markers to null.
	 */
	private void loadDictionary(final String lastAction) {
        new Thread(new Runnable() {
			@Override
			public void run() {
			    try {
			    	appStorage.getGameState().dictionaryType = GameSettings.DictionaryState.DIC_LOADING;
                    if (lastAction == null) {
                        Dictionary.dictionary = null;
                        appStorage.setDictionaryType(GameSettings.DictionaryType.DICTIONARY_NULL);
                        appStorage.getGameState().dictionaryType = GameSettings.DictionaryState.DIC_NULL;
                    } else {
                        switch (lastAction) {
                            case "twl":
                                // Reloads only when the stored type differs from the requested
                                // one.
                                if (appStorage.getDictionaryType() != GameSettings.DictionaryType.DICTIONARY_TWL) {
                                    appStorage.getGameState().lastAction = GameSettings.DictionaryCode.twl.name();
                                    // Code "twl" loads with byte 1, and "sow" loads with byte 0.
                                    Dictionary.loadDictionary((byte) 1, GameBoardLiveActivity.this);
                                    appStorage.setDictionaryType(GameSettings.DictionaryType.DICTIONARY_TWL);
                                    appStorage.getGameState().dictionaryType = GameSettings.DictionaryState.DIC_LOADED;
                                }
                                break;
                            case "sow":
                                if (appStorage.getDictionaryType() != GameSettings.DictionaryType.DICTIONARY_SOW) {
                                    appStorage.getGameState().lastAction = GameSettings.DictionaryCode.sow.name();
                                    Dictionary.loadDictionary((byte) 0, GameBoardLiveActivity.this);
                                    appStorage.setDictionaryType(GameSettings.DictionaryType.DICTIONARY_SOW);
                                    appStorage.getGameState().dictionaryType = GameSettings.DictionaryState.DIC_LOADED;
                                }
                                break;
                            default:
                                Dictionary.dictionary = null;
                                appStorage.setDictionaryType(GameSettings.DictionaryType.DICTIONARY_NULL);
                                appStorage.getGameState().dictionaryType = GameSettings.DictionaryState.DIC_NULL;
                                break;
                        }
                    }
			    } catch (Exception e1) {
                }
			}
		}).start();
    }
    
    // Draws the grid lines and lays out the 15x15 board cells between them.
	private void drawBoardGrid(int boardSize, int tileGap, int boxSize, boolean isNew, Canvas bitmapCanvas) {
    	// index walks the board row by row, so board3x3x15 must hold at least 225 characters.
    	int index = 0;
		this.boardPaint.setARGB(255, 203, 201, 201);
		int panelTop = 0;
		int panelBottom = 0;
		for (int i = 0; i < 15; i++) {
			int lineBottom = panelBottom + boxSize;
        	bitmapCanvas.drawRect(0, panelTop, boardSize, lineBottom, this.boardPaint);
        	int pieceTop = panelTop + boxSize;
        	panelBottom = lineBottom + tileGap;
            int panelRight = boxSize;
            int panelLeft = 0;
            for (int j = 0; j < 15; j++) {
                // The leftmost vertical line is drawn only once per row, before the first cell.
                if (j == 0) {
                    bitmapCanvas.drawRect(panelLeft, pieceTop, panelRight, panelBottom, this.boardPaint);
                }
                int pieceLeft = panelLeft + boxSize;
                int pieceRight = panelRight + tileGap;
                // When isNew is true, each cell is created with its board character. When it is
                // false, only the bounds of cells that already exist are moved, so the cells must
                // have been created by an earlier pass.
                if (isNew) {
                    appStorage.getBoardView().cells[i][j] = new BoardCell(pieceLeft, pieceTop, pieceRight, panelBottom, board3x3x15.charAt(index));
                } else {
                    appStorage.getBoardView().cells[i][j].setBounds(pieceLeft, pieceTop, pieceRight, panelBottom);
                }
                panelLeft = pieceLeft + tileGap;
                panelRight = pieceRight + boxSize;
                bitmapCanvas.drawRect(panelLeft, pieceTop, panelRight, panelBottom, this.boardPaint);
                index++;
            }
            panelTop = pieceTop + tileGap;
        }
        // Closes the grid with the bottom line band below the last row.
        bitmapCanvas.drawRect(0, panelTop, boardSize, panelBottom + boxSize, this.boardPaint);
	}
    
    private void releaseViews() {
        this.hiddenLabel = null;
        this.moveLabel = null;
        this.wordLabel = null;
        this.boardLayout2 = null;
        this.rackLayout2 = null;
        this.boardContainer= null;
        this.headerLayout = null;
        this.boardFrame = null;
        this.boardLayout4 = null;
        this.bottomBarLayout = null;
        this.boardView = null;
        this.boardImage = null;
        this.backgroundImage = null;
        this.backIcon = null;
        this.optionButton = null;
        this.opponentRackLayout = null;
        this.feedbackRow = null;
        this.bottomLayout = null;
        this.footerRow = null;
        this.headerRow = null;
        this.boardButtons = null;
        this.rematchButton = null;
        this.centerLayout = null;
        this.boardTab1 = null;
        this.boardTab2 = null;
        this.boardTab3 = null;
        this.boardTab4 = null;
        this.adTab = null;
        this.boardScroll = null;
        this.actionRow = null;
        this.overlayContainer = null;
        // The board view is released and cleared from storage only when one exists.
        if (appStorage.getBoardView() != null) {
            appStorage.getBoardView().release();
			appStorage.setBoardView(null);
        }
    }

	private void openUrl(String url) {
		// If no app can handle the URI, startActivity throws ActivityNotFoundException.
		Intent activity = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(activity);
	}

	private void applySmallBoard(int boardSize, boolean isNew) {
		// Uses 16 line bands of 1 pixel each. For example, a cell of 20 gives 20 * 15 + 16 = 316.
		int cellSize = boardSize * 15 + 16;
		renderBoardBitmap(cellSize, boardSize, 1, isNew);
	}

	/**
	 * Flips the flag and keeps the button image and label color in step with it.
	 */
	private void togglePreMove() {
		if (isDialogShown) {
			this.isDialogShown = false;
			preMoveButtonImage.setImageResource(R.xml.select_play_btn_normal);
			preMoveLabel.setTextColor(Color.parseColor("#69717e"));
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_PRE_MOVE_BUTTON_DISABLE.name());
		} else {
			this.isDialogShown = true;
			preMoveButtonImage.setImageResource(R.xml.select_play_btn_green);
			preMoveLabel.setTextColor(Color.parseColor("#25ae5f"));
			logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_PRE_MOVE_BUTTON_ENABLE.name());
		}
	}

	/**
	 * Restarts the turn clock. It runs on the UI thread because it tints and updates the progress
	 * bars and time labels. The CountDownTimer's callbacks come back on the looper of the thread
	 * that creates it.
	 */
	private void startTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
					// Cancel any running timer first. Otherwise both the old and new timers would
					// keep ticking and writing to the same bars and labels.
					if(countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}

                    final LayerDrawable myLayerDrawable = (LayerDrawable) myProgressBar.getProgressDrawable();
                    final LayerDrawable opponentLayerDrawable = (LayerDrawable) opponentProgressBar.getProgressDrawable();
                    // Layer 1 of each progress drawable is the only layer tinted here. Both bars
                    // reset to the inactive color before the active side is recolored on each
                    // tick.
                    final Drawable myProgressDrawable = myLayerDrawable.getDrawable(1);
                    final Drawable opponentProgressDrawable = opponentLayerDrawable.getDrawable(1);
                    myProgressDrawable.setColorFilter(ContextCompat.getColor(GameBoardLiveActivity.this, R.color.live_progress_inactive), PorterDuff.Mode.SRC_IN);
                    opponentProgressDrawable.setColorFilter(ContextCompat.getColor(GameBoardLiveActivity.this, R.color.live_progress_inactive), PorterDuff.Mode.SRC_IN);

					final GameState state = appStorage.getGameState();
					// No timer starts when there is no state or the status is "F".
					if(state != null && !state.gameStatus.equalsIgnoreCase("F")) {
						// If currentTurn has no entry in players, the duration stays 0 and the
						// timer runs for zero milliseconds.
						long currentTime = 0;
						if(state.players.containsKey(state.currentTurn)) {
							PlayerInfo playerInfo = state.players.get(state.currentTurn);
							// The badge holds the remaining seconds. When the state is active, the
							// seconds since lastUpdate (epoch seconds) are subtracted. For
							// example, a badge of 120 with lastUpdate 10 seconds ago gives 110,
							// then 110000 ms.
							currentTime = Integer.parseInt(playerInfo.getBadge());
							if (state.active) {
								// Clearing active before subtracting means the elapsed time is
								// taken off only on the first start after the flag was set.
								state.active = false;
								currentTime -= (System.currentTimeMillis() / 1000) - Integer.parseInt(state.lastUpdate);
							}
							currentTime *= 1000;
						}
						countDownTimer = new CountDownTimer(currentTime, 1000) {
							public void onTick(long millisUntilFinished) {
								// The cast applies to millisUntilFinished before the division.
								int totalSecs = (int) millisUntilFinished / 1000;
								int progress = 0;
								// Percentage of the live duration left. For example, 90 seconds
								// left of 180 gives 50.
								progress = (totalSecs * 100) / Integer.parseInt(state.liveDuration);
								int minutes = totalSecs/60;
								int seconds = totalSecs - (minutes * 60);
								// Formats as two-digit minutes and seconds. For example, 125
								// seconds becomes "02:05" and 9 seconds becomes "00:09".
								String formattedInteger = (minutes < 10 ? "0" : "") + minutes;
								formattedInteger += ":";
								formattedInteger += (seconds >= 10 ? "" : "0") + seconds;
								GameState gameState = appStorage.getGameState();
								if (gameState != null) {
									if (gameState.myTurn) {
										// Under one minute left, the bar of whichever side is on
										// turn switches to the less-time color.
										if (totalSecs < 60) {
											myProgressDrawable.setColorFilter(ContextCompat.getColor(GameBoardLiveActivity.this, R.color.live_progress_less_time), PorterDuff.Mode.SRC_IN);
										} else {
											myProgressDrawable.setColorFilter(ContextCompat.getColor(GameBoardLiveActivity.this, R.color.live_progress_active), PorterDuff.Mode.SRC_IN);
										}
										myProgressBar.setProgress(progress);
										myTimeText.setText(formattedInteger);
									} else {
										if (totalSecs < 60) {
											opponentProgressDrawable.setColorFilter(ContextCompat.getColor(GameBoardLiveActivity.this, R.color.live_progress_less_time), PorterDuff.Mode.SRC_IN);
										} else {
											opponentProgressDrawable.setColorFilter(ContextCompat.getColor(GameBoardLiveActivity.this, R.color.live_progress_active), PorterDuff.Mode.SRC_IN);
										}
										opponentProgressBar.setProgress(progress);
										opponentTimeText.setText(formattedInteger);
									}
								}
							}

							public void onFinish() {
							}
						};
						countDownTimer.start();
					}
                } catch(Exception e1) {
                    MainActivity.logError(e1);
                }
            }
        });
		
	}
	
	/**
	 * Takes the first character of each comma-separated part. For example, "Ann,Bob" gives "AB".
	 * Every part must be non-empty, or charAt(0) throws.
	 */
	private String initials(String value) {
		String name = "";
		String names[] = value.split(",");
		for(int index = 0; index < names.length; index++) {
			name = name + names[index].charAt(0);
		}
		return name;
	}

	private void initGameBoard() {
		applyButtonLayout();

		placedTiles = new Vector<>();
		appStorage.setScoreBoard(new BoardConfig(GameBoardLiveActivity.this, null, null));
		if (appStorage.getBoardView() == null) {
			appStorage.setBoardView(new BoardView(this));
		}
		this.boardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star);
		// The grid bitmap is copied as mutable ARGB_8888 because decoded resources may be
		// immutable and cannot be drawn into.
		this.gridBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.l0l).copy(Bitmap.Config.ARGB_8888, true);
		if (appStorage.getSettings().usesLargeTiles()) {
            this.doubleLetterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.l2l);
            this.bonusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.l3l);
            this.doubleWordBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.l2w);
            this.cursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.l3w);
        }
		this.boardPaint = new Paint();
		this.boardPaint.setTextScaleX(1.f);
		this.boardPaint.setAntiAlias(true);
		this.boardPaint.setFakeBoldText(true);
		applySmallBoard(this.boardSize, true);
		resizeBoard(this.boardSize, false);
		drawBoard(getPlayerCount());
        GameSettings.smallTileSize = scaleWidthFloat(20);
        GameSettings.largeTileSize = scaleWidthFloat(30);
        // The rack is eight tile slots wide plus padding, and one tile high.
        this.rackLayout2.getLayoutParams().width = (GameSettings.tileSpacing * 8 + (this.isTablet ? scaleWidth(8) : 34));
        this.rackLayout2.getLayoutParams().height = GameSettings.tileSpacing;
		if (!this.session.isOnline() && GameSettings.autoTilePlacement) {
			watchKeyboardVisibility(this.boardScroll.getHeight());
		}
		appStorage.getBoardView().layoutRects(this.currentRound);
        this.tileViews = new Vector<>();
        // 100 tile overlays are created up front and reused.
        for (int index = 0; index < 100; index++) {
            this.tileViews.add(new BoardOverlay(this));
        }
	}
	
	ChatDialogView activityResultHandler = null;
	private ImageView boardImage = null;
    private ImageView backgroundImage = null;
    private ImageView backIcon = null;
    private ImageView optionButton = null;
    private ImageView preMoveButtonImage = null;
    private LinearLayout opponentRackLayout = null;
    private LinearLayout boardTab1 = null;
    private LinearLayout boardTab2 = null;
    private LinearLayout boardTab3 = null;
    private LinearLayout boardTab4 = null;
    private LinearLayout adTab = null;
    private LinearLayout boardButtons = null;
    private LinearLayout rematchButton = null;
    public RelativeLayout boardFrame = null;
    public RelativeLayout boardContainer = null;
    public RelativeLayout headerLayout = null;
    public RelativeLayout boardLayout3 = null;
    public RelativeLayout boardLayout4 = null;
    public RelativeLayout bottomBarLayout = null;
    public RelativeLayout overlayContainer = null;
    private TextView myNameText = null;
    private TextView myScoreLabel = null;
    private TextView opponentScoreLabel = null;
    private TextView myTimeText = null;
    private TextView opponentTimeText = null;
    public ViewGroup boardView = null;
    private int colHint = 0;
    public boolean finished = false;
    private String lastMessage = null;
    public RelativeLayout boardLayout2 = null;
    public RelativeLayout rackLayout2 = null;
    public Vector<Cell> placedTiles = null;
    private LinearLayout feedbackRow = null;
    public int currentRound = 0;
    private int cellGap = 0;
    private Bitmap boardBitmap = null;
    private Bitmap doubleLetterBitmap = null;
    private Bitmap bonusBitmap = null;
    private Bitmap doubleWordBitmap = null;
    private Bitmap cursorBitmap = null;
    private Bitmap gridBitmap = null;
    private LinearLayout bottomLayout = null;
    private LockableScrollView boardScroll = null;
	private BannerManager boardSettings = null;
    private boolean isTablet = false;
    private Vector<BoardOverlay> tileViews = null;
    DictionaryDialog dictionaryDialog = null;
    StatsView matchListener = null;
	FeedbackForm gameResult = null;
	TwoLetterDialog playerInfo = null;
    SwapDialog moveHistory = null;
	private String gameKey = null;
    /**
     * {-1, -1} means no placed tile has been picked.
     */
    private int[] bestMove = { -1, -1};

    private AlertDialog.Builder dialogBuilder = null;
    private AlertDialog.Builder confirmBuilder2 = null;

}
