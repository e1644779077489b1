/*
 * Fetches the player's game statistics from the stats server and shows them in a stat_info layout.
 * load runs on a new thread. It stamps a 30-day window, calls fetchStats to fill a fresh GameStats
 * and loads top bingos into it. fetchUniqueWords then adds the unique-word count, stores the
 * GameStats under fb in appStorage profiles and tells the listener. refresh later rebuilds the
 * list on the UI thread from the stored fb and h2h profiles, according to mode and showHeadToHead.
 * The panel also sets several static GameSettings flags as a side effect.
 */
package app.model;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.facebook.CallbackManager;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.codec2.GameSettings;
import app.net.HttpClient;
import app.ui.HeadToHeadGroup;

@SuppressLint("InlinedApi")
public class StatsPanel {

	private MainActivity activity = null;

	private StatsListener listener = null;
	private GameStats stats = null;
	private View root = null;
	private LinearLayout mainContainer = null;

	private LinearLayout listContainer = null;

	/**
	 * 0 and other values show the stats view, while 1 hides it; see updateViews.
	 */
	private int mode = 0;
	private boolean showHeadToHead = false;

	private enum FetchMode {
		fetch_fb,
		fetch_all
	}
	
	/**
	 * Window bounds in Unix seconds, as decimal strings, set by load before either fetch runs.
	 */
	private String epochStart = null;
	private String epochNow = null;
	private long monthAgo;
	private long now;

	private HeadToHeadGroup fbPanel = null;

	private HeadToHeadGroup fbStatsPanel = null;

	private CallbackManager callbackManager = null;


	/**
	 * Told the result of fetchUniqueWords through onLoaded(null) or onFailure, and told by
	 * updateViews through onLoaded(mainContainer).
	 */
	public interface StatsListener {
		void onLoaded(View root);
		void onFailure();
	}
	
	public StatsPanel(MainActivity activity, StatsListener listener, CallbackManager callbackManager) {
		this.activity = activity;
		this.listener = listener;
		this.root = View.inflate(activity, R.layout.stat_info, null);
		this.mainContainer = (LinearLayout) root.findViewById(R.id.ll_main_container);
		this.listContainer = (LinearLayout) root.findViewById(R.id.ll_container);
		// Creating a panel resets these static flags; fetchStats sets notificationsEnabled again
		// and updateViews consumes wordOfDayEnabled.
		GameSettings.notificationsEnabled = false;
		GameSettings.proVersion = false;
		GameSettings.wordOfDayEnabled = false;
		this.callbackManager = callbackManager;
	}

	private void fetchUniqueWords() {
		JSONArray words = new JSONArray();
		JSONObject args = null;
		JSONObject response = null;
		try {
			args = new JSONObject();
			args.put("action", "getuniquewordsplayed");
			args.put("uuid", GameSettings.uuid);
			args.put("guid", GameSettings.guid);
			args.put("channel", "wdsr");
			args.put("epoch", this.epochStart);
			args.put("currenttime", this.epochNow);
			args.put("skip", "0");
			String baseUrl = GameSettings.serverUrl("https://api.wordgame.example/api/stats?");
			response = HttpClient.post(baseUrl, args);
			if (response != null) {
				// Words are counted only on a Success check, and the count is stored through
				// setDoubleLetterScore.
				boolean good = response.optString("check").equalsIgnoreCase("Success");
				if (good) {
					JSONObject data = response.optJSONObject("data");
					if (data != null) {
						words = data.optJSONArray("words");
						this.stats.setDoubleLetterScore(String.valueOf(words.length()));
					}
				}
			}
		} catch (Exception e) {
			MainActivity.logError(e);
		} finally {
			args = null;
			words = null;
		}
		// Any response, even one without usable data, publishes the GameStats filled by fetchStats
		// under fb.
		if (response != null) {
			activity.appStorage.getProfiles().put("fb", this.stats);
		}
		if (listener != null) {
			if (response != null) {
				// Only a FAILURE check or no response counts as failure; any other check,
				// including a missing one, reports onLoaded(null).
				if (response.optString("check").equalsIgnoreCase("FAILURE")) {
					listener.onFailure();
				} else {
					listener.onLoaded(null);
				}
			} else {
				listener.onFailure();
			}
		}
	}

	private void updateViews(final FetchMode fetchMode) {
		// View changes must run on the UI thread, while load's work runs on a background thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listContainer.removeAllViews();
				// Mode 1 skips the stats view. Both other branches reuse one fbStatsPanel, created
				// on first need, and build it from the fb profile.
				if (mode != 1) {
					if (mode == 0 && activity.appStorage.getProfileInfo().isComplete()) {
						if (fbStatsPanel == null) {
							fbStatsPanel = new HeadToHeadGroup(activity, StatsPanel.this);
						}
						listContainer.addView(fbStatsPanel.buildStatsView(
								activity.appStorage.getProfiles().get("fb"),
								false, showHeadToHead));
					} else {
						if (fbStatsPanel == null) {
							fbStatsPanel = new HeadToHeadGroup(activity, StatsPanel.this);
						}
						// The flag is consumed here, so the panel expands only on the first build
						// after the flag is set.
						if (GameSettings.wordOfDayEnabled) {
							GameSettings.wordOfDayEnabled = false;
							fbStatsPanel.expand();
						}
						listContainer.addView(fbStatsPanel.buildStatsView(
								activity.appStorage.getProfiles().get("fb"),
								false, showHeadToHead));
					}
				}
				if (showHeadToHead) {
					// A new head-to-head group is built on every pass, unlike fbStatsPanel.
					HeadToHeadGroup headToHead = new HeadToHeadGroup(activity, StatsPanel.this);
					listContainer.addView(headToHead.buildVersusView(
							activity.appStorage.getProfiles().get("h2h")));
				}
				// refresh always passes fetch_all, so each refresh hands mainContainer to the
				// listener.
				if (listener != null && fetchMode == FetchMode.fetch_all) {
					listener.onLoaded(mainContainer);
				}
			}
		});
	}

	public void load(final ProgressBar pb) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// Steps run in order on this thread. fetchStats fills the new stats first, and
					// fetchUniqueWords, which publishes them and notifies the listener, runs last
					// before the progress finishes.
					activity.appStorage.getProfileInfo().reset();
					stats = new GameStats();
					now = System.currentTimeMillis() / 1000;
					// 30 days in seconds
					monthAgo = now - (30 * 86400);
					// For example, now 3,000,000 gives monthAgo 3,000,000 minus 2,592,000, which
					// is 408,000.
					epochStart = Long.toString(monthAgo);
					epochNow = Long.toString(now);
					activity.startProgressTimer(pb);
					fetchStats();
					activity.loadTopBingos(stats, GameSettings.guid, "1");
					fetchUniqueWords();
					activity.finishProgress(pb);
					
				} catch (Exception e) {
					MainActivity.logError(e);
				}
			}			
		});
		thread.start();
	}

	public void fetchStats() {
		// This local array shadows the stats field, so the GameStats is reached as this.stats
		// below.
		JSONArray stats = null;
		JSONObject args = null;
		JSONObject response = null;
		try {
			args = new JSONObject();
			GameSettings.notificationsEnabled = true;
			args.put("action", "getstats");
			args.put("accounts", GameSettings.guid);
			args.put("uuid", GameSettings.uuid);
			args.put("guid", GameSettings.guid);
			args.put("channel", "wdsr");
			String baseUrl = GameSettings.serverUrl("https://api.wordgame.example/api/stats?");
			// Up to three attempts until a response arrives
			for (int i = 0; i < 3; i++) {
				if ((response = HttpClient.post(baseUrl, args)) == null) {
					
				} else {
					break;
				}
			}
			if (response != null) {
				// Any check other than FAILURE, including an absent one, is treated as success.
				boolean good = !response.optString("check").equalsIgnoreCase("FAILURE");
				if (good) {
					stats = response.optJSONArray("data");
					if (stats != null) {
						JSONObject statData;
						for (int i = 0; i < stats.length(); i++) {
							statData = stats.optJSONObject(i);
							// Only the entry whose guid matches this player's guid, ignoring case,
							// is copied. A missing sub-object leaves its fields unchanged, and
							// keys without a default give an empty string.
							if ((statData != null) && statData.optString("guid").equalsIgnoreCase(GameSettings.guid)) {
								JSONObject moveStats = null;
								moveStats = statData.optJSONObject("move_stats");
								if (moveStats != null) {
									this.stats.setAverageValue(moveStats.optString("avg_move_score"));
									this.stats.setDuration(moveStats.optString("avg_move_time_spend"));
									this.stats.setBoardTotal(moveStats.optString("total_moves", "0"));
								}
								JSONObject gameStats = null;
								gameStats = statData.optJSONObject("game_stats");
								if (gameStats != null) {
									this.stats.setAverageTurn(gameStats.optString("avg_game_score"));
									this.stats.setBestWord(gameStats.optString("bingo_count"));
									this.stats.setTripleCount(gameStats.optString("drawn"));
									this.stats.setTotalCount(gameStats.optString("played"));
									this.stats.setDoubleCount(gameStats.optString("lost"));
									this.stats.setLevel(gameStats.optString("active_game_count"));
									this.stats.setSingleCount(gameStats.optString("won"));
									this.stats.setBonusCount(gameStats.optString("deleted", "0"));
									this.stats.setTurnCount(gameStats.optString("current_streak", "0"));
									this.stats.setExtraScore(gameStats.optString("best_streak"));
									this.stats.setPassScore(gameStats.optString("active_game_count"));
									this.stats.setExchangeScore(gameStats.optString("aborted"));
								}
								JSONObject ratingStats = null;
								ratingStats = statData.optJSONObject("rating_stats");
								if (ratingStats != null) {
									this.stats.setMaxScore(ratingStats.optString("bestrating"));
									this.stats.setGameScore(ratingStats.optString("rating"));
								}
								JSONObject miscStats = null;
								miscStats = statData.optJSONObject("misc_stats");
								if (miscStats != null) {
									this.stats.setBingoScore(miscStats.optString("joining_time"));
								}
								JSONObject hgmsStats = null;
								hgmsStats = statData.optJSONObject("hgms_stats");
								if (hgmsStats != null) {
									this.stats.setTotalBonus(hgmsStats.optString("score"));
								}
								
								JSONObject statsExt1 = null;
								statsExt1 = statData.optJSONObject("stats_ext1");
								if (statsExt1 != null) {
									String mvs30p = statsExt1.optString("mvs30p", "0");
									this.stats.setBingos(mvs30p);
									String mvs50p = statsExt1.optString("mvs50p", "0");
									this.stats.setChallenges(mvs50p);
									String mvs100p = statsExt1.optString("mvs100p", "0");
									this.stats.setPenalties(mvs100p);
									String words2Lpld = statsExt1.optString("wds2Lpld", "0");
									this.stats.setDoubleWordScore(words2Lpld);
									String wordsPlayed2L = statsExt1.optString("wds2Lpld", "0");
									this.stats.setTripleWordScore(wordsPlayed2L);
									String jqxz = statsExt1.optString("jqxz", "0");
									this.stats.setTripleLetterScore(jqxz);
									JSONObject lwp = statsExt1.optJSONObject("longestwordplayed");
									if (lwp != null) {
										String word = lwp.optString("word", "");
										this.stats.setLastWord(word);
										String score = lwp.optString("score", "0");
										this.stats.setLastScore(score);
									}
								}
							}
						}
					}
				}
				else {
					// The failure path plays the error sound and shows the server's msg text.
					activity.session.playSound(GameSettings.soundError);
					activity.showErrorDialog(R.string.d_oops, response.optString("msg"));
				}
			}
		} catch (Exception e) {
			MainActivity.logError(e);
		} finally {
			stats = null;
			args = null;
			response = null;
		}
	}

	/**
	 * Rebuilds the list from the profiles stored in appStorage, applying the current mode and
	 * head-to-head setting.
	 */
	public void refresh() {
		updateViews(FetchMode.fetch_all);
	}

	/**
	 * Takes effect on the next refresh; nothing is redrawn here.
	 */
	public void setMode(int mode, boolean headToHead) {
		this.mode = mode;
		showHeadToHead = headToHead;
	}
}
