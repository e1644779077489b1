/*
 * Records what a game event led to. The invite, accept, load and decline callbacks set their flags
 * and the game id or message. Accept and load also parse the server's game JSON into a Game.
 * parseGame reshapes the "games" object into the JSON layout Game's constructor takes, including
 * the player list, turn player and last move. Flags are only ever set to true here, and callers
 * read the public fields directly.
 */
package app.model;

import com.garnera.dranenix.MainActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameLoader {

    public boolean isInvite = false;
    public boolean isAccepted = false;
    public boolean isDeclined = false;
    public boolean isLoaded = false;
    public Game game = null;
    public String gameId = null;
    public boolean isEnded = false;
    public String message = null;

    /**
     * Builds gobj from the "games" fields, turns each "players" entry into uid and name, and looks
     * up each player's score by pid. Any missing object or short split throws, which is caught and
     * logged, and game keeps its earlier value.
     */
    private void parseGame(String gObj) {

        try {

            JSONObject jobj= new JSONObject(gObj);
            JSONObject jobj2= jobj.optJSONObject("games");
            JSONObject gobj = new JSONObject();
            gobj.put("gid", jobj2.optString("gameid"));
            gobj.put("dic", jobj2.optString("dic"));
            gobj.put("lastupdate", jobj2.optString("lastupdate"));
            gobj.put("gametype", jobj2.optString("gametype"));
            gobj.put("tilesinbag", jobj2.optString("tilesinbag"));
            gobj.put("canforcewin", jobj2.optString("canforcewin"));
            gobj.put("active", jobj2.optString("active"));
            gobj.put("showmsg", jobj2.optString("showmsg"));
            gobj.put("playerscount", jobj2.optString("playerscount"));

            JSONObject score = jobj2.optJSONObject("score");

            JSONArray players = new JSONArray();
            HashMap<String, JSONObject> playerUids = new HashMap<String, JSONObject>();
            JSONObject players2 = jobj2.optJSONObject("players");
            Iterator<String> keys = players2.keys();
            Vector<JSONObject> plobjs = new Vector<JSONObject>();
            while (keys.hasNext()) {
                JSONObject jplay = new JSONObject();
                String pid = keys.next();
                String playInfo = players2.optString(pid);
                // Each player value is split on commas, for example "u7,Ann" gives uid "u7" at
                // index 0 and name "Ann" at index 1.
                String playArr[] = playInfo.split(",");
                jplay.put("pid", pid);
                jplay.put("name", playArr[1]);
                // Keyed by uid so the turn player's uid can be mapped back to a pid below.
                playerUids.put(playArr[0], jplay);
                JSONObject playsObj = new JSONObject();
                playsObj.put("uid", playArr[0]);
                playsObj.put("pid", pid);
                playsObj.put("score", score.optString(pid));
                players.put(playsObj);

                JSONObject plobj = new JSONObject();
                plobj.put("guid", playArr[0]);
                plobj.put("name", playArr[1]);
                plobj.put("avtar", "-1");
                plobjs.addElement(plobj);
            }
            gobj.put("players", players);
            JSONObject jplay = playerUids.get(jobj2.optString("turnuid"));
            gobj.put("turnpid", jplay.optString("pid"));
            String lastMove[] = jobj2.optString("lastmove").split(",");
            jplay = playerUids.get(jobj2.optString("turnuid"));
            // Reorders the last move to start with the turn player's pid and swap the second and
            // third parts: with pid "p1" and lastmove "x,y,z" the result is "p1,x,z,y". Fewer than
            // three parts throws and is caught.
            String lMoves = jplay.optString("pid") + "," + lastMove[0] + "," + lastMove[2] + "," + lastMove[1];
            gobj.put("lastmove", lMoves);

            // getString throws when "useruid" is missing, leaving game unchanged.
            Game g = new Game(gobj, jobj.getString("useruid"), false, plobjs, true);
            game = g;

        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }

    public void onGameAccepted(String gId, String status, String gObj) {
        isAccepted = true;
        gameId = gId;
        // Status "E" in either case marks the game ended before the JSON is parsed.
        isEnded = status.equalsIgnoreCase("E");
        parseGame(gObj);
    }

    public void onInvited(String gId) {
        isInvite = true;
        gameId = gId;
    }

    public void onGameLoaded(String gId, String status, String gObj) {
        isLoaded = true;
        gameId = gId;
        isEnded = status.equalsIgnoreCase("E");
        parseGame(gObj);
    }

    public void onDeclined(String msg) {
        isDeclined = true;
        message = msg;
    }
}
