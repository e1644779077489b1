package app.model;

import com.garnera.dranenix.MainActivity;
import com.garnera.playlive.LiveSocketClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Vector;

import app.codec2.Base64Codec;
import app.codec2.GameSettings;
import app.net.HttpClient;
import app.ui.GameRequest;

/**
 * The hosted tables: others' open tables and the user's own. The list is asked for over the live
 * socket and arrives through the live listener (updateBoard); hosting and deleting a
 * correspondence table go over HTTP. The HTTP calls and loadTables block, so callers run them off
 * the UI thread.
 */
public class GameHost {

	private MainActivity activity = null;
	private Vector<GameRequest> openTables = new Vector<GameRequest>();
	private Vector<GameRequest> myTables = new Vector<GameRequest>();
	private boolean loaded = false;
	private boolean needsRefresh = false;
	private final Object lock = new Object();

	public GameHost(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Asks for the tables over the live socket and waits up to ten seconds for the reply. Without
	 * force, tables already loaded are kept unless a refresh was flagged. Nothing is asked while
	 * the socket is not connected.
	 */
	public void loadTables(boolean force) {
		if (!force && loaded && !needsRefresh) return;
		try {
			LiveSocketClient client = LiveSocketClient.getInstance(activity);
			if (!client.isConnected()) return;
			JSONObject params = new JSONObject();
			params.put("uuid", GameSettings.uuid);
			params.put("guid", GameSettings.guid);
			params.put("channel", "wdsr");
			params.put("action", LiveSocketClient.LiveCommand.GET_HOSTED_GAME.getCommand());
			synchronized (lock) {
				loaded = false;
				client.send(params);
				lock.wait(10000);
			}
		} catch (Exception e) {
			MainActivity.logError(e);
		}
	}

	public Vector<GameRequest> getOpenTables() {
		return openTables;
	}

	public Vector<GameRequest> getMyTables() {
		return myTables;
	}

	/**
	 * Hosts a correspondence table for any rating; on success the tables are loaded again so the
	 * new one shows among the user's own.
	 */
	public boolean hostGame(String dic, String speed) {
		try {
			JSONObject params = new JSONObject();
			params.put("uuid", GameSettings.uuid);
			params.put("guid", GameSettings.guid);
			params.put("brag", Base64Codec.encodeString(""));
			params.put("maxrequest", "1");
			params.put("dic", dic);
			params.put("action", "hostagame");
			params.put("speed", speed);
			params.put("ver", "1.0.80");
			params.put("device", "AP");
			params.put("gametype", "ER");
			params.put("channel", "wdsr");
			params.put("fromrating", "0");
			params.put("torating", "5000");
			params.put("adult", "y");
			params.put("boardtype", "N");
			if (post(params)) {
				loadTables(true);
				return true;
			}
		} catch (Exception e) {
			MainActivity.logError(e);
		}
		return false;
	}

	/**
	 * Deletes the user's table; on success it is dropped from the list at once.
	 */
	public boolean deleteGame(String gameReqId) {
		try {
			JSONObject params = new JSONObject();
			params.put("uuid", GameSettings.uuid);
			params.put("guid", GameSettings.guid);
			params.put("action", "deletehostedgame");
			params.put("channel", "wdsr");
			params.put("gamereqid", gameReqId);
			if (post(params)) {
				updateFromMessage(gameReqId);
				return true;
			}
		} catch (Exception e) {
			MainActivity.logError(e);
		}
		return false;
	}

	/**
	 * Posts up to three times while there is no answer; true when the answer's check is success.
	 */
	private boolean post(JSONObject params) {
		JSONObject response;
		int retryCount = 0;
		do {
			response = HttpClient.post(
					GameSettings.serverUrl("https://api.gameserver.example/api/hostedgames?"), params);
			++retryCount;
		} while (retryCount < 3 && response == null);
		return response != null && response.optString("check").equalsIgnoreCase("Success");
	}

	/**
	 * Rebuilds both lists from the server's hostedgames array and wakes a waiting loadTables.
	 */
	public void updateBoard(JSONArray hostedgames) {
		Vector<GameRequest> open = new Vector<GameRequest>();
		Vector<GameRequest> mine = new Vector<GameRequest>();
		if (hostedgames != null) {
			for (int i = 0; i < hostedgames.length(); i++) {
				JSONObject json = hostedgames.optJSONObject(i);
				if (json == null) continue;
				GameRequest request = new GameRequest(json);
				if (GameSettings.guid != null && GameSettings.guid.equals(request.getGuid())) {
					mine.add(request);
				} else {
					open.add(request);
				}
			}
		}
		openTables = open;
		myTables = mine;
		needsRefresh = false;
		synchronized (lock) {
			loaded = true;
			lock.notifyAll();
		}
	}

	/**
	 * Drops the table of the given game request id from both lists.
	 */
	public void updateFromMessage(String gameid) {
		for (int i = openTables.size() - 1; i >= 0; i--) {
			if (openTables.get(i).getGameReqId().equals(gameid)) openTables.remove(i);
		}
		for (int i = myTables.size() - 1; i >= 0; i--) {
			if (myTables.get(i).getGameReqId().equals(gameid)) myTables.remove(i);
		}
	}

	public void setNeedsRefresh(boolean needsRefresh) {
		this.needsRefresh = needsRefresh;
	}

	/**
	 * Drops both lists and releases a waiting loadTables.
	 */
	public void disconnect() {
		openTables = new Vector<GameRequest>();
		myTables = new Vector<GameRequest>();
		synchronized (lock) {
			loaded = false;
			lock.notifyAll();
		}
	}
}
