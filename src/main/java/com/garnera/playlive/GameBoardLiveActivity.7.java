package com.garnera.playlive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;
import app.callback.BoardView;
import app.callback.Cell;
import app.callback.LiveListener;
import app.callback.PlayerInfo;
import app.callback.Tile;
import app.codec2.AnalyticsEvent;
import config.GameSettings;
import app.codec2.ScreenIds;
import app.billing.BillingManager;
import app.model.Friend;
import app.model.FriendManager;
import app.ui.ReviewPrompt;
import ads.InterstitialManager;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that manages a live multiplayer game.
 */
public class GameBoardLiveActivity extends MainActivity {
    private Vector<String> dialogOptions;
    private TextView statusTextView = null;
    private TextView infoTextView = null;
    private float tileScale = 0.0F;
    private float dragOffset = 0.0F;
    private int scrollOffsetX = 0;
    private int scrollOffsetY = 0;
    private int playerCount = 1;
    private int dragState = 0;
    private GestureDetector gestureDetector = null;
    private View.OnTouchListener touchListener = new BoardTouchListener();
    public ViewGroup boardView = null;
    private ImageView dragImageView = null;
    private final Handler handler = new Handler();
    private Canvas boardCanvas = null;
    public Vector<Cell> placedTiles = null;
    private int boardLeft = 0;
    private int boardTop = 0;
    private int boardWidth = 0;
    private int boardHeight = 0;
    private LinearLayout topLayout = null;
    private LinearLayout rackLayout = null;
    private LinearLayout scoreLayout = null;
    private LinearLayout controlsLayout = null;
    private LinearLayout opponentRackLayout = null;
    private LinearLayout boardButtons = null;
    private LinearLayout bottomLayout = null;
    private LinearLayout feedbackRow = null;
    private LinearLayout footerRow = null;
    private LinearLayout headerRow = null;
    FriendManager boardModel = null;
    ChatController activityResultHandler = null;
    private boolean liveEnabled = true;
    ReviewPrompt gameSession = null;
    private AlertDialog.Builder alertBuilder = null;
    private AlertDialog alertDialog = null;
    private AlertDialog.Builder confirmBuilder = null;
    StatsView matchListener = null;
    boolean awaitingRetry = false;
    private AlertDialog.Builder infoBuilder = null;
    private InterstitialManager boardListener = null;
    OverlayPanel overlayPanel = null;
    private boolean isDialogShown = false;
    boolean touchDisabled = false;

	@Override
	public void registerGameCallbacks() {
        try {
            appStorage.setLiveListener(new LiveListener() {
				/**
				 * {@inheritDoc}
				 */
				@Override
				public void onListReceived(JSONArray object) {
				    try {
				        updateBoardFromJson(object);
				        updatePlayerInfo();
				        startTimer();
				        updateTurnInfo();
				    } catch (Exception ex) {
				        ex.printStackTrace();
				    }
				}

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void onMessage(String message) {
				    if (appStorage.getChatLog() != null) {
				        appStorage.getChatLog().addMessage(message);
				    }
				    setStatsLoaded(true);
				}

				@Override
				public void onMessages(JSONArray object) {
				    appStorage.getChatLog().addMessages(object);
				    setStatsLoaded(true);
				}

				@Override
			    public void onReady() {
			        if (appStorage.getLoader() != null) {
			            appStorage.getLoader().hide();
			        }
			        setStatsLoaded(false);
			        // Reports socketCon=true to the caller as this activity's result once the live
			        // connection is ready.
			        setResult(RESULT_OK, new Intent().putExtra("socketCon", true));
			        checkLiveDataAndLoad(null);
			    }

				@Override
				public void onResult(String message, String extra, boolean success) {
				    awaitingRetry = false;
				    // awaitingRetry is cleared on any result, so a later onPause refreshes the
				    // board instead of leaving the screen.
				    if (extra != null && extra.equalsIgnoreCase(GameSettings.ErrorCode.INVALID_GAME.getCode())) {
				        returnToPreviousScreen();
				    } else if ((extra != null) && extra.equalsIgnoreCase(GameSettings.ErrorCode.INVALID_WORD.getCode())) {
				        String item = message;
				        // When the message has more than two words, only the first is shown as the
				        // word. "abc def ghi" gives "abc", while "abc def" is shown whole.
				        String[] values = item.split("\\s+");
				        String word = (values.length > 2) ? values[0] : item;
				        showErrorDialog(R.string.d_invalid_word, getString(R.string.not_valid, word, appStorage.getGameState().getLanguageCode()));
				    } else {
				        showUpdateNotice(message, extra);
				    }
				}

				@Override
				public void onHistory(JSONArray object) {
					if (matchListener != null) {
						matchListener.applyStats(object);
					}
				}

				@Override
			    public void onStop() {
			        // The chat view is open when the first child of contentLayout is tagged CHAT.
			        // Then the message list is refreshed; otherwise the turn label is. The message
			        // sound plays in both cases.
			        View startLayout = contentLayout.getChildAt(0);
					String tag = null;
					if ((startLayout != null) && (startLayout.getTag() != null)) {
						tag = startLayout.getTag().toString();
					}
			        if ((activityResultHandler != null) && (startLayout != null) && (tag != null) && tag.equalsIgnoreCase(GameSettings.DialogType.CHAT.name())) {
			            activityResultHandler.refreshMessages();
			        } else {
			            updateTurnLabel();
			        }
			        if (session != null) {
			            session.playSound(GameSettings.MESSAGE_SOUND);
			        }
			    }

				@Override
			    public void onPause() {
			        if (appStorage.getLoader() != null) {
			            appStorage.getLoader().hide();
			        }
			        setStatsLoaded(false);
			        // A pause that comes while a retry is pending leaves the screen; otherwise the
			        // whole board state is rebuilt in this order.
			        if (awaitingRetry) {
			            awaitingRetry = false;
			            returnToPreviousScreen();
			        } else {
			            updatePlayerInfo();
			            startTimer();
			            updateTurnInfo();
			            refillRack();
			            updateLayoutVisibility();
			            showOverlayPanel(0, false);
			        }
			    }

				@Override
			    public void onDataReceived(JSONObject object) {
			        if (matchListener != null) {
			        	matchListener.applyH2H(object);
			        }
			    }

				@Override
			    public void onRanking(JSONArray object) {
			        if (matchListener != null) {
			        	matchListener.applyHistory(object);
			        }
				}

			@Override
			public void onReset() {
				updateScoreLabels();
			}

			@Override
			public void onRetry() {
				// The overlay countdown is cancelled first so it cannot fire after the board is
				// refreshed by onPause.
				if (overlayPanel != null) {
                    if (overlayPanel.countDownTimer != null) {
                    	overlayPanel.countDownTimer.cancel();
                    }
                }
				onPause();
			}

			@Override
			public void onFinish() {
				try {
					PlayerOne playerModel = appStorage.getGameState();
					// A pending result shows the finish panel with its flag set; otherwise the
					// same panel is shown without it.
					if (playerModel.pendingResult != null) {
						showOverlayPanel(playerModel.panelIndex, true);
					} else {
	                	showOverlayPanel(playerModel.panelIndex, false);
	                }
				} catch (Exception ex) {
					logError(ex);
				}
			}

				@Override
				public void onError(String message) {
					try {
						showTileRack(message);
					} catch (Exception ex) {
						logError(ex);
					}
				}

			@Override
			public void onNavigate(boolean dialog, Class<?> cls) {
				loadCurrentGame();
			}

			@Override
			public void onClose() {
				loadCurrentGame();
			}

			@Override
			public void onCancel() {
			}
            });
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * Returns the player count
     * @return number of players
     */
    public int getPlayerCount() {
        return playerCount;
    }

    /**
     * Game options dialog
     */
    public void showOptionsDialog() {
        alertBuilder = new AlertDialog.Builder(this);
        dialogOptions = new Vector<String>();
        dialogOptions.addElement(getString(R.string.two_letter_words));
        dialogOptions.addElement(getString(R.string.just_dictionary));
        dialogOptions.addElement(getString(R.string.stats_unseen_tiles));
        // The fourth entry is one of three labels chosen by the opponent's friend state. Case 3
        // below checks that state again when clicked, so item order and switch cases must stay
        // aligned.
        if (boardModel != null && boardModel.isBlocked(appStorage.getGameState().players.get(appStorage.getGameState().opponentPid).getPlayerName())) {
            dialogOptions.addElement(getString(R.string.remove_friend));
        } else if (boardModel != null && boardModel.isFriend(appStorage.getGameState().players.get(appStorage.getGameState().opponentPid).getPlayerName())) {
            dialogOptions.addElement(getString(R.string.unblock));
        } else {
            dialogOptions.addElement(getString(R.string.add_block_friend));
        }
        dialogOptions.addElement(getString(R.string.feedback));
        CharSequence[] charSequences = dialogOptions.toArray(new CharSequence[dialogOptions.size()]);
        
        alertBuilder.setItems(charSequences, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                    	showTwoLetterList();
                        break;
                    case 1:
                        showDictionary();
                        break;
                    case 2:
                    	showTileCount();
                        break;
                        case 3:
                            if (boardModel != null) {
                                PlayerOne opponentGameState=appStorage.getGameState();
                                PlayerInfo player = opponentGameState.players.get(opponentGameState.opponentPid);
                                Friend friend = new Friend(player.getPlayerName(), player.getCountry(), false, null, player.getLevelIndex()+"");
                                if (boardModel.isBlocked(player.getPlayerName())) {
                                    boardModel.runFriendAction(FriendManager.FriendAction.CANCEL_FRIEND, friend, null);
                                } else if (boardModel.isFriend(player.getPlayerName())) {
                                    boardModel.runFriendAction(FriendManager.FriendAction.UNBLOCK, friend, null);
                                } else {
                                    boardModel.showFriendMenu(friend);
                                }
                            }
                            break;
                    case 4:
                        showTwoLetterHelp();
                        break;
                    default:
                        break;
                }
            }
        });
        
        alertDialog = alertBuilder.create();
        // Dismissal drops the option list and builder so the next call builds them again.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dialogOptions != null) {
                        dialogOptions.removeAllElements();
                        dialogOptions = null;
                    }
                    alertBuilder = null;
                }
            });
        alertDialog.show();
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public void showSubmitConfirm() {
        // The Thread is used only as a Runnable: runOnUiThread runs its run() on the UI thread and
        // never starts it.
        runOnUiThread(new Thread() {
            public void run() {
                try {
                    String message = getString(R.string.send_move);
                    // The send count goes up every time the prompt is shown; the settings hint is
                    // added only when isFewMovesSent is true.
                    if (session.isFewMovesSent()){
                        message += getString(R.string.disable_from_settings_page);
                    }
                    session.incrementSendMoveCount();
                    confirmBuilder = new AlertDialog.Builder(GameBoardLiveActivity.this);
                    confirmBuilder.setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                        		logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_SUBMIT_PLAY_BUTTON.name());
                        		dialog.cancel();
                        		confirmBuilder = null;
                            }
                        })
                    .setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                        		restoreSavedBoard();
                        		logFirebaseEvent(ScreenIds.GAME_BOARD_LIVE_SCREEN.name(), AnalyticsEvent.GAMEBOARD_SUBMIT_PLAY_BUTTON.name());
                        		dialog.cancel();
                        		confirmBuilder = null;
                            }
                        });
                    confirmBuilder.create().show();
                } catch (Exception ex) {
                }
            }
        });
    }

    public float getTouchX() {
        return tileScale;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While touch is disabled the swipe detector is bypassed. Otherwise an event it consumes
        // never reaches the views.
        if (!touchDisabled) {
            GestureDetector detector = swipeDetector;
            if (detector != null && detector.onTouchEvent(event)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public float getTouchY() {
        return dragOffset;
    }

    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }

    public int getScrollX() {
        return scrollOffsetX;
    }

    public int getScrollY() {
        return scrollOffsetY;
    }

    /**
     * Redraw board with all tiles
     */
    public void reloadBoard() {
        runOnUiThread(new Thread() {
            public void run() {
                try {
                	// The scroll is restored and the view refreshed before the player and turn
                	// data. After those, the tiles of the current move are put back.
                	session.playSound(GameSettings.RELOAD_SOUND);
                    restoreScroll();
                    refreshBoardView();
                    PlayerOne gameState = appStorage.getGameState();
                    if (gameState != null) {
                        updatePlayerInfo();
                        updateTurnInfo();
                        startTimer();
                        updateTurnLabel();
                        restoreBoard(gameState.moveTiles);
                        updateLayoutVisibility();
                    }
                } catch (Exception ex) {
                    logError(ex);
                }
            }
        });
    }

    /**
     * Return to the previous screen.
     */
    public void returnToPreviousScreen() {
        runOnUiThread(new Runnable() {
            public void run() {
                // With auto placement off, leaving goes through the interstitial tagged
                // "goPreviousScreen"; otherwise the same message is sent straight to
                // onSystemMessage.
                if (!GameSettings.autoTilePlacement) {
                    if (boardListener != null){
                    	boardListener = InterstitialManager.getInstance(GameBoardLiveActivity.this);
                    }
                    if (boardListener != null){
                    	boardListener.showInterstitial("goPreviousScreen");
                    }
                } else {
                	onSystemMessage("goPreviousScreen");
                }
            }
        });
    }

    /**
     * Load the current game state and refresh the board.
     */
    public void loadCurrentGame() {
        try {
            PlayerOne gameState = appStorage.getGameState();
            // Only a game whose status is "a" is loaded. Any failure here, including a missing
            // status, is logged and the board is left as it was.
            if ((gameState == null) || (!gameState.gameStatus.equalsIgnoreCase("a"))) {
                return;
            }
            timeIncrement = gameState.liveIncrement;
            gameState.winner = null;
            String dict = gameState.dictionary;
            // The dictionary is loaded and selected before reloadBoard, so word checks use this
            // game's language.
            if (dict != null) {
            	loadDictionary(dict);
                appStorage.getDictionaryStore().select(gameState.dictionary);
            }
            updateScoreLabels();
            reloadBoard();
            showTileRack(gameState.players.get(gameState.myPlayerId).getAvatarUrl());
            if (matchListener != null) {
            	matchListener = null;
            }
            // A new StatsView is built on every load, for the local player's stats.
            matchListener = new StatsView(GameBoardLiveActivity.this);
            matchListener.loadPlayerStats(gameState.players.get(gameState.myPlayerId));
        } catch (Exception ex) {
            logError(ex);
        }
    }

	@Override
	public void init() {
    	// Callbacks are registered before anything loads, so server events that arrive while
    	// loading are handled.
    	registerGameCallbacks();
    	if (liveEnabled) {
            if (GameSettings.vibrationEnabled && hasMinSdk()) {
            	// An existing billing manager is kept and bound to this activity; it is created
            	// only when none exists.
            	if (appStorage.getBillingManager() == null) {
                    appStorage.setBillingManager(new BillingManager(this));
            	} else {
            		appStorage.getBillingManager().setActivity(GameBoardLiveActivity.this);
            	}
            }
            loadDictionaryButton();
            initGameBoard();
            loadCurrentGame();
            onAccountLinked(ScreenIds.GAME_BOARD_LIVE_SCREEN.name());
        }

		// The review reward is granted even when live mode is off.
		if ((gameSession != null) && (gameSession.rewarded)) {
        	gameSession.grantReviewReward();
        }
	}

	public void updateTurnState() {
		try {
			// Errors from clearing the score views are printed and do not stop the caller.
			clearScoreViews();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Adjust visible controls for the current board mode
     * @param mode the new board mode
     */
    public void applyModeLayout(GameSettings.MoveMode mode) {
        runOnUiThread(new Thread() {
            public void run() {
            	switch (mode) {
            		case MODE_PLACE_ON_BOARD:
            	{
            		opponentRackLayout.setVisibility(LinearLayout.GONE);
                    boardButtons.setVisibility(LinearLayout.VISIBLE);
                    // A finished game or the opponent's turn shows the header row; on your own
                    // turn the feedback row gives way to the footer.
                    if (appStorage.getGameState().gameStatus.equalsIgnoreCase("F") || !appStorage.getGameState().myTurn) {
                        headerRow.setVisibility(LinearLayout.VISIBLE);
                    } else {
                        feedbackRow.setVisibility(LinearLayout.GONE);
                        footerRow.setVisibility(LinearLayout.VISIBLE);
                    }
                    if (session.isPreMoveValidation()){
                        updatePlayButtons();
                    }
            	}
                break;
                case MODE_PLACE_ON_RACK:
            {
            	// Returning a tile to the rack restores the rack layout only when no placed tiles
            	// remain; the move score is then reset to 0.
            	if (!hasPendingTiles()) {
                    opponentRackLayout.setVisibility(LinearLayout.VISIBLE);
                    boardButtons.setVisibility(LinearLayout.GONE);
                    if (appStorage.getGameState().gameStatus.equalsIgnoreCase("F") || !appStorage.getGameState().myTurn) {
                        // The dialog flag and header are reset only when it is not your turn, not
                        // for a finished game on your turn.
                        if (!appStorage.getGameState().myTurn) {
                            isDialogShown = false;
                            headerRow.setVisibility(LinearLayout.GONE);
                        }
                    } else {
                        feedbackRow.setVisibility(LinearLayout.VISIBLE);
                        footerRow.setVisibility(LinearLayout.GONE);
                    }
                    showMoveScore(0);
                }
                if (session.isPreMoveValidation()){
                    updatePlayButtons();
                }
            }
                break;
                case MODE_PASS:
            {
            	feedbackRow.setVisibility(LinearLayout.GONE);
                bottomLayout.setVisibility(LinearLayout.GONE);
            }
                break;
            }
            }
        });
    }

    /**
     * Allow/disallow touch events
     * @param disable true to disable, false otherwise
     */
    public void setTouchDisabled(boolean disable) {
    	touchDisabled = disable;
    }

    /**
     * Check status of current game
     * @return true if the game is finished
     */
    public boolean isGameFinished() {
        try {
            // A game counts as finished only when its status is "F". A missing state, or an
            // exception that is logged, gives false.
            if ((appStorage.getGameState() != null) && appStorage.getGameState().gameStatus.equalsIgnoreCase("F")) {
                return true;
            }
        } catch (Exception ex) {
            logError(ex);
        }
        return false;
    }

    /**
     * check if the recently placed tiles are all in the same row or column
     * @return true if all tiles are in the same row or column
     */
    public boolean isPlacementInLine() {
        boolean yPlacement = true;
        Vector<Cell> xValues = new Vector<Cell>();
        // Sorts a copy by column so placedTiles keeps its order. It assumes the placed tiles
        // already sit in the board cells, because a tile's left neighbour may be another placed
        // tile. No tiles, or a single tile, gives true.
        for (int i = 0; i < placedTiles.size(); i++) {
            xValues.add(placedTiles.get(i));
        }
        Collections.sort(xValues, new ColumnComparator());
        int xVal = 0;
        boolean firstPass = true;
        for (int i = 0; i < xValues.size(); i++) {
            Cell cell = xValues.get(i);
            if (firstPass) {
                xVal = cell.getRow();
                firstPass = false;
                // The leftmost tile needs a filled cell to its right when more than one tile is
                // placed. Otherwise the row run is broken and the column check below is tried.
                if ((cell.getCol() + 1 < 15) && 
                		(appStorage.getBoard().cells[cell.getRow()][cell.getCol() + 1].getTile() == null) && (xValues.size() > 1)) {
                    yPlacement = false;
                    break;
                }
            } else {
                // A later tile in the same row needs a filled left neighbour, placed or fixed, so
                // the run has no gap. For example (7,5), (7,6) and (7,8) pass when (7,7) holds a
                // fixed tile.
                if (xVal == cell.getRow()) {
                    if ((cell.getCol() - 1 > -1) && ( appStorage.getBoard().cells[cell.getRow()][cell.getCol() - 1].getTile() == null)) {
                        yPlacement = false;
                        break;
                    }
                } else if (xVal != cell.getRow()) {
                    yPlacement = false;
                    break;
                }
            }
        }
        if (!yPlacement) {
            // Re-sorted by row so the same gap rules can be applied down a column.
            Collections.sort(xValues, new RowComparator());
        }
        if (!yPlacement) {
            int yVal = 0;
            boolean firstRun = true;
            for (int i = 0; i < xValues.size(); i++) {
                Cell cell = xValues.get(i);
                if (firstRun) {
                    yVal = cell.getCol();
                    firstRun = false;
                    if ((cell.getRow() + 1 < 15) && 
                    		(appStorage.getBoard().cells[cell.getRow() + 1][cell.getCol()].getTile() == null) && (xValues.size() > 1)) {
                        yPlacement = false;
                        break;
                    }
                } else {
                    if (yVal == cell.getCol()) {
                        if ((cell.getRow() - 1 > -1) && (appStorage.getBoard().cells[cell.getRow() - 1][cell.getCol()].getTile() == null)) {
                            yPlacement = false;
                            break;
                        }
                    } else if (yVal != cell.getCol()) {
                        yPlacement = false;
                        break;
                    }
                }
                // Reached only when this tile passed its checks, so the result is true only if the
                // loop ends without a break.
                yPlacement = true;
            }
        }
        return yPlacement;
    }

    /**
     * inner class to sort tiles by row
     */
    public class RowComparator implements Comparator<Cell> {
        /**
         * {@inheritDoc}
         */
        public int compare(Cell a, Cell b) {
            // Orders cells by ascending row.
            return new Integer(a.getRow()).compareTo(new Integer(b.getRow()));
        }
    }

    /**
     * inner class to sort cells by column
     */
    public class ColumnComparator implements Comparator<Cell> {
        /**
         * {@inheritDoc}
         */
        public int compare(Cell a, Cell b) {
            // Orders cells by ascending column.
            return new Integer(a.getCol()).compareTo(new Integer(b.getCol()));
        }
    }

    /**
     * check if tiles placed this turn are connected to the rest of the board
     * @param tiles the recently played tiles
     * @return true if at least one tile is connected to the rest of the board
     */
    public boolean isConnectedToBoard(Vector<Tile> tiles) {
        BoardView boardView = appStorage.getBoard();
        boolean result = false;
        // Only fixed tiles count as a link, so tiles placed this turn cannot connect each other to
        // the board. Once a neighbour is found, !result skips every later check, and an empty
        // vector gives false.
        for (int j = 0; j < tiles.size(); j++){
            Tile movedTile = tiles.elementAt(j);
            for (int i = -1; (i <= 1) && !result; i += 2) {
                // Bounds guard for the 15 x 15 grid; an edge tile only tests the neighbours that
                // exist.
                if (((movedTile.col + i) >= 0) && ((movedTile.col + i) < 15)) {
                    result = boardView.cells[movedTile.row][movedTile.col + i].getTile() != null ? boardView.cells[movedTile.row][movedTile.col + i].getTile().fixed : false;
                }
                if (!result) {
                    if (((movedTile.row + i) >= 0) && ((movedTile.row + i) < 15)) {
                        result = boardView.cells[movedTile.row + i][movedTile.col].getTile() != null ? boardView.cells[movedTile.row + i][movedTile.col].getTile().fixed : false;
                    }
                }
            }
        }
        return result;
    }

    public void redrawBoard() {
        boardView.invalidate();
    }
}
