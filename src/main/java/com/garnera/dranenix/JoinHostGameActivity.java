/*
 * Screen that lists hosted game tables, both open tables to join and the user's own, and lets the
 * user join, view stats, host or delete one. onCreate builds a pull-to-refresh list whose single
 * row holds tablesContainer, and init sizes the header and starts the first load. refreshTables
 * and the host and delete actions run on background threads against the shared GameHost in
 * appStorage, then call refreshTableList, which rebuilds the table rows on the UI thread. The
 * flags listReady, updatesEnabled and deleteDialogAllowed block taps while a refresh, host or
 * delete is pending. Hosting runs through two dialogs, dictionary then speed, before hostGame.
 */
package com.garnera.dranenix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Vector;

import app.codec2.GameSettings;
import app.model.Game;
import app.model.GameHost;
import app.model.GameStats;
import app.model.ProfileImageLoader;

import app.ui.GameListAdapter;
import app.ui.GameRequest;
import app.ui.HostedGameRowView;

/**
 * appStorage, session, accountManager, launchIntent, rematchAvailable and the scale, dialog and
 * sound helpers are not declared here, so they come from MainActivity.
 */
public class JoinHostGameActivity extends MainActivity {
	// Screen layout
	/** Main header */
	private RelativeLayout headerLayout = null;
	/** Body container */
	private RelativeLayout bodyLayout = null;
	/** Logo */
	private ImageView logoImage = null; 
	/** Back image */
	private ImageView backImage = null;
	/** first load**/
	private boolean isFirstLoad = true;
	
	// game list view members
	/** pull/refresh list layout */
	private PullToRefreshListView refreshList = null;
	/** list control */
	private ListView listView = null;
	/** list of messages */
	private GameListAdapter messageAdapter = null;
	/** game list ready */
	private boolean listReady = true;
	/** scroller */
	public ScrollView scrollView = null;
	/** message container */
	public LinearLayout tablesContainer = null;
	/** the tables came; a list row laid out after them fills itself (GameListAdapter) */
	public boolean tablesLoaded = false;
	
	/** hosted/tables adapter */
	private HostedGameRowView tableAdapter = null;
	
	/** game update allowed */
	private boolean updatesEnabled = true;
	/** table delete dialog allowed */
	private boolean deleteDialogAllowed = true;
	
	/** unused */
	private ProfileImageLoader hostedTable = null;
	
	// open table selection options
	/** open tables list options */
	private AlertDialog.Builder joinDialogBuilder = null;
	/** currently shown list dialog */
	private AlertDialog currentDialog = null;
	/** open tables list items */
	private Vector<String> joinOptions = null;
	
	// game speed options
	/** game speed options */
	private Vector<String> speedOptions = null;
	/** games speed chooser dialog */
	private AlertDialog.Builder speedDialogBuilder = null;
	
	/**
	 * @param showLoadingDialog
	 *            show loading dialog
	 */
	private void refreshTables(final boolean showLoadingDialog) {
		// Replacing the host and loading tables run off the UI thread; the view rebuild goes back
		// to the UI thread inside refreshTableList.
		new Thread(new Runnable() {
			public void run() {
				// init passes true for the first load; the pull-to-refresh listener passes false,
				// so a pull shows no extra loading dialog.
				if (showLoadingDialog) {
					showLoadingDialog();
				}

				// The old GameHost is disconnected and removed before a new one replaces it, so
				// shared storage never holds two live hosts.
				if (appStorage.getGameHost() != null) {// refresh games
					appStorage.getGameHost().disconnect();
					appStorage.setGameHost(null);
				}
				
				// create new instance
				appStorage.setGameHost(new GameHost(JoinHostGameActivity.this));
				appStorage.getGameHost().loadTables(false);
				// This is set before the rebuild so that, if tablesContainer is not laid out yet
				// and refreshTableList returns early, the list row can still fill itself later.
				tablesLoaded = true;
				refreshTableList();

				if (showLoadingDialog) {
					dismissLoadingDialogOnUi();
				}
			}
		}).start();
	}

	/**
	 * Delete hosted game
	 * 
	 * @param gameId
	 *            game id
	 */
	private void deleteHostedGame(final String gameId) {
		new Thread(new Runnable() {
			public void run() {
				showLoadingDialog();

				// On success, updatesEnabled goes false so row taps and deletes are ignored until
				// refreshTableList finishes rebuilding and sets it true again.
				if (appStorage.getGameHost().deleteGame(gameId)) {
					updatesEnabled = false;
					refreshTableList();
				} else {
					showErrorDialog(0, getString(R.string.network_err_msg));
				}

				dismissLoadingDialogOnUi();
			}
		}).start();
	}

	/**
	 * Join the selected table as the game list does; a live game's board opens at once, with no
	 * Play Now offer (this screen has no panel for it)
	 */
	private void showGameInfo(String mTableId, boolean live, ProgressBar bar) {
		// Only non-live tables leave rematchAvailable set; for a live table it is cleared before
		// the join starts.
		rematchAvailable = !live;
		joinHostedGame(mTableId, bar, live, false);
	}

	/**
	 * Renders tables list catered to this user/device 
	 */
	public void refreshTableList() {

		// Callers include background threads, and view changes must run on the UI thread. The
		// Thread object here is only used as the Runnable to post.
		runOnUiThread(new Thread() {
			public void run() {
				try {
					// Before the list row is laid out there is nothing to fill: the adapter fills it then.
					if (tablesContainer == null) return;
					tablesContainer.removeAllViews();

					// Both counts are read once for the headers, while the loops fetch each list
					// again per row. Example: two open tables and none of the user's give "OPEN
					// TABLES (2)", two rows, then "MY TABLES (0)" and the tappable empty notice.
					final int openTablesCount = appStorage.getGameHost().getOpenTables().size();
					final int myTablesCount = appStorage.getGameHost().getMyTables().size();

					// A new row builder is made on every rebuild, and its listeners check the
					// current flags at tap time, not at build time.
					tableAdapter = new HostedGameRowView(JoinHostGameActivity.this);
					tableAdapter.setRowClickListener(new HostedGameRowView.RowClickListener() {
						public void onRowClick(Game game, GameRequest table, ProgressBar progressView) {
							// A tap opens the join menu only when the account is connected, no
							// pull refresh is running (listReady) and no host or delete is waiting
							// for a rebuild (updatesEnabled).
							if (accountManager.isConnected() && listReady && updatesEnabled) {
								showJoinOptions(game, table.getName(), table.isLive(), progressView);
							}
						}
					});
					tableAdapter.setDeleteListener(new HostedGameRowView.DeleteListener() {
						public void onDelete(String gameId) {
							// Delete is gated the same way, except the account connection is not
							// checked.
							if (listReady && updatesEnabled) {
								confirmDeleteHostedGame(gameId);
							}
						}
					});

					// open tables
					if (openTablesCount > 0) {

						tablesContainer.addView(createHeaderView("OPEN TABLES (" + openTablesCount + ")"));

						for (int i = 0; i < openTablesCount; i++) {
							GameRequest table = appStorage.getGameHost().getOpenTables().get(i);
							// The second createRow argument is false for open tables and true for
							// the user's own tables. Each row gets its own progress bar, which is
							// handed back through onRowClick.
							tablesContainer.addView(tableAdapter.createRow(table, false, createProgressBar()));
						}

					} else {
						tablesContainer.addView(createHeaderView("OPEN TABLES (0)"));
						tablesContainer.addView(createEmptyMessageView(false));
					}//open tables

					//my tables
					if (myTablesCount > 0) {

						tablesContainer.addView(createHeaderView("MY TABLES (" + myTablesCount + ")"));

						for (int i = 0; i < myTablesCount; i++) {
							GameRequest table = appStorage.getGameHost().getMyTables().get(i);
							tablesContainer.addView(tableAdapter.createRow(table, true, createProgressBar()));
						}

					} else {
						tablesContainer.addView(createHeaderView("MY TABLES (0)"));
						tablesContainer.addView(createEmptyMessageView(true));
					}//end my tables

					// enable list updates
					if (!listReady) {
						// refreshList.onRefreshComplete() is called only after a pull refresh, which cleared
						// listReady; listReady is then restored so taps work again.
						refreshList.onRefreshComplete();
						listReady = true;
					}
					// Cleared by deleteHostedGame and hostGame; restoring it here, after the new
					// rows exist, makes taps act on fresh data.
					updatesEnabled = true;

					// one-time hint about hosting a table
					if(session.isHostHintPending()){
						// The hint is cleared before the dialog is shown, so it appears at most
						// once per pending flag.
						session.clearHostHint();
						showErrorDialog(R.string.d_message, getString(R.string.set_your_own_table));
					}

				} catch (Exception e) {
					// Any failure during the rebuild is logged, not thrown, so the UI thread keeps
					// running with whatever rows were added.
					MainActivity.logError(e);
				}
			}
		});
	}

	/**
	 * Create header for table cell
	 * 
	 * @param sectionheader
	 *            section header
	 * @return section view
	 */
	private View createHeaderView(String sectionheader) {

		final LayoutInflater tableLayoutInflater = getLayoutInflater();
		View sectionView = tableLayoutInflater.inflate(R.layout.hosted_games_header_layout, null);
		// Sizes are given in design units and turned into pixels by scaleHeight and scaleWidth: a
		// 30-unit-high bar, 16 units of left padding and 16-unit text.
		RelativeLayout.LayoutParams sectionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scaleHeight(30));

		RelativeLayout rlLayout = (RelativeLayout) sectionView.findViewById(R.id.rl_HostedGamesHeader);
		rlLayout.setLayoutParams(sectionLayoutParams);

		TextView tvSectionHeader = (TextView) sectionView.findViewById(R.id.tv_HostedGamesHeader);
		tvSectionHeader.setPadding(scaleWidth(16), 0, 0, 0);
		tvSectionHeader.setTypeface(appStorage.getFonts().regular);
		tvSectionHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(16));
		tvSectionHeader.setText(sectionheader);

		return sectionView;
	}

	/**
	 * Creates blank table notices
	 * 
	 * @param myTables
	 *            my tables flag
	 * @return view
	 */
	private TextView createEmptyMessageView(boolean myTables) {
		// The notice shown under a header when that section has no tables.
		final TextView emptyView = new TextView(this);
		emptyView.setTypeface(appStorage.getFonts().regular);
		emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
		emptyView.setPadding(scaleWidth(5), scaleHeight(5), scaleWidth(5), scaleHeight(5));
		emptyView.setBackgroundColor(getResources().getColor(R.color.MAINMEU_CONTENT_COLOR));
		emptyView.setGravity(Gravity.CENTER_HORIZONTAL);

		if (myTables) {
			emptyView.setText(getString(R.string.my_tables_message));

			// Only the "my tables" notice reacts to touch. It turns gray on press, restores on
			// release or cancel, and on release, if connected, opens the dictionary dialog that
			// starts hosting.
			emptyView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						emptyView.setBackgroundColor(getResources().getColor(R.color.MAINMEU_CONTENT_GRAY_COLOR));
						break;

					case MotionEvent.ACTION_UP:
						emptyView.setBackgroundColor(getResources().getColor(R.color.MAINMEU_CONTENT_COLOR));
						if (accountManager.isConnected()) {
							showDictionaryDialog2();
						}
						break;

					case MotionEvent.ACTION_CANCEL:
						emptyView.setBackgroundColor(getResources().getColor(R.color.MAINMEU_CONTENT_COLOR));
						break;
					}
					// All events are consumed, so the view keeps receiving events through to
					// ACTION_UP or ACTION_CANCEL.
					return true;
				}
			});

		} else {
			// The open-tables notice is text only and gets no touch listener.
			emptyView.setText(getString(R.string.open_tables_message));
		}

		return emptyView;
	}



	/** host game */
	private void hostGame(final String dictionary, final String speed) {
		// Hosting runs off the UI thread; result dialogs and the rebuild are requested from here.
		new Thread(new Runnable() {
			public void run() {
				showLoadingDialog();

				// A GameHost is made on demand, since hosting can be reached when no refresh has
				// created one.
				if(appStorage.getGameHost()==null){
					appStorage.setGameHost(new GameHost(JoinHostGameActivity.this));
				}

				// hostGame returns whether the request succeeded. On success, rows stay blocked
				// until refreshTableList re-enables them, and a confirmation message is shown.
				if(appStorage.getGameHost().hostGame(dictionary, speed)){
					updatesEnabled = false;
					refreshTableList();
					showErrorDialog(R.string.d_message, getString(R.string.your_game_hosted));
				}else{
					// A failed host request plays the error sound.
					session.playSound(GameSettings.soundError);
					showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
				}

				dismissLoadingDialogOnUi();
			}
		}).start();
	}

	/**
	 * clear views & members
	 */
	private void clearViews(){
		// Drops view and adapter references; called from cleanupBeforeExit.
		headerLayout = null;
		logoImage = null;
		bodyLayout = null;
		refreshList = null;
		listView = null;
		messageAdapter = null;
	}

	// ========= DIALOGS =============
	/**
	 * Confirm hosted game deletion
	 * @param gameId
	 */
	private void confirmDeleteHostedGame(final String gameId) {
		try {

			// The flag stops repeated taps from stacking several confirmations. It is reset only
			// in the dismiss listener, which runs whether the user picks Yes, No or backs out.
			if (deleteDialogAllowed) {
				deleteDialogAllowed = false;

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Are you sure you want to delete the hosted game?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The delete itself runs on its own thread with a loading dialog; see
						// deleteHostedGame.
						deleteHostedGame(gameId);
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

				Dialog userMessage = builder.create();
				userMessage.show();

				// Attaching the listener after show() still works, because dismissal happens
				// later, on user action.
				userMessage.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						deleteDialogAllowed = true;
					}
				});
			}

		} catch (Exception e) {
			MainActivity.logError(e);
		}
	}

	// ========= OVERRIDES =============

	/** show open table options */
	private void showJoinOptions(final Game game, String tableName, final boolean live, final ProgressBar bar) {
		// Menu indices: 0 joins, 1 shows the first player's stats, 2 (Cancel) matches no case and
		// only closes the dialog.
		joinDialogBuilder = new AlertDialog.Builder(this);

		joinOptions = new Vector<String>();
		joinOptions.addElement(getString(R.string.join,tableName));
		joinOptions.addElement(getString(R.string.view_stats));
		joinOptions.addElement(getString(R.string.CANCEL));

		CharSequence[] items = joinOptions.toArray(new CharSequence[joinOptions.size()]);

		joinDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0: // join
					// The join uses the game's id; the table name only labels the menu item.
					showGameInfo(game.gameId, live, bar);
					break;

				case 1: // stats
					startJoinedGame(game);
					break;

				}
				// The dialog is cancelled after every choice, so the dismiss listener below always
				// clears joinOptions.
				dialog.cancel();
			}
		});

		currentDialog = joinDialogBuilder.create();

		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (joinOptions != null) {
					joinOptions.removeAllElements();
					joinOptions = null;
				}
			}
		});

		currentDialog.show();

	}

	/** on key pressed */
	@Override
	public void onGameKey(int keyCode, KeyEvent event) {
		// The hardware back key closes the screen the same way as the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
	}

	/** dict ready */
	@Override
	public void onDictionaryReady() {

		runOnUiThread(new Thread() {	
			public void run() {
				try {

					// The board class is set in GameSettings before launch; request code 10007 is
					// handled in onActivityResult, which closes this screen when the board
					// returns.
					GameSettings.gameBoardClass = GameBoardActivity.class;

					launchIntent = new Intent(JoinHostGameActivity.this, GameSettings.gameBoardClass);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(launchIntent, 10007);
					overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

				} catch (Exception e) {
					MainActivity.logError(e);
				}
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public void cleanupBeforeExit() {
		// Disconnects and removes the shared GameHost, so the next visit to this screen starts
		// from a fresh host.
		if(appStorage.getGameHost()!=null){
			appStorage.getGameHost().disconnect();
			appStorage.setGameHost(null);
		}

		tableAdapter = null;
		clearViews();
	}

	/**
	 * Loads the stats of the table's first player and refreshes them
	 * @param game
	 */
	public void startJoinedGame(Game game) {
		// Nothing happens when the sync target is either robot target or the game is null.
		if(appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_MAIN && 
				appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_LIST &&
				game!= null){

			session.playSound(GameSettings.soundButtonTouch);

			// The stored stats object is reset and reused when one exists; otherwise a new one is
			// created and then stored.
			GameStats gameStats = appStorage.getProfileInfo();

			if(gameStats!=null){
				gameStats.reset();
			}else{
				gameStats = new GameStats();
			}

			gameStats.setComplete(false);
			gameStats.setTitle(game.getMyGuid());
			// The first player's name, score index and the game's guid fill the stats fields, so
			// the game must have at least one player or elementAt throws.
			gameStats.setDescription(game.players.elementAt(0).getName());
			gameStats.setStartTime(game.getMyGuid());
			gameStats.setEndTime(game.players.elementAt(0).getName());
			gameStats.setBoardSize(game.players.elementAt(0).getScoreIndex());
			appStorage.setProfileInfo(gameStats);

			// onStatsRefreshed, below, opens the statistics screen with request code 10002.
			refreshStats();
		}
	}

	/**
	 * Show game speed dialog
	 */
	public void showSpeedDialog(final String dictionary) {
		// Items 0 to 2 host with speed code "f", "m" or "s" and the chosen dictionary code. Item 3
		// (Cancel) and the back key both return to the dictionary chooser.
		speedDialogBuilder = null;
		speedDialogBuilder = new AlertDialog.Builder(this);

		speedOptions = new Vector<String>();
		speedOptions.addElement(getString(R.string.fast));
		speedOptions.addElement(getString(R.string.medium));
		speedOptions.addElement(getString(R.string.slow));
		speedOptions.addElement(getString(R.string.CANCEL));

		CharSequence[] items = speedOptions.toArray(new CharSequence[speedOptions.size()]);

		speedDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				switch (item) {
				case 0: // f
					hostGame(dictionary, "f");
					break;

				case 1: // m
					hostGame(dictionary, "m");
					break;

				case 2: // s
					hostGame(dictionary, "s");
					break;

				case 3: // cancel
					showDictionaryDialog2();
					break;
				}
			}
		});

		currentDialog = null;
		// currentDialog tracks only the latest menu; this dialog and the dictionary chooser share
		// the speedOptions and speedDialogBuilder fields.
		currentDialog = speedDialogBuilder.create();

		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (speedOptions != null) {
					speedOptions.removeAllElements();
					speedOptions = null;
				}
			}
		});

		// A back-key cancel reopens the dictionary chooser; picking an item dismisses without
		// cancelling, so this does not run then.
		currentDialog.setOnCancelListener(new Dialog.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				showDictionaryDialog2();
			}
		});

		currentDialog.show();
	}

	/** back to main menu */
	public void goBack() {
		// The activity is unregistered by its simple class name before finishing, then the reverse
		// slide animation plays.
		accountManager.removeActivityManager(getClass().getSimpleName());
		finish();
		overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
	}

	/** dictionary chooser */
	public void showDictionaryDialog2() {
		// US passes "twl" and UK passes "sow" to the speed dialog as the dictionary code; Cancel
		// cancels the dialog without hosting.
		speedDialogBuilder = new AlertDialog.Builder(this);

		speedOptions = new Vector<String>();
		speedOptions.addElement(getString(R.string.US));
		speedOptions.addElement(getString(R.string.UK));
		speedOptions.addElement(getString(R.string.CANCEL));

		CharSequence[] items = speedOptions.toArray(new CharSequence[speedOptions.size()]);

		speedDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0: // US
					showSpeedDialog("twl");
					break;

				case 1: // UK
					showSpeedDialog("sow");
					break;

				default:
					dialog.cancel();
					break;
				}
			}
		});

		currentDialog = null;
		currentDialog = speedDialogBuilder.create();

		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (speedOptions != null) {
					speedOptions.removeAllElements();
					speedOptions = null;
				}
			}
		});
		currentDialog.show();
	}//select dictionary

	@Override
	public void init() {
		// A live join's reply comes to this screen and opens the live board from it.
		registerGameCallbacks();
		// After onRestart, isFirstLoad is false, so when init runs again the layout is not resized
		// and the tables are not reloaded.
		if(isFirstLoad){
			setupLayoutSizes();
			refreshTables(true);
		}
	}//init

	/** on activity message */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Both board request codes fall through to the same handling.
		switch (requestCode) {
		case 10007:
		case 10027:
			// After the game board (10027: the live board) returns, whatever the result, this screen reports
			// new_game_status 1 with RESULT_OK and closes.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("new_game_status", 1);
			setResult(RESULT_OK, resultIntent);
			goBack();
			break;

		case 10002:
			// Clears the stats class that onStatsRefreshed set before launching the stats screen.
			GameSettings.statsClass = null;
			break;
		}
	}//activity result

	/** on click */
	@Override
	public void onClick(View view) {
		// Every click plays the click sound before dispatch, even for ids not handled below.
		session.playSound(GameSettings.soundButtonTouch);
		int id = view.getId();

		switch (id) {
		// The back border and the back image both close the screen; the border's listener is
		// attached in setupLayoutSizes.
		case R.id.backborder:
		case R.id.ivBack:
			goBack();
			break;
		}
	}//on click handler

	// ========= LAYOUT =============

	/** on create main activity layout */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.joinhostgame_layout);
		updateScreenSize();

		// headers
		headerLayout = (RelativeLayout) findViewById(R.id.rlnewheading);
		logoImage = (ImageView) findViewById(R.id.ivDranenix);
		backImage = (ImageView) findViewById(R.id.ivBack);
		backImage.setOnClickListener(this);

		// body
		bodyLayout = (RelativeLayout) findViewById(R.id.rlJoinGameBody);
		refreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		// A pull clears listReady, which blocks row taps, and reloads without a loading dialog.
		// refreshTableList then completes the pull and sets listReady back.
		refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				listReady = false;
				refreshTables(false);
			}
		});

		// The list holds a single item, which gives the pull gesture something to scroll. The
		// tables are added as child views of tablesContainer, not as list items.
		listView = (ListView) refreshList.getRefreshableView();
		Vector<String> messageItems = new Vector<String>();
		messageItems.add(getString(R.string.pull_release_to_refresh));
		messageAdapter = new GameListAdapter(this, R.layout.scroll, messageItems);
		listView.setAdapter(messageAdapter);
		listView.setVerticalFadingEdgeEnabled(false);
	}

	/** restarted: skip the initial load in init */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an existing instance skips the first-load work in init.
		isFirstLoad = false;
	}

	/**
	 * setup layout sizes
	 */
	private void setupLayoutSizes() {
		// Sizes in design units: header 44 high, logo 136 by 28, back border 44 square, back image
		// 12 by 20. The border and image use width scaling for both sides, so they keep their
		// shape.
		runOnUiThread(new Thread() {	
			public void run() {

				// header layout
				headerLayout.getLayoutParams().height = scaleHeight(44);

				// logo sizing
				logoImage.getLayoutParams().width = scaleWidth(136);
				logoImage.getLayoutParams().height = scaleHeight(28);

				// back button
				LinearLayout origBackBorder = (LinearLayout) findViewById(R.id.backborder);
				origBackBorder.setPadding(scaleWidth(16), 0, 0, 0);
				origBackBorder.getLayoutParams().height = scaleWidth(44);
				origBackBorder.getLayoutParams().width = scaleWidth(44);
				// The back border only becomes clickable once this runs, which happens on the
				// first load from init.
				origBackBorder.setOnClickListener(JoinHostGameActivity.this);

				backImage.getLayoutParams().width = scaleWidth(12);
				backImage.getLayoutParams().height = scaleWidth(20);
			}
		});
	}

	/** stats refresh*/
	@Override
	public void onStatsRefreshed() {
		// Launches the statistics screen with request code 10002 on the UI thread, recording its
		// class in GameSettings.statsClass until onActivityResult clears it.
		runOnUiThread(new Thread() {
			public void run() {
				try {

					GameSettings.statsClass = StatisticsActivity.class;
					launchIntent = new Intent(JoinHostGameActivity.this, GameSettings.statsClass);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(launchIntent, 10002);
					overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

				} catch (Exception e) {}
			}
		});
	}//stats refresh

}//class
