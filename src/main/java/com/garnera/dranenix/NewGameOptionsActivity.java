/*
 * Runs the new-game screen: a friends tile and a solo tile built during the first init, plus a
 * field where the player types a 14-character opponent code to start a game directly. Most screen
 * changes go through a navigation helper that hands a string key to the shared
 * InterstitialManager, and onSystemMessage turns the same keys into activity launches or finish
 * calls. Child screens report back through onActivityResult, whose request codes mostly lead to
 * sendDoFinish and its doFinish key. State is shared through appStorage, accountManager and the
 * static GameSettings fields, and init does its setup only while firstRun is true, which onRestart
 * clears.
 */
package com.garnera.dranenix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenix.part.CustomEditText;

import java.util.Vector;

import org.json.JSONObject;

import ads.InterstitialManager;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.codec2.GameSettings.ScreenMode;
import app.codec2.GameSettings.SyncTarget;
import app.codec2.ScreenIds;
import app.model.ResultListener.MergeCallback;
import app.model.ResultListener.MergeType;
import app.model.FriendsLoader;
import app.model.GameListManager;
import app.model.MainMenuItemBuilder;
import app.model.MainMenuItemBuilder.OnItemClickListener;
import app.model.PreferenceLoader;
import app.model.PuzzleState;
import app.net.HttpClient;

@SuppressLint({ "InlinedApi" })
public class NewGameOptionsActivity extends MainActivity {

	// True until the activity is restarted; init builds layout and listeners only while it holds,
	// because setupLayout adds the tiles to mainBodyLayout on every call and a second run would
	// add them twice.
	private boolean firstRun = true;
	private RelativeLayout headerLayout = null;
	private LinearLayout mainBodyLayout = null;
	private ImageView dranenixImage = null;
	private ImageView backButton = null;
	private MainMenuItemBuilder optionsPanel = null;
	CharSequence[] facebookOptions = new CharSequence[3];
	CharSequence[] lexiconOptions = new CharSequence[4];
	// Group numbers for showOptionsDialog and OptionsDialogThread; in the code here only
	// firstOption (group 0) is ever passed.
	final private int firstOption = 0;
	final private int secondOption = 1;
	final private int thirdOption = 2;
	private final int fourthOption = 3;
	private int selectedIndex = 0;
	// Option labels per group: index 0 holds the m_fb string array and index 1 the m_lex array,
	// both filled in onCreate and read by OptionsDialogThread through its group number.
	CharSequence[][] optionArrays = new CharSequence[2][];
	// Keeps option dialogs from stacking: OptionsDialogThread clears it when it shows a dialog and
	// OptionsDismissListener sets it again when that dialog closes.
	boolean canShowDialog = true;
	// Shared interstitial manager that the navigation helpers hand their onSystemMessage keys to.
	InterstitialManager gameHelper;
	private LinearLayout globalGameLayout = null, startGameLayout = null;
	private TextView startGameHeaderText = null, startGameLabel = null, startGameSubHeaderText = null;
	private CustomEditText opponentGuidEditText = null;
	private Vector<String> menuItems = null;
	private AlertDialog.Builder dialogBuilder = null;
	private AlertDialog choiceDialog = null;
	// Set in init when the launch intent's param extra is fromService; then doFinish and
	// goGameListScreen open GamesListActivity before finishing instead of only finishing.
	public boolean openedFromService = false;
	private FriendsLoader friendsLoader = null;
	// Remembered by goFriendListScreen and sent as the isEmailFrdList extra when onSystemMessage
	// launches the friend list.
	public boolean isEmailFriendList;
	// Friends tile view, kept so refreshFriendsHeading can find the tvHeading label inside it.
	private View facebookTab = null;

	// Rewrites the friends tile heading on the UI thread from the primary item count: 3 items
	// gives "3 " plus the friends string, 0 items falls back to the facebook label string; any
	// exception is logged instead of thrown.
	private void refreshFriendsHeading() {
		runOnUiThread(new Thread() {
			public void run() {
				try {
					//Fetch FB friends.
					int facebookFriendCount = appStorage.getPrimaryItems().size();

					//Update UI
					TextView tvHeading = (TextView) facebookTab.findViewById(R.id.tvHeading);
					tvHeading.setText(facebookFriendCount > 0 ? facebookFriendCount + " " + getString(R.string.friends) : getString(R.string.facebook));
				} catch (Exception ex) {
					logError(ex);
				}
			}
		});
	}

	// Passes an OptionsDialogThread to runOnUiThread, so its run method builds the dialog on the
	// UI thread; the object is run like a Runnable, not started as a separate thread.
	private void showOptionsDialog(final int optionGroup) {
		runOnUiThread(new OptionsDialogThread(this, optionGroup));
	}

	// Labels of the open option dialog, filled by OptionsDialogThread and emptied and set to null
	// by OptionsDismissListener.
	Vector<String> dialogItems = null;

	// Logs in first and acts only in the callback, after the friends heading is refreshed: choice
	// 0 opens the friend list only when primary items plus friends number more than zero, choice 1
	// heads to the games list, and any other value does nothing.
	private void handleMenuChoice(final int menuChoice) {
		accountManager.loginWithFacebook(new MergeCallback() {
			@Override
			public void onMergeChoice(boolean isConnected, MergeType mergeType) {
				refreshFriendsHeading();
				switch (menuChoice) {
				case 0:
					if (appStorage.getPrimaryItems().size() + appStorage.getFriends().size() > 0) {
						goFriendListScreen(false);
					}
					break;
				case 1:
					goGameListScreen();
					break;
				}
			}
		});
	}

	// After login completes, the friend list opens whatever the merge result is, with no friend
	// count check, unlike choice 0 in handleMenuChoice.
	final void openFriendListAfterLogin() {
		accountManager.loginWithFacebook(new MergeCallback() {
			@Override
			public void onMergeChoice(boolean isConnected, MergeType mergeType) {
				goFriendListScreen(false);
			}
		});
	}

	// Shown from the friends tile when the session is not logged in; picks 0 and 1 go through
	// handleMenuChoice and the third item only closes the dialog. The dismiss listener drops
	// menuItems, so each showing builds a fresh list.
	private void showNewGameChoiceDialog() {
		dialogBuilder = new AlertDialog.Builder(this);
		menuItems = new Vector<String>();
		menuItems.addElement(getString(R.string.my_friends));
		menuItems.addElement(getString(R.string.my_active_games));
		menuItems.addElement(getString(R.string.CANCEL));
		CharSequence[] dialogItems = menuItems.toArray(new CharSequence[menuItems.size()]);
		dialogBuilder.setItems(dialogItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					//Open friends list screen
					handleMenuChoice(0);
					break;
				case 1:
					//open game list screen.
					handleMenuChoice(1);
					break;
				}
				// Runs for every pick, including cancel, and cancelling also fires the dismiss
				// listener below.
				dialog.cancel();
			}
		});
		choiceDialog = dialogBuilder.create();
		choiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (menuItems != null) {
					menuItems.removeAllElements();
					menuItems = null;
				}
			};
		});
		choiceDialog.show();
	}

	// The back key leads to goGameListScreen, which only acts while accountManager reports a
	// connection.
	@Override
	public void onGameKey(int param, KeyEvent e) {
		if(param == KeyEvent.KEYCODE_BACK){
			goGameListScreen();
		}
	}

	// Once the dictionary is ready, the loadGameBoardFRomMain key goes to the interstitial manager
	// on the UI thread; onSystemMessage maps that key to launching GameBoardActivity.
	@Override
	public void onDictionaryReady() {
		runOnUiThread(new Thread() {
			public void run() {
				if (gameHelper != null) {
					gameHelper = InterstitialManager.getInstance(NewGameOptionsActivity.this);
				}
				if (gameHelper != null) {
					gameHelper.showInterstitial("loadGameBoardFRomMain");
				}
			};
		});

	}
	
	// Turns each navigation key into its screen change; the case strings match the keys the
	// helpers pass to showInterstitial, and unknown keys are ignored.
	@Override
	public void onSystemMessage(String message) {
		switch (message) {
		case "goFriendListScreen":
			try {
				// The class stored here is cleared again when request 10006 returns in
				// onActivityResult.
				GameSettings.friendListClass = FriendActivity.class;
				launchIntent = new Intent(NewGameOptionsActivity.this, GameSettings.friendListClass);
				launchIntent.putExtra("isEmailFrdList", isEmailFriendList);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(launchIntent, 10006);
				overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
			} catch (Exception ex) {
				logError(ex);
			}

			break;
		case "loadGameBoardFRomMain":
			try {
				GameSettings.gameChatClass = GameBoardActivity.class;
				launchIntent = new Intent(NewGameOptionsActivity.this, GameSettings.gameChatClass);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Request code 10010 when the sync target is STC_ROBOT_LIST, which the solo tile
				// sets, otherwise 10007.
				startActivityForResult(launchIntent, appStorage.getSyncTarget() == SyncTarget.STC_ROBOT_LIST ? 10010 : 10007);
				overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
			} catch (Exception ex) {
				logError(ex);
			}
			break;
		case "goGameListScreenFromRandomOpp":
			// Deregisters this screen from the account manager before leaving; unlike doFinish,
			// this path opens GamesListActivity whether or not openedFromService is set.
			accountManager.removeActivityManager(getClass().getSimpleName());
			launchIntent = new Intent(NewGameOptionsActivity.this, GamesListActivity.class);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(launchIntent);
			finish();
			overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
			break;
		case "doFinish":
			accountManager.removeActivityManager(getClass().getSimpleName());
			// Without openedFromService the screen only finishes, so the user returns to whatever
			// activity is below it in the task.
			if (openedFromService) {
				launchIntent = new Intent(NewGameOptionsActivity.this, GamesListActivity.class);
				launchIntent.putExtra("param", "fromNewGame");
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(launchIntent);
			}
			overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
			finish();
			break;
		case "goGameListScreen":
			accountManager.removeActivityManager(getClass().getSimpleName());
			if (openedFromService) {
				launchIntent = new Intent(NewGameOptionsActivity.this, GamesListActivity.class);
				launchIntent.putExtra("param", "fromNewGame");
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(launchIntent);
			}
			finish();
			overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
			break;
		}
	}

	// Drops view, panel and loader references when the screen exits; clearViews then nulls the
	// header views as well.
	@Override
	public void cleanupBeforeExit() {
		// Clean up
		if (mainBodyLayout != null) {
			mainBodyLayout.removeAllViews();
			mainBodyLayout = null;
		}
		optionsPanel = null;
		optionArrays = null;
		facebookTab = null;
		friendsLoader = null;
		clearViews();
	}

	// Stores the list type for the later launch, then hands the goFriendListScreen key to the
	// interstitial manager; the actual launch happens in onSystemMessage.
	final void goFriendListScreen(boolean isEmailFrdList) {
		this.isEmailFriendList = isEmailFrdList;
		if (gameHelper != null) {
			gameHelper = InterstitialManager.getInstance(this);
		}
		if (gameHelper != null) {
			gameHelper.showInterstitial("goFriendListScreen");
		}

	}

	// Only acts while connected, so when offline the back button and back key leave the user on
	// this screen.
	private void goGameListScreen() {
		if (accountManager.isConnected()) {
			if (gameHelper != null) {
				gameHelper = InterstitialManager.getInstance(this);
			}
			if (gameHelper != null) {
				gameHelper.showInterstitial("goGameListScreen");
			}
		}
	}

	// Used after a random-game request returns no game id; unlike goGameListScreen it does not
	// check the connection.
	private void goGameListScreenFromRandomOpp() {
		if (gameHelper != null) {
			gameHelper = InterstitialManager.getInstance(this);
		}
		if (gameHelper != null) {
			gameHelper.showInterstitial("goGameListScreenFromRandomOpp");
		}
	}

	// Called for each returning child screen in onActivityResult; while connected it hands on the
	// doFinish key so this screen closes as well.
	private void sendDoFinish() {
		if(accountManager.isConnected()){
			if (gameHelper != null) {
				gameHelper = InterstitialManager.getInstance(this);
			}
			if (gameHelper != null) {
				gameHelper.showInterstitial("doFinish");
			}
		}
	}

	// Requests a random opponent off the UI thread: builds the JSON request with game type R, the
	// session dictionary and both device ids, lets accountManager add profile fields, posts it,
	// and branches on the reply. The loading dialog is dismissed at the end whichever branch runs,
	// including after an exception.
	final void startRandomGame() {
		Thread p = new Thread(new Runnable() {
			public void run() {
				showLoadingDialog();
				JSONObject request = new JSONObject();
				int requestCount = 0;
				try {
					request.put("gametype", "R");
					request.put("dictionary", session.getDictionary());
					request.put("action", "mob_randomgame");
					request.put("uuid", GameSettings.uuid); 
					request.put("guid", GameSettings.guid); 
					accountManager.parseProfile(request);
					JSONObject resp;
					// Up to three attempts while the server gives no answer.
					do {
						resp = HttpClient.postJson(false, GameSettings.serverUrl("https://game-server.example/engine/mob_game_v12.php?ver=AND_4_0&"), request);
						// Counts attempts: a null reply on attempts 1 and 2 retries, and the third
						// attempt stops the loop whatever it returned, so at most three posts are
						// sent; a non-null reply stops the loop at once.
						if (++requestCount < 3 && resp == null) {
							continue;
						} else {
							break;
						}
					} while (true);
					if (resp != null) {
						String respStr = resp.optString("check");
						// A check of FAILURE, in any letter case, shows the server's message;
						// otherwise a non-empty gid opens that game and an empty gid sends the
						// player back to the games list.
						if (respStr.equalsIgnoreCase("FAILURE")) {
							session.playSound(GameSettings.soundError);
							showErrorDialog(R.string.d_oops, resp.optString("message"));
						} else if (!resp.optString("gid").isEmpty()) {
							//Open a game here.
							PuzzleState puzzleState = new PuzzleState(resp.optString("oppid"), SyncTarget.STC_FB);
							// The reply's oppid, gid and password fill the puzzle state as
							// opponent, answer and note before the game feed opens.
							puzzleState.setAnswer(resp.optString("gid"));
							puzzleState.setNote(resp.optString("password"));
							openGameFeed(puzzleState);
							GameSettings.offlineMode = true;
						} else {
							session.playSound(GameSettings.soundError);
							GameSettings.tutorialShown = true;
							goGameListScreenFromRandomOpp();
						}
					} else {
						session.playSound(GameSettings.soundError);
						showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
					}
				} catch (Exception ex) {
					logError(ex);
				}
				dismissLoadingDialogOnUi();
			}
		});
		p.start();
	}

	@Override
	public void onClick(View v) {
	    // Every click plays the click sound first, whichever view was tapped.
	    session.playSound(GameSettings.soundButtonTouch);
		switch (v.getId()) {
		case R.id.tv_StartGame:
		case R.id.ll_StartGame:
			if (accountManager.isConnected()) {
				// A game starts only when connected, both device ids are set and the field holds
				// exactly 14 characters, the 12-digit code plus its two hyphens.
				if (GameSettings.uuid != null && GameSettings.guid != null) {
					String guid = opponentGuidEditText.getText().toString();
					if (guid.length() == 14) {
						// Example: 1234-5678-9012 becomes 123456789012; parsing and printing as a
						// long drops leading zeros, so 0000-0001-2345 becomes 12345. A code that
						// is not numeric leaves the switch without starting a game.
						guid = guid.replace("-", "");
						try {
							guid = Long.toString(Long.parseLong(guid));
						} catch (NumberFormatException error) {
							break;
						}
						startNewGame(guid, false, null, session.getDictionary(), null);
					}
				}
			}
			break;
		case R.id.ivBack:
		case R.id.backborder:
			goGameListScreen();
			break;
		}
	}

	// Binds views and click listeners and loads the option label arrays; sizes, fonts and tiles
	// are applied later by setupLayout, called from init.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newgame_option_layout);
		updateScreenSize();
		headerLayout = (RelativeLayout) findViewById(R.id.rlnewheading);
		dranenixImage = (ImageView) findViewById(R.id.ivDranenix);
		mainBodyLayout = (LinearLayout) findViewById(R.id.llMainBodyTag);

		backButton = ((ImageView) findViewById(R.id.ivBack));
		backButton.setOnClickListener(this);

		facebookOptions = getResources().getStringArray(R.array.m_fb);
		lexiconOptions = getResources().getStringArray(R.array.m_lex);
		optionArrays[0] = new CharSequence[facebookOptions.length];
		optionArrays[1] = new CharSequence[lexiconOptions.length];
		optionArrays[0] = facebookOptions;
		optionArrays[1] = lexiconOptions;
		// Fetched here because every navigation helper does nothing while gameHelper is null.
		gameHelper = InterstitialManager.getInstance(this);

		globalGameLayout = (LinearLayout) findViewById(R.id.ll_globalGame);
		opponentGuidEditText = (CustomEditText) findViewById(R.id.et_opponentGuidPart1);
		startGameHeaderText = (TextView) findViewById(R.id.tv_startGameHeader);
		startGameSubHeaderText = (TextView) findViewById(R.id.tv_startGameSubHeader);
		startGameLayout = (LinearLayout) findViewById(R.id.ll_StartGame);
		startGameLayout.setOnClickListener(this);
		startGameLabel = (TextView) findViewById(R.id.tv_StartGame);
		startGameLabel.setOnClickListener(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs only when a stopped activity starts again, not on first creation, so firstRun stays
		// true through the first init.
		firstRun = false;
	}

	private void clearViews() {
		headerLayout = null;
		dranenixImage = null;
		backButton = null;
	}

	// Applies sizes from scaleWidth and scaleHeight, fonts from appStorage and header texts on the
	// UI thread, then adds the friends and solo tiles to the main body.
	private void setupLayout() {
		runOnUiThread(new Thread() {
			public void run() {
				headerLayout.getLayoutParams().height = scaleHeight(44);

				LinearLayout backBorder = (LinearLayout) findViewById(R.id.backborder);
				backBorder.setPadding(scaleWidth(16), 0, 0, 0);
				backBorder.getLayoutParams().height = scaleWidth(44);
				backBorder.getLayoutParams().width = scaleWidth(44);
				backBorder.setOnClickListener(NewGameOptionsActivity.this);
				backButton.getLayoutParams().width = scaleWidth(12);
				backButton.getLayoutParams().height = scaleWidth(20);

				findViewById(R.id.rlStartNewGameTag).getLayoutParams().height = scaleHeight(30);
				findViewById(R.id.rlStartNewGameTag).setPadding(scaleWidth(16), 0, 0, 0);
				TextView txtHeaderTag = ((TextView) findViewById(R.id.txtStartNewGameTag));
				txtHeaderTag.setTypeface(appStorage.getFonts().boldFont);
				txtHeaderTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(16));

				dranenixImage.getLayoutParams().width = scaleWidth(136);
				dranenixImage.getLayoutParams().height = scaleWidth(28);

				globalGameLayout.setPadding(scaleWidth(10), scaleWidth(15), scaleWidth(10), scaleWidth(17));
				startGameHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(16));
				startGameHeaderText.setTypeface(appStorage.getFonts().boldFont);
				startGameHeaderText.setText(getString(R.string.start_global_game_header));
				startGameSubHeaderText.setPadding(0, scaleWidth(2), 0, 0);
				startGameSubHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
				startGameSubHeaderText.setTypeface(appStorage.getFonts().regularFont);
				startGameSubHeaderText.setText(getString(R.string.start_global_game_sub_header));
				startGameLabel.setTypeface(appStorage.getFonts().boldFont);
				startGameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
				LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ip.setMargins(0, scaleWidth(12), 0, scaleWidth(15));
				opponentGuidEditText.setLayoutParams(ip);
				opponentGuidEditText.setTypeface(appStorage.getFonts().boldFont);
				opponentGuidEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(30));
				opponentGuidEditText.setTextColor(getResources().getColor(R.color.red_text_col));
				opponentGuidEditText.setLetterSpacing(0.1f);
				
				startGameLayout.getLayoutParams().width = scaleWidth(110);
				startGameLayout.setPadding(scaleWidth(10), scaleWidth(10), scaleWidth(10), scaleWidth(10));
				optionsPanel = new MainMenuItemBuilder(NewGameOptionsActivity.this);
				optionsPanel.setClickListener(new OnItemClickListener() {
					
					@Override
					public void onItemClick(ScreenMode mode) {
						// Both tiles do nothing while disconnected. The friends tile clears the
						// sync target and opens option group 0 when logged in or the login choice
						// dialog otherwise; the solo tile sets STC_ROBOT_LIST, which later selects
						// request code 10010 when the board opens, then calls offerResumeGame.
						switch(mode){
						case M_FACEBOOK:
							if (accountManager.isConnected()) {
								appStorage.setSyncTarget(SyncTarget.STC_NULL);
								if (accountManager.getSession().isLoggedIn()) {
									showOptionsDialog(firstOption);
								} else {
									showNewGameChoiceDialog();
								}
								logFirebaseEvent(AnalyticsSection.NEWGAME_SECTION.name(), AnalyticsEvent.NEWGAME_FACEBOOK_TAB.name());
							}
							break;
						case M_PLAY_OFFLINE:
							if (accountManager.isConnected()) {
								appStorage.setSyncTarget(SyncTarget.STC_ROBOT_LIST);
                                offerResumeGame();
								logFirebaseEvent(AnalyticsSection.NEWGAME_SECTION.name(), AnalyticsEvent.NEWGAME_QUICKPLAY_TAB.name());
							}

							break;
						}
					}
				});
				facebookTab = optionsPanel.build(ScreenMode.M_FACEBOOK, getString(R.string.facebook), getString(R.string.quickest_way), R.drawable.facebook_logo_big, false);
				mainBodyLayout.addView(facebookTab);
				mainBodyLayout.addView(optionsPanel.build(ScreenMode.M_PLAY_OFFLINE, getString(R.string.play_solo), getString(R.string.ai_mode), R.drawable.offline, false));
			}
		});
	}

	// Replaces the account's game list on the UI thread: a new GameListManager loads active and
	// archived games only when the session is logged in, and is stored through setAccount either
	// way, without loading when logged out.
	public void loadFriendsList() { //Load friends list and generate games list.
		runOnUiThread(new Thread() {
			public void run() {
				try {
					GameListManager gameListManager = new GameListManager(NewGameOptionsActivity.this);
					if (accountManager.getSession().isLoggedIn()) {
						gameListManager.loadGames();
						gameListManager.loadArchivedGames();
					}
					appStorage.setAccount(gameListManager);
					// Use new GameListManager object.
				} catch (Exception ex) {
					logError(ex);
				}
			}
		});
	}

	// One-time setup guarded by firstRun: builds the layout, starts the friend sync when opened
	// from the service or only refreshes the heading otherwise, and while disconnected registers a
	// pending callback that calls onConnectivityChanged(true, true) before asking the account
	// manager to associate its provider.
	@Override
	public void init() {
		if (firstRun) {
			setupLayout();
			//Opened from the service?
			if (getIntent().getStringExtra("param") != null && getIntent().getStringExtra("param").equalsIgnoreCase("fromService")) {
				openedFromService = true;
				syncFriendsAndStart();
			} else {
				refreshFriendsHeading();
			}
			onAccountLinked(ScreenIds.NEW_GAME_OPTION_SCREEN.name());
			if (!accountManager.isConnected()) {
				accountManager.setPendingCallback(new MergeCallback() {
					
					@Override
					public void onMergeChoice(boolean isConnected, MergeType mergeType) {
						onConnectivityChanged(true, true);
					}
				});
				
				accountManager.associateProvider(accountManager.getAssociationMedium());
			

			}
         // Long press offers a Copy and Paste popup in place of the selection bar that the action
         // mode callback below blocks; returning true consumes the press.
         opponentGuidEditText.setOnLongClickListener(new View.OnLongClickListener() {
             @Override
             public boolean onLongClick(View v) {
                 PopupMenu popup = new PopupMenu(NewGameOptionsActivity.this, opponentGuidEditText);
                 popup.getMenu().add("Copy");
                 popup.getMenu().add("Paste");
                 popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                     public boolean onMenuItemClick(MenuItem item) {
                         switch (item.getTitle().toString()) {
                             case "Copy":
                                 copyIdToClipboard(opponentGuidEditText);
                                 break;
                             case "Paste":
                                 pasteIdFromClipboard(opponentGuidEditText);
                                 break;
                         }
                         return false;
                     }
                 });
                 popup.show();
                 return true;
             }
         });
         
         // The cursor stays hidden until the first touch is released in the field; the touch
         // listener returns false so the field still handles the touch.
         opponentGuidEditText.setCursorVisible(false);
         opponentGuidEditText.setOnTouchListener(new View.OnTouchListener() {
                 
             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 if (event.getAction() == MotionEvent.ACTION_UP) {
                     opponentGuidEditText.setCursorVisible(true);
                 }
                 return false;
             }
         });
         opponentGuidEditText.addTextChangedListener(new TextWatcher() {
             @Override
             public void onTextChanged(CharSequence s, int start, int before, int count) {
            	
             }
             @Override
             public void afterTextChanged(final Editable text) {
                 // Hyphens belong only at lengths 5 and 10 of the text: a trailing hyphen at any
                 // other length is removed, so typing 12- leaves 12 while 1234- stays.
                 if (text.length() > 0) {
                     //Remove a trailing hyphen unless the text length is 5 or 10
                     if (text.charAt(text.length() - 1) == '-' && text.length() != 5 && text.length() != 10) {
                         text.replace(text.length() - 1, text.length(), "");
                     }
                     // Replaced on every edit so the key listener works on the current text. On
                     // delete a trailing hyphen is dropped first; on any other key a hyphen is
                     // appended at 4 or 9 characters before the key reaches the field, so typing
                     // 12345 yields 1234-5. Returning false lets the field handle the key as
                     // usual.
                     opponentGuidEditText.setOnKeyListener(new View.OnKeyListener() {
                         @Override
                         public boolean onKey(View v, int keyCode, KeyEvent event) {
                             if (keyCode == KeyEvent.KEYCODE_DEL) {
                                 if (text.length() > 0 && text.charAt(text.length() - 1) == '-') {
                                     text.replace(text.length() - 1, text.length(), "");
                                 }
                             }else {
                                 //Backspace is NOT pressed
                                 if (text.length() == 4 || text.length() == 9) {
                                     //Add hyphen after every 4 characters.
                                     text.append("-");
                                 }
                             }
                             return false;
                         }
                     });
                     // Green only at the full 14 characters, the length onClick requires, red
                     // otherwise.
                     if(text.length() == 14){
                    	 opponentGuidEditText.setTextColor(getResources().getColor(R.color.green_text_col));
                     }else{
                    	 opponentGuidEditText.setTextColor(getResources().getColor(R.color.red_text_col));
                     }
                 }
                 // Moves the cursor to the end after any replacement above, so the next character
                 // lands after an inserted hyphen.
                 opponentGuidEditText.setSelection(opponentGuidEditText.getText().length());
             }
             @Override
             public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            	
             }
         });


         // Returning false from onCreateActionMode keeps the selection action mode from starting,
         // so copy and paste go only through the long-press popup.
         opponentGuidEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
             @Override
             public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                 return false;
             }
             @Override
             public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                 return false;
             }
             @Override
             public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                 return false;

             }
             @Override
             public void onDestroyActionMode(ActionMode mode) { }
         });


		}
	}

    // Shows the loading dialog and sets up a FriendsLoader on a worker thread, then posts load()
    // through a Handler bound to the calling thread's looper, so this must be called from a thread
    // that has a looper. A successful load refreshes the heading and the game list; the dialog is
    // dismissed on success, failure or exception.
    protected void syncFriendsAndStart() {
        final Handler handler = new Handler();
		Thread p = new Thread() {
			
			public void run() {
				showLoadingDialog();
				try {
					new PreferenceLoader(NewGameOptionsActivity.this);
					friendsLoader = new FriendsLoader(NewGameOptionsActivity.this, accountManager.getCallbackManager());
					friendsLoader.setCallback(new FriendsLoader.LoadCallback() {
						
						@Override
						public void onLoaded(boolean isConnected) {
							refreshFriendsHeading();
							loadFriendsList();
							dismissLoadingDialogOnUi();
						}
						
						@Override
						public void onFailed() {
							dismissLoadingDialogOnUi();
						}
					});
					
					handler.post(new Runnable() {
						public void run() {
							friendsLoader.load();
						}
					});
					
				} catch (Exception ex) {
					dismissLoadingDialogOnUi();
					logError(ex);
				}
			};
		};
		p.start();
	}

	// Each child screen's request code clears the GameSettings class slot it used and, while
	// connected, closes this screen through sendDoFinish; 30015 and 64206 are passed to the
	// account manager's callback manager instead, and other codes are ignored.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 10005:
		case 10007:
			sendDoFinish();
			GameSettings.gameChatClass = null;
			break;
        case 10006:
            sendDoFinish();
			GameSettings.friendListClass = null;
            break;
		case 10009:
			sendDoFinish();
			GameSettings.notificationClass = null;
			break;
		case 10020:
			sendDoFinish();
			GameSettings.searchClass = null;
			break;
		case 10010:
			sendDoFinish();
			GameSettings.gameChatClass = null;
			break;
		case 11001:
			sendDoFinish();
			GameSettings.fbFriendsClass = null;
			break;
		case 30015:
		case 64206:
			accountManager.getCallbackManager().onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	// Reopens the game board with request code 10005 on the UI thread and finishes this screen
	// right after the launch.
	@Override
	public void onGameBoardClosed() {
		runOnUiThread(new Thread() {
			public void run() {
				launchIntent = new Intent(NewGameOptionsActivity.this, GameBoardActivity.class);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(launchIntent, 10005);
				overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
				finish();
			}
		});
	}
}
