/*
 * Holds one word-game session's state in public fields, filled either from a '~'-separated text
 * record (parseGameString) or from a server JSON payload (updateFromJson), and written back to the
 * same text layout by serialize. requestGameFeed posts a "gamefeed" request and hands the reply to
 * handleResponse. handleResponse checks the reply's action, updates the fields and then fires the
 * matching LiveListener callback. Per-seat fields (player1 to player4) are copied from
 * playersById, which is keyed by seat pid. Chat read state is kept in the app's labels map under
 * "F" plus gameId, written by markChatRead and checked by hasUnreadChat.
 */
package app.model;

import com.garnera.playlive.LiveSocketClient.LiveCommand;
import com.garnera.playlive.GameState.GameOverReason;
import com.garnera.dranenix.MainActivity;

import app.callback.LiveListener;
import app.callback.PlayerInfo;
import app.net.HttpClient;
import app.codec2.GameSettings;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameState {
    MainActivity activity; 
	private final String letterTableA = "RWWLWWWRWWWLWWRWWPWWWLWLWWWPWWWPWWWBWWWBWWWPWLWWWPWWWWWPWWWLWWWPWWWWWWWPWWWWWBWWWLWLWWWBWWWLWWWLWWWLWWWLWRWWWWWWPWWWWWWRWLWWWLWWWLWWWLWWWBWWWLWLWWWBWWWWWPWWWWWWWPWWWLWWWPWWWWWPWWWLWPWWWBWWWBWWWPWWWPWWWLWLWWWPWWRWWLWWWRWWWLWWR";
	private final String premiumSquaresB = "P,2W|L,2L|B,3L|R,3W|G,4W|W, ";
	private final String letterTableC = "A,1|B,4|C,4|D,2|E,1|F,5|G,2|H,5|I,1|J,10|K,6|L,1|M,4|N,1|O,1|P,4|Q,12|R,1|S,1|T,2|U,1|V,5|W,5|X,10|Y,5|Z,12|a,0|b,0|c,0|d,0|e,0|f,0|g,0|h,0|i,0|j,0|k,0|l,0|m,0|n,0|o,0|p,0|q,0|r,0|s,0|t,0|u,0|v,0|w,0|x,0|y,0|z,0";
	private final String letterTableD = "A,1|B,4|C,4|D,2|E,1|F,5|G,2|H,5|I,1|J,10|K,12|L,1|M,2|N,1|O,1|P,3|Q,8|R,1|S,1|T,1|U,1|V,5|W,12|X,12|Y,12|Z,12|a,0|b,0|c,0|d,0|e,0|f,0|g,0|h,0|i,0|j,0|k,0|l,0|m,0|n,0|o,0|p,0|q,0|r,0|s,0|t,0|u,0|v,0|w,0|x,0|y,0|z,0";
	private final String letterTableE = "A,1|B,4|C,4|D,2|E,1|F,5|G,2|H,5|I,1|J,8|K,6|L,1|M,4|N,1|O,1|P,4|Q,12|R,1|S,1|T,2|U,1|V,5|W,5|X,8|Y,5|Z,12|a,0|b,0|c,0|d,0|e,0|f,0|g,0|h,0|i,0|j,0|k,0|l,0|m,0|n,0|o,0|p,0|q,0|r,0|s,0|t,0|u,0|v,0|w,0|x,0|y,0|z,0";
	/**
	 * Null until parseChat builds it; each parseChat call replaces it with a new vector, and reset
	 * sets it back to null.
	 */
	public Vector <ChatMessage> chatMessages=null;
	/**
	 * Static, so it is shared by every GameState instance, and reset on any instance clears and
	 * nulls it for all of them.
	 */
	public static Vector<String> chatLines=null;
	/**
	 * Holds raw '|' pieces after parseGameString, or rebuilt "parts3,parts1,parts2,turn" strings
	 * after parseMoveRecords; serialize writes either form back unchanged.
	 */
	public Vector <String> moveRecords=null;	
	public String dictionary=null;
	public  String lastMoveTiles=null;
	public int moveTileCount=0;
	/**
	 * Kept as text so it can round-trip as the last serialized field; getTurnNumber parses it, so
	 * it must stay numeric.
	 */
	private String turnNumberText="0";
	  
	public GameState(MainActivity activity) {
		this.activity = activity;
	}
	private Vector <Object> pendingItems=null;

	public JSONArray moveTiles=null; 
	public String pendingTurn=null;
	public String lastMove=null;
	public String lastPlayerId=null;
	public String gameId=null;
	
	public String gameStatus=null;
	public String gameType=null;
	public String winnerId=null;
	public String tilesInBag=null;
	public String player1Id=null;
	public String player2Id=null;
	String player1Score2=null;
	String player1Rack=null;
	String player1Timeleft2=null;
	String player1Status=null;
	public String currentTurnId=null;	
	public String player1Name=null;
	public String player2Name=null;
	public String player1Score=null;
	public String player2Score=null;
	/**
	 * Seat pid (not guid) of the player whose guid equals GameSettings.guid, set in
	 * updateFromJson.
	 */
	public String localPlayerId=null;
	public String opponentPlayerId=null;
	public String player1Tiles=null;
	public String player2Tiles;
	String player1Timeleft=null;
	String player2Timeleft=null;
	public boolean isMyTurn = false;	
	public String localCurrentRack = null;
	public String gameFlags=null;
	public String lastWordText = null;
	public String lastWordScore="";
	public String lastWordOwner = null;
	public String turnScore=null;
	public String currentTurnNumber=null;
	String player1Id1=null;
	String player2Id1=null;	
	String player3Id1=null;	
	public boolean hasBlankTile=false;
	public String gameSettings=null;
	public boolean isFinished=false;
	public String lastMoveText=null;
	public String dictionaryState=null;
	public String player1Extra=null;
	public String player2Extra=null;
	public String gameOverReason=null;
	/**
	 * Keyed by seat pid such as "1" or "2"; entries survive reset, so seats from an earlier
	 * payload stay until they are overwritten.
	 */
	public HashMap<String, PlayerInfo> playersById=new HashMap<String, PlayerInfo>();
	public String player1CurrentRack;
	public String player2CurrentRack;
	public String startTime="0";
	public String  lastUpdateTime="0";
	public String  gameDuration="0";
	/**
	 * Flattens the per-turn arrays into moveRecords, numbering turns from 1, and collects the last
	 * turn's tile pairs into lastMoveTiles. When jvalues is null, moveRecords ends up empty and
	 * lastMoveTiles keeps its old value.
	 */
	private void parseMoveRecords(JSONArray jvalues) {
		int turnIndex = 0;
		String letter="";
		String moveId="";
		try {
			moveRecords = new Vector<String>(8);
			if(jvalues!=null)
			{				
				StringBuilder sbMoveTiles = new StringBuilder();
				for (int i = 0; i < jvalues.length(); i++) {
					JSONArray x = jvalues.optJSONArray(i);					
					turnIndex++;
					// Each inner array is one turn, and each of its strings is a comma-separated
					// entry with at least four parts.
					for (int j = 0; j < x.length(); j++) {
						moveId=x.getString(j);
						String[] parts = moveId.split(",");
						// Example: entry "a,7,8,E" in the second turn becomes "E,7,8,2".
						letter = parts[3]+","+parts[1] + "," + parts[2] + "," + turnIndex;
						moveRecords.addElement(letter);
						
						// Only the final turn adds to lastMoveTiles, so it ends as "7,8,7,9" for a
						// last turn with entries "a,7,8,E" and "b,7,9,T".
						if (i == jvalues.length() - 1) {							
							if (sbMoveTiles.length() > 0)
								sbMoveTiles.append(",");
							sbMoveTiles.append(parts[1]);
							sbMoveTiles.append(",");							
							sbMoveTiles.append(parts[2]);						
						}							
					}
				}
				lastMoveTiles = sbMoveTiles.toString();
			}
			// Counts tile entries, not turns, so two turns of three tiles each give 6.
			movesPlayed = moveRecords.size();
		} catch (Exception ex) {
           MainActivity.logError(ex);
		}
	}

	/**
	 * The chat is unread when the last message came from someone other than the local player and
	 * its id differs from the id that markChatRead stored. Own messages, a missing lastGame and
	 * any exception all give false.
	 */
	public boolean hasUnreadChat()
	{
		boolean out=false;
		if(chatMessages==null || chatMessages.size()==0)
			return false;
		try
		{
			ChatMessage msg=chatMessages.lastElement();
			if(msg!=null )
			{
				Game g=activity.appStorage.getAccount().lastGame;
				if(g!=null )
				{
					// The local player's pid is looked up from the account's lastGame, so
					// requestGameFeed must have stored that game first.
					if(!msg.getSenderId().equalsIgnoreCase(g.getPidForUid(g.getMyGuid())))
					{
						String code="F"+gameId;
						if(activity.appStorage.getLabels().containsKey(code))
						{
							String value=(String) activity.appStorage.getLabels().get(code);
							if(msg.getId().equalsIgnoreCase(value))
							 return false;
						}
						return true;
					}
				}			
			}		
		}catch (Exception ex)
		{MainActivity.logError(ex);}
		return out;
	}
	/**
	 * Records the last message's id as read, but only when someone else sent it, so hasUnreadChat
	 * then returns false for it.
	 */
	public void markChatRead()
	{ 
		try 
		{
			 if (chatMessages.size() > 0) 
			 {
				 ChatMessage y = chatMessages.lastElement();			
				if(y!=null )
				{
				 Game gameData=activity.appStorage.getAccount().lastGame;
				 if(!y.getSenderId().equalsIgnoreCase(gameData.getPidForUid(gameData.getMyGuid())))
				 {				 
					String code="F"+gameId; 
					if(activity.appStorage.getLabels().containsKey(code)) activity.appStorage.getLabels().remove(code);					
					activity.appStorage.getLabels().put(code,y.getId());
				 }
				}
				
			 }
		 }catch (Exception ex)
	      { MainActivity.logError(ex);        
	      } 
	}
	/**
	 * Throws NumberFormatException if turnNumberText is not an integer; the default is "0".
	 */
	public int getTurnNumber()
	{
		int ret=Integer.parseInt(turnNumberText);
		return ret;
	}
	
	public String getDictionary() {
		return dictionary;
	}

	/**
	 * dictionary must be non-null. Any dictionary code other than FR, TWL or IT maps to "UK".
	 */
	public String getLanguageCode() {
		if (dictionary.equalsIgnoreCase("FR"))
			return "FR";
		else if (dictionary.equalsIgnoreCase("TWL"))
			return "US";
		else if (dictionary.equalsIgnoreCase("IT"))
			return "IT";
		else
			return "UK";
	}
	
	/**
	 * Matches the argument against the four seat ids, ignoring case, and returns that seat's tiles
	 * field, or null when no seat matches.
	 */
	public String getPlayerTiles(String playerName) {
		if (playerName.equalsIgnoreCase(player1Id))
			return player1Tiles;
		else if (playerName.equalsIgnoreCase(player2Id))
			return player2Tiles;
		else if (playerName.equalsIgnoreCase(player3Id))
			return player3Tiles;
		else if (playerName.equalsIgnoreCase(player4Id))
			return player4Tiles;
		return null;
	}

	/**
	 * dictionary must be non-null; every code other than FR and IT gives 89.
	 */
	public int getTileBagSize() {
		if (dictionary.equalsIgnoreCase("FR"))
			return 102;
		else if (dictionary.equalsIgnoreCase("IT"))
			return 120;
		else
			return 89;
	}

	/**
	 * Stores game as the account's lastGame, posts a gamefeed request for it and passes the reply
	 * to handleResponse with the analytics tracker as the listener. Nothing is sent when game or
	 * storage is null.
	 */
	public void requestGameFeed(Game game, boolean forceFirstPlayer, Class<?> navigationTarget) {
		// A missing account is replaced by a new GameListManager flagged as loading, so the
		// lastGame assignment below has somewhere to go.
		if(activity.appStorage!=null && activity.appStorage.getAccount()==null)
		{			
        	GameListManager accountinfo=new GameListManager(activity);
        	accountinfo.loading=true;
        	activity.appStorage.setAccount(accountinfo);
		}
		if(game==null || activity.appStorage==null || activity.appStorage.getAccount()==null) return;
		
		activity.appStorage.getAccount().lastGame=game;
		
		JSONObject payload = new JSONObject();
		JSONObject response;
		try {
			  payload.put("gid", game.gameId);		
			  // With forceFirstPlayer the request asks for seat 1's view instead of the local
			  // player's seat.
			  if(forceFirstPlayer)		  
				 payload.put("pid", "1");
			  else	  
				 payload.put("pid", game.getPidForUid(game.getMyGuid()));
			  payload.put("guid", GameSettings.guid);
			  payload.put("uuid",GameSettings.uuid);
			  payload.put("action", "gamefeed");
			  payload.put("uid",GameSettings.guid);
			  payload.put("showgameover", "1");
			  payload.put("channel", "wdsr");
			  payload.put("noboarddes", "1");
			  response = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/game?"),
						payload);
		} catch (Exception ex) {
			 MainActivity.logError(ex);
			 response = null;
		}
		// A failed request is still passed on so the listener gets its error callback.
		handleResponse(response, activity.appStorage.getAnalyticsTracker(), navigationTarget);
	}
	/**
	 * Returns the seat number "1" to "4" whose id equals winnerId, else "-1"; winnerId must be
	 * non-null.
	 */
	public String getWinnerSeat() {
		String out = "-1";
		if (winnerId.equalsIgnoreCase(player1Id))
			out = "1";
		else if (winnerId.equalsIgnoreCase(player2Id))
			out = "2";
		else if (winnerId.equalsIgnoreCase(player3Id))
			out = "3";
		else if (winnerId.equalsIgnoreCase(player4Id))
			out = "4";	
		return out;
	}
	public String spareQ=null;
	public String spareR=null;
	public String spareS=null;
	
	public String spareT=null;
	public String spareU=null;
	public String spareV=null;
	
    public String spareW=null;
    public String spareX=null;
    public boolean spareY=false;
	public String player3Score;
	// player3
	public String player3Id;
	public String player3Tiles;
	public String player3CurrentRack;
	
	// player4
	public String player4Id;
	public String player4Tiles;
	public String player4Score;
	public String player4Name;
	public String player4CurrentRack;
	public String player3Name;
	String player3Timeleft;
	String player4Timeleft;
	
	// Fields are '~'-separated; the first one holds the '|'-separated move records.
	public void parseGameString(String gamesString) {
		// reset runs first, so fields that this record does not carry start from their defaults.
		reset();
		// String.split drops trailing empty fields, so v can be shorter than the 20 fields
		// serialize writes; only the last two are read behind length checks.
		String[] v = gamesString.split("~");
		chatMessages=null;
		
	    String[] moveRec =  v[0].split("\\|"); 
	    // An empty move section is stored as the single record "empty", so moveRecords is never
	    // empty after parsing.
	    if(moveRec[0].equals(""))
	    {
	    	moveRec[0]="empty";
	    }
	    moveRecords=new Vector<String>();
	  	for(int i=0;i<moveRec.length;i++)
		{
		   moveRecords.addElement(moveRec[i]); 
		}		
		movesPlayed = moveRecords.size();
		gameId = null;
		// Indexes follow serialize's order: 4 dictionary, 5 status, 6 turn number, 7 tiles in bag,
		// and so on up to 19.
		dictionary = v[4];
		gameStatus = v[5];
		gameType=null;
		winnerId = null;
		tilesInBag = v[7];
		String[] p1 = v[1].split(",");
		player1Id = p1[0];
		player2Id = p1[1];
		// serialize writes a null id as the text "null", so it is turned back into null here.
		if(player2Id.equalsIgnoreCase("null")) player2Id=null;		
		player1Rack = null;
		player1Score2 = null;
		currentTurnId = v[14];
		player1Name = null;
		player2Name = null;
		String[] t = v[2].split(",");
		player1Tiles = t[0];
		player2Tiles = t[1];
		String[] timeleft = v[3].split(",");
		player1Timeleft = timeleft[0];
		player2Timeleft = timeleft[1];
		isMyTurn = v[8].equalsIgnoreCase("y");
		localCurrentRack = v[9];
		gameFlags = v[16];
		lastWordText = v[10];
		lastWordScore = v[15];
		lastWordOwner = v[11];
		turnScore = v[12];		
		currentTurnNumber=v[6];		
		player1Id1=null;
 		player2Id1=null;
 		player3Id1=null;
		hasBlankTile=v[13].equalsIgnoreCase("y");
		gameSettings=v[17];
		if(v.length>=19)
			lastMoveTiles=v[18];
		if(v.length>=20)
			turnNumberText=v[19];
		
	}
	/**
	 * Clears move, word, turn and chat fields only; player ids, names, scores and playersById are
	 * left untouched.
	 */
	public void reset()
	{
		
		this.chatMessages=null;
		moveRecords=null;
		gameFlags =null;		
		gameSettings=null;
		pendingTurn=null;
		lastMove=null;
		dictionary=null;
		lastMoveTiles=null;
		turnNumberText="0";
		lastWordText = null;
		lastWordScore="";
		turnScore=null;
		winnerId=null;
		if(chatLines!=null) chatLines.clear();
		chatLines=null;
		 currentTurnId=null;;	
	     gameType=null;;
		 
		 isMyTurn = false;		
		 lastWordOwner = "";
		 moveTiles=null;		 
		 if( chatMessages!=null)
				chatMessages.clear();

	}
	/**
	 * Writes the layout parseGameString reads: each move record followed by '|', then 19
	 * '~'-separated fields; a null field is written as "null".
	 */
	public String serialize() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; moveRecords != null && i < moveRecords.size(); i++) {
			builder.append(moveRecords.elementAt(i));
			builder.append("|");
		}
		builder.append("~").append(player1Id).append(",").append(player2Id)
				.append("~");
		builder.append(player1Tiles).append(",").append(player2Tiles).append(
				"~");
		builder.append(player1Timeleft).append(",")
				.append(player2Timeleft).append("~");
		builder.append(dictionary).append("~")
				.append(gameStatus).append("~");
		
		 builder.append(currentTurnNumber).append("~")
				.append(tilesInBag).append("~");
		
		builder.append((isMyTurn ? "y" : "n")).append("~");
		builder.append(localCurrentRack).append("~").append(
				lastWordText).append("~").append(lastWordOwner).append(
				"~").append(turnScore).append("~").append(
				hasBlankTile ? "y" : "n");
		builder.append("~").append(currentTurnId);
		builder.append("~").append(lastWordScore);
		builder.append("~").append(gameFlags);
		builder.append("~").append(gameSettings);
		builder.append("~").append(lastMoveTiles);
		builder.append("~").append(turnNumberText);

		return builder.toString();
	}
	public  void setTurnNumber(int value)
	{
		this.turnNumberText=""+value;
	}
	
	/**
	 * Always leaves chatMessages as a new vector, empty when the payload or its "chat" array is
	 * missing, and gives chatLines a new empty vector.
	 */
	public void parseChat(JSONObject payload) {
		
		
		chatMessages=new Vector <ChatMessage>();
		
		JSONArray chatList = null;
		if (payload != null) {
			chatList = payload.optJSONArray("chat");
	    }
		String sender="";
		String time="";
		String msg="";
		int index=0;
		String id="";
		chatLines=new Vector<String>();
		if (chatList != null) {		
			for (int i = 0; i < chatList.length(); i++) { 
				JSONObject y = chatList.optJSONObject(i);
				if (y != null) {					
					 sender = y.optString("sender");
					 time=y.optString("time");
					 time=MainActivity.formatUnixTime(time, "dd-MMM-yy HH:mm");
					 index=i+1;
					 msg=y.optString("msg");
					 // Message ids pack a 1-based index, formatted time, sender and text; the
					 // second entry from sender "2" saying "hi" becomes "2~!~<time>~!~2~!~hi".
					 id=Integer.toString(index)+ "~!~"+time+ "~!~"+sender+ "~!~" + msg;
					chatMessages.add(new ChatMessage (id));	
				}
			}
		}
	
	}
	/**
	 * Reads the "wdsr" object in order: players first, then turn, status, board words, move tiles,
	 * winner and chat. The winner and current turn are mapped to guids after the seat fields are
	 * filled. Any exception is logged, leaving the fields set so far in place.
	 */
	public void updateFromJson(JSONObject payload)
	{
		if (payload != null) {
			try {
			   JSONObject wdsr = payload.optJSONObject("wdsr");			
			   if (wdsr != null) {	
					 // The second argument keeps the previous value when the key is absent.
					 tilesInBag = wdsr.optString("tilesinbag",tilesInBag);
					 currentTurnId = wdsr.optString("current_turn");
					 if(wdsr.has("gid")) 
						 this.gameId=wdsr.optString("gid");
					 if(wdsr.has("dic")) 
						 dictionary=wdsr.optString("dic");
					 if(wdsr.has("starttime")) 
						 startTime=wdsr.optString("starttime");
					 if(wdsr.has("lastupdate")) 
						 lastUpdateTime=wdsr.optString("lastupdate");
					 if(wdsr.has("duration")) 
						 gameDuration=wdsr.optString("duration");
					 JSONArray players = wdsr.optJSONArray("players");
						if (players != null) {
							for (int i = 0; i < players.length(); i++) {
								JSONObject p = players.optJSONObject(i);
								String guid1=p.optString("guid", null);
								String pid = p.optString("pid");
								String score=p.optString("current_score");
								String status=p.optString("status");
								String timeleft=p.optString("timeleft");
								String currentrack=p.optString("currentrack");
								// An entry with a guid creates or replaces the seat's PlayerInfo.
								// An entry without one only updates score, time and rack of an
								// existing entry, so that seat must already be in playersById.
								if (guid1!=null ) {	
									String playerName = p.optString("name");
									String racklen = p.optString("racklen");
									String avataruri = p.optString("avtar");
									if(guid1.equalsIgnoreCase(GameSettings.guid))
									{
										localPlayerId=pid;
										localCurrentRack=currentrack;
									}	else
										opponentPlayerId=pid;
									// Set for every guid entry, so it holds the local pid when the
									// local player's entry came earlier in the array.
									this.lastPlayerId=localPlayerId;
									PlayerInfo pi=new	PlayerInfo(guid1,playerName,pid,score,racklen,status,timeleft,currentrack,avataruri);
									 playersById.put(pid, pi);
								 
								}else
								{
									 PlayerInfo pi1=playersById.get(pid);
									pi1.setScore(score);
									pi1.setTimeLeft(timeleft);
									pi1.setRack(currentrack);
								}
								
							}
							// Each key matches at most one branch, so the map's iteration order
							// does not change the result.
							for (String  key : playersById.keySet()) {
							    if(key.equalsIgnoreCase("1"))
							    {
							    	player1Name=playersById.get(key).getName();
							    	player1Score =Integer.toString( playersById.get(key).getAvatarIndex());
							    	player1Id=playersById.get(key).getGuid();
							    	player1Tiles=playersById.get(key).getScore();
							    	player1Timeleft=playersById.get(key).getRackLength();						    	
							    	player1CurrentRack=playersById.get(key).getRack();
							    	
							    }else if(key.equalsIgnoreCase("2"))
							    {
							    	player2Name=playersById.get(key).getName();
							    	player2Score =Integer.toString( playersById.get(key).getAvatarIndex());
							    	player2Id=playersById.get(key).getGuid();
							    	player2Tiles=playersById.get(key).getScore();
							    	player2Timeleft=playersById.get(key).getRackLength();							    	
							    	player2CurrentRack=playersById.get(key).getRack();
							    	
							    }else if(key.equalsIgnoreCase("3"))
							    {
							    	player3Name=playersById.get(key).getName();
							    	player3Score =Integer.toString( playersById.get(key).getAvatarIndex());
							    	player3Id=playersById.get(key).getGuid();
							    	player3Tiles=playersById.get(key).getScore();
							    	player3Timeleft=playersById.get(key).getRackLength();							    	
							    	player3CurrentRack=playersById.get(key).getRack();
							    	
							    }else if(key.equalsIgnoreCase("4"))
							    {
							    	player4Name=playersById.get(key).getName();
							    	player4Score =Integer.toString( playersById.get(key).getAvatarIndex());
							    	player4Id=playersById.get(key).getGuid();
							    	player4Tiles=playersById.get(key).getScore();
							    	player4Timeleft=playersById.get(key).getRackLength();							    	
							    	player4CurrentRack=playersById.get(key).getRack();
							    	
							    }
							    
							}
						}	
						// Compares the raw seat pid from current_turn before currentTurnId is
						// replaced by a guid further down.
						isMyTurn = currentTurnId.equalsIgnoreCase(this.localPlayerId);
					gameType=wdsr.optString("gametype","");					
					gameStatus = wdsr.optString("game_status",gameStatus);
					// Any status other than "f", ignoring case, marks the game as not finished.
					if(gameStatus.equalsIgnoreCase("f")) isFinished=true;
					else isFinished=false;
					 JSONObject boarddata = wdsr.optJSONObject("boarddata");
					 if(boarddata!=null)
					 {
						 JSONArray words=boarddata.optJSONArray("wordsplayed");
						 if (words != null) 
						 {
							for (int j = 0; j < words.length(); j++) 
							{							
								JSONArray word = words.optJSONArray(j);
								if (word != null) {
									int turnScore = 0;
                                    // Each word's entries are summed on their third part, so
                                    // entries "2,CAT,3,9" and "2,AT,2,5" give turnScore "5". The
                                    // first entry sets owner "2", text "CAT" and lastWordScore
                                    // "9", and a later word overwrites all of these.
                                    for (int i = 0; i < word.length(); i++) 
                                    {
                                    	String temp=word.optString(i);
                                        String parts1[]=temp.split(",");
                                     if(i==0)
                                     {
                                    	 this.lastWordText=parts1[1];                                 
                                         this.lastWordOwner=parts1[0];
                                         this.lastWordScore=parts1[3];
                                         // a swap's entry holds the swapped tiles: the count is kept, as the board's swap reply keeps it
                                         if(this.lastWordScore.equalsIgnoreCase("s")) this.lastWordText=Integer.toString(parts1[1].length());
                                    }
                                     turnScore=turnScore+ Integer.parseInt(parts1[2]);                                     
                                    }
                                    this.turnScore=""+turnScore;
								  }
							   }
						 }
					
						 
						 // Kept as the raw array so handleResponse can hand it to onListReceived;
						 // parseMoveRecords derives the text records from it.
						 moveTiles=boarddata.optJSONArray("movetiles");
						 
						 if(moveTiles!=null)
							 moveTileCount=moveTiles.length();
						 else
							 moveTileCount=0;
						 this.parseMoveRecords(moveTiles);
					  }
					 gameOverReason=wdsr.optString("gameover_reason");
					 // The last element of the winner array is taken as the winner seat.
					 JSONArray winner = wdsr.optJSONArray("winner");
					 if(winner!=null )
					 {
						 this.winnerId=winner.optString(winner.length()-1);
					 if(this.winnerId!=null && gameStatus.equalsIgnoreCase("f"))
					   {
						  // winnerTurnId keeps the seat number, while winnerId is mapped to that
						  // seat's guid; an unmatched seat leaves the number in winnerId.
						  this. winnerTurnId=this.winnerId;
						  this.  gameOverReason=wdsr.optString("gameover_reason");
						  if(this.winnerId.equalsIgnoreCase("1"))
						  {
							  this.winnerId=this.player1Id;						  
						  }	else if(this.winnerId.equalsIgnoreCase("2"))
						  {
							  this.winnerId=this.player2Id;						  
						  }	else if(this.winnerId.equalsIgnoreCase("3"))
						  {
							  this.winnerId=this.player3Id;						  
						  }	else if(this.winnerId.equalsIgnoreCase("4"))
						  {
							  this.winnerId=this.player4Id;						  
						  }
					   }
					 }
					 // These read the keys again with "" as the default, replacing the values set
					 // above.
					 this.gameId= wdsr.optString("gid");
					 this.dictionary= wdsr.optString("dic");
					 this.currentTurnNumber=wdsr.optString("current_turn");
					 this.tilesInBag=wdsr.optString("tilesinbag");
					 // currentTurnNumber keeps the seat, and currentTurnId becomes that seat's
					 // guid; a value outside 1 to 4 leaves currentTurnId as the raw current_turn.
					 if(this.currentTurnNumber.equals("1"))
					 {
						currentTurnId=this.player1Id;
					 }else if(this.currentTurnNumber.equals("2"))
					 {
						currentTurnId=this.player2Id;
					 }else if(this.currentTurnNumber.equals("3"))
					 {
						currentTurnId=this.player3Id;
					 }else if(this.currentTurnNumber.equals("4"))
					 {
						currentTurnId=this.player4Id;
					 }
					 parseChat(wdsr);
					 
							
				}
			}catch (Exception ex)
		      { MainActivity.logError(ex);        
		      }	
			
			
		}
	}
	public GameSettings.DictionaryState dicObject=GameSettings.DictionaryState.DIC_NULL;
	public String player3Extra=null;
	public String winnerTurnId;
	public int passCount=0;
	public boolean analysisAvailable=false;
	public int movesPlayed=0;
	public String resignedPlayer=null;
	public String player1PassMove=null;
	public String player2PassMove=null;


	/**
	 * Display name of the player whose guid is uid, or "" when no stored player matches.
	 */
	public String getLabel(String uid) {
		for (PlayerInfo pi : playersById.values())
			if (pi.getGuid().equalsIgnoreCase(uid))
				return pi.getName();
		return "";
	}
	/**
	 * A "success" reply is routed by its action name to state updates and one or more listener
	 * callbacks. A "failure" reply, a null reply and any exception each reach onResult with false.
	 * A null listener means state is still updated but nothing is notified.
	 */
	public void handleResponse(JSONObject response,LiveListener listener,Class<?> navigationTarget) {
			try {
				 if(response!=null)
				  {
						if (response.optString("check").equalsIgnoreCase("success")) {
							String command = response.optString("action");
							JSONObject payload = response.optJSONObject("data");
				            if(command.equalsIgnoreCase(LiveCommand.LOGIN.getCommand()))
							{						
				            	if(payload!=null)
								if(listener!=null)
								{
								 listener.onCancel();
								}
							}else if (command.equalsIgnoreCase(LiveCommand.START_NEW_GAME.getCommand())
									|| command.equalsIgnoreCase(LiveCommand.GAMEFEED.getCommand())) {	
								     // A new game or full feed resets first, so values missing
								     // from the payload do not carry over from the previous game.
								     reset();
							         updateFromJson(payload);
								if(listener!=null)
									 listener.onNavigate(false,navigationTarget);
				            }else if (command.equalsIgnoreCase(LiveCommand.MOVE.getCommand())
									|| command.equalsIgnoreCase(LiveCommand.PASS.getCommand())
									|| command.equalsIgnoreCase(LiveCommand.SWAP.getCommand())) {	
				            	// Moves, passes and swaps update without reset, so fields not in
				            	// the payload keep their earlier values.
				            	updateFromJson(payload);
								if(listener!=null)
									{
									 // When the local player made the last word, the rack of the
									 // local seat in the live game's player map is passed to
									 // onError before the list is refreshed.
									 if(lastWordOwner.equalsIgnoreCase(this.localPlayerId))
										 {
										   PlayerInfo pi=activity.appStorage.getLiveGame().players.get(this.localPlayerId);
										   String msgText=pi.getRack();
										   listener.onError(msgText);
										  
										 }									  
									 listener.onReset();
								    listener.onListReceived(moveTiles);
									if(gameStatus.equalsIgnoreCase("F"))
									{
										// When the local player wins by a live timeout
										// resignation, the opponent's time left is set to "0".
										if(gameOverReason.equalsIgnoreCase(GameOverReason.LIVETIMEOUTRESIGN.name())) 
										{
											if(this.winnerTurnId!=null && this.winnerTurnId.equalsIgnoreCase(this.localPlayerId))
											{
												activity.appStorage.getLiveGame().players.get(this.opponentPlayerId).setTimeLeft("0");
												
											}
										}
									 listener.onPause();
										
									}
									}
				            }else if (command.equalsIgnoreCase(LiveCommand.RESIGN.getCommand())) 
				            {
				            	updateFromJson(payload);
								if(listener!=null)
										listener.onPause();							
					    	 }else if (command.equalsIgnoreCase(LiveCommand.DELETE_GAME.getCommand())) 
					    	{							
								// Only the local status is set; no payload is read for a deletion.
								gameStatus="F";								
								if(listener!=null)
										listener.onPause();		
						    }else if (command.equalsIgnoreCase(LiveCommand.CHAT.getCommand())) 
						    {
				            		parseChat(payload);
									if(listener!=null)
									listener.onStop();
				            }else if (command.equalsIgnoreCase(LiveCommand.HOST_GAME.getCommand())) 
				            {
				            		if(listener!=null)
									listener.onStart();
					        }else if (command.equalsIgnoreCase(LiveCommand.GET_HOSTED_GAME.getCommand())
												|| command.equalsIgnoreCase(LiveCommand.ADD_HOSTED_GAME.getCommand())) {
							if (listener!=null)
									listener.onBoard(payload.optJSONArray("hostedgames"));
				     }	else if (command.equalsIgnoreCase(LiveCommand.JOIN_HOST_GAME.getCommand())) 			    	
				     {
				    	reset();
				    	updateFromJson(payload);
						if(listener!=null)
						 listener.onClose();	
				      }else if (command.equalsIgnoreCase(LiveCommand.DELETE_HOST_GAME.getCommand())) 		    	
				     {
				    	if(listener!=null)
						 listener.onMessage(payload.optString("gameid"));	
				     }
				  }	else if (response.optString("check").equalsIgnoreCase("failure"))
				  {
					  // msg defaults to null, so onResult gets null when the server sends no
					  // message text.
					  String extCode = response.optString("extcode");
					  String msg = response.optString("msg", null);
					  if(listener!=null)
						  listener.onResult(msg, extCode, false);
				  }
				}else if(listener!=null)
				{
					listener.onResult(null,null,false);
				}						
			  
			 }catch (Exception ex) 
			 {
				 // The listener gets the same null failure callback as a missing reply, and the
				 // stack trace is printed instead of logged.
				 if(listener!=null)
				 listener.onResult(null,null,false);
		        ex.printStackTrace();
			 }
	}
	
}
