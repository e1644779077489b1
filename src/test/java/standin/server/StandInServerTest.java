/*
 * Checks the local game server over its two transports the way the app calls them. Turn-based
 * games run over HTTP: each request is posted as a form field json holding a JSON object, and each
 * reply is parsed with the project's Json helper. Live games run over WebSocket clients that log
 * in through the URL query and then exchange JSON frames. The server is started once for the class
 * and its base URL is shared by all tests, so each test uses its own uuids or guids. word() and
 * nonWord() turn a dealt rack into tile lists the server should accept or refuse.
 */
package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives the stand-in game server as the app does: a turn-based game over HTTP and a live game over the socket. */
public class StandInServerTest {
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // start returns the base URL that every HTTP request and socket URL is built on.
        base = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** POSTs json=<request> as app.net.HttpClient does and reads the JSON reply. */
    private static Map<String, Object> post(String path, Object... kv) throws Exception {
        // kv holds alternating keys and values for Json.obj, and the JSON text is written after
        // "json=" as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(("json=" + Json.write(Json.obj(kv))).getBytes(StandardCharsets.UTF_8));
        }
        // Any status but 200 fails before the body is read, and a body that does not parse to an
        // object fails as well.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            Map<String, Object> reply = Json.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertNotNull(reply);
            return reply;
        }
    }

    private static String register(String uuid) throws Exception {
        // Registers a device uuid and returns the server's guid for it, which must be twelve
        // digits.
        Map<String, Object> r = post("/api/user?", "action", "registerglobaluser", "uuid", uuid, "channel", "wdsr", "platform", "temp",
                "fb_sig_user", "", "fb_sig_session_key", "");
        assertEquals("success", r.get("check"));
        String guid = Json.str(Json.map(r, "data"), "guid");
        assertTrue(guid.matches("\\d{12}"));
        return guid;
    }

    private static Map<String, Object> wdsr(Map<String, Object> reply) {
        // The game block of a reply sits under data.wdsr, in HTTP and socket replies alike.
        return Json.map(Json.map(reply, "data"), "wdsr");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> player(Map<String, Object> wdsr, String pid) {
        // Players are matched by their pid string, "1" or "2", not by list position.
        for (Object p : Json.list(wdsr, "players"))
            if (Json.str((Map<String, Object>) p, "pid").equals(pid)) return (Map<String, Object>) p;
        throw new AssertionError("no player " + pid);
    }

    /** Rack tiles across the centre that spell a word of the dictionary (blanks as its letters); null when the rack spells none. */
    private static List<Object> word(String rack) {
        // Dictionary words are tried in Words.of order and the first one the rack can spell wins.
        // Each word starts from a fresh copy of the rack, and a letter missing from it uses a
        // blank '*', written lowercase. With rack CA*EFGHI and the word cat, the tiles are
        // "7,7,C", "7,8,A" and "7,9,t".
        for (String w : Words.of("twl")) {
            StringBuilder left = new StringBuilder(rack);
            List<Object> tiles = new ArrayList<>();
            for (char c : w.toUpperCase().toCharArray()) {
                int at = left.indexOf(String.valueOf(c));
                char l = at < 0 ? Character.toLowerCase(c) : c;
                if (at < 0) at = left.indexOf("*");
                // Neither the letter nor a blank is left, so this word is given up and the size
                // check below fails.
                if (at < 0) break;
                left.deleteCharAt(at);
                // The column grows with each tile placed, so the word runs across row 7 from the
                // centre.
                tiles.add("7," + (7 + tiles.size()) + "," + l);
            }
            if (tiles.size() == w.length()) return tiles;
        }
        return null;
    }

    /** Two rack tiles across the centre that spell no word of the dictionary (a blank played as q). */
    private static List<Object> nonWord(String rack) {
        // Blanks become q so every tile has a letter. Ordered pairs with i ≠ j are tried, and the
        // first that is no word goes to 7,7 and 7,8.
        String r = rack.replace('*', 'q');
        for (int i = 0; i < r.length(); i++)
            for (int j = 0; j < r.length(); j++)
                if (i != j && !Words.isWord("twl", "" + r.charAt(i) + r.charAt(j))) return Json.arr("7,7," + r.charAt(i), "7,8," + r.charAt(j));
        throw new AssertionError("every pair of " + rack + " is a word");
    }

    @Test
    public void turnBasedGame() throws Exception {
        // Distinct uuids must get distinct guids.
        String g1 = register("uuid-one"), g2 = register("uuid-two");
        assertNotEquals(g1, g2);
        Map<String, Object> r = post("/api/user?", "action", "updateprofile", "guid", g1, "uuid", "uuid-one",
                "name", Base64.getEncoder().encodeToString("Ann Lee".getBytes(StandardCharsets.UTF_8)), "pic_id", "7");
        // The name is sent base64-encoded, and the reply's firstName is its first word.
        assertEquals("Ann", Json.str(Json.map(r, "data"), "firstName"));

        r = post("/api/game?", "action", "startnewgame", "channel", "wdsr", "source", "", "uuid", "uuid-one", "guid", g1,
                "dic", "twl", "boardtype", "N", "p1uid", g1, "p2uid", g2, "gametype", "ER");
        assertEquals("success", r.get("check"));
        Map<String, Object> w = wdsr(r);
        String gid = Json.str(w, "gid");
        // Player 1, the starter, holds the first turn.
        assertEquals("1", Json.str(w, "current_turn"));
        assertEquals("73", Json.str(w, "tilesinbag"));  // 89 English tiles less two racks
        String rack1 = Json.str(player(w, "1"), "currentrack");
        assertEquals(8, rack1.length());
        assertEquals("Ann Lee", Json.str(player(w, "1"), "name"));

        r = post("/api/game?", "action", "gamefeed", "gid", gid, "pid", "1", "guid", g2, "uuid", "uuid-two", "noboarddes", "1");
        w = wdsr(r);
        assertEquals("", Json.str(player(w, "1"), "currentrack"));   // the other player's rack stays hidden
        assertEquals(8, Json.str(player(w, "2"), "currentrack").length());

        // Both tile lists come from player 1's rack, so player 2's attempt with it is refused for
        // the turn alone.
        List<Object> bad = nonWord(rack1), real = word(rack1);
        r = post("/api/game?", "action", "move", "gid", gid, "pid", "2", "guid", g2, "move", bad);
        assertEquals("failure", r.get("check"));   // not player 2's turn
        assertEquals("It is not your turn.", r.get("msg"));

        r = post("/api/game?", "action", "move", "gid", gid, "pid", "1", "guid", g1, "move", bad);
        assertEquals("failure", r.get("check"));   // not a word: the turn board shows the msg's first word as the invalid word
        // Removing each "7,d," prefix leaves the two letters: tiles "7,7,a" and "7,8,b" give "AB
        // is not in the dictionary.".
        assertEquals((bad.get(0) + "" + bad.get(1)).replaceAll("7,\\d,", "").toUpperCase() + " is not in the dictionary.", r.get("msg"));
        // A refused move must leave the turn, the rack, the bag count and the board untouched.
        w = wdsr(post("/api/game?", "action", "gamefeed", "gid", gid, "pid", "1", "guid", g1));
        assertEquals("1", Json.str(w, "current_turn"));
        assertEquals(rack1, Json.str(player(w, "1"), "currentrack"));
        assertEquals("73", Json.str(w, "tilesinbag"));
        assertTrue(Json.list(Json.map(w, "boarddata"), "movetiles").isEmpty());

        while (real == null) {  // a rack that spells no word is swapped
            // Player 2 then passes so the turn returns to player 1, and the new rack is read from
            // the feed.
            post("/api/game?", "action", "swap", "gid", gid, "pid", "1", "guid", g1, "swaptiles", rack1);
            post("/api/game?", "action", "pass", "gid", gid, "pid", "2", "guid", g2);
            rack1 = Json.str(player(wdsr(post("/api/game?", "action", "gamefeed", "gid", gid, "pid", "1", "guid", g1)), "1"), "currentrack");
            real = word(rack1);
        }
        r = post("/api/game?", "action", "move", "gid", gid, "pid", "1", "guid", g1, "uuid", "uuid-one", "channel", "wdsr", "move", real);
        assertEquals("success", r.get("check"));
        w = wdsr(r);
        assertEquals("2", Json.str(w, "current_turn"));
        List<Object> moves = Json.list(Json.map(w, "boarddata"), "movetiles");
        // The last entry of movetiles is the move just made, with one tile per letter.
        assertEquals(real.size(), ((List<?>) moves.get(moves.size() - 1)).size());
        // The rack is refilled to eight from the bag.
        assertEquals(8, Json.str(player(w, "1"), "currentrack").length());
        List<Object> played = Json.list(Json.map(w, "boarddata"), "wordsplayed");
        String word = String.valueOf(((List<?>) played.get(played.size() - 1)).get(0));
        // A played-word entry reads the pid, the word in capitals, its score and r, for example
        // "1,CAT,5,r" for a three-letter word.
        assertTrue(word, word.matches("1,[A-Z]{" + real.size() + "},\\d+,r"));
        // It is the first scoring move, so the word's score equals player 1's total.
        assertEquals(word.split(",")[2], Json.str(player(w, "1"), "current_score"));

        r = post("/api/game?", "action", "pass", "gid", gid, "pid", "2", "guid", g2);
        assertEquals("success", r.get("check"));
        assertEquals("1", Json.str(wdsr(r), "current_turn"));

        r = post("/api/game?", "action", "gamechat", "gid", gid, "pid", "2", "guid", g2,
                "msg", Base64.getEncoder().encodeToString("good game".getBytes(StandardCharsets.UTF_8)));
        // Chat text is posted base64-encoded, and the reply names the sender by pid.
        assertEquals("success", r.get("check"));
        assertEquals("2", Json.str(Json.map(r, "data"), "sender"));
        r = post("/api/game?", "action", "gamefeed", "gid", gid, "pid", "1", "guid", g1);
        @SuppressWarnings("unchecked")
        Map<String, Object> said = (Map<String, Object>) Json.list(Json.map(r, "data"), "chat").get(0);
        // The feed gives the chat back decoded.
        assertEquals("good game", Json.str(said, "msg"));

        r = post("/api/gameslist?", "action", "gameslist", "uuid", "uuid-two", "guid", g2, "uid", g2, "device", "AND", "limit", "9");
        assertEquals("success", r.get("check"));
        @SuppressWarnings("unchecked")
        Map<String, Object> listed = (Map<String, Object>) Json.list(Json.map(r, "data"), "games").get(0);
        // Player 2's list shows the game with player 1 to move, and player 1's info is keyed by
        // guid.
        assertEquals(gid, Json.str(listed, "gid"));
        assertEquals("1", Json.str(listed, "turnpid"));
        assertNotNull(Json.map(Json.map(Json.map(r, "data"), "playersinfo"), g1));
    }

    /** A WebSocket client as the app's live socket: login in the query, frames of JSON. */
    private static final class Client extends WebSocketClient {
        /**
         * Frames arrive on the client's own thread, and the queue hands them to the test thread.
         */
        final BlockingQueue<Map<String, Object>> got = new LinkedBlockingQueue<>();

        Client(String guid) throws Exception {
            super(new URI(base.replace("http://", "ws://") + "/live?params=" + URLEncoder.encode(Json.write(Json.obj(
                    "action", "login", "guid", guid, "uuid", "u-" + guid, "ver", "90", "device", "AP", "channel", "wdsr")), "UTF-8")));
        }

        @Override public void onOpen(ServerHandshake h) { }
        @Override public void onMessage(String m) { got.add(Json.parseObject(m)); }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { ex.printStackTrace(); }

        Map<String, Object> next(String action) throws InterruptedException {
            // Each wait allows 10 s for another frame; frames of other actions are dropped, and
            // the test fails when none comes.
            while (true) {
                Map<String, Object> m = got.poll(10, TimeUnit.SECONDS);
                assertNotNull("no " + action + " reply", m);
                if (action.equals(m.get("action"))) return m;
            }
        }
    }

    @Test
    public void liveGame() throws Exception {
        Client a = new Client("111122223333"), b = new Client("444455556666");
        assertTrue(a.connectBlocking(10, TimeUnit.SECONDS));
        assertTrue(b.connectBlocking(10, TimeUnit.SECONDS));
        assertEquals("success", a.next("login").get("check"));
        assertEquals("success", b.next("login").get("check"));

        a.send(Json.write(Json.obj("action", "startnewgame", "channel", "wdsr", "source", "", "uuid", "u-a", "guid", "111122223333",
                "dic", "twl", "boardtype", "N", "p1uid", "111122223333", "p2uid", "444455556666", "gametype", "LR",
                "livegame", Json.obj("duration", "400", "increament", "10", "rated", "y"))));
        // Both players are sent startnewgame for the same gid.
        Map<String, Object> wa = wdsr(a.next("startnewgame")), wb = wdsr(b.next("startnewgame"));
        assertEquals(Json.str(wa, "gid"), Json.str(wb, "gid"));
        assertEquals("LR", Json.str(wa, "gametype"));
        // timeleft starts at the duration given in livegame.
        assertEquals("400", Json.str(player(wa, "1"), "timeleft"));
        String rack = Json.str(player(wa, "1"), "currentrack");

        a.send(Json.write(Json.obj("action", "move", "guid", "111122223333", "gid", Json.str(wa, "gid"), "pid", "1", "move", nonWord(rack))));
        Map<String, Object> refused = a.next("move");   // the live board shows its invalid-word dialog for extcode 1050
        assertEquals("failure", refused.get("check"));
        // Over the socket a refused word comes back to the mover as a failure with an extcode.
        assertEquals("1050", refused.get("extcode"));
        while (word(rack) == null) {  // a rack that spells no word is swapped
            a.send(Json.write(Json.obj("action", "swap", "guid", "111122223333", "gid", Json.str(wa, "gid"), "pid", "1", "swaptiles", rack)));
            // The swap reply carries the new rack. b then passes so a has the turn again, and a's
            // pass frame is taken off its queue.
            rack = Json.str(player(wdsr(a.next("swap")), "1"), "currentrack");
            b.send(Json.write(Json.obj("action", "pass", "guid", "444455556666", "gid", Json.str(wa, "gid"), "pid", "2")));
            a.next("pass");
        }
        a.send(Json.write(Json.obj("action", "move", "channel", "wdsr", "uuid", "u-a", "guid", "111122223333",
                "gid", Json.str(wa, "gid"), "pid", "1", "move", word(rack))));
        Map<String, Object> pushed = wdsr(b.next("move"));   // the other player gets the move
        assertEquals("2", Json.str(pushed, "current_turn"));
        List<Object> moves = Json.list(Json.map(pushed, "boarddata"), "movetiles");
        assertEquals(word(rack).size(), ((List<?>) moves.get(moves.size() - 1)).size());
        // The mover also receives its own move as a frame.
        assertEquals("2", Json.str(wdsr(a.next("move")), "current_turn"));

        b.send(Json.write(Json.obj("action", "pass", "guid", "444455556666", "gid", Json.str(wa, "gid"), "pid", "2")));
        // The pass reaches a as well, returning the turn to player 1.
        assertEquals("1", Json.str(wdsr(a.next("pass")), "current_turn"));
        a.closeBlocking();
        b.closeBlocking();
    }

    @Test
    public void liveRematchOfferAndHostedTable() throws Exception {
        Client a = new Client("777700001111"), b = new Client("888800002222");
        assertTrue(a.connectBlocking(10, TimeUnit.SECONDS));
        assertTrue(b.connectBlocking(10, TimeUnit.SECONDS));
        a.next("login");
        b.next("login");

        a.send(Json.write(Json.obj("action", "startnewgame", "guid", "777700001111", "source", "RMTCH", "dic", "sow",
                "p1uid", "777700001111", "p2uid", "888800002222", "gametype", "LR", "livegame", Json.obj("duration", "400"))));
        // An offer with source RMTCH is relayed to b as an offer with a wait of 30 and a secret.
        Map<String, Object> offer = Json.map(b.next("startnewgame"), "data");
        assertEquals("30", Json.str(offer, "wait"));
        assertEquals("777700001111", Json.str(Json.map(offer, "sender"), "guid"));
        // Accepting sends the secret back, and both players then get acceptmatch with the offer's
        // dictionary.
        b.send(Json.write(Json.obj("action", "acceptmatch", "guid", "888800002222", "secret", Json.str(offer, "secret"), "accept", "y")));
        assertEquals("sow", Json.str(wdsr(a.next("acceptmatch")), "dic"));
        assertEquals("sow", Json.str(wdsr(b.next("acceptmatch")), "dic"));

        // a hosts a table with a base64 brag, and the listing b fetches returns the brag decoded.
        a.send(Json.write(Json.obj("action", "hostagame", "guid", "777700001111", "dic", "twl", "gametype", "LR", "speed", "f",
                "brag", Base64.getEncoder().encodeToString("come play".getBytes(StandardCharsets.UTF_8)),
                "livegame", Json.obj("duration", "300", "increament", "10"))));
        a.next("hostagame");
        b.send(Json.write(Json.obj("action", "gethostedgames", "guid", "888800002222")));
        @SuppressWarnings("unchecked")
        Map<String, Object> table = (Map<String, Object>) Json.list(Json.map(b.next("gethostedgames"), "data"), "hostedgames").get(0);
        assertEquals("come play", Json.str(table, "brag"));
        // Joining by gamereqid starts the game: the joiner gets it in its reply and the host as
        // startnewgame, with timeleft taken from the hosted duration.
        b.send(Json.write(Json.obj("action", "joinhostedgame", "guid", "888800002222", "gamereqid", Json.str(table, "gamereqid"))));
        Map<String, Object> joined = wdsr(b.next("joinhostedgame"));
        assertEquals(Json.str(joined, "gid"), Json.str(wdsr(a.next("startnewgame")), "gid"));
        assertEquals("300", Json.str(player(joined, "2"), "timeleft"));
        a.closeBlocking();
        b.closeBlocking();
    }

    @Test
    public void frenchTrieHasTheExpectedIntCount() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/dictionaries/fr.trie").openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // The French trie is served as 100951 four-byte ints.
            assertEquals(100951 * 4, in.readAllBytes().length);
        }
    }
}
