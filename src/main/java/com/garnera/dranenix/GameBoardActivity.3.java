package com.garnera.dranenix;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Html;
import android.util.TypedValue;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.Vector;
import ads.BannerManager;
import ads.InterstitialManager;
import app.billing.BillingManager;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.codec2.ScreenIds;
import app.dictionary.Bag;
import app.dictionary.Dictionary;
import app.dictionary.Rack;
import app.model.BoardCell;
import app.model.BoardController;
import app.model.DictionaryCache;
import app.model.Game;
import app.model.GameAccessChecker;
import app.model.GameLabels;
import app.model.GameSession;
import app.model.GameState;
import model.ListTagHandler;
import app.model.ListenerHolder;
import app.ui.ResignGameOverDialog;

public class GameBoardActivity extends MainActivity implements View.OnLongClickListener
	{
		public static float boardScale = 1f;
		InterstitialManager appSettings;
		private Bag boardHelper = null;
		private Rack leftBoardView = null;
		private Rack otherRack = null;
		public GameSession gameType = null;
		private String currentWord = null;
		private TextView scoreLabelView = null;
		private float dragX = 0f;
		private float boardFractionY = 0f;
		private int boardOffsetX = 0;
		private int boardMode = 1;
		private int boardMode2 = 0;
		private int boardPixelSize = 0;
		private ScaleGestureDetector scaleDetector = null;
		public RelativeLayout rackLayout = null, boardRowLayout = null, overlayLayout = null;
		public RelativeLayout rackLayout2 = null;
		public ImageView analyzeButton = null;
		public TextView descriptionHeading = null;
		private ImageView chatButton = null, backIcon = null;
		private Bitmap boardBitmap = null;
		private Paint boardPaint = null;
		private Canvas boardCanvas = null;
		private Canvas boardCanvasAlt = null;
		private int hitCount = 0;
		private int scoreValue = 0;
		private int passCounter = 0;
		private LinearLayout actionBar = null;
		private LinearLayout adTabLayout = null;
		private BannerManager tileBank = null;
		private GameLabels gameComponent = null;
		private AlertDialog.Builder alertBuilder = null;
		private GameAccessChecker hintHandler = null;
		private Game pendingPurchase = null;
		public boolean isSlideEnabled = true;
		private String errorMessage = null;
		private ResignGameOverDialog matchInfo = null;
		private String playedLetters = "";
		private String playedPositions = "";
		private Vector<String> meanings = new Vector<>();
		DictionaryDialog tileAdapter = null;





		/**
		 * Runs on the UI thread: the Thread object here is never started and is only handed over
		 * as a Runnable. Any exception while building the views is swallowed, so a failed lookup
		 * leaves the panel as it was.
		 */
		private void showWordMeanings(final String s)
			{
				this.runOnUiThread(new Thread(){
					
					@Override
					public void run()
						{
							try {
								GameBoardActivity.this.actionBar.setVisibility(View.VISIBLE);
								GameBoardActivity.this.actionBar.removeAllViews();
								
								GameBoardActivity.this.descriptionHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX,GameBoardActivity.this.scaleWidthFloat(12));
								GameBoardActivity.this.descriptionHeading.setTextColor(Color.parseColor("#FFFFFF"));
								GameBoardActivity.this.descriptionHeading.setTypeface(GameBoardActivity.this.appStorage.getCurrentUser().headingTypeface);
								GameBoardActivity.this.descriptionHeading.setText(GameBoardActivity.this.getString(R.string.last_word_played) + " " + s);
								
								// The meanings panel is only revealed when there is at least one
								// meaning; with none it keeps whatever visibility it had.
								if (GameBoardActivity.this.meanings.size() > 0) {
									GameBoardActivity.this.rackLayout2.setVisibility(View.VISIBLE);
								}
								
								int i;
								TextView textView;
								for (i = 0; i < GameBoardActivity.this.meanings.size(); i++) {
								
									textView = new TextView(GameBoardActivity.this);
									textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,GameBoardActivity.this.scaleWidthFloat(12));
									textView.setTypeface(GameBoardActivity.this.appStorage.getCurrentUser().textTypeface);
									textView.setTextColor(Color.parseColor("#999999"));
									// Each meaning is wrapped in a one-item list so ListTagHandler
									// renders it with a bullet.
									textView.setText(Html.fromHtml("<ul><li>" + GameBoardActivity.this.meanings.get(i) + "</li></ul>", null, new ListTagHandler()));
									GameBoardActivity.this.actionBar.addView(textView);
								}
							}
							catch(Exception ignored)
							{
								
							}
						}
				});
			}

		/**
		 * Outside solitaire the winner is the player whose turn it is not: with turn "1" current,
		 * player 2 wins. Solitaire always records player 1.
		 */
		private void resignGame()
			{
				GameState y = GameBoardActivity.this.appStorage.getSettings();
				
				if (y != null && this.gameType != null) {
					
					
					if (!this.gameType.getMode().equalsIgnoreCase("SOLITAIRE")) {
						if (y.currentTurnNumber.equalsIgnoreCase("1")) {
							y.winnerId = y.player2Id;
						}
						else {
							y.winnerId = y.player1Id;
						}
					}
					else {
						y.winnerId = y.player1Id;
					}
					
					y.hasBlankTile = false;
					// Status "F" together with hasBlankTile false is the pair checkGameOver looks
					// for.
					y.gameStatus = "F";
					GameBoardActivity.this.appStorage.setSettings(y);
					this.updateResultText();
					this.updateButtonVisibility();
				}
			}

		private void showSettingsInterstitial()
			{
				if (GameBoardActivity.this.adPrefs.isAdEnabled()) {
					
					// Fetched lazily and checked again, because getInstance may still give nothing
					// back.
					if (appSettings==null)
						{
							appSettings = InterstitialManager.getInstance(this);

						}

					if (appSettings!=null)
						{
							appSettings.showInterstitial("goSettings");

						}
										
				}
			}

		/**
		 * Order matters here: the old rack is read before handleMoveResult refills it, so the
		 * animation can compare the old rack with the new one.
		 */
		private void onWordPlayed()
			{
				if (GameBoardActivity.this.session.isNewUser()) {
					GameBoardActivity.this.session.clearNewUser();
					
					logFirebaseEvent(AnalyticsSection.NEW_USER.name(),AnalyticsEvent.PLAY_FIRST_MOVE.name());
				}
				
				GameState y = GameBoardActivity.this.appStorage.getSettings();
				y.turnScore = String.valueOf(GameBoardActivity.this.scoreValue);
				y.lastWordText = GameBoardActivity.this.currentWord;
				// Cleared once copied, so a later play cannot reuse the previous word.
				GameBoardActivity.this.currentWord = null;
				// "r" marks a played word; passes use "p", swaps "s" and a fresh game "y".
				y.lastWordScore = "r";
				// A word breaks any run of consecutive passes or swaps.
				GameBoardActivity.this.passCounter = 0;
				y.lastMoveTiles = GameBoardActivity.this.playedPositions;
				String localRack = y.localCurrentRack;
				GameBoardActivity.this.appStorage.setSettings(y);
				GameBoardActivity.this.handleMoveResult(GameBoardActivity.this.playedLetters);
				// Read again so the steps below see the state stored by handleMoveResult, not the
				// copy taken before it.
				y = GameBoardActivity.this.appStorage.getSettings();
				
				if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
					GameBoardActivity.this.drawBoardTiles(y.localCurrentRack.toUpperCase());
				}
				else {
					GameBoardActivity.this.animateAddLetters(localRack.toUpperCase(), y.localCurrentRack.toUpperCase(), GameBoardActivity.this.playedLetters);
				}
				
				GameBoardActivity.this.clearBoardTiles();
				GameBoardActivity.this.updateRemainingScore();
				GameBoardActivity.this.updateResultText();
				GameBoardActivity.this.buildPlayerInfoText();
				GameBoardActivity.this.updateButtonVisibility();
				
				// Seven or more hits select a different sound from an ordinary play.
				if (GameBoardActivity.this.hitCount >= 7) {
					GameBoardActivity.this.session.playSound(GameSettings.boardRowCount);
				}
				else {
					GameBoardActivity.this.session.playSound(GameSettings.rackTileCount);
				}
				
				// Sliding is only allowed before the first word is played.
				if (isSlideEnabled) {
					isSlideEnabled=false;
				}
				
				if (!GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY") && !GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
					// Only in modes other than pass-and-play and robot does a move of more than
					// six entries advance the turn number.
					if (GameBoardActivity.this.usedAllTiles(GameBoardActivity.this.errorMessage)) {
						y.setTurnNumber(y.getTurnNumber() + 1);
						GameBoardActivity.this.appStorage.setSettings(y);
					}
				}
				
				// Runs before the robot reply, so a finished game shows its dialog and no robot
				// move is made.
				checkGameOver();
				
				if (y.hasBlankTile && (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("LEX_ROBOT"))) {
					// The player's move has to be in the robot's history before it is asked to
					// reply.
					this.appStorage.getPendingRecord().history.recordMove(GameBoardActivity.this.errorMessage);
					this.submitMove2();
				}
				GameBoardActivity.this.scrollBoardDelayed();
			}

		/**
		 * A pass only hands over the turn while hasBlankTile is set; the robot is asked to move
		 * only in that case too.
		 */
		private void onTurnPassed()
			{
				GameState y = GameBoardActivity.this.appStorage.getSettings();
				y.lastWordScore = "p";
				GameBoardActivity.this.onPassCounted();
				
				if (GameBoardActivity.this.appStorage.getSettings().hasBlankTile) {
					
					GameBoardActivity.this.switchTurn();
					
					if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
						// In pass-and-play switchTurn has already swapped the racks, so this draws
						// the next player's tiles.
						GameBoardActivity.this.drawBoardTiles(GameBoardActivity.this.appStorage.getSettings().localCurrentRack.toUpperCase());
					}
				}
				
				GameBoardActivity.this.updateResultText();
				GameBoardActivity.this.updateButtonVisibility();
				GameBoardActivity.this.scrollBoardDelayed();
				GameBoardActivity.this.checkGameOver();
				
				if (this.gameType.getMode().equalsIgnoreCase("LEX_ROBOT") && appStorage.getSettings().hasBlankTile) {
					this.submitMove2();
				}
			}

		private void setupBannerAd()
			{
				
				// The banner is attached only when autoTilePlacement is off. Smaller devices watch
				// the board layout either way.
				if (!(GameSettings.autoTilePlacement)) {
					this.tileBank = BannerManager.getInstance(this);
					this.tileBank.attachTo(this.adTabLayout, new BannerManager.BannerCallback() {
						@Override
						public void onAdLoaded2() {

						}

						@Override
						public void onAdClicked2() {


						}

					});
					
					if (GameSettings.largeDevice == false){
						watchBoardLayout();
					}else {
						setRackVisible(true);
					}
				}else {
					if (GameSettings.largeDevice==false) {
						watchBoardLayout();
					}
				}
			}

		private void onTilesSwapped()
			{
				GameState y = GameBoardActivity.this.appStorage.getSettings();
				// Kept before the exchange so the rack view can animate from the old letters to
				// the new ones.
				String localRack = y.localCurrentRack;
				
				if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY") && y.currentTurnNumber.equalsIgnoreCase("2")) {
					// Stored racks mark a blank as '*' while Rack uses '?'; both directions are
					// converted here. In pass-and-play the second player's tiles come from
					// otherRack.
					y.localCurrentRack = GameBoardActivity.this.otherRack.exchange(GameBoardActivity.this.errorMessage.replace('*', '?')).replace('?', '*');
				}
				else {
					y.localCurrentRack = GameBoardActivity.this.leftBoardView.exchange(GameBoardActivity.this.errorMessage.replace('*', '?')).replace('?', '*');
				}
				
				// For a swap, lastWordText holds the length of the swapped-tile string, not a
				// word.
				y.lastWordText = Integer.toString(GameBoardActivity.this.errorMessage.length());
				y.lastWordScore = "s";
				GameBoardActivity.this.appStorage.setSettings(y);
				
				GameBoardActivity.this.onPassCounted();
				
				if (GameBoardActivity.this.appStorage.getSettings().hasBlankTile) {
					GameBoardActivity.this.switchTurn();
				}
				
				GameBoardActivity.this.updateResultText();
				
				if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
					GameBoardActivity.this.drawBoardTiles(y.localCurrentRack.toUpperCase());
				}
				else {
					GameBoardActivity.this.updateRackLetters(localRack.toUpperCase(), y.localCurrentRack.toUpperCase(), GameBoardActivity.this.errorMessage);
				}
				
				GameBoardActivity.this.updateButtonVisibility();
				GameBoardActivity.this.scrollBoardDelayed();
				GameBoardActivity.this.checkGameOver();
				
				if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("LEX_ROBOT") && GameBoardActivity.this.appStorage.getSettings().hasBlankTile) {
					GameBoardActivity.this.submitMove2();
				}
			}

		private void setupBilling()
			{
				// Billing is set up only when both checks pass; otherwise gameComponent and
				// hintHandler stay null.
				if (GameSettings.vibrationEnabled && GameBoardActivity.this.hasMinSdk()) {
					
					if (GameBoardActivity.this.appStorage.getDataProvider() == null) {
						GameBoardActivity.this.appStorage.setDataProvider(new BillingManager(this));
					}
					else {
						// An existing provider is reused and pointed at this activity instead of
						// being created again.
						GameBoardActivity.this.appStorage.getDataProvider().setActivity(this);
					}
					
					GameBoardActivity.this.gameComponent = new GameLabels();
					GameBoardActivity.this.hintHandler = new GameAccessChecker(this, new GameAccessChecker.GameAccessListener() {
						@Override
						public void onGameAccessible(final Game g2) {
							GameBoardActivity.this.refreshBoard();
						}

						@Override
						public void onGameRestricted(final Game game) {
							if (GameBoardActivity.this.appStorage.getDataProvider() != null) {
								// Kept so the game can be found again once the purchase completes.
								GameBoardActivity.this.pendingPurchase = game;
								GameBoardActivity.this.appStorage.getDataProvider().purchaseAnalyzeTenGames();
							}
						}
					});
				}
			}

		/**
		 * Only updates turn labels and saves them; the caller decides whether the turn should pass
		 * at all.
		 */
		private void switchTurn()
			{
				GameState y = GameBoardActivity.this.appStorage.getSettings();
				
				// In robot mode the turn always goes to the robot as player "2".
				if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
					y.currentTurnNumber = "2";
					y.currentTurnId = "Wordosaurus";
					y.lastWordOwner = GameBoardActivity.this.getString(R.string.You);
				}
				else if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
					if (y.currentTurnNumber.equalsIgnoreCase("1")) {
						
						y.lastWordOwner = GameBoardActivity.this.getString(R.string.player1);
						y.currentTurnNumber = "2";
						y.currentTurnId = GameBoardActivity.this.getString(R.string.player2);
					}
					else {
						y.lastWordOwner = GameBoardActivity.this.getString(R.string.player2);
						y.currentTurnNumber = "1";
						y.currentTurnId = GameBoardActivity.this.getString(R.string.player1);
					}
					
					// Hand the racks over to the next player
					String localRack = y.localCurrentRack;
					y.localCurrentRack = y.gameFlags;
					y.gameFlags = localRack;
				}
				else {
					y.currentTurnId = GameBoardActivity.this.getString(R.string.your);
					y.lastWordOwner = GameBoardActivity.this.getString(R.string.You);
				}
				
				GameBoardActivity.this.appStorage.setSettings(y);
			}

		private void loadWordMeanings(final String s)
			{
				// All three conditions must hold; otherwise no meanings are loaded and the panel
				// is left alone.
				if (GameSettings.autoTilePlacement && session.isMeaningEnabled() && session.isMeaningAllowed()) {
					rackLayout2.setVisibility(View.GONE);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// While the cache is busy fetching, the cache is skipped and the
							// dictionary is queried directly.
							if (!DictionaryCache.fetching) {
								final DictionaryCache cache = new DictionaryCache(GameBoardActivity.this);
								// Assigned from this background thread; showWordMeanings then
								// reads it on the UI thread.
								GameBoardActivity.this.meanings = cache.getMeanings(s);
								
								if (GameBoardActivity.this.meanings.size() > 0) {
									showWordMeanings(s);
								}
								else {
									GameBoardActivity.this.lookupDictionary(s);
								}
							}
							else {
								GameBoardActivity.this.lookupDictionary(s);
							}
						}
					}).start();
				}
			}

		// True when the comma-separated move lists more than six entries
		private boolean usedAllTiles(final String s)
			{
				boolean b = false;
				
				if (s != null) {
					final String[] split = s.split(",");
					
					if (split != null && split.length > 6) {
						b = true;
					}
				}
				return b;
			}

		private void checkGameOver()
			{
				// The dialog shows only for a finished game whose hasBlankTile flag is cleared.
				if (appStorage != null && appStorage.getSettings()!=null && appStorage.getSettings().gameStatus.equalsIgnoreCase("F") && !appStorage.getSettings().hasBlankTile) {
					this.showGameDialog();
				}
			}

		private void registerTrackerListener() {
			this.appStorage.getTrackerInfo().setListener(new ListenerHolder.Listener() {});
		}
		

		
		// Loads the chosen word list off the UI thread
		private void switchDictionary(final String s)
			{
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Marked as loading before the switch, so readers can tell a load is
							// under way.
							appStorage.getSettings().dictionaryState = GameSettings.DictionaryState.DIC_LOADING;
							
							if (s != null) {
								switch (s) {
									case "twl":
										// Loads only when the wanted word list differs from the
										// current one. "twl" loads with code 1 and "sow" with code
										// 0.
										if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_TWL) {
											appStorage.getSettings().player1Extra = GameSettings.DictionaryCode.twl.name();
											Dictionary.loadDictionary((byte) 1, GameBoardActivity.this);
											appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_TWL);
											appStorage.getSettings().dictionaryState = GameSettings.DictionaryState.DIC_LOADED;
										}
										break;
									case "sow":
										if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_SOW) {
											appStorage.getSettings().player1Extra = GameSettings.DictionaryCode.sow.name();
											Dictionary.loadDictionary((byte) 0, GameBoardActivity.this);
											appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_SOW);
											appStorage.getSettings().dictionaryState = GameSettings.DictionaryState.DIC_LOADED;
										}
										break;
									// Any other code, or null below, clears the word list and its
									// state.
									default:
										Dictionary.dictionary = null;
										appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_NULL);
										appStorage.getSettings().dictionaryState = GameSettings.DictionaryState.DIC_NULL;
										break;
								}
							}
							else {
								
								Dictionary.dictionary = null;
								appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_NULL);
								appStorage.getSettings().dictionaryState = GameSettings.DictionaryState.DIC_NULL;
							}
						}
						catch(Exception ignored)
						{
							
						}
					}
				}).start();
			}


		private void showDictionaryDialog() {
			try {
				// The dialog is built once and its view reused on later opens.
				if (tileAdapter == null) {
					tileAdapter = new DictionaryDialog(this);
				}

				// Not shown while the activity is finishing, though the button press is still
				// logged.
				if (!isFinishing()) {
					showPanel(contentLayout, tileAdapter.getView(), true);
				}
				
				logFirebaseEvent(ScreenIds.GAME_BOARD_SCREEN.name(), AnalyticsEvent.GAMEBOARD_DICTIONARY_BUTTON.name());
			}
			catch (Exception e) {
				MainActivity.logError(e);
			}
		}

		private void redrawTile(final int n, final int n2) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final BoardCell boardCell = GameBoardActivity.this.appStorage.getProgress().cells[n][n2];
					
					// Empty cells are skipped and nothing is drawn for them.
					if (boardCell.getLetter() != null) {
						final Bitmap renderTile = GameBoardActivity.this.renderTile(n, n2);
						
						// The tile goes to the alternate canvas too when one exists, so both
						// boards stay in step.
						if (GameBoardActivity.this.boardCanvasAlt != null) {
							GameBoardActivity.this.boardCanvasAlt.drawBitmap(renderTile, null, new Rect(boardCell.altLeft, boardCell.altTop, boardCell.altRight, boardCell.altBottom), GameBoardActivity.this.boardPaint);
						}
						GameBoardActivity.this.boardCanvas.drawBitmap(renderTile, null, new Rect(boardCell.left, boardCell.top, boardCell.right, boardCell.bottom), GameBoardActivity.this.boardPaint);
						// Recycled only after both draws; the bitmap must not be used after this
						// line.
						renderTile.recycle();
					}
				}
			});
		}


		
		
		private void showResignGameOverDialog() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only one dialog at a time; the dismiss listener clears the field so a later
					// call can open a new one.
					if (GameBoardActivity.this.matchInfo == null) {
						
						GameBoardActivity.this.matchInfo = new ResignGameOverDialog(GameBoardActivity.this, null,false);
						GameBoardActivity.this.matchInfo.setDismissListener(new ResignGameOverDialog.DismissListener() {
							@Override
							public void onDismiss()
								{
									GameBoardActivity.this.matchInfo=null;
								}
							});
						GameBoardActivity.this.matchInfo.show();
					}
				}
			});
		}


		private void setupGame()
			{
				// Runs on the UI thread; the Thread is only used as a Runnable. Any failure logs
				// an event and leaves the board.
				runOnUiThread(new Thread(){
					
					@Override
					public void run()
						{
							try {
								final GameState y = new GameState(GameBoardActivity.this);
								GameBoardActivity.this.boardHelper = new Bag(GameBoardActivity.this.appStorage.getDictionaryState());
								final String y2 = GameBoardActivity.this.session.getSavedGame();
								String joinWordPrefixes = "";
								
								if (y2 != null) {
									y.parseGameString(y2);
									GameBoardActivity.this.appStorage.getWallet().setLanguage(y.getLanguageCode());
									GameBoardActivity.this.gameType = new GameSession(y.gameSettings);
									
									// A move list holding the entry "empty" counts as a game with
									// no moves and is reset to an empty list.
									if (y.moveRecords.indexOf("empty") <= -1) {
										
										joinWordPrefixes = GameBoardActivity.this.joinWordPrefixes(y.moveRecords);
										
										// In pass-and-play the rack to show is picked by the saved
										// turn number.
										if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
											if (y.currentTurnNumber.equalsIgnoreCase("1")) {
												GameBoardActivity.this.leftBoardView = new Rack(GameBoardActivity.this.boardHelper, y.localCurrentRack.toLowerCase(), joinWordPrefixes, true);
											}
											else {
												GameBoardActivity.this.leftBoardView = new Rack(GameBoardActivity.this.boardHelper, y.gameFlags.toLowerCase(), joinWordPrefixes, true);
											}
										}
										else {
											GameBoardActivity.this.leftBoardView = new Rack(GameBoardActivity.this.boardHelper, y.localCurrentRack.toLowerCase(), joinWordPrefixes, true);
										}
										// A resumed game with moves already played disables
										// sliding, as if the first word had been played.
										GameBoardActivity.this.isSlideEnabled = false;
									}
									else {
										
										if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
											
											if (y.currentTurnNumber.equalsIgnoreCase("1")) {
												GameBoardActivity.this.leftBoardView = new Rack(GameBoardActivity.this.boardHelper, y.localCurrentRack.toLowerCase(), "", true);
											}
											else {
												GameBoardActivity.this.leftBoardView = new Rack(GameBoardActivity.this.boardHelper, y.gameFlags.toLowerCase(), "", true);
											}
										}
										else {
											GameBoardActivity.this.leftBoardView = new Rack(GameBoardActivity.this.boardHelper, y.localCurrentRack.toLowerCase(), "", true);
										}
										
										y.moveRecords = new Vector<String>();
										y.moveRecords.setSize(0);
									}
									
									GameBoardActivity.this.appStorage.setCachedRecord(GameBoardActivity.this.gameType);
									
									if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
										GameBoardActivity.this.appStorage.setPendingRecord(new BoardController(GameBoardActivity.this, GameBoardActivity.this.boardHelper, y.gameFlags, joinWordPrefixes));
										GameBoardActivity.this.appStorage.getPendingRecord().history.setMoves(y.moveRecords);
										GameBoardActivity.this.appStorage.getPendingRecord().level = GameBoardActivity.this.gameType.getLevel();
										// gameFlags is replaced by the robot's rack as rebuilt by
										// BoardController.
										y.gameFlags = GameBoardActivity.this.appStorage.getPendingRecord().rack.toString().replace('?', '*');
										GameBoardActivity.this.loadBoardLayout(null, null);
									}
									else if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
										if (y.currentTurnNumber.equalsIgnoreCase("1")) {
											GameBoardActivity.this.otherRack = new Rack(GameBoardActivity.this.boardHelper, y.gameFlags.toLowerCase(), GameBoardActivity.this.joinWordPrefixes(y.moveRecords), false);
										}
										else {
											GameBoardActivity.this.otherRack = new Rack(GameBoardActivity.this.boardHelper, y.localCurrentRack.toLowerCase(), GameBoardActivity.this.joinWordPrefixes(y.moveRecords), false);
										}
									}
									// The saved game is consumed once loaded, so reopening the
									// screen starts from the cached record.
									GameBoardActivity.this.session.setSavedGame(null);
									GameBoardActivity.this.session.save();
								}
								else {
									GameBoardActivity.this.gameType = GameBoardActivity.this.appStorage.getCachedRecord();
									GameBoardActivity.this.appStorage.getWallet().setLanguage(GameBoardActivity.this.gameType.getDictionary());
									GameBoardActivity.this.leftBoardView = new Rack(GameBoardActivity.this.boardHelper);
									// A new game starts on turn "1" with both scores at "0" and
									// fresh racks drawn from the bag.
									y.hasBlankTile = true;
									y.player1Tiles = "0";
									y.currentTurnNumber = "1";
									y.moveRecords = new Vector<String>();
									y.moveRecords.setSize(0);
									y.localCurrentRack = GameBoardActivity.this.leftBoardView.toString().replace('?', '*');
									
									y.isMyTurn = true;
									
									if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
										y.player1Id = GameBoardActivity.this.getString(R.string.player1);
										y.currentTurnId = GameBoardActivity.this.getString(R.string.player1);
										y.player2Id = "Player 2";
										y.player2Tiles = "0";
										GameBoardActivity.this.otherRack = new Rack(GameBoardActivity.this.boardHelper);
										y.gameFlags = GameBoardActivity.this.otherRack.toString().replace('?', '*');
									}
									else if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
										y.player1Id = GameBoardActivity.this.getString(R.string.You);
										y.currentTurnId = GameBoardActivity.this.getString(R.string.your);
										GameBoardActivity.this.appStorage.setPendingRecord(new BoardController(GameBoardActivity.this, GameBoardActivity.this.boardHelper, "", ""));
										GameBoardActivity.this.appStorage.getPendingRecord().level = GameBoardActivity.this.gameType.getLevel();
										y.gameFlags = GameBoardActivity.this.appStorage.getPendingRecord().rack.toString().replace('?', '*');
										y.player2Id = "Wordosaurus";
										y.player2Tiles = "0";
										GameBoardActivity.this.loadBoardLayout(null, null);
									}
									else {
										y.player1Id = GameBoardActivity.this.getString(R.string.You);
										y.currentTurnId = GameBoardActivity.this.getString(R.string.your);
									}
									
									y.gameStatus = "R";
									y.lastWordScore = "y";
								}
								
								// Written in both branches, so a resumed game and a new one store
								// the same session fields.
								y.gameSettings = GameBoardActivity.this.gameType.toString();
								y.dictionary = GameBoardActivity.this.gameType.getDictionary();
								y.gameType = "R";
								y.gameId = GameBoardActivity.this.gameType.getMode();
								GameBoardActivity.this.appStorage.setSettings(y);
								GameBoardActivity.this.drawBoardTiles(y.localCurrentRack.toUpperCase());
								GameBoardActivity.this.loadMoves(y.moveRecords);
								GameBoardActivity.this.updateResultText();
								GameBoardActivity.this.buildPlayerInfoText();
								GameBoardActivity.this.updateRemainingScore();
								GameBoardActivity.this.updateButtonVisibility();
							}
							catch (Exception ex) {
								logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(), AnalyticsEvent.ERROR_TRACE.name());
								GameBoardActivity.this.returnToPreviousScreen();
							}
						}
				});
			}

	}
