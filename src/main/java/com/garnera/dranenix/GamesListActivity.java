package com.garnera.dranenix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Vector;

import ads.InterstitialManager;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.model.Game;
import app.model.GameHost;
import app.model.GameListManager;
import app.model.GameState;
import app.model.HostGameWindow;
import app.model.ReferralManager;
import app.ui.GameListRowFactory;
import app.ui.GameRequest;
import app.ui.GameRowBuilder;
import app.ui.GamesListAdapter;
import app.ui.HostGameJoinView;
import app.ui.HostedGameRowView;

/**
 * The hub: the user's games (user's turn, opponent's turn, open tables, recent) and one entry to
 * each screen. Pushes and the new-game screen come back here through onNewIntent.
 */
public class GamesListActivity extends MainActivity {

	/** Opened once the games are loaded; a push names it before the list has it. */
	public Game pendingGame = null;
	public boolean gamesDataLoaded = false;
	public boolean friendsDataLoaded = false;
	/** True while the loader runs; row taps wait for it. */
	public boolean syncing = false;
	public HostGameJoinView gameDataHelper = null;
	/** The list row's holder, set by GamesListAdapter once the row is laid out. */
	public LinearLayout contentContainer = null;
	public boolean sessionStarted = false;

	private boolean firstInit = true;
	/** The board opened next shows its chat first (push "cht"). */
	private boolean openChat = false;
	private RelativeLayout headerLayout = null;
	private ImageView logoImage = null;
	private TextView friendsText = null;
	private PullToRefreshListView pullRefreshList = null;
	private GamesListAdapter listAdapter = null;
	private GameRowBuilder rowBuilder = null;
	private GameListRowFactory rowFactory = null;
	private HostedGameRowView tableRows = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gameslist);
		headerLayout = (RelativeLayout) findViewById(R.id.rlGamelistHeading);
		logoImage = (ImageView) findViewById(R.id.ivDranenix);
		friendsText = (TextView) findViewById(R.id.tvFriends);
		contentLayout = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
		int[] entries = { R.id.tvSettings, R.id.tvNewGame, R.id.tvFriends, R.id.tvRecentGames, R.id.tvOpenTables,
				R.id.tvHostTable, R.id.tvMyStats, R.id.tvKarma, R.id.tvWordOfDay, R.id.tvBlockedUsers };
		for (int id : entries) {
			findViewById(id).setOnClickListener(this);
		}

		pullRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		pullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// a reload still loading ends the pull when it shows the list; a second one would add its games again
				if (!syncing) {
					reloadGames();
				}
			}
		});
		ListView listView = pullRefreshList.getRefreshableView();
		// One row only: the games are added to contentContainer inside it.
		Vector<String> list = new Vector<String>();
		list.add(getString(R.string.pull_release_to_refresh));
		listAdapter = new GamesListAdapter(this, R.layout.scroll, list);
		listAdapter.setListener(new GamesListAdapter.ListUpdateListener() {
			public void onListUpdated() {
				// The row appears after the games may have loaded; fill it then, once.
				if (gamesDataLoaded && contentContainer.getChildCount() == 0) {
					buildGamesList();
				}
			}
		});
		listView.setAdapter(listAdapter);
		listView.setVerticalFadingEdgeEnabled(false);

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (handleIntent(intent) && !syncing) {
			reloadGames();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		firstInit = false;
	}

	/**
	 * Push extras: "json" a page for the browser; "data" wod.WORD (word of the day), gbd.GID (open
	 * that game), cht.GID (open it with its chat), ovl (several pushes: refresh). A new game started
	 * elsewhere ("param" fromNewGame) refreshes too. Returns whether the list should reload.
	 */
	private boolean handleIntent(Intent intent) {
		String json = intent.getStringExtra("json");
		if (json != null && URLUtil.isValidUrl(json)) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(json)));
		}
		String data = intent.getStringExtra("data");
		if (data != null) {
			// The pushes are seen, so the pending counts start again.
			GameSettings.wordOfDayPushCount = 0;
			GameSettings.movePushCount = 0;
			GameSettings.chatPushCount = 0;
			String[] parts = data.split("\\.", 2);
			if (parts.length == 2 && parts[0].equalsIgnoreCase("wod")) {
				launchIntent = new Intent(this, WordOfDayActivity.class);
				launchIntent.putExtra("data", parts[1]);
				startActivity(launchIntent);
				return false;
			} else if (parts.length == 2 && (parts[0].equalsIgnoreCase("gbd") || parts[0].equalsIgnoreCase("cht"))) {
				// Resolved against the loaded list by openGame.
				pendingGame = new Game(GameSettings.guid);
				pendingGame.gameId = parts[1];
				openChat = parts[0].equalsIgnoreCase("cht");
			}
			return true;
		}
		return "fromNewGame".equals(intent.getStringExtra("param"));
	}

	private void applyLayoutSizes() {
		runOnUiThread(new Runnable() {
			public void run() {
				headerLayout.getLayoutParams().height = scaleHeight(44);
				headerLayout.setPadding(scaleWidth(16), 0, scaleWidth(16), 0);
				logoImage.getLayoutParams().width = scaleWidth(136);
				logoImage.getLayoutParams().height = scaleWidth(28);
			}
		});
	}

	@Override
	public void init() {
		appStorage.setGamesListScreen(this);
		registerGameCallbacks();
		if (firstInit) {
			applyLayoutSizes();
			rowFactory = new GameListRowFactory(this);
			rowBuilder = new GameRowBuilder(this, accountManager.getCallbackManager());
			rowBuilder.setListener(new GameRowBuilder.GameRowListener() {
				public void onRowClick(Game game, ProgressBar progressBar) {
					if (!syncing) {
						openGame(game, progressBar);
					}
				}
			});
			tableRows = new HostedGameRowView(this);
			tableRows.setRowClickListener(new HostedGameRowView.RowClickListener() {
				public void onRowClick(Game game, GameRequest request, ProgressBar progressBar) {
					new Thread(new GamesListPopulateRunnable(GamesListActivity.this, progressBar, game, request)).start();
				}
			});
			// A list opened from a notice in a new process has not passed the splash, which fills these.
			if (GameSettings.uuid == null) {
				GameSettings.uuid = accountManager.getUuid();
			}
			if (GameSettings.guid == null) {
				GameSettings.guid = accountManager.getGuid();
			}
			checkLiveDataAndLoad(null);
			reloadGames();
			new ReferralManager(this).checkInstallReferrer();
		}
	}

	/** The open tables; HostGameWindow and the list read them from the app state. */
	private GameHost gameHost() {
		if (appStorage.getGameHost() == null) {
			appStorage.setGameHost(new GameHost(this));
		}
		return appStorage.getGameHost();
	}

	/**
	 * Empties the turn lists and runs the loader again; LoaderCallback answers with loadGamesList
	 * or onGamesLoaded. Call on the UI thread.
	 */
	public void reloadGames() {
		GameListManager manager = appStorage.getAccount();
		if (manager == null) {
			manager = new GameListManager(this);
			appStorage.setAccount(manager);
		} else {
			manager.getMyTurnGames().removeAllElements();
			manager.getOtherGames().removeAllElements();
		}
		syncing = true;
		gamesDataLoaded = false;
		friendsDataLoaded = false;
		new GamesListLoaderThread(this, manager, new Handler()).start();
	}

	/**
	 * The games loaded. The recent games are fetched too when the settings show them, and the open
	 * tables when not yet loaded or flagged for a refresh.
	 */
	public void loadGamesList(final GameListManager manager) {
		gamesDataLoaded = true;
		new Thread(new Runnable() {
			public void run() {
				if (session.isArchiveListEnabled()) {
					// one reload's recent games at a time: a pull just after the loader would add them again
					synchronized (manager) {
						manager.getArchivedGames().removeAllElements();
						manager.loadArchivedGames();
					}
				}
				gameHost().loadTables(false);
				showGamesList();
			}
		}).start();
	}

	/**
	 * The load failed: what is cached is shown with the error.
	 */
	public void onGamesLoaded(GameListManager manager) {
		showGamesList();
		showErrorDialog(R.string.d_oops, getString(R.string.network_err_msg));
	}

	private void showGamesList() {
		runOnUiThread(new Runnable() {
			public void run() {
				buildGamesList();
			}
		});
	}

	private void buildGamesList() {
		try {
			pullRefreshList.onRefreshComplete();
			if (!sessionStarted) {
				return;
			}
			GameListManager manager = appStorage.getAccount();
			contentContainer.removeAllViews();
			addSection(getString(R.string.your_turn), manager.getMyTurnGames());
			addSection(getString(R.string.their_turn), manager.getOtherGames());
			Vector<GameRequest> tables = gameHost().getOpenTables();
			contentContainer.addView(rowFactory.createRow(getString(R.string.open_tables), tables.size(), true));
			for (GameRequest request : tables) {
				contentContainer.addView(tableRows.createRow(request, false, createProgressBar()));
			}
			if (session.isArchiveListEnabled()) {
				addSection(getString(R.string.recent_small), manager.getArchivedGames());
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	private void addSection(String title, Vector<Game> games) {
		contentContainer.addView(rowFactory.createRow(title, games.size(), true));
		for (Game game : games) {
			contentContainer.addView(rowBuilder.buildView(game, createProgressBar()));
		}
	}

	private Game findGame(String gameId) {
		GameListManager manager = appStorage.getAccount();
		if (manager != null) {
			for (Game game : manager.getMyTurnGames()) {
				if (game.gameId.equalsIgnoreCase(gameId)) return game;
			}
			for (Game game : manager.getOtherGames()) {
				if (game.gameId.equalsIgnoreCase(gameId)) return game;
			}
		}
		return null;
	}

	/**
	 * Live games open the live board; others fetch the game feed off the UI thread and open the
	 * board once the feed holds the game. bar is the row's ProgressBar, or null.
	 */
	public void openGame(Game game, final Object bar) {
		Game loaded = findGame(game.gameId);
		final Game target = loaded != null ? loaded : game;
		pendingGame = null;
		syncing = false;
		if (target.loadedFromLive) {
			openLiveGame();
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				ProgressBar progressBar = (ProgressBar) bar;
				startProgressTimer(progressBar);
				GameState state = appStorage.getGameState();
				if (state == null) {
					state = new GameState(GamesListActivity.this);
					appStorage.setGameState(state);
				}
				appStorage.setSyncTarget(GameSettings.SyncTarget.STC_NULL);
				state.requestGameFeed(target, false, GameBoardActivity.class);
				finishProgress(progressBar);
				if (target.gameId.equalsIgnoreCase(state.gameId)) {
					onDictionaryReady();
				} else if (!gamesDataLoaded) {
					// A pending game that did not open leaves the list to show.
					loadGamesList(appStorage.getAccount());
				}
			}
		}).start();
	}

	@Override
	public void onDictionaryReady() {
		runOnUiThread(new Runnable() {
			public void run() {
				GameSettings.gameBoardClass = GameBoardActivity.class;
				launchIntent = new Intent(GamesListActivity.this, GameSettings.gameBoardClass);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				launchIntent.putExtra("cht", openChat);
				openChat = false;
				startActivityForResult(launchIntent, 10005);
				overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
			}
		});
	}

	/**
	 * The server friend list changed: the friends entry shows its size.
	 */
	public void updateFriendsPlayingCount() {
		friendsDataLoaded = true;
		if (friendsText != null && appStorage.getFriends() != null) {
			friendsText.setText(getString(R.string.my_friends) + " (" + appStorage.getFriends().size() + ")");
		}
	}

	@Override
	public void onClick(View view) {
		session.playSound(GameSettings.soundButtonTouch);
		String key = null;
		switch (view.getId()) {
			case R.id.tvSettings:
				logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(), AnalyticsEvent.GAMELIST_SETTINGS_BUTTON.name());
				key = "settings";
				break;
			case R.id.tvNewGame:
				key = "newGame";
				break;
			case R.id.tvFriends:
				key = "friends";
				break;
			case R.id.tvRecentGames:
				key = "recentGames";
				break;
			case R.id.tvOpenTables:
				key = "openTables";
				break;
			case R.id.tvHostTable:
				key = "hostTable";
				break;
			case R.id.tvMyStats:
				key = "stats";
				break;
			case R.id.tvKarma:
				key = "karma";
				break;
			case R.id.tvWordOfDay:
				key = "wordOfDay";
				break;
			case R.id.tvBlockedUsers:
				key = "blockedUsers";
				break;
		}
		if (key != null) {
			InterstitialManager.getInstance(this).showInterstitial(key);
		}
	}

	@Override
	public void onSystemMessage(String message) {
		switch (message) {
			case "newGame":
				openScreen(NewGameOptionsActivity.class);
				break;
			case "friends":
				openScreen(MyFriendsActivity.class);
				break;
			case "recentGames":
				openScreen(AllArchiveGameListActivity.class);
				break;
			case "openTables":
				openScreen(JoinHostGameActivity.class);
				break;
			case "hostTable":
				gameHost();
				View hostView = HostGameWindow.getInstance(this).inflateView(contentLayout);
				// ShowViewTask and hideViewAnimated key the panel by its tag.
				hostView.setTag("HOST_GAME");
				showViewAnimated(contentLayout, hostView, true);
				break;
			case "stats":
				openScreen(NewStatsDesignActivity.class);
				break;
			case "karma":
				openScreen(KarmaPointsActivity.class);
				break;
			case "wordOfDay":
				openScreen(WordOfDayActivity.class);
				break;
			case "blockedUsers":
				openScreen(UserBlockedActivity.class);
				break;
			case "settings":
				openScreen(SettingsActivity.class);
				break;
		}
	}

	private void openScreen(Class<?> screen) {
		launchIntent = new Intent(this, screen);
		startActivity(launchIntent);
		overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
	}

	@Override
	public void onGameKey(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// An open panel closes first; otherwise the app leaves.
			if (contentLayout.getVisibility() == View.VISIBLE) {
				hideViewAnimated(contentLayout);
			} else {
				accountManager.removeActivityManager(getClass().getSimpleName());
				finish();
			}
		}
	}

	@Override
	public void cleanupBeforeExit() {
		if (appStorage.getGamesListScreen() == this) {
			appStorage.setGamesListScreen(null);
		}
		// The host panel was inflated for this screen.
		if (HostGameWindow.instance != null) {
			HostGameWindow.instance.reset();
		}
		contentContainer = null;
		listAdapter = null;
		rowBuilder = null;
		rowFactory = null;
		tableRows = null;
		gameDataHelper = null;
		pullRefreshList = null;
		headerLayout = null;
		logoImage = null;
		friendsText = null;
	}
}
