/*
 * Robolectric tests that drive the game list screen against a server that AppTestSupport starts
 * before and stops after each test. Each test signs the app's user in and registers a second
 * player through the static post helper, which sends form-encoded JSON as the app does. It then
 * creates games or tables on the server, opens the list through openList and acts on the views
 * with touch taps, clicks and pushed intents. Results are checked both on screen and on the
 * server, whose open tables tables() reads by reflection, while LivePlayer acts as the second user
 * over the live socket.
 */
package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import app.codec2.GameSettings;
import com.garnera.playlive.LiveSocketClient;
import app.model.GlobalAccountManager;

/** The game list hub against the stand-in server: the user's games in their sections, opening one, pushes, open tables. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamesListActivityTest {
    /**
     * Wait limit in milliseconds for every runUntil and for LivePlayer.command, whose deadline is
     * System.currentTimeMillis() plus T, so each wait gives up after 30 seconds.
     */
    static final long T = 30000;
    /**
     * Guids of the app's user and of the second player, filled anew by signIn before each test.
     */
    String me, other;
    /**
     * Controller of the list activity launched last; the referral test pauses, stops and destroys
     * it before opening a fresh list.
     */
    ActivityController<? extends Activity> screen;

    @Before
    public void signIn() throws Exception {
        // The server must be up before signInAs and register below, because both post to it.
        AppTestSupport.startServer();
        // the account manager is a process singleton: each test starts it afresh on its own app
        ReflectionHelpers.setStaticField(GlobalAccountManager.class, "instance", null);
        // The app's user is registered first, so GameSettings holds its uuid and guid before the
        // second player is created.
        me = signInAs("uuid-me");
        other = register("uuid-other", "Olga");
    }

    @After
    public void stopServer() {
        // The live socket client is disconnected before its instance is cleared and before the
        // server stops, so no test carries a connection or a client into the next.
        LiveSocketClient.getInstance(AppTestSupport.app()).disconnect();
        LiveSocketClient.getInstance(AppTestSupport.app()).clearInstance();
        AppTestSupport.stopServer();
    }

    /** A user the stand-in server registered, with a name; returns its guid. */
    static String register(String uuid, String name) throws Exception {
        // No guid is passed, so the registration request carries no guid or uid keys; the new guid
        // is read from data.guid of the reply.
        String guid = post("/api/user?", null, "action", "registerglobaluser", "uuid", uuid, "platform", "temp")
                .getJSONObject("data").getString("guid");
        // The profile name goes over as Base64 of its UTF-8 bytes, and the request is signed with
        // the guid just returned.
        post("/api/user?", guid, "action", "updateprofile", "name", Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)));
        return guid;
    }

    /** The app's user: registered and known to the app as a returning user. */
    static String signInAs(String uuid) throws Exception {
        // The uuid is set before register runs, so GameSettings holds both ids of the app's user
        // once this returns.
        GameSettings.uuid = uuid;
        GameSettings.guid = register(uuid, "Me");
        return GameSettings.guid;
    }

    /** POSTs json={channel, guid, uid, kv…} to the stand-in server as the app does and returns its reply. */
    static JSONObject post(String path, String guid, Object... kv) throws Exception {
        JSONObject request = new JSONObject().put("channel", "wdsr");
        // guid fills both the guid and the uid keys, and requests made before registration leave
        // both out.
        if (guid != null) request.put("guid", guid).put("uid", guid);
        // kv must alternate String keys and values; an odd count runs past the end of the array.
        for (int i = 0; i < kv.length; i += 2) request.put((String) kv[i], kv[i + 1]);
        // The path is appended to GameSettings.serverBase, so callers pass paths such as
        // "/api/user?" with the trailing question mark.
        HttpURLConnection c = (HttpURLConnection) new URL(GameSettings.serverBase + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The body is the single form field json= followed by the request's JSON text.
            out.write(("json=" + request).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream waits for the whole reply, which must be one JSON object.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A correspondence game p1 starts against p2 (p1 has the first turn); returns its gid. */
    static String game(String p1, String p2) throws Exception {
        // The gid sits at data.wdsr.gid of the reply; p1uid takes the first turn and ER is the
        // game type every game here uses.
        return post("/api/game?", p1, "action", "startnewgame", "source", "test", "dic", "twl", "boardtype", "N",
                "p1uid", p1, "p2uid", p2, "gametype", "ER").getJSONObject("data").getJSONObject("wdsr").getString("gid");
    }

    /** Opens the game list as the splash does and waits until it shows the user's games. */
    GamesListActivity openList() throws Exception {
        // The direction extra matches what the splash sends, so the list follows its normal start
        // path.
        Intent intent = new Intent(AppTestSupport.app(), GamesListActivity.class).putExtra("direction", "splashtogamelist");
        screen = AppTestSupport.launch(intent);
        GamesListActivity list = (GamesListActivity) screen.get();
        // openList fails the test if the list is still not loaded after T.
        assertTrue("the game list loads", AppTestSupport.runUntil(() -> loaded(list), T));
        return list;
    }

    static boolean loaded(GamesListActivity list) {
        // Loaded means the data flag is set, no sync is running and the content container has at
        // least one child, so a half-built list during a sync does not count.
        return list.gamesDataLoaded && !list.syncing && list.contentContainer != null && list.contentContainer.getChildCount() > 0;
    }

    static void tap(View v) {
        // Both events share the down time t, and the up comes 50 ms later at the same point (1,1).
        // The full down and up pair lets the view's own touch handling turn it into a click,
        // unlike performClick.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void showsTheUsersGamesInTheirSections() throws Exception {
        // Four games: mine and over start on my turn, theirs and swapped start on the other
        // player's turn.
        String mine = game(me, other), theirs = game(other, me), over = game(me, other), swapped = game(other, me);
        // The other player resigns over as pid 2, which ends the game and moves it to the recent
        // section.
        post("/api/game?", other, "action", "resign", "gid", over, "pid", "2");
        // The other player's rack is read from players[0] of the game feed, because a swap must
        // name tiles the player holds.
        String rack = post("/api/game?", other, "action", "gamefeed", "gid", swapped, "pid", "1")
                .getJSONObject("data").getJSONObject("wdsr").getJSONArray("players").getJSONObject(0).getString("currentrack");
        // Swapping the first two rack tiles passes the turn, so swapped joins mine under your
        // turn: your turn 2, their turn 1, recent 1.
        post("/api/game?", other, "action", "swap", "gid", swapped, "pid", "1", "swaptiles", rack.substring(0, 2));
        GamesListActivity list = openList();
        List<String> texts = AppTestSupport.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains(list.getString(R.string.your_turn) + " (2)"));
        assertTrue(texts.toString(), texts.contains(list.getString(R.string.their_turn) + " (1)"));
        assertTrue(texts.toString(), texts.contains(list.getString(R.string.recent_small) + " (1)"));
        // each row sits under its own section: your turn, their turn, recent
        int at = -1;
        // The order mine, theirs, over follows the section order your turn, their turn, recent, so
        // rising indexes prove each row sits in its own section.
        for (String gid : new String[]{mine, theirs, over}) {
            // Rows are found by the tag gl_ followed by the gid.
            View row = list.contentContainer.findViewWithTag("gl_" + gid);
            assertNotNull("row of game " + gid, row);
            int i = indexIn(list, row);
            assertTrue("game " + gid + " in its section", i > at);
            at = i;
        }
        assertTrue(texts.toString(), texts.contains("Olga"));
        assertTrue("the your-turn row's time line (under Play now and the name) shows whole",
                ScreenSteps.showsWhole(list, list.getString(R.string.TIME_SECONDS_FORMAT) + ","));
        // swapped is the game where a swap just happened; its score view must fit on a single
        // line.
        TextView score = list.contentContainer.findViewWithTag("gl_" + swapped).findViewById(R.id.txtScore);
        assertEquals("the row after a swap keeps its score on one line", 1, score.getLineCount());
        // a pull while a reload (a board's close) still loads: each game shows once
        list.reloadGames();
        ScreenSteps.pullDown(list);
        AppTestSupport.runUntil(() -> loaded(list), T);
        // One more second of the looper lets any late second load land before the counts are read
        // again.
        AppTestSupport.run(1000);
        texts = AppTestSupport.visibleTexts(list);
        // Counts of 1 after both loads mean no game row was added twice.
        assertTrue(texts.toString(), texts.contains(list.getString(R.string.their_turn) + " (1)") && texts.contains(list.getString(R.string.recent_small) + " (1)"));
    }

    /** The index of the list child that holds the view. */
    static int indexIn(GamesListActivity list, View v) {
        while (v.getParent() != list.contentContainer) v = (View) v.getParent();
        return list.contentContainer.indexOfChild(v);
    }

    @Test
    public void aRowTapOpensTheGameOnTheBoard() throws Exception {
        // theirs would do as well; any row opens its game, and this one is on the other player's
        // turn.
        String gid = game(other, me);
        GamesListActivity list = openList();
        // A touch tap rather than performClick runs the row's touch handling the way a finger
        // would.
        tap(list.contentContainer.findViewWithTag("gl_" + gid));
        assertTrue("the board opens", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, T));
        Intent next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertEquals(GameBoardActivity.class.getName(), next.getComponent().getClassName());
        // The board reads the game from the app's storage, so the tapped gid must be set there as
        // the board starts.
        assertEquals("the board holds the tapped game", gid, list.appStorage.getGameState().gameId);
    }

    @Test
    public void pushesOpenWhatTheyName() throws Exception {
        String gid = game(other, me);
        // a move push tapped in a new process, where the account is only in the app's store: the list opens that game
        AppTestSupport.app().getSharedPreferences(GameSettings.PreferenceKey.GLOBAL_ID_SETTINGS_FILE.name(), 0).edit()
                .putString("uuid", GameSettings.uuid).putString("guid", me).commit();
        // With both ids cleared from GameSettings, only the stored preferences can tell the list
        // who the user is.
        GameSettings.guid = GameSettings.uuid = null;
        screen = AppTestSupport.launch(push("gbd." + gid));
        GamesListActivity list = (GamesListActivity) screen.get();
        // For gbd the board must open even though the user first has to be restored from storage.
        assertTrue("gbd opens the board", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, T));
        Intent next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertEquals(GameBoardActivity.class.getName(), next.getComponent().getClassName());
        // The default of true means this passes only if the cht extra is present and false.
        assertFalse(next.getBooleanExtra("cht", true));
        assertEquals(gid, list.appStorage.getGameState().gameId);
        // a chat push opens the board with its chat
        AppTestSupport.runUntil(() -> !list.syncing, T);
        screen.newIntent(push("cht." + gid));
        assertTrue("cht opens the board", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, T));
        // Here the default is false, so the cht extra must be present and true.
        assertTrue(shadowOf(AppTestSupport.app()).getNextStartedActivity().getBooleanExtra("cht", false));
        // the word of the day
        AppTestSupport.runUntil(() -> !list.syncing, T);
        screen.newIntent(push("wod.QUIXOTIC"));
        // The word of the day opens at once with no sync, so no wait precedes reading the started
        // activity.
        next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertEquals(WordOfDayActivity.class.getName(), next.getComponent().getClassName());
        // The text after wod. reaches the word screen as the data extra, unchanged.
        assertEquals("QUIXOTIC", next.getStringExtra("data"));
        // several pushes: the list refreshes and shows the new game
        String newer = game(me, other);
        screen.newIntent(push("ovl"));
        assertTrue("ovl reloads the list", AppTestSupport.runUntil(
                () -> loaded(list) && list.contentContainer.findViewWithTag("gl_" + newer) != null, T));
        // The earlier started intents were all taken from the queue above, so null here means ovl
        // started nothing.
        assertNull("ovl opens nothing", shadowOf(AppTestSupport.app()).getNextStartedActivity());
    }

    /** The stand-in server's open tables (host guid, dic, speed, brag, gametype …). */
    @SuppressWarnings("unchecked")
    static List<java.util.Map<String, Object>> tables() {
        // The server object is read from the static field current of the server class, and its
        // tables field is the live list of open table maps.
        Object server = ReflectionHelpers.getStaticField(standin.server.StandInServer.class, "current");
        return (List<java.util.Map<String, Object>>) ReflectionHelpers.getField(server, "tables");
    }

    @Test
    public void joinsAnOpenCorrespondenceTable() throws Exception {
        // The shared setup leaves the join panel open on the other player's hosted table.
        GamesListActivity list = joinPanelOfOlgasTable();
        list.contentLayout.findViewById(R.id.btnAccept).performClick();
        assertTrue("joining opens the board", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, T));
        assertEquals(GameBoardActivity.class.getName(), shadowOf(AppTestSupport.app()).getNextStartedActivity().getComponent().getClassName());
        // Joining removes the table on the server, so the list of open tables is empty.
        assertTrue("the table is taken", tables().isEmpty());
        // The user's first game in the gameslist reply is the game the join created.
        JSONObject games = post("/api/gameslist?", me, "action", "gameslist").getJSONObject("data");
        assertEquals("the board holds the new game against the host", games.getJSONArray("games").getJSONObject(0).getString("gid"),
                list.appStorage.getGameState().gameId);
        // playersinfo is keyed by guid, and the host's name must read as registered.
        assertEquals("Olga", games.getJSONObject("playersinfo").getJSONObject(other).getString("name"));
    }

    @Test
    public void aTableTakenMeanwhileIsRefusedWithTheServersMessage() throws Exception {
        GamesListActivity list = joinPanelOfOlgasTable();
        // A third user takes the table through the server first, so the app's accept arrives after
        // the table is gone.
        String third = register("uuid-third", "Tom");
        // gamereqid is read from the one open table, which the shared setup created.
        post("/api/hostedgames?", third, "action", "joinhostedgame", "gamereqid", tables().get(0).get("gamereqid"));
        list.contentLayout.findViewById(R.id.btnAccept).performClick();
        assertTrue("the refusal is shown", AppTestSupport.runUntil(
                () -> AppTestSupport.dialogTexts().contains("This table is no longer open."), T));
        // A refused join must leave the started-activity queue empty.
        assertTrue("no board opens", !AppTestSupport.hasStartedActivity());
    }

    /** Olga hosts a correspondence table; the list shows it and a tap on it opens the join panel. */
    GamesListActivity joinPanelOfOlgasTable() throws Exception {
        // The other player hosts one correspondence table (ER, speed m, dictionary twl) open to
        // ratings 0 to 5000 with an empty brag.
        post("/api/hostedgames?", other, "action", "hostagame", "speed", "m", "dic", "twl", "gametype", "ER",
                "fromrating", "0", "torating", "5000", "brag", "", "maxrequest", "1");
        GamesListActivity list = openList();
        // the open tables come over the live socket the list connects; a pull to refresh asks for them once it is up
        assertTrue("the live socket connects", AppTestSupport.runUntil(() -> LiveSocketClient.getInstance(list).isConnected(), T));
        // This reload comes after the socket is connected, so its request for open tables can be
        // answered.
        list.reloadGames();
        assertTrue(AppTestSupport.runUntil(() -> loaded(list)
                && AppTestSupport.visibleTexts(list).contains(list.getString(R.string.open_tables) + " (1)"), T));
        // findViewById returns the first llRowContainer in the list, which the tap treats as the
        // table's row.
        tap(list.contentContainer.findViewById(R.id.llRowContainer));
        // The panel counts as open once gameDataHelper is set and the accept button is both
        // present and shown.
        assertTrue("the join panel opens", AppTestSupport.runUntil(() -> list.gameDataHelper != null
                && list.contentLayout.findViewById(R.id.btnAccept) != null && list.contentLayout.findViewById(R.id.btnAccept).isShown(), T));
        return list;
    }

    @Test
    public void hostsATableAndStops() throws Exception {
        GamesListActivity list = openList();
        // tvHostTable lives in the activity layout, while the host form it opens is looked up in
        // contentLayout.
        list.findViewById(R.id.tvHostTable).performClick();
        assertTrue("the host panel shows its form", AppTestSupport.runUntil(() -> list.contentLayout.findViewById(R.id.btn_HostGame) != null
                && list.contentLayout.findViewById(R.id.btn_HostGame).isShown(), T));
        View panel = list.contentLayout;
        // The correspondence, uk_dict and rbSpeed15 choices must reach the server as gametype ER,
        // dic sow and speed f.
        panel.findViewById(R.id.correspondence).performClick();
        panel.findViewById(R.id.uk_dict).performClick();
        panel.findViewById(R.id.rbSpeed15).performClick();
        ((android.widget.EditText) panel.findViewById(R.id.etNote)).setText("Come play");
        panel.findViewById(R.id.btn_HostGame).performClick();
        assertTrue("hosting shows the stop panel", AppTestSupport.runUntil(() -> panel.findViewById(R.id.btn_StopHostGame).isShown(), T));
        // Hosting adds exactly one table, and its host is the app's user.
        assertEquals(1, tables().size());
        java.util.Map<String, Object> t = tables().get(0);
        assertEquals(me, t.get("host"));
        assertEquals("sow", t.get("dic"));
        assertEquals("f", t.get("speed"));
        assertEquals("Come play", t.get("brag"));
        assertEquals("ER", t.get("gametype"));
        // Stopping removes the table on the server and brings back the host form.
        panel.findViewById(R.id.btn_StopHostGame).performClick();
        assertTrue("stopping shows the form again", AppTestSupport.runUntil(() -> panel.findViewById(R.id.btn_HostGame).isShown(), T));
        assertTrue("the table is gone", tables().isEmpty());
        // a live table of 10 minutes goes over the live socket the list connected
        assertTrue(AppTestSupport.runUntil(() -> LiveSocketClient.getInstance(list).isConnected(), T));
        panel.findViewById(R.id.live_speed).performClick();
        // rbSpeed10 is ten minutes, so the live block must carry duration "600", which is 10 × 60
        // seconds.
        panel.findViewById(R.id.rbSpeed10).performClick();
        panel.findViewById(R.id.btn_HostGame).performClick();
        assertTrue("hosting live shows the stop panel", AppTestSupport.runUntil(() -> panel.findViewById(R.id.btn_StopHostGame).isShown(), T));
        // A live table's gametype is LR where a correspondence table has ER.
        assertEquals("LR", tables().get(0).get("gametype"));
        assertEquals("600", ((java.util.Map<?, ?>) tables().get(0).get("live")).get("duration"));
        panel.findViewById(R.id.btn_StopHostGame).performClick();
        assertTrue(AppTestSupport.runUntil(() -> panel.findViewById(R.id.btn_HostGame).isShown() && tables().isEmpty(), T));
    }

    @Test
    public void anInstallReferralInviteStartsAGameWithItsCode() throws Exception {
        GamesListActivity list = openList();
        android.content.SharedPreferences refs = list.getSharedPreferences("ReferralParamsFile", 0);
        // no Play Store here: the referrer connection fails, the check is not made again and starts nothing
        assertFalse(refs.getBoolean(GameSettings.PreferenceKey.INSTALL_REFERRER_CHECK.name(), true));
        // The failed referrer check started no game, so the user has none yet.
        assertEquals(0, post("/api/gameslist?", me, "action", "gameslist").getJSONObject("data").getJSONArray("games").length());
        // an invite an earlier check stored: content "gr", the inviter's id as campaign
        String code = other.substring(0, 4) + "-" + other.substring(4, 8) + "-" + other.substring(8);
        refs.edit().putString("utm_source", "invite").putString("utm_medium", "app").putString("utm_content", "gr")
                .putString("utm_campaign", code).commit();
        // The first list is torn down so a fresh list runs its start path again with the stored
        // invite in place.
        screen.pause().stop().destroy();
        openList();
        // The check polls the server until the user has exactly one game and that game's JSON
        // names the inviter.
        assertTrue("the invite starts a game with the inviter", AppTestSupport.runUntil(() -> {
            try {
                org.json.JSONArray games = post("/api/gameslist?", me, "action", "gameslist").getJSONObject("data").getJSONArray("games");
                return games.length() == 1 && games.getJSONObject(0).toString().contains(other);
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so any failure of post is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }, T));
        // After use the referral parameters are removed, so loading them yields null and a later
        // start cannot start a second game.
        assertNull("the invite is used once", app.model.ReferralManager.loadReferralParams(list));
    }

    /** The other player on the live socket: a plain WebSocket client as the app's. */
    static final class LivePlayer extends org.java_websocket.client.WebSocketClient {
        /**
         * Messages arrive on the socket's own thread and wait here until command takes them on the
         * test thread.
         */
        final java.util.concurrent.BlockingQueue<JSONObject> got = new java.util.concurrent.LinkedBlockingQueue<>();
        final String guid;

        LivePlayer(String guid) throws Exception {
            super(new java.net.URI(GameSettings.serverBase.replace("http://", "ws://") + "/live?params=" + java.net.URLEncoder.encode(
                    new JSONObject().put("action", "login").put("guid", guid).put("uuid", "u-" + guid).put("ver", "90")
                            .put("device", "AP").put("channel", "wdsr").toString(), "UTF-8")));
            this.guid = guid;
            // The constructor blocks until the socket opens, for at most 10 seconds, and fails the
            // test if it does not.
            assertTrue(connectBlocking(10, java.util.concurrent.TimeUnit.SECONDS));
        }

        @Override public void onOpen(org.java_websocket.handshake.ServerHandshake h) { }
        @Override public void onMessage(String m) {
            try {
                got.add(new JSONObject(m));
            } catch (org.json.JSONException e) {
                // Any message that is not a JSON object fails with an unchecked exception on the
                // socket thread.
                throw new RuntimeException(e);
            }
        }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { }

        /** Sends the command; returns the next reply of that action (the main looper runs meanwhile). */
        JSONObject command(String action, Object... kv) throws Exception {
            // Every command carries the same channel, uuid and guid as the login, with the
            // caller's kv pairs after them.
            JSONObject c = new JSONObject().put("action", action).put("channel", "wdsr").put("uuid", "u-" + guid).put("guid", guid);
            for (int i = 0; i < kv.length; i += 2) c.put((String) kv[i], kv[i + 1]);
            send(c.toString());
            long end = System.currentTimeMillis() + T;
            // Messages of other actions are read and dropped, and while the queue is empty the
            // main looper runs for 50 ms, so the app can handle the same traffic.
            while (System.currentTimeMillis() < end) {
                JSONObject m = got.poll();
                if (m == null) AppTestSupport.run(50);
                else if (action.equals(m.optString("action"))) return m;
            }
            // No matching reply within T means the server never answered this action.
            throw new AssertionError("no " + action + " reply");
        }

        /** Offers the user a live rematch; returns the offer's secret. */
        String offer(String to) throws Exception {
            // A rematch offer is startnewgame with source RMTCH and a livegame block of duration
            // 300, increament 10 and rated y. The secret from data.secret names the offer for
            // cancelmatch.
            return command("startnewgame", "source", "RMTCH", "p1uid", guid, "p2uid", to, "dic", "twl", "boardtype", "N", "gametype", "LR",
                    "livegame", new JSONObject().put("duration", "300").put("increament", "10").put("rated", "y"))
                    .getJSONObject("data").getString("secret");
        }
    }

    @Test
    public void aLiveRematchOfferCountsDownAndIsCancelledOrAccepted() throws Exception {
        GamesListActivity list = openList();
        // The offer must reach the app over its own live socket, so the test waits for the
        // connection first.
        assertTrue("the live socket connects", AppTestSupport.runUntil(() -> LiveSocketClient.getInstance(list).isConnected(), T));
        LivePlayer olga = new LivePlayer(other);
        try {
            String secret = olga.offer(me);
            assertTrue("the offer panel counts down", AppTestSupport.runUntil(() -> {
                View accept = list.contentLayout.findViewById(R.id.btnAccept);
                // The accept button's text starts with Accept Rematch( while the offer counts
                // down.
                return accept != null && accept.isShown() && ((android.widget.TextView) accept).getText().toString().startsWith("Accept Rematch(");
            }, T));
            assertTrue(AppTestSupport.visibleTexts(list).toString(), AppTestSupport.visibleTexts(list).contains("Olga"));
            // A player who has played no games shows zero wins and zero completed.
            assertTrue("no games played: no share completed", AppTestSupport.visibleTexts(list).contains("0 (0% W, 0% completed)"));
            // Olga takes the offer back: the panel closes
            olga.send(new JSONObject().put("action", "cancelmatch").put("channel", "wdsr").put("guid", other).put("secret", secret)
                    .put("message", "").toString());
            // Cancelling with the offer's secret must hide the whole panel.
            assertTrue("a cancelled offer closes", AppTestSupport.runUntil(() -> !list.contentLayout.isShown(), T));

            // A second offer is made because the first was cancelled; accepting it must open the
            // live board.
            olga.offer(me);
            assertTrue(AppTestSupport.runUntil(() -> list.contentLayout.isShown()
                    && list.contentLayout.findViewById(R.id.btnAccept).isShown(), T));
            list.contentLayout.findViewById(R.id.btnAccept).performClick();
            assertTrue("accepting opens the live board", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, T));
            assertEquals(com.garnera.playlive.GameBoardLiveActivity.class.getName(),
                    shadowOf(AppTestSupport.app()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The second player's socket is closed even when an assertion fails, so the next test
            // does not inherit it.
            olga.closeBlocking();
        }
    }

    @Test
    public void theHostPanelJoinsAMatchingLiveTable() throws Exception {
        GamesListActivity list = openList();
        assertTrue("the live socket connects", AppTestSupport.runUntil(() -> LiveSocketClient.getInstance(list).isConnected(), T));
        LivePlayer olga = new LivePlayer(other);
        try {
            // The other player hosts a live LR table with dictionary twl, speed f and a 300-second
            // clock.
            olga.command("hostagame", "dic", "twl", "gametype", "LR", "speed", "f", "brag", "", "maxrequest", "1",
                    "livegame", new JSONObject().put("duration", "300").put("increament", "10").put("rated", "y"));
            assertTrue("the table reaches the list", AppTestSupport.runUntil(
                    () -> list.appStorage.getGameHost().getOpenTables().size() == 1, T));
            list.findViewById(R.id.tvHostTable).performClick();
            assertTrue(AppTestSupport.runUntil(() -> list.contentLayout.findViewById(R.id.btn_HostGame) != null
                    && list.contentLayout.findViewById(R.id.btn_HostGame).isShown(), T));
            // a live 5-minute US table: Olga's matches, so the panel joins it instead of hosting
            list.contentLayout.findViewById(R.id.live_speed).performClick();
            list.contentLayout.findViewById(R.id.us_dict).performClick();
            list.contentLayout.findViewById(R.id.btn_HostGame).performClick();
            assertTrue("the joined game offers to play", AppTestSupport.runUntil(() -> AppTestSupport.findByText(list, "Play Now") != null, T));
            // A join rather than a new host leaves no open table on the server.
            assertTrue("Olga's table is taken", tables().isEmpty());
            AppTestSupport.findByText(list, "Play Now").performClick();
            assertTrue(AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, T));
            assertEquals(com.garnera.playlive.GameBoardLiveActivity.class.getName(),
                    shadowOf(AppTestSupport.app()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            olga.closeBlocking();
        }
    }

    /** The intent a notification tap delivers to the game list. */
    static Intent push(String data) {
        return new Intent(AppTestSupport.app(), GamesListActivity.class).putExtra("direction", "push").putExtra("data", data)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
