/*
 * Holds one word game's state for the games list, filled by one of three routes: a parser for a
 * server JSON entry (parseFromList or parseSummary, chosen in the constructor), an init method for
 * a fresh game, or copyFromLive for a live GameState. Each route puts players and avatars in seat
 * order and sets myIndex, nextPlayerIndex and turn data, and the parsers also fill a four-slot
 * scores array by seat. The getters read these as indexes, so they expect a filled game. The
 * parsers catch every exception, log it and leave valid false. tempPlayer is a scratch field that
 * each uid scan overwrites.
 */
package app.model;

import com.garnera.playlive.GameState;
import com.garnera.dranenix.MainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Game {
	/**
	 * Raw "dic" value; only parseSummary sets it.
	 */
	public String dictionary;
	public String gameId = "0";
	/**
	 * Stays "0" until parseFromList sees a winner array; it then becomes "null" and is replaced by
	 * the uid of the player whose pid matches that array's last element.
	 */
	public String winnerUid = "0";
	
	/**Remembers the ID of who's turn it is.*/
	public String turnUid = null;
	
	/**Timestamp of when the game was last updated.*/
	public long lastUpdateMillis = 0;
	public int nextPlayerIndex = 0;
	/**
	 * Raw "turnpid" from the summary; parseSummary maps it to turnUid by matching each player's
	 * pid.
	 */
	public String turnPid = null;
	public int pendingTiles = 0;
	public int moveCount = 0;
	/**
	 * Seat of the user in players, or -1 until a uid scan finds myGuid.
	 */
	public int myIndex = -1;
	
	/**Contains each player in this game. */
	public Vector<Player> players = new Vector<Player>();
	
	/**
	 * Scores by seat as strings, for at most four seats.
	 */
	public String [] scores = {"0","0","0","0"};
	
	public String lastMove = null;
	public ArrayList<String> avatars = new ArrayList<String>();
	
	public String lastUpdated = null;
	public boolean myTurn = false;
	public boolean valid = false;
	/**
	 * Uid of the user's account; every scan for the user's seat compares against it.
	 */
	private String myGuid = null;
	public String lastPid = null;
	public boolean canForceWin = false;
	public boolean canNudge = false;
	private Player tempPlayer = null;
	public boolean isCasual = false;
	
	/**Usually around 73.*/
	public String tilesInBag = "73";
	public boolean inactive = false;
	private String playedScores = "";
	private String otherScores = "";
	/**The scores of the other players, filled by buildRack().*/
	public ArrayList<String> rack;
	/**
	 * Set by buildRack to the user's entry; it stays empty if the user's uid is not among players.
	 */
	public String myScore = "";
	/**
	 * Gets an empty game class for modification.
	 */
	public Game(String myUid){
		myGuid = myUid;
	}
	
	/**
	 * Gets a Game instance with the given state data.
	 * 
	 * @param obj - The JSON data for a game object.
	 * @param myUid - The ID of the user's account.
	 * @param sumData Whether obj is an archived game entry; also stored in inactive.
	 * @param playersInfo Player details used to look up names and avatars.
 	 * @param inactiveGame Whether the game is considered inactive.
	 */
	public Game(JSONObject obj, String myUid, boolean sumData, Vector<JSONObject> playersInfo, boolean inactiveGame) {
		myGuid = myUid;
		inactive = sumData;
		// A null obj leaves an empty game with valid still false.
		if(obj != null){
			// sumData picks the parser: true selects the archive-list format of parseFromList,
			// false the summary format of parseSummary.
			if(sumData){
				parseFromList(obj, playersInfo);
			}else{
				parseSummary(obj, playersInfo, inactiveGame);
			}
		}
	}
	
	/**
	 * Returns the avatar at nextPlayerIndex, or null while no avatars have been added.
	 */
	public String getNextAvatar() {
		if(avatars.size() > 0) {
			return avatars.get(nextPlayerIndex);
		}
		return null;
	}
	
	/**
	 * Returns the seat before the turn holder as set by parseSummary, or null when there is none
	 * or that seat is the user's.
	 */
	public Player getPreviousPlayer() {
		if(previousIndex == -1) {
			return null;
		}
		return players.get(previousIndex);
	}
	
	/**
	 * Linear scan for the first player with this uid; returns null when none matches.
	 */
	public String getMarkerForUid(String uid) {
		for(int i=0; i < players.size(); i++) {
			tempPlayer = players.get(i);
			if(tempPlayer.getUid().equals(uid)) {
				return tempPlayer.getMarker();
			}
		}
		
		return null;
	}
	
	/**
	 * Same scan as getMarkerForUid, returning the pid instead.
	 */
	public String getPidForUid(String uid) {
		for(int i=0; i < players.size(); i++) {
			tempPlayer = players.get(i);
			if(tempPlayer.getUid().equals(uid)) {
				return tempPlayer.getPid();
			}
		}
		
		return null;
	}
	
	/**
	 * Expects nextPlayerIndex to be a valid seat in players.
	 */
	public Player getNextPlayer() {
		return players.get(nextPlayerIndex);
	}
	
	/**
	 * Finds the user's seat lazily on the first call and caches it in myIndex; expects myGuid to
	 * be among players.
	 */
	public Player getCurrentPlayer() {
		if(myIndex == -1) {

			for(int i=0; i < players.size(); i++) {
				tempPlayer = players.get(i);
				if(tempPlayer.getUid().equals(myGuid)) {
					myIndex = i;
				}
			}
		} 
		
		return players.get(myIndex);
	}
		
	/**
	 * -1 means there is no previous player to show; only parseSummary sets it.
	 */
	private int previousIndex = -1;
	
	/**
	 * 1-based seat of the user, or 0 while myIndex is -1.
	 */
	public int getPlayerNumber() {
		return myIndex+1;
	}
	
	/**
	 * Builds a slash-separated score line with the user's score first and the others in seat
	 * order. Example: three players, myIndex 1, scores 10, 20, 30. Seat 0 gives otherScores "/10",
	 * seat 1 gives playedScores "20", and seat 2 gives "/10/30". After the steps below the result
	 * is "20/10/30". With myIndex -1 no seat matches, so only "10/20/30" appears.
	 */
	public String formatScores() {
		playedScores = "";
		otherScores = "";
		for(int i=0; i < players.size(); i++) {
			if(myIndex == i) {
				playedScores += scores[i];
			} else {
				otherScores += "/"+scores[i];
			}
			
			// Caps the loop at the four score slots.
			if(i == 3) {
				break;
			}
			
		}
		
		// The user's score gets a trailing slash, and the loop's leading slash is cut from the
		// others.
		if(playedScores.length() > 0) {
			playedScores += "/";
		}
		if(otherScores.length() > 0) {
			otherScores = otherScores.substring(1,otherScores.length());
		}
		
		return playedScores + otherScores;
	}
	
	public String getMyGuid() {
		return myGuid;
	}
	
	/**
	 * Parses an archive-list entry: ids, timestamp, casual flag, players with names and avatars
	 * from playersInfo, scores, the winner, and the seats of the user and the next player. Fields
	 * are written as it goes, so an exception partway leaves earlier fields and players set while
	 * valid becomes false.
	 */
	public void parseFromList(JSONObject obj, Vector<JSONObject> playersInfo) {
		try {
			gameId = obj.optString("gid");
			lastUpdated = obj.optString("lastupdate");
			lastUpdated = MainActivity.formatUnixTime(lastUpdated, "yyyy-MM-dd HH:mm:ss");
			tilesInBag = obj.optString("tilesinbag");
			if(obj.optString("gametype").equalsIgnoreCase("C")){
				isCasual = true;
			}
			// The date and time parts give lastUpdateMillis in the default time zone;
			// GregorianCalendar months are zero-based, hence the minus one. An empty string skips
			// this and leaves lastUpdateMillis unchanged.
			if(!lastUpdated.equalsIgnoreCase("")){
				String [] lastDate = lastUpdated.split(" ");
				String [] calDate = lastDate[0].split("-");
				String [] calTime = lastDate[1].split(":");
				GregorianCalendar gc = new GregorianCalendar(Integer.parseInt(calDate[0]),Integer.parseInt(calDate[1])-1,Integer.parseInt(calDate[2]),Integer.parseInt(calTime[0]),Integer.parseInt(calTime[1]),Integer.parseInt(calTime[2]));
				lastUpdateMillis = gc.getTime().getTime();
			}
			String tempWinValue = null;
			JSONArray winner = obj.optJSONArray("winner");
			if(winner != null && winner.length() > 0){
				// The last element of "winner" is compared to each player's pid; one matching no pid ("-1") is a tie.
				tempWinValue = winner.optString(winner.length()-1);
				// Marks that a winner array was present; it stays "null" when the last value
				// matches no player's pid.
				winnerUid = "null";
			}
			
			JSONObject temp = null;
			JSONArray playerList = obj.optJSONArray("players");
			int playerCount = 0;
			// Placeholder name used when no playersInfo entry has this uid.
			String playerName = "INTERNAL ISSUE";
			int avatarId = 0;
			if (playerList != null) {
				playerCount = playerList.length();
				for(int i = 0; i < playerList.length(); i++){
					temp = playerList.optJSONObject(i);
					if(temp != null){
						// Matches uid against each entry's guid, ignoring case; with no break, the
						// last match wins. A non-numeric "avtar" throws and makes the game
						// invalid.
						for(int k=0; k < playersInfo.size(); k++){
							if(temp.optString("uid").equalsIgnoreCase(playersInfo.get(k).optString("guid"))){
								playerName = playersInfo.get(k).optString("name");
								avatarId = Integer.parseInt(playersInfo.get(k).optString("avtar"));
							}
						}
						
						players.add(new Player(temp.optString("uid"), playerName, avatarId, temp.optString("pid")));
						avatars.add(Integer.toString(avatarId));
						scores[i] = temp.optString("score");
						
						if(tempWinValue != null && tempWinValue.equalsIgnoreCase(temp.optString("pid"))) {
							winnerUid = temp.optString("uid");
						}
					}
				}
			}
			
			for(int i=0; i < players.size(); i++) {
				tempPlayer = players.get(i);
				if(tempPlayer.getUid().equalsIgnoreCase(myGuid)) {
					myIndex = i;
					break;
				}
			}
			
			// The next seat is the one after the user, wrapping to 0. Example: two players with
			// the user at seat 1 gives 2, which equals playerCount, so 0. If the user is not
			// found, -1 + 1 gives seat 0.
			nextPlayerIndex = myIndex + 1;
			if(nextPlayerIndex == playerCount){
				nextPlayerIndex = 0;
			}
			
			valid = true;
		} catch (Exception e) {
			valid = false;
			MainActivity.logError(e);
		}
		
	}
	
	/**
	 * Parses a current-games entry: dictionary, players, whose turn it is, the nudge and force-win
	 * flags, last move, timestamp, and the seats of the user, the next player and the previous
	 * player. As in parseFromList, an exception leaves earlier fields set and valid false.
	 */
	public void parseSummary(JSONObject obj, Vector<JSONObject> playersInfo, boolean inactiveGame) {
		try {
			JSONObject temp = null;
			dictionary = obj.optString("dic");
			gameId = obj.optString("gid");
			
			turnPid = obj.optString("turnpid");
			
			JSONArray list = obj.optJSONArray("players");
			if(list != null) {
				String playerName = "";
				int avatarId = 0;
				
				for(int i = 0; i < list.length(); i++) {
					temp = list.optJSONObject(i);
					if(temp != null){
						// Reset for each player, so one with no playersInfo match gets an empty
						// name and avatar 0.
						playerName = "";
						avatarId = 0;
						
						// turnUid becomes the uid of the player whose pid equals turnpid, compared
						// without case.
						if(turnPid.equalsIgnoreCase(temp.optString("pid"))){
							turnUid = temp.optString("uid");
						}
						
						for(int k=0; k < playersInfo.size(); k++){
							if(temp.optString("uid").equalsIgnoreCase(playersInfo.get(k).optString("guid"))){
								playerName = playersInfo.get(k).optString("name");
								avatarId = Integer.parseInt(playersInfo.get(k).optString("avtar"));
								break;
							}
						}
						
						players.add(new Player(temp.optString("uid"), playerName, avatarId, temp.optString("pid")));
						avatars.add(Integer.toString(avatarId));
						scores[i] = temp.optString("score");
					}
				}
			}
			
			// Each flag is true only for "y", in either case.
			canForceWin = obj.optString("canforcewin").equalsIgnoreCase("y");
			canNudge = obj.optString("cannudge").equalsIgnoreCase("y");
			
			lastMove = obj.optString("lastmove");	
			// Keeps the second, fourth and third comma fields in that order and drops the first
			// and any after the fourth. GameListManager.loadGames checks field 1 of this result
			// for "r" and caches field 0. A value with fewer than four fields throws and makes the
			// game invalid.
			if(lastMove != "" && lastMove.length() > 0) {
				String[] tempLastMove = lastMove.split(","); 
				this.lastMove = tempLastMove[1]+","+tempLastMove[3]+","+tempLastMove[2];
			}
			
			lastUpdated = obj.optString("lastupdate");
			
			// For inactive games the raw lastupdate is kept and must already be in yyyy-MM-dd
			// HH:mm:ss form for the split below; otherwise it goes through
			// MainActivity.formatUnixTime first.
			if(inactiveGame) {
				inactive = (obj.optString("active").equalsIgnoreCase("n"));
			} else {
				lastUpdated = MainActivity.formatUnixTime(lastUpdated, "yyyy-MM-dd HH:mm:ss");
			}
			
			tilesInBag = obj.optString("tilesinbag");
			if(obj.optString("gametype") != null && obj.optString("gametype").equalsIgnoreCase("C")){
				isCasual = true;
			}
			
			if(!lastUpdated.equalsIgnoreCase("")){
				String [] lastDate = lastUpdated.split(" ");
				String [] calDate = lastDate[0].split("-");
				String [] calTime = lastDate[1].split(":");
				GregorianCalendar gc = new GregorianCalendar(Integer.parseInt(calDate[0]),Integer.parseInt(calDate[1])-1,Integer.parseInt(calDate[2]),Integer.parseInt(calTime[0]),Integer.parseInt(calTime[1]),Integer.parseInt(calTime[2]));
				lastUpdateMillis = gc.getTime().getTime();
			}
			
			// Set before the seat scans; if anything below throws, the catch sets it back to
			// false.
			valid = true;
			// turnUid stays null when no player's pid matched turnpid, and this line then throws.
			myTurn = turnUid.equals(myGuid);
			for(int i=0; i < players.size(); i++) {
				tempPlayer = players.get(i);
				if(tempPlayer.getUid().equalsIgnoreCase(myGuid)) {
					myIndex = i;
					break;
				}
			}
			
			// On the user's turn, the next seat is the one after the user, wrapping; otherwise it
			// is the turn holder's seat. Example: three players with the user at seat 2 holding
			// the turn gives 3, which wraps to 0; a turn at seat 1 gives 1. If no turn holder is
			// found, the result stays 0.
			nextPlayerIndex = 0;
			for(int i=0; i < players.size(); i++) {
				tempPlayer = players.get(i);
				if(tempPlayer.getUid().equalsIgnoreCase(turnUid)) {
					if(myIndex == i) {
						nextPlayerIndex = myIndex + 1;
						if(nextPlayerIndex == players.size()){
							nextPlayerIndex = 0;
						}
					} else {
						nextPlayerIndex = i;
					}
					break;
				}
				
			}
			
			// Only when there is a last move, previousIndex becomes the seat before the turn
			// holder, wrapping from seat 0 to the last seat. It is cleared to -1 when that seat is
			// the user's, so getPreviousPlayer returns null for the user's own move. Example: two
			// players with the turn at seat 0 gives -1, then 1; if the user sits at 1, it becomes
			// -1.
			if(lastMove.length() > 0) {
				for(int i=0; i < players.size(); i++) {
					tempPlayer = players.get(i);
					if(tempPlayer.getUid().equalsIgnoreCase(turnUid)) {
						previousIndex = i-1;
						if(previousIndex == -1) {
							previousIndex = players.size()-1;
						}
						
						if(myIndex == previousIndex) {
							previousIndex = -1;
						}
						break;
					}
					
				}
			}
	
		} catch (Exception e) {
			valid = false;
			MainActivity.logError(e);
		}
		
	}

	
	/**
	 * Sets up a new two-player game with the user at seat 0 holding the first turn and the
	 * opponent at seat 1.
	 */
	public void initNewGame(String gameId, String myUsername, String myAvatar, String opponentId, String opponentUsername, String opponentAvatar) {
		turnUid = myGuid;
		lastMove = "";
		this.gameId = gameId;
		Calendar mCal = Calendar.getInstance();
		// Rebuilding from whole fields drops the milliseconds, so lastUpdateMillis falls on a
		// whole second in the default time zone.
		GregorianCalendar gc = new GregorianCalendar(mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH), mCal.get(Calendar.DAY_OF_MONTH), mCal.get(Calendar.HOUR_OF_DAY), mCal.get(Calendar.MINUTE), mCal.get(Calendar.SECOND));
		lastUpdateMillis = gc.getTime().getTime();
		// Calendar months are zero-based, hence the plus one; no field is zero-padded here.
		lastUpdated = mCal.get(Calendar.YEAR) + "-" + (mCal.get(Calendar.MONTH) + 1) + "-" + mCal.get(Calendar.DATE) + " " + mCal.get(Calendar.HOUR_OF_DAY) + ":" + mCal.get(Calendar.MINUTE) + ":" + mCal.get(Calendar.SECOND);
		myTurn = true;
		nextPlayerIndex = 1;
		myIndex = 0;
		
		// Player.setScore stores the avatar id; a blank or "null" avatar keeps the Player default.
		players.add(0, new Player(myGuid, myUsername, "X"));
		players.get(0).setScore(myAvatar);
		players.add(1, new Player(opponentId, opponentUsername, "X"));
		players.get(1).setScore(opponentAvatar);

		avatars.add(myAvatar);
		avatars.add(opponentAvatar);
		valid = true;
		isCasual = false;
	}
	
	//for 3 or 4 players
	public void initTeamGame(String gameId, String myUsername, String myAvatar, String opponentId, String opponentUsername, String opponentAvatar, String thirdId, String thirdUsername, String fourthId,  String fourthUsername) {
		// Same setup as initNewGame, with the third and fourth seats added below.
		turnUid = myGuid;
		lastMove = "";
		this.gameId = gameId;
		Calendar mCal = Calendar.getInstance();
		GregorianCalendar gc = new GregorianCalendar(mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH), mCal.get(Calendar.DAY_OF_MONTH), mCal.get(Calendar.HOUR_OF_DAY), mCal.get(Calendar.MINUTE), mCal.get(Calendar.SECOND));
		lastUpdateMillis = gc.getTime().getTime();
		lastUpdated = mCal.get(Calendar.YEAR) + "-" + (mCal.get(Calendar.MONTH) + 1) + "-" + mCal.get(Calendar.DATE) + " " + mCal.get(Calendar.HOUR_OF_DAY) + ":" + mCal.get(Calendar.MINUTE) + ":" + mCal.get(Calendar.SECOND);
		myTurn = true;
		nextPlayerIndex = 1;
		myIndex = 0;
		
		players.add(0, new Player(myGuid, myUsername, "X"));
		players.get(0).setScore(myAvatar);
		players.add(1, new Player(opponentId, opponentUsername, "X"));
		players.get(1).setScore(opponentAvatar);
		
		// Each extra seat is added only when both its id and its name are non-null. These players
		// get no setScore call, so they keep the Player default, and avatars still gets only two
		// entries.
		if(thirdId != null && thirdUsername != null) {
			players.add(2, new Player(thirdId, thirdUsername, "X"));
		}
		
		if(fourthId != null && fourthUsername != null) {
			players.add(3, new Player(fourthId, fourthUsername, "X"));
		}

		avatars.add(myAvatar);
		avatars.add(opponentAvatar);
		valid = true;
		isCasual = false;
	}
	
	/**
	 * Copies a live GameState into this game for the two players it names and sets loadedFromLive.
	 * Seats come from the 1-based player ids: myIndex is myPlayerId minus one, and nextPlayerIndex
	 * is opponentPid minus one.
	 */
	public void copyFromLive(GameState gameState) {
		loadedFromLive = true;
		// gameState.players is looked up by the id strings myPlayerId and opponentPid.
		String myUsername = gameState.players.get(gameState.myPlayerId).getName();
		String myAvatar = ""+gameState.players.get(gameState.myPlayerId).getAvatarIndex();
		String opponentId = gameState.players.get(gameState.opponentPid).getGuid();
		String opponentUsername = gameState.players.get(gameState.opponentPid).getName();
		String opponentAvatar = ""+gameState.players.get(gameState.opponentPid).getAvatarIndex();
		turnUid = gameState.currentTurn;
		// lastMove becomes position, direction and played score only when a direction is present;
		// otherwise it keeps its prior value.
		if(gameState.lastWordDirection.length() > 0){
			lastMove = ""+gameState.lastWordPosition+","+gameState.lastWordDirection+","+gameState.wordsPlayedScore;
		}
		gameId = gameState.gameId;
		// lastUpdate is in seconds; multiplying by 1000 gives milliseconds.
		this.lastUpdateMillis = Long.parseLong(gameState.lastUpdate) * 1000L;
		
		Date gameLastUpdate = new Date(lastUpdateMillis);
		// Formats in GMT, then splits and rejoins the same parts, so lastUpdated ends up as
		// zero-padded GMT text.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String [] nd = sdf.format(gameLastUpdate).split(" ");
		String [] cd = nd[0].split("-");
		String [] ct = nd[1].split(":");
		
		this.lastUpdated = cd[0] + "-"+ cd[1] + "-"+ cd[2] + " " + ct[0] + ":" + ct[1] + ":" + ct[2];
		myTurn = gameState.myTurn;
		this.nextPlayerIndex = Integer.parseInt(gameState.opponentPid) - 1;
		this.myIndex = Integer.parseInt(gameState.myPlayerId) - 1;
		
		// The user is added at 0 and the opponent is inserted at nextPlayerIndex, which puts both
		// in pid order. Example: myPlayerId "2", opponentPid "1". The user goes in at 0, then the
		// opponent is inserted at 0 and shifts the user to seat 1, which matches myIndex 1. The
		// avatars list is built the same way.
		players.add(0, new Player(myGuid, myUsername, null));
		players.get(0).setScore(myAvatar);
		players.add(nextPlayerIndex, new Player(opponentId, opponentUsername, "X"));
		players.get(nextPlayerIndex).setScore(opponentAvatar);

		avatars.add(myAvatar);
		avatars.add(nextPlayerIndex, opponentAvatar);
		valid = true;
		isCasual = false;
	}
	
	/**
	 * index is a seat from 0 to 3.
	 */
	public void setScore(int index, String score) {
		this.scores[index] = score;
	}
	
	// Copies all scores, then moves the user's own score into myScore.
	public void buildRack() {
		// All four slots are copied, then the user's slot is removed by seat, which leaves three
		// entries. If the user's uid is absent, nothing is removed and myScore is unchanged.
		this.rack = new ArrayList<String>();
		for (int i = 0; i < scores.length; i++) {
			rack.add(scores[i]);
		}
		for(int i=0; i < players.size(); i++) {
			tempPlayer = players.get(i);
			if(tempPlayer.getUid().equals(myGuid)) {
				myScore = rack.get(i);
				rack.remove(i);
				break;
			}
		}
	}
	
	public boolean loadedFromLive = false;
}
