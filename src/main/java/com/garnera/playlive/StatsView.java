/*
 * Builds the player-statistics dialog for the current live game and chains the requests that fill
 * it. loadPlayerStats makes the chosen player the shared profile info and sends a getstats
 * request. applyStats copies that account's figures and then asks for top bingos, applyHistory
 * adds word entries and then asks for head-to-head stats, and applyH2H stores the head-to-head
 * record and then moves on to the opponent. Each apply method fills ownStats or opponentStats
 * according to whether the profile info's title is the local guid. getView renders whatever the
 * three GameStats hold at that moment.
 */
package com.garnera.playlive;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import app.callback.PlayerInfo;
import app.ui.StatsRowFactory;
import app.ui.TileBagView;
import app.codec2.GameSettings;
import app.model.GameStats;
import app.model.Player;
import app.model.WordEntry;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsView implements StatsRowFactory.Host {
	private MainActivity activity = null;
	
	View rootView = null;
	/**
	 * These stay null until the matching load or apply call sets them, and buildLayout hands them
	 * to each row as they are.
	 */
	public GameStats ownStats= null;
	public GameStats opponentStats= null;
	public GameStats h2hStats= null;

	StatsView(MainActivity act) {
		this.activity = act;
	}

	@Override
	public void selectStat(Player player) {
	}
	/**
	 * One row is added for each player in the live game's players map. The local player, matched
	 * by guid, gets ownStats and every other player gets opponentStats, and all rows share
	 * h2hStats. Any exception is logged and leaves the dialog partly built.
	 */
	private void buildLayout() {
		try {
			rootView = View.inflate(activity, R.layout.statselection, null);
			RelativeLayout rlStatDialogContainer = (RelativeLayout) rootView.findViewById(R.id.rlStatSelectionContainer);
			rlStatDialogContainer.setPadding(activity.scaleWidth(5), activity.scaleWidth(120),
					activity.scaleWidth(5), 0);
			LinearLayout llDialogMain = (LinearLayout) rootView.findViewById(R.id.ll_body);
			StatsRowFactory sFactory = new StatsRowFactory(this,activity);
			for (String key : activity.appStorage.getLiveGame().players.keySet()) {
				if(GameSettings.guid.equalsIgnoreCase(activity.appStorage.getLiveGame().players.get(key).getGuid())){
					llDialogMain.addView(sFactory.build(activity.appStorage.getLiveGame().players.get(key),ownStats,h2hStats));
				}else{
					llDialogMain.addView(sFactory.build(activity.appStorage.getLiveGame().players.get(key),opponentStats,h2hStats));
				}
			}
			RelativeLayout rl_body_heading = (RelativeLayout) rootView.findViewById(R.id.rlstatheading);
			rl_body_heading.getLayoutParams().height = activity.scaleHeight(44);
			TextView txtstatHead = (TextView) rootView.findViewById(R.id.ivstatheading);
			txtstatHead.setTypeface(activity.appStorage.getFonts().regular);
			txtstatHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(16));
			String langCode = activity.appStorage.getLiveGame().getLanguageCode();

			// The unseen-tiles heading is formatted with tilesInBag and a fixed second number
			// chosen by language code: 102 for FR, 120 for IT and 89 for any other code.
			if (langCode.equalsIgnoreCase("FR")) {
				txtstatHead.setText(activity.getString(R.string.unseen_tiles, activity.appStorage.getLiveGame().tilesInBag, 102));
			} else if (langCode.equalsIgnoreCase("IT")) {
				txtstatHead.setText(activity.getString(R.string.unseen_tiles, activity.appStorage.getLiveGame().tilesInBag, 120));
			} else {
				txtstatHead.setText(activity.getString(R.string.unseen_tiles, activity.appStorage.getLiveGame().tilesInBag, 89));
			}

			RelativeLayout rl_tilebag_body_tag2 = (RelativeLayout) rootView.findViewById(R.id.rlTileBagBodyTag2);
			rl_tilebag_body_tag2.setPadding(activity.scaleWidth(16), activity.scaleWidth(10),
					activity.scaleWidth(16), activity.scaleWidth(16));
			rl_tilebag_body_tag2.addView(new TileBagView(activity, langCode).buildBagView());

		} catch (Exception e) {
			MainActivity.logError(e);
		}
	}

	/**
	 * Asks for one top bingo (limit "1") for the player whose guid is the profile info's title,
	 * that is, whoever loadPlayerStats last selected.
	 */
	public void loadTopBingo() {
		try {
			GameStats gameLink = activity.appStorage.getProfileInfo();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("action", LiveSocketClient.LiveCommand.GET_TOP_BINGO.getCommand());
			jsonObject.put("guid", gameLink.getTitle());
			jsonObject.put("limit", "1");
			LiveSocketClient.getInstance(activity).send(jsonObject);
		} catch (Exception e) {
			MainActivity.logError(e);
		}
	}

	/**
	 * uids pairs the local guid with the profile info's start time, which loadPlayerStats fills
	 * with the other player's guid. The smaller number goes first, so both sides build the same
	 * key: local 42 with other 15 gives "15-42", and local 15 with other 42 also gives "15-42".
	 * Both values must parse as long; otherwise the exception is logged and nothing is sent.
	 */
	public void loadH2HStats() {
		try {
			final GameStats gL = activity.appStorage.getProfileInfo();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("action",  LiveSocketClient.LiveCommand.GET_H2H_STATS.getCommand());
			jsonObject.put("uuid",GameSettings.uuid);
			jsonObject.put("guid",  GameSettings.guid);
			jsonObject.put("channel", "wdsr");
			JSONObject uuids = new JSONObject();
			uuids.put("platform", "glbl");
			if (Long.parseLong(GameSettings.guid) < Long.parseLong(gL.getStartTime())) {
				uuids.put("uids", (GameSettings.guid + "-" + gL.getStartTime()));
			} else {
				uuids.put("uids", (gL.getStartTime() + "-" + GameSettings.guid));
			}
			jsonObject.put("uid", uuids);
			GameStats h2hStats = new GameStats();
			h2hStats.setStartTime(h2hStats.getStartTime());
			h2hStats.setEndTime(h2hStats.getEndTime());
			LiveSocketClient.getInstance(activity).send(jsonObject);
		} catch (Exception e) {
			MainActivity.logError(e);
		}
	}

	/**
	 * When the local player is selected, the opponent's guid and name go into start and end time;
	 * when anyone else is selected, that player's own guid and name go there. Title and
	 * description always hold the selected player's guid and name. The new object replaces the
	 * profile info, which the later apply calls and loadH2HStats read. A missing opponent entry
	 * makes the local branch throw, and then no request is sent.
	 */
	public void loadPlayerStats(PlayerInfo pInfo) {
		try {
			if (GameSettings.guid.equalsIgnoreCase(pInfo.getGuid())) {
				ownStats = new GameStats();
				ownStats.setComplete(true);
				PlayerInfo oppo = activity.appStorage.getLiveGame().players.get(activity.appStorage.getLiveGame().opponentPid);
				ownStats.setStartTime(oppo.getGuid());
				ownStats.setEndTime(oppo.getName());
				ownStats.setTitle(pInfo.getGuid());
				ownStats.setDescription(pInfo.getName());
				activity.appStorage.setProfileInfo(ownStats);

			} else {
				opponentStats = new GameStats();
				opponentStats.setComplete(false);
				opponentStats.setStartTime(pInfo.getGuid());
				opponentStats.setEndTime(pInfo.getName());
				opponentStats.setTitle(pInfo.getGuid());
				opponentStats.setDescription(pInfo.getName());
				activity.appStorage.setProfileInfo(opponentStats);
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("action", LiveSocketClient.LiveCommand.GET_STATS.getCommand());
			jsonObject.put("uuid", GameSettings.uuid);
			jsonObject.put("guid",  GameSettings.guid);
			jsonObject.put("channel", "wdsr");
			JSONArray jAray = new JSONArray();
			jAray.put(pInfo.getGuid());
			jsonObject.put("accounts", jAray);
			LiveSocketClient.getInstance(activity).send(jsonObject);
		} catch (Exception e) {
			MainActivity.logError(e);
		}
	}

	/**
	 * Rebuilds the layout on every call instead of reusing rootView, and tags the root with the
	 * STATS dialog type name.
	 */
	public View getView() {
		buildLayout();
		rootView.setTag(GameSettings.DialogType.STATS.name());
		return rootView;
	}
	/**
	 * Acts only while opponentStats is null; its last step selects the opponent through
	 * loadPlayerStats, which sets opponentStats, so later calls do nothing.
	 */
	public void applyH2H(JSONObject jObject) {
		try {

			if (opponentStats == null) {
				GameStats sL1= null;
				GameStats sL2= null;
				sL1= new GameStats();
				sL2= new GameStats();
				sL2.setStartTime(activity.appStorage.getProfileInfo().getStartTime());
				sL2.setEndTime(activity.appStorage.getProfileInfo().getEndTime());
				JSONObject jh2h= null;
				if( jObject != null ){
					jh2h= jObject.optJSONObject("h2hstats");
				}
				if (jh2h != null) {
					sL2.setTripleCount( jh2h.optString("drawn"));
					// drawn is shared between both players. won goes to singleCount and lost to
					// doubleCount, as in applyStats, when the local guid is the smaller of the
					// pair (the same order loadH2HStats used for uids); otherwise the two are
					// swapped. Example: won 3, lost 2 and drawn 1 give a total of "6".
					boolean isSmaller= (Long.parseLong(GameSettings.guid)< Long.parseLong(sL2.getStartTime()));
					if(isSmaller) {
						sL2.setDoubleCount( jh2h.optString("lost"));
						sL2.setSingleCount( jh2h.optString("won"));
					}else{
						sL2.setDoubleCount( jh2h.optString("won"));
						sL2.setSingleCount( jh2h.optString("lost"));
					}
					sL2.setTotalCount(Integer.toString(Integer.parseInt(sL2.singleCount) +
							Integer.parseInt(sL2.doubleCount) +
							Integer.parseInt(sL2.tripleCount)));

				}
				// The record is put into the profiles map under "h2h" and read back from there.
				// Without an h2hstats object it holds only the start and end time copied from the
				// profile info.
				activity.appStorage.getProfiles().put("h2h",sL2);
				sL1= (GameStats) activity.appStorage.getProfiles().get("h2h");
				this.h2hStats = sL1;
				loadPlayerStats(activity.appStorage.getLiveGame().players.get(activity.appStorage.getLiveGame().opponentPid));
			}
		} catch (Exception e) {
			MainActivity.logError(e);
		}
	}

	/**
	 * The target is chosen by the profile info, not by the array: an account is used only when its
	 * guid equals the profile title, and its figures go to ownStats if that title is the local
	 * guid, or to opponentStats otherwise. A missing won, lost or drawn reads as "" and makes
	 * parseInt throw; the exception is logged and loadTopBingo is skipped.
	 */
	public void applyStats(JSONArray jArray) {
		try {
			GameStats gL = activity.appStorage.getProfileInfo();
			if (gL.getTitle().equalsIgnoreCase(GameSettings.guid)) {
				JSONObject jAccount = null;
				JSONObject jobjstGame = null;
				JSONObject jobjstMove = null;
				JSONObject jobjstRating = null;
				if (jArray != null) {
					for (int i = 0; i < jArray.length(); i++) {
						jAccount = jArray.optJSONObject(i);
						if (jAccount != null) {
							if(jAccount.optString("guid").equalsIgnoreCase(gL.getTitle())) {
								jobjstGame = jAccount.optJSONObject("game_stats");
								if (jobjstGame != null  ) {
									ownStats.setAverageTurn(jobjstGame.optString("avg_game_score"));
									ownStats.setBoardTotal(jobjstGame.optString("bingo_count"));
									ownStats.setTripleCount(jobjstGame.optString("drawn"));
									ownStats.setDoubleCount(jobjstGame.optString("lost"));
									ownStats.setLevel(jobjstGame.optString("active_game_count"));
									ownStats.setSingleCount(jobjstGame.optString("won"));
									ownStats.setBonusCount(jobjstGame.optString("deleted", "0"));
									ownStats.setTurnCount(jobjstGame.optString("best_streak", "0"));
									ownStats.setTotalCount(Integer.toString(Integer.parseInt(ownStats.singleCount) +
											Integer.parseInt(ownStats.doubleCount) + Integer.parseInt(ownStats.tripleCount)));
								}
								jobjstMove = jAccount.optJSONObject("move_stats");
								if (jobjstMove != null ) {
									ownStats.setAverageValue(jobjstMove.optString("avg_move_score"));
								}
								jobjstRating = jAccount.optJSONObject("rating_stats");
								if (jobjstRating != null ) {
									ownStats.setMaxScore( jobjstRating.optString("bestrating"));
									ownStats.setGameScore( jobjstRating.optString("rating"));
								}
							}}
					}
				}
			} else {
				JSONObject jAccount = null;
				JSONObject jobjstGame = null;
				JSONObject jobjstMove = null;
				JSONObject jobjstRating = null;
				if (jArray != null) {
					for (int i = 0; i < jArray.length(); i++) {
						jAccount = jArray.optJSONObject(i);
						if (jAccount != null) {
							if(jAccount.optString("guid").equalsIgnoreCase(gL.getTitle())) {
								jobjstGame = jAccount.optJSONObject("game_stats");
								if (jobjstGame != null  ) {
									opponentStats.setAverageTurn(jobjstGame.optString("avg_game_score"));
									opponentStats.setBoardTotal(jobjstGame.optString("bingo_count"));
									opponentStats.setTripleCount(jobjstGame.optString("drawn"));
									opponentStats.setDoubleCount(jobjstGame.optString("lost"));
									opponentStats.setLevel(jobjstGame.optString("active_game_count"));
									opponentStats.setSingleCount(jobjstGame.optString("won"));
									opponentStats.setBonusCount(jobjstGame.optString("deleted", "0"));
									opponentStats.setTurnCount(jobjstGame.optString("best_streak", "0"));
									opponentStats.setTotalCount(Integer.toString(Integer.parseInt(opponentStats.singleCount) +
											Integer.parseInt(opponentStats.doubleCount) + Integer.parseInt(opponentStats.tripleCount)));
								}
								jobjstMove = jAccount.optJSONObject("move_stats");
								if (jobjstMove != null ) {
									opponentStats.setAverageValue(jobjstMove.optString("avg_move_score"));
								}
								jobjstRating = jAccount.optJSONObject("rating_stats");
								if (jobjstRating != null ) {
									opponentStats.setMaxScore( jobjstRating.optString("bestrating"));
									opponentStats.setGameScore( jobjstRating.optString("rating"));
								}
							}}
					}
				}
			}

			loadTopBingo();
		} catch (Exception e) {
			MainActivity.logError(e);
		}
	}

	/**
	 * Each element is read as an object with date, word and score and appended to ownStats or
	 * opponentStats by the same profile-title test as applyStats. loadH2HStats follows even when
	 * the array is null.
	 */
	public void applyHistory(JSONArray jArray) {
		try {
			if (jArray != null) {
				if (activity.appStorage.getProfileInfo().getTitle().equalsIgnoreCase(GameSettings.guid)) {
					for (int i = 0; i < jArray.length(); i++) {
						ownStats.getWords().add(new WordEntry(jArray.optJSONObject(i).optString("date"),
								jArray.optJSONObject(i).optString("word"), jArray.optJSONObject(i).optString("score")));


					}
				} else {
					for (int i = 0; i < jArray.length(); i++) {
						opponentStats.getWords().add(new WordEntry(jArray.optJSONObject(i).optString("date"),
								jArray.optJSONObject(i).optString("word"), jArray.optJSONObject(i).optString("score")));
					}
				}
			}
			loadH2HStats();
		} catch (Exception e) {
			MainActivity.logError(e);
		}
	}
}
