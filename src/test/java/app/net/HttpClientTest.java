/*
 * Runs the app's HttpClient against StandInServer and checks how GameSettings.serverBase rewrites
 * the addresses written in the app. tearDown stops the server and clears the setting, so no later
 * test is redirected.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.codec2.GameSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

/** The app's HTTP client against the stand-in server that the one server setting points at. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpClientTest {

    @After
    public void tearDown() {
        StandInServer.stop();
        GameSettings.serverBase = null;
    }

    @Test
    public void postsThroughTheSettingAndReadsTheReply() throws Exception {
        // Port 0 lets the server pick a free port; the base URL it returns becomes the single
        // setting that redirects every address.
        GameSettings.serverBase = StandInServer.start(0);
        JSONObject request = new JSONObject().put("action", "registerglobaluser").put("uuid", "device-1").put("platform", "temp");
        JSONObject reply = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/user?"), request);
        assertEquals("success", reply.getString("check"));
        // The server's reply carries a twelve-digit guid.
        assertTrue(reply.getJSONObject("data").getString("guid").matches("\\d{12}"));

        // nothing listens on the port of a stopped server: the client answers null, as its callers expect
        StandInServer.stop();
        assertNull(HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/user?"), request));
    }

    @Test
    public void theServerSettingSwapsSchemeAndHostOnly() {
        GameSettings.serverBase = null;
        // With no base set, addresses pass through unchanged.
        assertEquals("https://api.wordgame.example/api/game?", GameSettings.serverUrl("https://api.wordgame.example/api/game?"));
        assertEquals("203.0.113.10", GameSettings.serverHost("203.0.113.10"));

        GameSettings.serverBase = "http://127.0.0.1:8080";
        // The base replaces scheme, host and port and keeps path and query, so a wss address
        // becomes ws under an http base; serverHost gives the base's host without its port.
        assertEquals("http://127.0.0.1:8080/api/game?", GameSettings.serverUrl("https://api.wordgame.example/api/game?"));
        assertEquals("ws://127.0.0.1:8080/live?params=%7B%7D", GameSettings.serverUrl("wss://live.wordgame.example/live?params=%7B%7D"));
        assertEquals("127.0.0.1", GameSettings.serverHost("203.0.113.10"));
    }
}
