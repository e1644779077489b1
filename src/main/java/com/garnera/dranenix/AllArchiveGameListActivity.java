/*
 * Shows the account's archived games in a pull-to-refresh list, under a scaled header and a tab
 * label that counts them. onCreate wires the list to an adapter built from a one-element list. On
 * first load only, init scales the header, sets up purchase handling and the row builder, then
 * reloads the archive with a dialog. reloadArchive fetches again on a background thread, and
 * populateArchiveList rebuilds the rows, newest order by GameDateComparator, on the UI thread.
 * Tapping a row goes through openArchiveGame and exportGame, which request the game's feed and
 * open the board once the feed holds that game.
 */
package com.garnera.dranenix;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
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

import ads.InterstitialManager;
import app.billing.BillingManager;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.codec2.ScreenIds;
import app.model.Game;
import app.model.GameAccessChecker;
import app.model.GameListManager;
import app.model.GameState;
import app.model.ProfileImageLoader;
import app.ui.ArchiveGameListAdapter;
import app.ui.ArchiveGameRow;
import app.ui.GameDateComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class AllArchiveGameListActivity extends MainActivity {

	private RelativeLayout headerLayout = null;
	public TextView titleView = null, subtitleView = null, tabLabel = null;
	private ImageView backIcon = null, logoView = null;
	/**
	 * True until onRestart clears it; init does its setup only while it is true, so coming back to
	 * this activity does not rebuild anything.
	 */
	private boolean firstLoad = true;
	public ScrollView scrollView = null; 
	public LinearLayout listContainer = null, tabBody = null;
	private ProfileImageLoader activeTask = null;
	private ArchiveGameRow gameListBuilder = null;
	private PullToRefreshListView pullRefreshList = null;
    private ListView listView = null;
    /**
     * Cleared when a pull starts and set again once populateArchiveList finishes; row taps are
     * ignored while it is false.
     */
    private boolean canRefresh = true;
    public boolean opening = false; 
    /** The archive came; a list row laid out after it fills itself (ArchiveGameListAdapter). */
    public boolean archiveLoaded = false;
	private ArchiveGameListAdapter messageAdapter = null;
	private GameAccessChecker purchaseManager = null;
	/**
	 * The game whose access was restricted; after a successful purchase its receipt is verified.
	 */
	private Game pendingPurchase = null;
	/**
	 * Set on a row tap and cleared by openArchiveGame after exportGame returns, so only one game
	 * opens at a time.
	 */
	private boolean inProgress = false;
	InterstitialManager screenNavigator;
	
	@Override
	public void cleanupBeforeExit() {
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		if (listContainer != null) {
			listContainer.removeAllViews();
			listContainer = null;
		}
		gameListBuilder = null;
		messageAdapter = null;
		listView = null;
		clearViewReferences();
		purchaseManager = null;
	}
	
	private void clearViewReferences() {
		headerLayout = null;
		titleView = null;
		subtitleView = null;
		backIcon = null;
		tabLabel = null;
		logoView = null;
		scrollView = null;
		pullRefreshList = null;
		tabBody = null;

	}
	
	@Override
	public void onClick(View view) {
		// The sound plays for every click, including ids the switch does not handle.
		session.playSound(GameSettings.soundButtonTouch);
		int id = view.getId(); 
		switch (id) {
			case R.id.backborder:
			case R.id.ivBack:
				navigateBack();
				break;
		}
	}

	@Override
	public void onCreate(Bundle extra) {
		super.onCreate(extra);
		setContentView(R.layout.all_archive_gamelist_layout);
		updateScreenSize();

		headerLayout = (RelativeLayout)findViewById(R.id.rlGamelistHeading);
		backIcon = (ImageView)findViewById(R.id.ivBack);
		backIcon.setOnClickListener(this);
		logoView = (ImageView)findViewById(R.id.ivDranenix);
		tabBody = (LinearLayout)findViewById(R.id.ll_tab_body);
		tabLabel = (TextView)findViewById(R.id.tv_rkivegamestab);
		pullRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		pullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Blocks row taps until the rebuilt list completes the refresh; no dialog, since
				// the pull indicator already shows progress.
				canRefresh = false; 
				reloadArchive(false);
			}
		});

		listView = pullRefreshList.getRefreshableView();

		Vector<String> list = new Vector<String>();	    	
    	list.add(getString(R.string.pull_release_to_refresh));
    	
		// The adapter gets this one-element list; per the archiveLoaded note, the row it lays out
		// holds the game rows.
		messageAdapter = new ArchiveGameListAdapter(AllArchiveGameListActivity.this, R.layout.scroll, list);

		listView.setAdapter(messageAdapter);

		listView.setVerticalFadingEdgeEnabled(false);

		// Used by navigateBack to show an interstitial before leaving.
		screenNavigator = InterstitialManager.getInstance(this);
	}
	
	

	@Override
	protected void onRestart() {
		super.onRestart();
		firstLoad = false;
	}

	private void applyHeaderLayout() {
		
		// The Thread is only used as a Runnable: runOnUiThread calls its run() on the UI thread
		// and no thread is started.
		runOnUiThread(new Thread() {
			public void run() {
				headerLayout.getLayoutParams().height = scaleHeight(44);
				headerLayout.setPadding(0, 0, scaleWidth(16), 0);
				
				LinearLayout backBorder = (LinearLayout)findViewById(R.id.backborder);
				backBorder.setPadding(scaleWidth(16), 0, 0, 0);
				backBorder.getLayoutParams().height = scaleWidth(44);
				backBorder.getLayoutParams().width = scaleWidth(44);
				backBorder.setOnClickListener(AllArchiveGameListActivity.this);

				tabBody.setPadding(scaleWidth(10), 0, 0, 0);

				// On large devices icon sizes follow the height scale, otherwise the width scale;
				// both keep the 12:20 and 136:28 proportions.
				backIcon.getLayoutParams().width = GameSettings.largeDevice ? scaleHeight(12) : scaleWidth(12);
				backIcon.getLayoutParams().height = GameSettings.largeDevice ? scaleHeight(20) : scaleWidth(20);

				logoView.getLayoutParams().width = GameSettings.largeDevice ? scaleHeight(136) : scaleWidth(136);
				logoView.getLayoutParams().height = GameSettings.largeDevice ? scaleHeight(28) : scaleWidth(28);
				
				// The typeface is applied only when fonts are loaded; the size is set either way.
				if (appStorage.getFonts() != null) tabLabel.setTypeface(appStorage.getFonts().typeface);
				tabLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
			}
		});
	}
	
	@Override
	public void onGameKey(int keyCode, KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_BACK) {
              
        	  navigateBack();
          }
    }

    /**
     * Works off the UI thread; the cached archive is emptied, fetched again and the account stored
     * before the list is rebuilt. The dialog is dismissed even if the reload throws.
     */
    public void reloadArchive(final boolean showDialog) {

		new Thread(new Runnable() {
			@Override
			public void run() {
                if (showDialog) {
                    showLoadingDialog();
                }
		    	try {
		    		GameListManager account = appStorage.getAccount();
		    		if (account != null) {
		    			account.getArchivedGames().removeAllElements();
		    			account.loadArchivedGames();
		    			appStorage.setAccount(account);
		    		}
		    		// Set even when there is no account, so rows laid out later still fill
		    		// themselves.
		    		archiveLoaded = true;
		    		populateArchiveList();
		    	} catch (Exception exc1) {
		    		MainActivity.logError(exc1);
		    	}
                if (showDialog) {
                    dismissLoadingDialogOnUi();
                }
			}
		}).start();
    }
    
    @Override
	public void onDictionaryReady() {
	    runOnUiThread(new Thread() {
	    	public void run() {
	    		try {
		    		GameSettings.gameBoardClass = GameBoardActivity.class;
		    		launchIntent = new Intent(AllArchiveGameListActivity.this, GameSettings.gameBoardClass);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    		// Request code 10010 when the sync target is the robot list, otherwise 10005;
		    		// row taps set STC_NULL first, so opening from this list uses 10005.
		    		startActivityForResult(launchIntent, appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST ? 10010 : 10005);
		    		overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
	    		} catch (Exception exc2) {
					MainActivity.logError(exc2);
				}
	    	}
	    });
	} // End onDictionaryReady
    
    public void populateArchiveList() {
    	runOnUiThread(new Thread() {
    		public void run() {
    			try {
    				// Before the list row is laid out there is nothing to fill: the adapter fills it then.
    				if (listContainer == null) return;
    				listContainer.removeAllViews();
                    GameListManager list = appStorage.getAccount();
		            
                    // Collections.sort reorders the vector returned by getArchivedGames in place.
                    Collections.sort(list.getArchivedGames(), new GameDateComparator());
                    
		            for (int index = 0; index < list.getArchivedGames().size(); index++) {
		                // Each row is bound with a fresh progress bar from createProgressBar.
		                listContainer.addView(gameListBuilder.bind((Game) list.getArchivedGames().get(index), createProgressBar()));
		            }
		            
		            
		            // Ends the pull indicator and re-enables taps, also after the dialog-driven
		            // first load.
		            pullRefreshList.onRefreshComplete();
		            
		            canRefresh = true;
		            
		            tabBody.getLayoutParams().height = scaleHeight(30);

		            // The recent_small text followed by the count in brackets, e.g. " (3)" for
		            // three games.
		            tabLabel.setText((AllArchiveGameListActivity.this.getString(R.string.recent_small) +
		            		" (" + list.getArchivedGames().size() +
		            		")"));
	            } catch (Exception exc1) {
					MainActivity.logError(exc1);
				}

    		}
    	});
    	
    }
    
    /**
     * Runs on a background thread with the loading dialog around exportGame; exportGame catches
     * its own exceptions, so inProgress is cleared even when nothing opens.
     */
    public void openArchiveGame(final Game game) {
    	
    	new Thread(new Runnable() {
            public void run() {
                showLoadingDialog();

            	exportGame(game);
                
        		inProgress = false;

		        dismissLoadingDialogOnUi();
            }
        }).start();
		
    } // End openArchiveGame

	public void navigateBack() {
		if (screenNavigator != null) {
			screenNavigator = InterstitialManager.getInstance(this);
		}
		if (screenNavigator != null) {
			// The tag is the same string onSystemMessage handles to leave the screen.
			screenNavigator.showInterstitial("goPreviousScreen");
		}

	}


	@Override
	public void onGameBoardClosed() {
		// Unlike onDictionaryReady, it always uses request code 10005 and does not log failures.
		runOnUiThread(new Thread() {
			public void run() {
				try {
                    GameSettings.gameBoardClass = GameBoardActivity.class;
                    launchIntent = new Intent(AllArchiveGameListActivity.this, GameSettings.gameBoardClass);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(launchIntent, 10005);
					overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
				} catch (Exception exc2) {}
			}
		});
	}

	@Override
	public void onSystemMessage(String message) {
		switch (message) {
			case "goPreviousScreen":
				// Unregisters this activity by its simple class name before finishing, then slides
				// out the opposite way from how the board slides in.
				accountManager.removeActivityManager(this.getClass().getSimpleName());
				finish();
				overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
				break;
		}
	}

    
    public void exportGame(final Game item) {

    	// Does nothing unless GameSettings.soundsEnabled is true and item is not null.
    	if (GameSettings.soundsEnabled && item != null) {

    		try {
    			// The game state is created once and stored, so later opens reuse it.
    			GameState mutex = appStorage.getGameState();
    			if (mutex == null) {
    				mutex = new GameState(this);
    				appStorage.setGameState(mutex);
    			}
    			
                mutex.requestGameFeed(item, false, AllArchiveGameListActivity.class);
                // The feed holds the game: open the board.
                if (item.gameId.equalsIgnoreCase(mutex.gameId)) onDictionaryReady();
    		} catch (Exception exc1) {
    			MainActivity.logError(exc1);
    		}
    	}
    }
	
	@Override
	public void init() {
		// Everything in init runs only on the first load.
		if (firstLoad) {
			applyHeaderLayout();
			
			// Purchase handling is set up only when hasMinSdk holds and a billing manager exists;
			// otherwise purchaseManager stays null.
			if (hasMinSdk() && appStorage != null && appStorage.getBillingManager() != null) {
				appStorage.getBillingManager().setActivity(this);	
			
				// Accessible games open directly; restricted ones are remembered and a purchase is
				// started.
				purchaseManager = new GameAccessChecker(this, new GameAccessChecker.GameAccessListener() {
					@Override
					public void onGameAccessible(Game game) {
						exportGame(game);
					}
		            
					@Override
					public void onGameRestricted(Game game) {
						pendingPurchase = game;
						appStorage.getBillingManager().purchaseAnalyzeTenGames();
					}
				});
				
				// The purchase callback is registered only when GameSettings.vibrationEnabled is
				// true.
				if (GameSettings.vibrationEnabled) {
					
					appStorage.getBillingManager().setPurchaseCallback(new BillingManager.PurchaseCallback() {
						@Override
						public void onSuccess(ArrayList<String> skuLists) {
							// On success with a remembered game, its receipt is verified and an
							// analytics event logged; with none remembered, the error dialog shows
							// instead.
							if (pendingPurchase != null) {
					    		if (purchaseManager != null) {
					    			purchaseManager.verifyReceipt(pendingPurchase);
					    			logFirebaseEvent(AnalyticsSection.PURCHASE.name(), AnalyticsEvent.ANALYZE_PURCHASE.name());
					    		}
				    		} else {
				    			session.playSound(GameSettings.soundError);
					
								showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
				    		}
						}
						
						@Override
						public void onFailure() {
			    			session.playSound(GameSettings.soundError);

							showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
						}
					});
				}
			}
			
			// Built before reloadArchive so populateArchiveList has a builder to bind rows with.
			gameListBuilder = new ArchiveGameRow(this);
			gameListBuilder.setListener(new ArchiveGameRow.OnGameSelectedListener() {
				@Override
				public void onGameSelected(Game game, ProgressBar cornerBar) {
					// Ignores taps while a game is opening or a pull refresh has not finished.
					if (!inProgress && canRefresh) {
						inProgress = true;
		                appStorage.setSyncTarget(GameSettings.SyncTarget.STC_NULL);

						openArchiveGame(game);
					}
				}
			});
			
			// The first load shows the loading dialog, unlike a pull refresh.
			reloadArchive(true);
			onAccountLinked(ScreenIds.ARCHIVE_SCREEN.name());
			
		}
	} // End init

} // End class
