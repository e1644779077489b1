/*
 * Background service that polls every 30 minutes and counts games where it is the user's turn and
 * a new move has arrived since the last saved one. Each timer tick rereads the service state from
 * user settings to decide whether to check on this poll. checkPendingMoves loads the last known
 * moves from the database, logs in unless an account association, merge or conflict flag is set,
 * and lets parseGames fill currentMoves and pendingCount. When at least one move is new, it plays
 * the default notification sound, posts the running total, saves the count and moves, and clears
 * both maps. These steps share state through fields, so they must run in this order.
 */
package com.garnera.dranenix;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.facebook.AccessToken;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import app.codec2.GameSettings;
import app.codec2.GameSettings.PreferenceKey;
import app.data.ServiceDatabaseHelper;
import app.net.HttpClient;

public class NotifyService extends Service {

    private Timer timer = new Timer();
    private HashMap<String, String> previousMoves = null; //stores the last known move of each game
    /**
     * Filled by parseGames during one check and written to the database by saveMoves.
     */
    private HashMap<String, String> currentMoves = null;

    private String cachedGameId = null;
    private String cachedGameType = null;
    private String fbUserId = null;
    private String googleUserId = null;
    private String fbSessionKey = null;
    private String googleSessionKey = null;
    private String gameId = null;
    private String turnUid = null;
    private String lastMove = null;
    private String moveText = null;
    private String gameType = null;
    /**
     * Reset to 0 at the start of each check and raised by parseGames once for each new move.
     */
    private int pendingCount = 0;

    private int serviceState = 0; //0 = polling off; 1 = check on every poll, 2 = on three of every four polls, 3 = on every fourth poll
    private int unusedCount = 0;
    private int retryCount = 0;
    /**
     * With state 2 the counter runs 1 (skip), then 2 (check, reset to 0), so a check runs on every
     * second poll. With state 3 it runs 1, 2, 3, then 4 (check, reset).
     */
    private int pollCounter = 0; //polls since the last check


    /**
     * Assigned on each timer tick before checkPendingMoves reads the sound flag from it.
     */
    private SharedPreferences userSettings = null;
    private NotificationManager notificationManager = null;
    /**
     * Used as the notification tag, together with id 0.
     */
    String tickerText;
    String notificationText;
    private Notification notification = null;
    private PendingIntent pendingIntent = null;
    private Uri soundUri = null;
    private Ringtone ringtone = null;

    private JSONObject loginRequest = null;
    private String loginUrl = null;
    private JSONObject loginResponse = null;
    private String gameKey = null;
    private String googleTokenString = null;
    private String[] googleTokenParts;
    private SharedPreferences globalSettings = null;

    private ServiceDatabaseHelper database = null;
    private Cursor cursor = null;
    private String unusedText = null;
    private boolean soundsEnabled = false;
    /**
     * Running total read from row id 1 of move_count_info.
     */
    private int storedCount = 0;
    private ContentValues contentValues = null; //for database insert or update

    /**
     * The service cannot be bound and is only used as a started service.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        previousMoves = new HashMap<String, String>();
        currentMoves = new HashMap<String, String>();
        database = new ServiceDatabaseHelper(NotifyService.this,true);

        //load account and settings from global file
        globalSettings = getSharedPreferences(PreferenceKey.GLOBAL_ID_SETTINGS_FILE.name(), MODE_PRIVATE);

        // The first tick runs 30 minutes after creation, not immediately.
        schedulePolling();

        tickerText = NotifyService.this.getString(R.string.NOTIFICATION_TICKER);
        notificationText = NotifyService.this.getString(R.string.NOTIFICATION_TEXT);
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops further ticks before the database is closed below.
        if (timer != null) {
            timer.cancel();
        }

        if (previousMoves != null) {
            previousMoves.clear();
            previousMoves = null;
        }

        if (currentMoves != null) {
            currentMoves.clear();
            currentMoves = null;
        }

        cachedGameId = null;
        cachedGameType = null;
        fbUserId = null;
        fbSessionKey = null;

        userSettings = null;

        if (database != null) {
            database.closeDatabase();
            database = null;
        }

        super.onDestroy();
    }

    /**
     * Clearing previousMoves makes the next check reload it from the database, which now holds the
     * moves saved in this check.
     */
    private void clearMoveMaps(){
        currentMoves.clear();
        previousMoves.clear();
    }

    /**
     * Builds the login request for whichever sign-ins are present. When both are present, platform
     * is fb and both signatures are sent; when neither is, a temp request with empty Facebook
     * fields is sent.
     */
    private void loginToServer() {
        try {

            loginRequest = new JSONObject();
            // The account manager's login sets these in memory only; a process started by the boot
            // receiver has them null, so the player stored in the global file is sent instead.
            loginRequest.put("uuid", GameSettings.uuid != null ? GameSettings.uuid : globalSettings.getString("uuid", null));
            loginRequest.put("guid", GameSettings.guid != null ? GameSettings.guid : globalSettings.getString("guid", null));

            if (isFacebookLoggedIn() && isGoogleLoggedIn()) {
                loginRequest.put("platform", "fb");
                loginRequest.put("fb_sig_user", fbUserId);
                loginRequest.put("fb_sig_session_key", fbSessionKey);

                loginRequest.put("google_sig_user", googleUserId);
                loginRequest.put("google_sig_session_key", googleSessionKey);

            } else if (isFacebookLoggedIn()) {
                loginRequest.put("platform", "fb");
                loginRequest.put("fb_sig_user", fbUserId);
                loginRequest.put("fb_sig_session_key", fbSessionKey);

            } else if (isGoogleLoggedIn()) {
                loginRequest.put("platform", "google");
                loginRequest.put("google_sig_user", googleUserId);
                loginRequest.put("google_sig_session_key", googleSessionKey);
            } else {
                loginRequest.put("platform", "temp");
                loginRequest.put("fb_sig_user", "");
                loginRequest.put("fb_sig_session_key", "");
            }

            loginUrl = GameSettings.serverUrl("https://server.example/dranenix/engine/mob_login_v11.php?ver=AND_4_0&");

            retryCount = 0;
            // Makes up to three attempts. After the first null response, ++retryCount gives 1,
            // which is less than 3, so it retries; after the third attempt, 3 is not less than 3,
            // so the loop stops.
            do {
                loginResponse = HttpClient.postJson(false,loginUrl, loginRequest);

            } while ((++retryCount) < 3 && loginResponse == null);

            if (loginResponse != null) {
                // isFB is false, so every game key built from this response starts with "F".
                parseGames(loginResponse, false);
            }
        } catch (Exception e) {
            MainActivity.logError(e);
        } finally {
            // Cleared in all cases so the request and response are not kept between polls.
            loginUrl = null;
            loginRequest = null;
            loginResponse = null;
        }

    }

    /**
     * Reads lastcount from row id 1 into storedCount.
     */
    private void loadMoveCount() {
        cursor = database.query("SELECT * FROM move_count_info where id=1");
        if (cursor != null) {
            cursor.moveToFirst();
            storedCount = cursor.getInt(cursor.getColumnIndex("lastcount"));
        }
        cursor.close();
        cursor = null;
    }

    /**
     * Refreshes the cached id and token from the current access token. When there is no token,
     * values cached earlier remain and still count as logged in.
     */
    private boolean isFacebookLoggedIn() {
        try {
            if (AccessToken.getCurrentAccessToken() != null) {
                fbUserId = AccessToken.getCurrentAccessToken().getUserId();
                fbSessionKey = AccessToken.getCurrentAccessToken().getToken();
            }

            if (fbUserId != null && fbSessionKey != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The stored token has the form "user|session". "a|b" gives user a and session b; "a|b|c" or a
     * token without a bar returns false.
     */
    private boolean isGoogleLoggedIn() {
        googleTokenString = globalSettings.getString(PreferenceKey.LEXPRO_SERVICE_GOOGLE_USER_TOKEN.name(), null);
        if (googleTokenString != null) {
            googleTokenParts = googleTokenString.split("\\|");
            if (googleTokenParts.length == 2) {
                googleUserId = googleTokenParts[0];
                googleSessionKey = googleTokenParts[1];
                return true;
            }
        }
        return false;
    }

    /**
     * Counts games of type "R" whose turnuid equals useruid and whose lastmove is not empty. The
     * key is the prefix plus the game id, and the move is the text before the first comma. For
     * example, if previousMoves maps "F12" to "W1" and lastmove is "W2,9", then W2 differs and
     * pendingCount rises. A game that is not in previousMoves counts as new too.
     */
    private void parseGames(JSONObject response, boolean isFB) {
        try {
            // A Failure check ends parsing with nothing counted.
            if (response.optString("check").equalsIgnoreCase("Failure")) {
                return;
            }
            // optInt returns 0 when count is missing, so that case is skipped.
            if (response.optInt("count") > 0) {
                String userUid = response.optString("useruid");
                JSONObject games = response;
                JSONArray gamesArray = games.getJSONArray("games");
                for (int i = 0; i < gamesArray.length(); i++) {
                    gameType = gamesArray.getJSONObject(i).getString("gametype").trim();
                    if (gameType.equalsIgnoreCase("R")) {
                        turnUid = gamesArray.getJSONObject(i).getString("turnuid").trim();
                        if (turnUid.equalsIgnoreCase(userUid)) {
                            lastMove = gamesArray.getJSONObject(i).getString("lastmove").trim();
                            if (!lastMove.equalsIgnoreCase("")) {
                                gameId = gamesArray.getJSONObject(i).getString("gameid").trim();
                                moveText = lastMove.split(",")[0];
                                gameKey = (isFB ? "E" : "F") + gameId;
                                if (previousMoves.containsKey(gameKey)) {
                                    if (!previousMoves.get(gameKey).equalsIgnoreCase(moveText)) {
                                        pendingCount++;
                                    }
                                }
                                else {
                                    pendingCount++;
                                }
                                currentMoves.put(gameKey, moveText);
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
     * Fills previousMoves from move_info. Its gameid column holds the prefixed keys written by
     * saveMoves.
     */
    private void loadMoves() {

        cursor = database.query("SELECT * FROM move_info");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                previousMoves.put(cursor.getString(cursor.getColumnIndex("gameid")), cursor.getString(cursor.getColumnIndex("move")));
            }
        }
        cursor.close();
        cursor = null;
    }


    private void checkPendingMoves() {

        try {
            // The map is empty on the first check and after every clearMoveMaps, so the stored
            // moves are reloaded at those times.
            if (previousMoves.size() == 0) {
                loadMoves();
            }

            pendingCount = 0;

            boolean pendingAssociation = globalSettings.getBoolean("pending_association", false);
            boolean accountsMerge = globalSettings.getBoolean("accounts_merge_condition", false);
            boolean accountsConflict = globalSettings.getBoolean("accounts_conflict_condition", false);


           // When any account flag is set, no login happens and pendingCount stays 0, so this
           // check does nothing.
           if( !pendingAssociation && !accountsMerge && !accountsConflict) {
               loginToServer();
           }
            if (pendingCount > 0) {

                loadMoveCount();


                soundsEnabled = userSettings.getBoolean(PreferenceKey.LEXPRO_FLG_NOTFY_SOUNDS.name(), true);

                if (soundsEnabled ) {
                   // The sound is played here directly, because the notification goes to the
                   // silent channel.
                   soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                   if (soundUri != null) {
                        ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
                        if (ringtone != null) {
                            ringtone.play();
                            ringtone = null;
                        }
                        soundUri = null;
                    }
                }

                // Posts the stored total plus the new moves; for example, 3 stored and 2 new gives
                // 5, and saveMoveCount writes the same 5.
                showNewMovesNotification(storedCount + pendingCount);
                saveMoveCount();
                saveMoves();
                // When no move is pending, neither map is saved or cleared, so currentMoves
                // carries this poll's entries into the next check.
                clearMoveMaps();
            }

        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }


    private void schedulePolling() {

                // Runs at a fixed rate on the timer's background thread, 30 minutes apart.
                timer.scheduleAtFixedRate(new TimerTask() {

                    @Override
                    public void run() {
                        try {

                            // Reread on every tick so that a change to the service state takes
                            // effect on the next poll.
                            userSettings = getSharedPreferences(PreferenceKey.USER_SETTINGS_FILE_NAME.name(), MODE_PRIVATE);
                            serviceState = userSettings.getInt(PreferenceKey.LEXPRO_SERVICE_INFO.name(), 0);

                            if (serviceState > 0) {
                                pollCounter++;

                                if (serviceState == 1 || ((pollCounter == 2 || pollCounter == 3 || pollCounter == 4) && serviceState == 2) || (pollCounter == 4 && serviceState == 3)) {
                                    checkPendingMoves();
                                    pollCounter = 0;
                                } else if (pollCounter == 4) {
                                    pollCounter = 0;
                                }


                            } else {
                                // Turning polling off resets the counter, so a later cycle starts
                                // from the beginning.
                                pollCounter = 0;
                            }
                        } catch (Exception e) {
                            MainActivity.logError(e);
                        }

                    }

                }, 1800000, 1800000);  // every 30 min
    }

    private void saveMoveCount() {
        contentValues = new ContentValues();
        // Stored as text, for example "5", in row id 1.
        contentValues.put("lastcount", storedCount +pendingCount + "" );
        database.update("move_count_info", contentValues, "id=1");
        contentValues = null;
    }

    @SuppressLint("NewApi")
    private void showNewMovesNotification(int moveCount) {

        // Opens the splash screen. Request code 0 and flag IMMUTABLE give one shared PendingIntent
        // for this notice.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), PendingIntent.FLAG_IMMUTABLE);

        // The push service's silent move-notice channel (the poll plays its own sound), created as it creates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Dranenix_Notification_Channel_Mute", "com_acme_dranenix_channel_mute", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Dranenix_Notification_Channel_Mute");
        mBuilder.setSmallIcon(R.drawable.notification);
        // The title is the new_ string formatted with the running total.
        mBuilder.setContentTitle(NotifyService.this.getString(R.string.new_, moveCount));
        mBuilder.setContentText(notificationText);
        mBuilder.setContentIntent(pendingIntent);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id 0 stay the same, so each new total replaces the previous notice.
        notificationManager.notify(tickerText, 0, mBuilder.build());

        notificationManager = null;
        pendingIntent = null;

    }

    /**
     * Does nothing when currentMoves is empty. Otherwise it deletes every row and inserts one row
     * per entry, so games missing from this check are dropped from the table.
     */
    private void saveMoves() {

        if (currentMoves.size() > 0) {
            database.delete("move_info", "");
            for (Map.Entry<String, String> pairs : currentMoves.entrySet()) {
                contentValues = new ContentValues();
                contentValues.put("gameid", pairs.getKey());
                contentValues.put("move", pairs.getValue());
                database.insert("move_info", contentValues);
                contentValues = null;
            }
        }
    }


    }
