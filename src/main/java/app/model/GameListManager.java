/*
 * Fetches the user's current and archived games from the server and sorts them into lists the
 * screens read. myTurnGames and otherGames split current games by whose turn it is, archivedGames
 * holds the archive list, and casual games go into none of them. Responses are parsed into Game
 * objects inside blocks synchronized on lock, and playersInfo is shared across loads for name and
 * avatar lookup. currentGames carries the one live game from appStorage: addCurrentGame puts it
 * in, updateGame moves it into the right turn list, and removeGame takes it out.
 */
package app.model;

import app.codec2.GameSettings;
import app.net.HttpClient;
import com.garnera.playlive.GameState;
import com.garnera.dranenix.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Manages the games list.</p>
 * 
 * <p>Also keeps a reference to the current game.</p>
 */
public class GameListManager {

	private MainActivity activity = null;

	private String userGuid = null;
	private String selectedGameId = null;
	
	/**
	 * Holds at most the one live game; addCurrentGame replaces its contents and removeGame empties
	 * it.
	 */
	private Vector<Game> currentGames = new Vector<Game>();
	private Vector<Game> myTurnGames = new Vector<Game>();
	private Vector<Game> otherGames = new Vector<Game>();
	private Vector<Game> archivedGames = new Vector<Game>();
	private Vector<Game> pendingGames = null;
	public Game lastGame = null;
	/**
	 * First current game whose id equals selectedGameId; once it is set, later loads do not
	 * replace it.
	 */
	public Game matchedGame = null;
	private Game activeGame = null;
	private int loadCount = 0;
	public int pendingCount = 0;
	public boolean loading = false;
	private UserInfo stats = null;
	/**
	 * Player detail objects from every response, only ever appended to; each Game searches them by
	 * guid for names and avatars.
	 */
	Vector<JSONObject> playersInfo = new Vector<JSONObject>();
	public boolean validSession = true;
	
	/**Guards the game lists while they are filled from a server response.*/
	public Object lock = new Object();
	
	public GameListManager(MainActivity parentActivity) {
		activity = parentActivity;
	}
	
	public void addCurrentGame(){
		try {
			GameState gameState = activity.appStorage.getLiveGame();
			if(gameState != null){
				// The Game is keyed to the guid of the live state's own player, so its uid scans
				// find that player.
				Game game = new Game(gameState.players.get(gameState.myPlayerId).getGuid());
				game.copyFromLive(gameState);
				
				// currentGames keeps only this game, which also goes into the list for whose turn
				// it is.
				currentGames.removeAllElements();
				currentGames.add(game);
				if(game.myTurn){
					myTurnGames.add(game);
				} else {
					otherGames.add(game);
				}
			}
		} catch (Exception e) {
			MainActivity.logError(e);
		}
	}
	
	/**
	 * Requests the archive list and appends each non-casual game, parsed in the archive format
	 * (sumData true), to archivedGames. Exceptions are logged and not rethrown.
	 */
	public void loadArchivedGames(){
		int attempts = 0;
		try {
			JSONObject request = new JSONObject();
			request.put("action"	, "archivegameslist");
			request.put("guid"	, GameSettings.guid);
			request.put("uuid"	, GameSettings.uuid);
			request.put("platform"	, "glbl");
			request.put("limit"	, "9");
			request.put("device"	, "AND");
			request.put("ver"		, "1.0.80");
			request.put("channel"		, "wdsr");
			JSONObject response = null;
			
			// up to three attempts while the server gives no response
			while(true){
				response = HttpClient.post(
					GameSettings.serverUrl("https://api.wordgame.example/api/archivegameslist?"),
					request
				);
				attempts++;
				// Posts at most three times and stops at the first non-null response. Example:
				// null then a response ends after two posts; three nulls end after the third.
				if (attempts >= 3 || response != null) break;
			}
			if (response != null) {
				if(response.optString("check").equalsIgnoreCase("success")){
					synchronized(this.lock) {
						this.userGuid = GameSettings.guid;
						
						JSONArray games = null;
						JSONObject info = null;
						JSONObject data = response.optJSONObject("data");
						if(data != null){
							// getJSONArray throws when "games" is missing, and the outer catch
							// logs it.
							games = data.getJSONArray("games");
							info = data.optJSONObject("playersinfo");
						}
						//get playersinfo here
						if(info != null){	
							Iterator<String> tmp = info.keys();
							while(tmp.hasNext()){
								String str = (String)tmp.next();
								JSONObject tmpObj = info.optJSONObject(str);
								playersInfo.addElement(tmpObj);
							}
						}
						
						if(games != null) {
							for(int i=0; i < games.length(); i++) {
								
								Game game = new Game(games.optJSONObject(i), this.userGuid, true, playersInfo, false);

								if(!game.isCasual){
									archivedGames.add(game);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			MainActivity.logError(e);
		}
	}	

	/**
	 * Loads games from the server.
	 */
	public void loadGames() {
		// Collects words for DictionaryCache from games where it is the user's turn.
		ArrayList<String> dictWordList = new ArrayList<String>();
		int attempts = 0;
		try {
			JSONObject request = new JSONObject();
			validSession = true;
			request.put("action"	, "gameslist");
			request.put("uuid"		, GameSettings.uuid);
			request.put("guid"		, GameSettings.guid);
			request.put("uid"		, GameSettings.guid);
			request.put("device"	, "AND");
			request.put("limit"	, "9");
			request.put("version"		, "1.0.80");
			request.put("channel", "wdsr");
			
			JSONObject response = null;
			// up to three attempts while the server gives no response
			while(true){
				response = HttpClient.post(
					GameSettings.serverUrl("https://api.wordgame.example/api/gameslist?"),
					request
				);
				++attempts;
				// Same retry rule as loadArchivedGames: at most three posts.
				if (attempts >= 3 || response != null) break;
			}
			if (response != null) {
				if(response.optString("check").equalsIgnoreCase("success")){
					synchronized(this.lock) {
						JSONArray games = null;
						JSONObject info = null;
						JSONObject data = response.optJSONObject("data");
						if(data != null){
							games = data.optJSONArray("games");
							info = data.optJSONObject("playersinfo");
						}
						//get playersinfo here
						if(info != null){	
							Iterator<String> tmp = info.keys();
							while(tmp.hasNext()){
								String str = (String)tmp.next();
								JSONObject tmpObj = info.optJSONObject(str);
								if(tmpObj != null){
									playersInfo.addElement(tmpObj);
								}
							}
						}
						
						
						if(games != null) {
							int ll = games.length();
							if(ll >= 0){
								validSession = true;
							}
							
							// userGuid is set only when the list has games; an empty list whose
							// msg is "Invalid user" marks the session invalid instead.
							if(ll > 0){
								this.userGuid = GameSettings.guid;
							}else{
								if(response.optString("msg").equalsIgnoreCase("Invalid user")){
									GameSettings.sessionInvalid = true;
									validSession = false;
								}
							}
							
							for(int i=0; i < games.length(); i++) {
								
								// sumData false selects parseSummary.
								Game game = new Game(games.optJSONObject(i), this.userGuid, false, playersInfo, false);
									
								if(!game.isCasual){
									if(game.myTurn){
										myTurnGames.add(game);
										// lastMove here is already reordered by parseSummary, so
										// field 1 is checked for "r" and field 0 is cached.
										if(game.lastMove != null && game.lastMove.length() > 0) {
											String[] tempLastMove = game.lastMove.split(",");
											//take all r plays for dictionary words cache
											if(tempLastMove[1].equalsIgnoreCase("r")) {
												dictWordList.add(tempLastMove[0]);
											}
										}
									} else {
										otherGames.add(game);
									}
									if(selectedGameId != null && selectedGameId.equalsIgnoreCase(game.gameId) && matchedGame == null) {
										matchedGame = game;
									}
								}
							}
						}else{
							if(response.optString("msg").equalsIgnoreCase("Invalid user")){
								GameSettings.sessionInvalid = true;
								validSession = false;
							}
						}
						
						if(dictWordList.size() > 0) {
							// The cache is built only when auto tile placement and word meanings
							// are both on.
							if(GameSettings.autoTilePlacement && activity.session.isWordMeaningEnabled()) {
								new DictionaryCache(activity, dictWordList);
							}
						}
						
						// Each stats value goes into a UserInfo setter as shown: rating into
						// account id, won into account name, lost into guid, drawn into uuid and
						// finished into token. A missing key gives null, and a response with no
						// stats object clears stats.
						JSONObject jObjectStat = response.optJSONObject("stats");
						if(jObjectStat != null){
							stats = null;
							stats = new UserInfo();
							stats.setAccountId((jObjectStat.optString("rating", null)));
							stats.setAccountName((jObjectStat.optString("won", null)));
							stats.setGuid((jObjectStat.optString("lost", null)));
							stats.setUuid((jObjectStat.optString("drawn", null)));
							stats.setToken((jObjectStat.optString("finished", null)));
						}else{
							stats = null;
						}
					}
				}else{
					// Any non-success check marks the session invalid. A messageCode of "9" additionally
					// logs the user out and stops further processing.
					GameSettings.sessionInvalid = true;
					validSession = false;
					
					// This is an invalid session.
					if (response.optString("messageCode").equals("9")) {						
						// End all user activity
						activity.accountManager.logout();
						return;
					}
					
				}
			}
		} catch (Exception e) {
			MainActivity.logError(e);
		}
	}
	
	/**
	 * For each current game, removes the first entry with the same id from myTurnGames, or failing
	 * that from otherGames. It then appends the game to the list that matches its myTurn, so a
	 * turn change moves it between lists. Exceptions are discarded.
	 */
	public void updateGame(){
		try {
			for(int i=0; i < currentGames.size(); i++) {
				Game tmpCompareGame = currentGames.get(i);
				boolean gameUpdated = false;
				
				for(int j=0; j < this.myTurnGames.size(); j++) {
					if(myTurnGames.get(j).gameId.equalsIgnoreCase(tmpCompareGame.gameId)) {
						myTurnGames.remove(j);
						gameUpdated = true;
						break;
					}
				}
				
				if(!gameUpdated) {
					for(int k=0; k < getOtherGames().size(); k++) {
						if(getOtherGames().get(k).gameId.equalsIgnoreCase(tmpCompareGame.gameId)) {
							getOtherGames().remove(k);
							break;
						}
					}
				}
				
				if(tmpCompareGame.myTurn){
					this.myTurnGames.add(tmpCompareGame);
				} else {
					getOtherGames().add(tmpCompareGame);
				}
				
			}

		} catch (Exception ex) {
			
		}
	}
	
	public Vector<Game> getArchivedGames() {
		return archivedGames;
	}
	
	public Vector<Game> getMyTurnGames() {
		return myTurnGames;
	}
	
	public Vector<Game> getOtherGames() {
		return otherGames;
	}
	
	/**
	 * Returns the first game in myTurnGames whose myTurn is true, or null.
	 */
	public Game getActiveGame() {
		for(int i=0;i<myTurnGames.size();i++){
		}
		for(int i=0; i < myTurnGames.size(); i++) {
			Game tmp = myTurnGames.get(i);
			if(tmp != null && tmp.myTurn) {
				return tmp;
			}
		}
		return null;
	}
	
	/**
	 * When a live game is stored, empties currentGames and removes the first entry with its id
	 * from myTurnGames, or else from otherGames; with no live game nothing changes.
	 */
	public void removeGame(){
		try {
			GameState tmpGameState = activity.appStorage.getLiveGame();
			if(tmpGameState != null){
				currentGames.removeAllElements();
				boolean gameUpdated = false;
				
				for(int j=0; j < this.myTurnGames.size(); j++) {
					if(myTurnGames.get(j).gameId.equalsIgnoreCase(tmpGameState.gameId)) {
						myTurnGames.remove(j);
						gameUpdated = true;
						break;
					}
				}
				if(!gameUpdated) {
					for(int k=0; k < otherGames.size(); k++) {
						if(otherGames.get(k).gameId.equalsIgnoreCase(tmpGameState.gameId)) {
							otherGames.remove(k);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			MainActivity.logError(e);
		}
	}
}
