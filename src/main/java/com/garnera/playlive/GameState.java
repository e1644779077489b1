/*
 * Holds the client-side state of one live word game and applies the server's JSON replies to it.
 * handleResponse is the entry point: it branches on "check" and "action", calls reset,
 * updateFromJson or addChatMessage as the action needs, and then calls the matching LiveListener
 * callback. updateFromJson merges the sender block, game duration and the "wdsr" block (players,
 * turn, board, status, winner, chat) into the public fields. Other code reads those fields
 * directly. reset clears only the per-game turn, board, chat and handshake fields. recentTokens is
 * static, so its contents, and reset's clearing of it, are shared by every instance.
 */
package com.garnera.playlive;

import app.callback.ChatMessage;
import app.callback.LiveListener;
import app.callback.PlayerInfo;
import app.codec2.GameSettings;

import com.garnera.dranenix.MainActivity;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameState {

    /**
     * Only LIVETIMEOUTRESIGN is used in the code shown; its name() is compared with the server's
     * "gameover_reason".
     */
    public enum GameOverReason { NORMAL, RESIGN, LIVETIMEOUTRESIGN, OPPONENT_DISCONNECT, MAX3PASS, CONTINUOUSPASS }

    private MainActivity activity = null;
    /**
     * Static, so every GameState shares one list, and reset on any instance clears it.
     */
    public static Vector<String> recentTokens = new Vector<String>();
    public Vector<ChatMessage> chatMessages = new Vector<ChatMessage>();
    public boolean hasUnreadChat = false;
    /**
     * Counts only messages from other players that were added with updateCount set; reset zeroes
     * it.
     */
    public int unreadCount = 0;
    /**
     * Grows with each parsed move-tile array and is emptied only by reset.
     */
    public Vector<String> moveTiles = new Vector<String>();
    public JSONArray moveTileArray = null;
    public JSONArray historyArray = null;
    public String gameId = null, dictionary = null;
    /**
     * Kept as strings as they arrive; each is replaced only when its key is present.
     */
    public String startTime = "0", lastUpdate = "0", liveDuration = "0", liveIncrement = "0";
    public String gameStatus = "", gameType = null, winner = null;
    public String tilesInBag = "0";
    /**
     * Set while parsing players by comparing each guid with GameSettings.guid; reset leaves both
     * in place.
     */
    public String myPlayerId = null, opponentPid = null;
    public String lastMoveId = "0";
    public int waitTime = 0;
    public String secret = null, senderGuid = null, senderAvatar = null, senderName = null, gameDuration = null;
    public String currentTurn = null;
    public boolean myTurn = false, active = true;
    public String lastWordPosition = "", lastWordDirection = "", lastWordPlayerId = "", wordsPlayedScore = "0";
    public String moveTilesCsv = null;
    public GameSettings.DictionaryState dictionaryType = GameSettings.DictionaryState.DIC_NULL;
    public String lastAction = null, gameOverReason = null;
    /**
     * Keyed by pid. A full entry replaces the stored one, and reset does not clear the map.
     */
    public HashMap<String, PlayerInfo> players = new HashMap<String, PlayerInfo>();

    public GameState(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * word is an array of arrays of comma-separated strings with at least four fields each. Every
     * tile is appended to moveTiles as fields 3,1,2, while the CSV is built only from the last
     * inner array using fields 1,2. Example: last array ["a,7,8,b","a,7,9,b"] adds "b,7,8" and
     * "b,7,9" and gives "7,8,7,9". If a tile has too few fields, the error is logged, entries
     * already appended stay, and moveTilesCsv keeps its old value.
     */
    private void parseMoveTiles(JSONArray word) {
        if (word != null) {
            try {
                StringBuilder moveTiles2Csv = new StringBuilder();
                for (int j = 0; j < word.length(); j++) {
                    JSONArray wordArray = word.getJSONArray(j);
                    for (int k = 0; k < wordArray.length(); k++) {
                        String tile = wordArray.getString(k);
                        String[] array = tile.split(",");
                        String tilePosition = array[3] + "," + array[1] +  "," + array[2];
                        // Only the last move's tiles go into the CSV
                        if (j == (word.length() - 1)) {
                            if (moveTiles2Csv.length() > 0) {
                                moveTiles2Csv.append(",");
                            }
                            moveTiles2Csv.append(array[1]).append(",").append(array[2]);
                        }
                        moveTiles.addElement(tilePosition);
                    }
                }
                moveTilesCsv = moveTiles2Csv.toString();
            } catch (Exception e) {
                MainActivity.logError(e);
            }
        }
    }

    /**
     * Case-insensitive mapping: "fr" gives "FR", "TWL" gives "US", "IT" gives "IT", and every
     * other code gives "UK".
     */
    public String getLanguageCode() {
        if (dictionary.equalsIgnoreCase("FR")) {
            return "FR";
        } else if (dictionary.equalsIgnoreCase("TWL")) {
            return "US";
        } else if (dictionary.equalsIgnoreCase("IT")) {
            return "IT";
        }
        return "UK";
    }

    /**
     * A null object is ignored, and missing keys become empty strings. With updateCount set, only
     * messages whose sender differs from myPlayerId raise the unread count.
     */
    public void addChatMessage(final JSONObject jsonObject, boolean updateCount) {
        if (jsonObject != null) {
            String sender = jsonObject.optString("sender");
            String time = jsonObject.optString("time");
            String msg = jsonObject.optString("msg");
            chatMessages.add(new ChatMessage(sender, time, msg));
            if (updateCount) {
                if (!sender.equalsIgnoreCase(myPlayerId)) {
                    ++unreadCount;
                    hasUnreadChat = true;
                }
            }
        }
    }

    /**
     * Merges one data object into the fields. Most values keep their old contents when their key
     * is absent, but currentTurn and gameOverReason fall back to "", and gameType to "", on every
     * call that has a "wdsr" block. An exception is logged and stops the rest of the merge,
     * leaving earlier fields already updated.
     */
    public void updateFromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                // Falls back to 0 on each call; handleResponse uses a positive value to choose
                // onFinish over onNavigate.
                waitTime = jsonObject.optInt("wait", 0);
                secret = jsonObject.optString("secret", null);
                JSONObject senderJs = jsonObject.optJSONObject("sender");
                if (senderJs != null) {
                    senderGuid = senderJs.optString("guid");
                    senderName = senderJs.optString("name");
                    senderAvatar = senderJs.optString("avtar");
                }

                JSONObject gameObj = jsonObject.optJSONObject("livegame");
                if (gameObj != null) {
                    gameDuration = gameObj.optString("duration");
                }
                JSONObject wdsrObj = jsonObject.optJSONObject("wdsr");
                if (wdsrObj != null) {
                    tilesInBag = wdsrObj.optString("tilesinbag", tilesInBag);
                    currentTurn = wdsrObj.optString("current_turn");
                    if (wdsrObj.has("gid")) {
                        gameId = wdsrObj.optString("gid");
                    }
                    if (wdsrObj.has("dic")) {
                        dictionary = wdsrObj.optString("dic");
                    }
                    if (wdsrObj.has("starttime")) {
                        startTime = wdsrObj.optString("starttime");
                    }
                    if (wdsrObj.has("lastupdate")) {
                        lastUpdate = wdsrObj.optString("lastupdate");
                    }
                    JSONObject liveGame = wdsrObj.optJSONObject("livegame");
                    if (liveGame != null) {
                        if (liveGame.has("duration")) {
                            liveDuration = liveGame.optString("duration");
                        }
                        if (liveGame.has("increament")) {
                            liveIncrement = liveGame.optString("increament");
                        }
                    }
                    lastMoveId = wdsrObj.optString("lastmoveid", lastMoveId);
                    JSONArray playersJsonArray = wdsrObj.optJSONArray("players");
                    if (playersJsonArray != null) {
                        for (int i = 0; i < playersJsonArray.length(); i++) {
                            JSONObject element = playersJsonArray.optJSONObject(i);
                            // A null default here, instead of "", lets a missing guid send the
                            // entry down the update-only branch.
                            String guid = element.optString("guid", null);
                            String pid = element.optString("pid");
                            String current_score = element.optString("current_score");
                            String status = element.optString("status");
                            String timeLeft = element.optString("timeleft");
                            String currentRack = element.optString("currentrack");

                            // Entries without a guid only update an already known player
                            if (guid != null) {
                                String name = element.optString("name");
                                String rackLength = element.optString("racklen");
                                String avatar = element.optString("avtar");
                                if (guid.equalsIgnoreCase(GameSettings.guid)) {
                                    myPlayerId = pid;
                                } else {
                                    opponentPid = pid;
                                }
                                // Passes the rack length and avatar taken only from full entries.
                                players.put(pid, new PlayerInfo(guid, name, pid, current_score, rackLength, status, timeLeft, currentRack, avatar));
                            } else {
                                players.get(pid).setScore(current_score);
                                players.get(pid).setTimeLeft(timeLeft);
                                players.get(pid).setRack(currentRack);
                            }
                        }
                    }
                    // Computed after the players loop so it uses the myPlayerId taken from this
                    // same message.
                    myTurn = currentTurn.equalsIgnoreCase(myPlayerId);
                    gameType = "";
                    if (wdsrObj.has("gametype")) {
                        gameType = wdsrObj.optString("gametype");
                    }
                    JSONObject boardData = wdsrObj.optJSONObject("boarddata");
                    if (boardData != null) {
                        JSONArray wordsPlayed = boardData.optJSONArray("wordsplayed");
                        if (wordsPlayed != null) {
                            // Reads only the last word set. The first string gives the player id
                            // (field 0), position (1) and direction (3), and field 2 of every
                            // string is summed. Example: ["p,x,10,d","p,y,5,d"] sets position "x",
                            // player "p", direction "d" and score "15". A non-numeric field 2
                            // throws and ends the merge through the outer catch.
                            JSONArray lastWordPlayed = wordsPlayed.optJSONArray(wordsPlayed.length() - 1);
                            if (lastWordPlayed != null) {
                                int wordScore = 0;
                                for (int i = 0; i < lastWordPlayed.length(); i++) {
                                    String str = lastWordPlayed.optString(i);
                                    String[] item = str.split(",");
                                    if (i == 0) {
                                        lastWordPosition = item[1];
                                        lastWordPlayerId = item[0];
                                        lastWordDirection = item[3];
                                    }
                                    wordScore += Integer.parseInt(item[2]);
                                }
                                wordsPlayedScore = "" + wordScore;
                            }
                        }
                        // Set to null when boarddata lacks "movetiles"; parseMoveTiles then does
                        // nothing.
                        moveTileArray = boardData.optJSONArray("movetiles");
                        parseMoveTiles(moveTileArray);
                    }
                    // handleResponse treats "F" as the end state that triggers onPause.
                    gameStatus = wdsrObj.optString("game_status", gameStatus);
                    gameOverReason = wdsrObj.optString("gameover_reason");
                    JSONArray winnerArray = wdsrObj.optJSONArray("winner");
                    // Only the first entry of the winner array is kept.
                    if (winnerArray != null && winnerArray.length() > 0) {
                        winner = winnerArray.getString(0);
                    }
                    JSONArray chatArray = wdsrObj.optJSONArray("chat");
                    if (chatArray != null) {
                        for (int i = 0; i < chatArray.length(); i++) {
                            // Only the last chat entry counts toward unread. Example: with three
                            // entries, at most one raises unreadCount.
                            if (i == (chatArray.length() - 1)) {
                                addChatMessage(chatArray.optJSONObject(i), true);
                            } else {
                                addChatMessage(chatArray.optJSONObject(i), false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                MainActivity.logError(e);
            }
        }
    }

    /**
     * A null reply gives onResult(null, null, true). A "check" of "success" branches on the
     * action, "failure" reports the error, and any other check value does nothing. Exceptions are
     * printed and not passed on to the listener.
     */
    public void handleResponse(final JSONObject jsonObject, LiveListener listener) {
        try {
            if (jsonObject != null) {
                String action = jsonObject.optString("action");
                if (jsonObject.optString("check").equalsIgnoreCase("success")) {
                    JSONObject dataObj = jsonObject.optJSONObject("data");
                    // onCancel is called only when the login reply carries a data object.
                    if (action.equalsIgnoreCase(LiveSocketClient.LiveCommand.LOGIN.getCommand())) {
                        if (dataObj != null && listener != null) {
                            listener.onCancel();
                        }
                    } else if (action.equalsIgnoreCase(LiveSocketClient.LiveCommand.START_NEW_GAME.getCommand())
                            || action.equalsIgnoreCase(LiveSocketClient.LiveCommand.GAMEFEED.getCommand())
                            || action.equalsIgnoreCase(LiveSocketClient.LiveCommand.ACCEPT_REMATCH.getCommand())) {
                        // New-game, feed and rematch replies replace the game state, so the
                        // per-game fields are cleared before merging.
                        reset();
                        updateFromJson(dataObj);
                        if (listener != null) {
                            if (waitTime > 0) {
                                listener.onFinish();
                            } else {
                                listener.onNavigate(true, null);
                            }
                        }
                    } else if (action.equalsIgnoreCase(LiveSocketClient.LiveCommand.MOVE.getCommand())
                            || action.equalsIgnoreCase(LiveSocketClient.LiveCommand.PASS.getCommand())
                            || action.equalsIgnoreCase(LiveSocketClient.LiveCommand.SWAP.getCommand())) {
                        updateFromJson(dataObj);
                        if (listener != null) {
                            // When the last word came from this player, their current rack is
                            // passed to onError before the board callbacks.
                            if (lastWordPlayerId.equalsIgnoreCase(myPlayerId)) {
                                listener.onError(players.get(myPlayerId).getRack());
                            }
                            listener.onReset();
                            listener.onListReceived(moveTileArray);
                            if (gameStatus.equalsIgnoreCase("F")) {
                                // When this player wins by the opponent's timeout resignation, the
                                // opponent's time left is forced to "0" before onPause.
                                if (gameOverReason.equalsIgnoreCase(GameOverReason.LIVETIMEOUTRESIGN.name())) {
                                    if (winner != null && winner.equalsIgnoreCase(myPlayerId)) {
                                        players.get(opponentPid).setTimeLeft("0");
                                    }
                                }
                                listener.onPause();
                            }
                        }
                    } else if (action.equalsIgnoreCase(LiveSocketClient.LiveCommand.CANCEL_MATCH.getCommand())) {
                        if (listener != null) {
                            listener.onRetry();
                        }
                    } else if (action.equalsIgnoreCase(LiveSocketClient.LiveCommand.RESIGN.getCommand())) {
                        updateFromJson(dataObj);
                        if (listener != null) {
                            listener.onPause();
                        }
                    } else if (action.equalsIgnoreCase(LiveSocketClient.LiveCommand.DELETE_GAME.getCommand())) {
                        // No data is merged; only the local status is set so readers see the game
                        // as ended.
                        gameStatus = "F";
                        if (listener != null) {
                            listener.onPause();
                        }
                    } else if (action.equalsIgnoreCase(LiveSocketClient.LiveCommand.CHAT.getCommand())) {
                        // Chat pushes count toward unread because updateCount is true.
                        addChatMessage(dataObj, true);
                        if (listener != null) {
                            listener.onStop();
                        }
                    } else if (action.equalsIgnoreCase(LiveSocketClient.LiveCommand.HOST_GAME.getCommand())) {
                        if (listener != null) {
                            listener.onStart();
                        }
                    } else if (action.equalsIgnoreCase(LiveSocketClient.LiveCommand.GET_HOSTED_GAME.getCommand())
                            || action.equalsIgnoreCase(LiveSocketClient.LiveCommand.ADD_HOSTED_GAME.getCommand())) {
                        if (listener != null) {
                            listener.onBoard(dataObj.optJSONArray("hostedgames"));
                        }
                    } else if (action.equalsIgnoreCase(LiveSocketClient.LiveCommand.JOIN_HOST_GAME.getCommand())) {
                        reset();
                        updateFromJson(dataObj);
                        if (listener != null) {
                            listener.onClose();
                        }
                    } else if (action.equalsIgnoreCase(LiveSocketClient.LiveCommand.DELETE_HOST_GAME.getCommand())) {
                        if (listener != null) {
                            listener.onMessage(dataObj.optString("gameid"));
                        }
                    } else if (action.equalsIgnoreCase(LiveSocketClient.LiveCommand.GET_STATS.getCommand())) {
                        if (listener != null) {
                            // Read from the top-level object as an array, because dataObj is
                            // fetched with optJSONObject and is null when "data" is an array.
                            listener.onHistory(jsonObject.optJSONArray("data"));
                        }
                    } else if (action.equalsIgnoreCase(LiveSocketClient.LiveCommand.GET_TOP_BINGO.getCommand())) {
                        if (listener != null) {
                            listener.onRanking(jsonObject.optJSONArray("data"));
                        }
                    } else if (action.equalsIgnoreCase(LiveSocketClient.LiveCommand.GET_H2H_STATS.getCommand())) {
                        if (listener != null) {
                            listener.onDataReceived(jsonObject.optJSONObject("data"));
                        }
                    }
                } else if (jsonObject.optString("check").equalsIgnoreCase("failure")) {
                    // Failures for action "term" are dropped without any callback.
                    if (action.equalsIgnoreCase("term")) {
                        return;
                    }
                    String extCode = jsonObject.optString("extcode");
                    String msg = jsonObject.optString("msg", null);

                    // A head-to-head failure reports a null object through the same callback that
                    // success uses, instead of onResult.
                    if (action.equalsIgnoreCase(LiveSocketClient.LiveCommand.GET_H2H_STATS.getCommand())) {
                        if (listener != null) {
                            listener.onDataReceived(null);
                        }
                    } else if (listener != null) {
                        listener.onResult(msg, extCode, true);
                    }
                }
            } else if (listener != null) {
                listener.onResult(null, null, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears turn, board, chat, wait and sender fields. players, gameId, dictionary, times,
     * tilesInBag, gameStatus, winner, gameOverReason and both player ids keep their values until
     * later data replaces them.
     */
    public void reset() {
        currentTurn = null;
        gameType = null;
        myTurn = false;
        active = true;
        lastWordPosition = "";
        lastWordDirection = "";
        lastWordPlayerId = "";
        wordsPlayedScore = "0";
        lastMoveId = "0";
        moveTileArray = null;
        moveTiles.clear();
        moveTilesCsv = null;
        chatMessages.clear();
        hasUnreadChat = false;
        unreadCount=0;
        // Clears the static list, which affects every GameState instance.
        recentTokens.clear();
        secret = null;
        waitTime = 0;
        senderGuid = null;
        senderAvatar = null;
        senderName = null;
        gameDuration = null;
    }
}
