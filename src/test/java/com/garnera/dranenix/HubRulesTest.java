package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.codec2.GameSettings;
import app.model.GlobalAccountManager;

/**
 * The rules the game list rests on, against a server that answers the games list as told: the reply sorts the games
 * into the user's and the opponents' turn (casual games stay out), a refused list keeps the user signed in and says so,
 * and messageCode 9 logs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class HubRulesTest {
    static final String ME = "100000000001", OTHER = "200000000002";
    HttpServer server;
    volatile String gamesReply;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply = body.contains("%22gameslist%22") || body.contains("\"gameslist\"") ? gamesReply
                    : "{\"check\":\"success\",\"msg\":\"\",\"data\":{\"games\":[],\"reqsent\":[]}}";
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(out);
            }
        });
        server.start();
        GameSettings.serverBase = "http://127.0.0.1:" + server.getAddress().getPort();
        ReflectionHelpers.setStaticField(GlobalAccountManager.class, "instance", null);
        GameSettings.guid = ME;
        GameSettings.uuid = "uuid-me";
        // signed in with Google: logging out clears it
        AppTestSupport.app().getSharedPreferences(GameSettings.PreferenceKey.GLOBAL_ID_SETTINGS_FILE.name(), Context.MODE_PRIVATE).edit()
                .putString("guid", ME).putString("uuid", "uuid-me")
                .putString(GameSettings.PreferenceKey.LEXPRO_GOOGLE_USER_ID.name(), "g-1")
                .putString(GameSettings.PreferenceKey.LEXPRO_GOOGLE_USER_TOKEN.name(), "token").commit();
    }

    @After
    public void stopServer() {
        com.garnera.playlive.LiveSocketClient.getInstance(AppTestSupport.app()).disconnect();
        com.garnera.playlive.LiveSocketClient.getInstance(AppTestSupport.app()).clearInstance();
        server.stop(0);
        GameSettings.serverBase = null;
    }

    static JSONObject game(String gid, String gametype, String turnpid) throws Exception {
        return new JSONObject().put("gid", gid).put("dic", "twl").put("turnpid", turnpid).put("gametype", gametype)
                .put("active", "y").put("lastmove", "").put("lastupdate", "1700000000").put("tilesinbag", "86")
                .put("winner", new JSONArray()).put("players", new JSONArray()
                        .put(new JSONObject().put("uid", OTHER).put("pid", "1").put("score", "0"))
                        .put(new JSONObject().put("uid", ME).put("pid", "2").put("score", "0")));
    }

    /** Loads the list again (as a pull to refresh does) and waits until the loader is done. */
    static void reload(GamesListActivity list) {
        list.reloadGames();
        assertTrue(AppTestSupport.runUntil(() -> list.gamesDataLoaded && !list.syncing, 30000));
        AppTestSupport.run(200);
    }

    @Test
    public void theListReplySortsGamesAndEndsTheSession() throws Exception {
        JSONObject info = new JSONObject()
                .put(ME, new JSONObject().put("guid", ME).put("name", "Me").put("avtar", "1"))
                .put(OTHER, new JSONObject().put("guid", OTHER).put("name", "Olga").put("avtar", "2"));
        gamesReply = new JSONObject().put("check", "success").put("msg", "").put("messageCode", "0").put("data", new JSONObject()
                .put("games", new JSONArray().put(game("11", "R", "2")).put(game("12", "R", "1")).put(game("13", "C", "2")))
                .put("playersinfo", info)).toString();
        GamesListActivity list = (GamesListActivity) AppTestSupport.launch(new Intent(AppTestSupport.app(), GamesListActivity.class)).get();
        assertTrue(AppTestSupport.runUntil(() -> list.gamesDataLoaded && !list.syncing, 30000));
        assertTrue("signed in with Google", list.accountManager.isGoogleSignedIn());
        // the user is seat 2: turn 2 is the user's, turn 1 the opponent's; the casual game is left out
        assertEquals(1, list.appStorage.getAccount().getMyTurnGames().size());
        assertEquals("11", list.appStorage.getAccount().getMyTurnGames().get(0).gameId);
        assertEquals(1, list.appStorage.getAccount().getOtherGames().size());
        assertEquals("12", list.appStorage.getAccount().getOtherGames().get(0).gameId);

        // a refused list: the error is shown, the user stays signed in
        gamesReply = "{\"check\":\"failure\",\"msg\":\"Invalid user\",\"messageCode\":\"\"}";
        reload(list);
        assertTrue(AppTestSupport.dialogTexts().toString(), AppTestSupport.dialogTexts().contains(list.getString(R.string.network_err_msg)));
        assertFalse(list.appStorage.getAccount().validSession);
        assertTrue("still signed in", list.accountManager.isGoogleSignedIn());
        AppTestSupport.shownDialog().dismiss();

        // messageCode 9: the session is over, the user is logged out
        gamesReply = "{\"check\":\"failure\",\"msg\":\"\",\"messageCode\":\"9\"}";
        reload(list);
        assertFalse("logged out", list.accountManager.isGoogleSignedIn());
    }
}
