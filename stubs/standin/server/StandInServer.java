/*
 * STAND-IN for the game servers (HTTP game API, live WebSocket, analysis socket), which are not part
 * of the app and cannot be had here. It answers what the app sends from state kept in memory, on
 * 127.0.0.1 only. Start: mvn -B -q compile exec:java -Dexec.mainClass=standin.server.StandInServer
 * [-Dexec.args=PORT] (or -Dstandin.port=PORT; default 8080); the app reaches it with
 * app.codec2.GameSettings.serverBase = "http://127.0.0.1:PORT".
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

/**
 * Serves an in-memory game API on one loopback port: an accept loop reads each connection's header
 * up to the blank line, then either passes it unchanged to the live socket server (when it asks
 * for a WebSocket upgrade) or hands it to a private HttpServer after percent-encoding the request
 * target, and copies bytes both ways until either side closes. The HTTP handler serves word tries
 * built in the background when the server opens, uploaded chat images and a word-of-the-day page.
 * Every other path has its request JSON pulled from the json or params field of the body or query,
 * whether raw, URL-encoded or gzip+Base64, and is sent to dispatch by path and action. Dispatch
 * and upload synchronize on the server instance and read and change the users, friends, blocks,
 * matches and hosted tables, answering in success or failure envelopes. start closes any earlier
 * server before opening a fresh one, so no state is kept between runs.
 */
public final class StandInServer {
    static final InetAddress LOOPBACK = loopback();
    private static StandInServer current;

    // ---- state kept in memory ----
    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    final Map<String, Set<String>> friends = new HashMap<>();
    final Map<String, Set<String>> blocked = new HashMap<>();
    final Map<String, Match> games = new LinkedHashMap<>();
    final List<Map<String, Object>> tables = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();
    final List<Map<String, Object>> feedback = new ArrayList<>();
    final List<String> randomPool = new ArrayList<>();
    private final Random random = new Random();
    private long nextId = 1000;

    private HttpServer http;
    private LiveSocket live;
    private Analyser analyser;
    private ServerSocket front;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Future<byte[]>> tries = new HashMap<>();

    private static InetAddress loopback() {
        try {
            return InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8080"));
        System.out.println("stand-in game server at " + start(port) + " (analysis socket 127.0.0.1:" + Analyser.PORT + ")");
        Thread.currentThread().join();
    }

    /** Starts a fresh server on 127.0.0.1 (port 0 = any free port); returns its base URL. */
    public static synchronized String start(int port) throws Exception {
        if (current != null) stop();
        StandInServer s = new StandInServer();
        s.open(port);
        current = s;
        return "http://127.0.0.1:" + s.front.getLocalPort();
    }

    public static synchronized void stop() {
        if (current == null) return;
        current.close();
        current = null;
    }

    private void open(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        live = new LiveSocket(this);
        live.begin();
        analyser = new Analyser(this);
        analyser.begin();
        tries.put("fr", pool.submit(() -> Words.trie(Words.of("fr"), 100951)));
        tries.put("it", pool.submit(() -> Words.trie(Words.of("it"), 169520)));
        front = new ServerSocket(port, 50, LOOPBACK);
        Thread t = new Thread(this::acceptLoop, "stand-in front");
        t.setDaemon(true);
        t.start();
    }

    private void close() {
        try { front.close(); } catch (IOException ignored) { }
        http.stop(0);
        live.end();
        analyser.end();
        pool.shutdownNow();
    }

    // ---- one port for HTTP and the WebSocket: each connection goes to the HTTP server or the socket server ----

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket c = front.accept();
                pool.execute(() -> route(c));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void route(Socket c) {
        try {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, match = 0;
            while (match < 4 && head.size() < 65536 && (b = in.read()) >= 0) {
                head.write(b);
                match = (b == "\r\n\r\n".charAt(match)) ? match + 1 : (b == '\r' ? 1 : 0);
            }
            String h = head.toString(StandardCharsets.ISO_8859_1);
            boolean ws = h.toLowerCase().contains("upgrade: websocket");
            Socket to = new Socket(LOOPBACK, ws ? live.getPort() : http.getAddress().getPort());
            to.getOutputStream().write(ws ? head.toByteArray() : escapeTarget(h).getBytes(StandardCharsets.ISO_8859_1));
            pool.execute(() -> pump(c, to));
            pump(to, c);
        } catch (IOException e) {
            try { c.close(); } catch (IOException ignored) { }
        }
    }

    /** Percent-encodes what a URI may not hold in the request line (the app puts raw JSON in some queries). */
    private static String escapeTarget(String head) {
        int a = head.indexOf(' '), b = head.indexOf(" HTTP/");
        if (a < 0 || b < a) return head;
        StringBuilder t = new StringBuilder();
        for (char c : head.substring(a + 1, b).toCharArray())
            t.append(c > 126 || c < 33 || "\"{}|\\^`<>".indexOf(c) >= 0 ? String.format("%%%02X", (int) c) : String.valueOf(c));
        return head.substring(0, a + 1) + t + head.substring(b);
    }

    private static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try { from.close(); } catch (IOException ignored) { }
            try { to.close(); } catch (IOException ignored) { }
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/dictionaries/")) {
                Future<byte[]> f = tries.get(path.replaceAll(".*/|\\.trie$", ""));
                send(ex, f == null ? 404 : 200, "application/octet-stream", f == null ? new byte[0] : f.get());
            } else if (path.startsWith("/chatimages/")) {
                byte[] img;
                synchronized (this) { img = images.get(path.substring("/chatimages/".length()).replace("_blur.jpg", ".jpg")); }
                send(ex, img == null ? 404 : 200, "image/jpeg", img == null ? new byte[0] : img);
            } else if (path.startsWith("/wordoftheday")) {
                String word = query == null ? "" : decode(query.replaceFirst("^.*?word=", "").replaceAll("&.*", "")).replaceAll("[<>&\"]", "");
                if (word.isEmpty()) {  // the day's word
                    List<String> all = new ArrayList<>(Words.of("twl"));
                    word = all.get(new Random(java.time.LocalDate.now().toEpochDay()).nextInt(all.size()));
                }
                String page = "<html><head><meta charset=\"utf-8\"><title>Word of the day</title></head><body><h1>" + word.toUpperCase()
                        + "</h1><p>" + (Words.isWord("twl", word) ? "A word of the dictionary." : "Not in the word list.") + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, Object> req = request(query, body);
                Object reply;
                if (path.contains("uploadchatimage")) reply = upload(req, body, ex.getRequestHeaders().getFirst("Content-Type"));
                else reply = dispatch(path, req == null ? new LinkedHashMap<>() : req);
                send(ex, 200, "application/json", Json.write(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");  // one request per connection: the front port looks at each request line
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(bytes); }
        ex.close();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The request JSON: form field json (raw, or gzip+Base64) or params (URL-encoded), or the same in the query. */
    static Map<String, Object> request(String query, byte[] body) {
        Map<String, Object> m = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String src : new String[]{text, query == null ? "" : query}) {
            for (String key : new String[]{"json=", "params="}) {
                int at = src.startsWith(key) ? 0 : src.indexOf("&" + key);
                if (at < 0) continue;
                String v = src.substring(at + key.length() + (at > 0 || src.charAt(0) == '&' ? 1 : 0));
                m = Json.parseObject(v);
                if (m == null) m = Json.parseObject(decode(v.replace("+", "%2B")));
                if (m == null) m = Json.parseObject(decode(v));
                if (m == null) m = Json.parseObject(gunzip(decode(v)));
                if (m != null) return m;
            }
        }
        return Json.parseObject(text);
    }

    private static String gunzip(String b64) {
        try {
            byte[] z = Base64.getMimeDecoder().decode(b64);
            return new String(new GZIPInputStream(new ByteArrayInputStream(z)).readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Base64 text of the app (names, chat, notes) as plain text; the text itself if it is not Base64. */
    static String unbase64(String s) {
        String b = s.replaceAll("[\r\n]", "");
        if (b.isEmpty() || b.length() % 4 != 0 || !b.matches("[A-Za-z0-9+/]+={0,2}")) return s;
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(Base64.getDecoder().decode(b))).toString();
        } catch (Exception e) {
            return s;
        }
    }

    static Map<String, Object> ok(String action, Object data) {
        return Json.obj("action", action, "check", "success", "msg", "", "data", data);
    }

    static Map<String, Object> fail(String action, String msg) {
        return Json.obj("action", action, "check", "failure", "msg", msg, "message", msg, "extcode", "");
    }

    private synchronized Object dispatch(String path, Map<String, Object> r) {
        String action = Json.str(r, "action");
        String guid = Json.str(r, "guid");
        if (path.contains("mob_login")) return movePoll(guid);
        if (path.contains("dictionary_search_multiple")) return meanings(r);
        if (path.contains("dictionary_search")) return lookup(r);
        if (action.isEmpty()) return fail(action, "No action.");
        switch (action) {
            case "registerglobaluser": return register(r);
            case "adsdisplay":
                return Json.obj("check", "success", "format", Json.obj("screen_count", 3), "vendors", Json.obj("ADMOB", 0));
            case "updateprofile": case "setusersettings": case "getprofile": case "getguid": case "association":
            case "updatepin": case "deletepin":
                return userAction(action, r);
        }
        if (action.equals("userfeedback")) {  // the form sends no guid (it rides in the message)
            feedback.add(Json.obj("email", Json.str(r, "useremail"), "subject", Json.str(r, "subject"), "msg", unbase64(Json.str(r, "msg"))));
            return ok(action, Json.obj());
        }
        if (guid.isEmpty()) return fail(action, "Invalid user");
        Map<String, Object> me = user(guid);
        switch (action) {
            case "startnewgame": return startGame(action, guid, r);
            case "mob_randomgame": return randomGame(guid, r);
            case "replaceByPremiumGuid": {
                String premium = Json.str(r, "premiumguid").replace("-", "");
                if (!users.containsKey(premium)) return Json.obj("check", "failure", "message", "Unknown premium id.");
                return Json.obj("check", "success", "newguid", premium, "message", "");
            }
            case "gamefeed": case "move": case "pass": case "swap": case "resign": case "deletegame": case "gamechat":
                return gameAction(action, guid, r);
            case "cananalyzegame": case "verifyreceipt":
                return fail(action, "Not purchased.");  // purchases are never made here
            case "gameslist": case "archivegameslist": return gamesList(action, guid);
            case "getstats": {
                List<Object> out = new ArrayList<>();
                List<Object> accounts = Json.list(r, "accounts");
                for (Object g : accounts == null ? Json.arr(guid) : accounts) out.add(Stats.of(this, String.valueOf(g)));
                return ok(action, out);
            }
            case "getuniquewordsplayed": return ok(action, Json.obj("words", Stats.words(this, guid)));
            case "geth2hstats": return ok(action, Stats.h2h(this, Json.str(Json.map(r, "uid"), "uids")));
            case "gettopnbingos": return ok(action, Stats.bingos(this, Json.str(r, "guid"), Json.str(r, "limit")));
            case "chkratingchng": {
                List<Object> out = new ArrayList<>();
                for (String g : new String[]{guid, Json.str(r, "other")})
                    if (users.containsKey(g)) {
                        int rating = Stats.rating(this, g);
                        out.add(Json.obj("guid", g, "rating", Json.obj("delta", Json.obj("dr", "0," + rating + "," + rating))));
                    }
                return ok(action, out);
            }
            case "mkrequest": case "cancelrequest": case "rmfriend": case "censor": case "uncensor": case "lstbuddy": case "lstcensor":
                return friendAction(action, guid, r);
            case "hashostedgame": {
                for (Map<String, Object> t : tables) if (t.get("host").equals(guid)) return ok(action, "1");
                return ok(action, "0");
            }
            case "hostagame": return ok(action, hostTable(guid, r));
            case "deletehostedgame": return ok(action, Json.obj("gameid", deleteTable(guid)));
            case "joinhostedgame": {  // a correspondence table: the joiner starts the game against the host, as a new game's maker
                for (Map<String, Object> t : tables)
                    if (t.get("gamereqid").equals(Json.str(r, "gamereqid")) && !t.get("host").equals(guid)) {
                        tables.remove(t);
                        return ok(action, feed(newMatch(List.of(guid, (String) t.get("host")), (String) t.get("dic"), "R", 0, 0), guid));
                    }
                return fail(action, "This table is no longer open.");
            }
            default: return fail(action, "Unknown action " + action);
        }
    }

    // ---- users ----

    String newId() { return String.valueOf(++nextId); }

    /** The user of a guid; a guid the stand-in has not seen (it keeps nothing across runs) is taken on as a new user. */
    synchronized Map<String, Object> user(String guid) {
        return users.computeIfAbsent(guid, g -> Json.obj("guid", g, "uuid", "", "name", "Player " + g.substring(Math.max(0, g.length() - 4)),
                "avtar", "1", "fb", "", "googleid", "", "joined", String.valueOf(Match.now())));
    }

    private Map<String, Object> register(Map<String, Object> r) {
        String fb = Json.str(r, "fb_sig_user"), gg = Json.str(r, "google_sig_user");
        String guid = null;
        for (Map<String, Object> u : users.values())
            if ((!fb.isEmpty() && fb.equals(u.get("fb"))) || (!gg.isEmpty() && gg.equals(u.get("googleid")))) guid = (String) u.get("guid");
        if (guid == null) {
            do guid = String.valueOf(100000000000L + (long) (random.nextDouble() * 899999999999L)); while (users.containsKey(guid));
        }
        Map<String, Object> u = user(guid);
        u.put("uuid", Json.str(r, "uuid"));
        if (!fb.isEmpty()) u.put("fb", fb);
        if (!gg.isEmpty()) u.put("googleid", gg);
        return ok("registerglobaluser", profile(u));
    }

    private static Map<String, Object> profile(Map<String, Object> u) {
        String name = (String) u.get("name");
        int sp = name.indexOf(' ');
        return Json.obj("guid", u.get("guid"), "uuid", u.get("uuid"), "first_name", sp < 0 ? name : name.substring(0, sp),
                "last_name", sp < 0 ? "" : name.substring(sp + 1), "pic_id", u.get("avtar"));
    }

    private Map<String, Object> userAction(String action, Map<String, Object> r) {
        String guid = Json.str(r, "guid");
        switch (action) {
            case "getprofile": {
                Map<String, Object> out = new LinkedHashMap<>();
                List<Object> codes = Json.list(r, "guids");
                for (Object c : codes == null ? Json.arr() : codes) {
                    Map<String, Object> u = users.get(String.valueOf(c).replace("-", ""));
                    if (u != null) out.put(String.valueOf(c), Json.obj("name", u.get("name"), "avtar", u.get("avtar")));
                }
                if (out.isEmpty() && codes != null && !codes.isEmpty())
                    return fail(action, "No player has the id " + String.join(", ", codes.stream().map(String::valueOf).toList()) + ".");
                return ok(action, out);
            }
            case "getguid": {
                Map<String, Object> fbs = new LinkedHashMap<>();
                List<Object> ids = Json.list(r, "fb");
                for (Object id : ids == null ? Json.arr() : ids)
                    for (Map<String, Object> u : users.values()) if (String.valueOf(id).equals(u.get("fb"))) fbs.put(String.valueOf(id), u.get("guid"));
                return ok(action, Json.obj("fb", fbs));
            }
        }
        if (guid.isEmpty()) return fail(action, "Invalid user");
        Map<String, Object> u = user(guid);
        switch (action) {
            case "updateprofile":
                if (!Json.str(r, "name").isEmpty()) u.put("name", unbase64(Json.str(r, "name")).trim());
                if (!Json.str(r, "pic_id").isEmpty()) u.put("avtar", Json.str(r, "pic_id"));
                Map<String, Object> p = profile(u);
                return ok(action, Json.obj("firstName", p.get("first_name"), "lastName", p.get("last_name"), "pic_id", p.get("pic_id")));
            case "setusersettings":
                u.put("settings", r.get("settings"));
                return ok(action, Json.obj());
            case "association": {
                String fb = Json.str(Json.map(r, "fb"), "fb_sig_user"), gg = Json.str(Json.map(r, "gglid"), "google_sig_user");
                Map<String, Object> to = u;
                for (Map<String, Object> o : users.values())
                    if ((!fb.isEmpty() && fb.equals(o.get("fb"))) || (!gg.isEmpty() && gg.equals(o.get("googleid")))) to = o;
                if (to == u) {
                    if (!fb.isEmpty()) u.put("fb", fb);
                    if (!gg.isEmpty()) u.put("googleid", gg);
                }
                Map<String, Object> d = profile(to);
                d.put("message", "Switch");
                return ok(action, d);
            }
            default:  // updatepin, deletepin
                u.put("pin", action.equals("updatepin") ? Json.str(r, "pin") : "");
                return ok(action, Json.obj());
        }
    }

    // ---- friends ----

    private Map<String, Object> friendAction(String action, String guid, Map<String, Object> r) {
        String other = Json.str(r, "other").replace("-", "");
        Set<String> mine = friends.computeIfAbsent(guid, g -> new LinkedHashSet<>());
        Set<String> censored = blocked.computeIfAbsent(guid, g -> new LinkedHashSet<>());
        switch (action) {
            case "mkrequest":
                if (!users.containsKey(other)) return fail(action, "No player with this id.");
                mine.add(other);
                return ok(action, Json.obj());
            case "cancelrequest": case "rmfriend": mine.remove(other); return ok(action, Json.obj());
            case "censor": censored.add(other); mine.remove(other); return ok(action, Json.obj());
            case "uncensor": censored.remove(other); return ok(action, Json.obj());
            case "lstbuddy": return ok(action, Json.obj("reqsent", people(mine)));
            default: return ok(action, people(censored));  // lstcensor
        }
    }

    private List<Object> people(Set<String> guids) {
        List<Object> out = new ArrayList<>();
        for (String g : guids) {
            Map<String, Object> u = user(g);
            out.add(Json.obj("name", u.get("name"), "guid", g, "avtar", u.get("avtar"), "fb", u.get("fb"), "googleid", u.get("googleid")));
        }
        return out;
    }

    boolean blocks(String who, String whom) {
        Set<String> b = blocked.get(who);
        return b != null && b.contains(whom);
    }

    // ---- turn-based games ----

    Match newMatch(List<String> guids, String dic, String gametype, int duration, int increment) {
        Match m = new Match(newId(), dic, gametype, guids, duration, increment);
        games.put(m.gid, m);
        return m;
    }

    private Map<String, Object> startGame(String action, String guid, Map<String, Object> r) {
        List<String> guids = new ArrayList<>();
        guids.add(guid);
        for (String k : new String[]{"p2uid", "p3uid", "p4uid"}) {
            String o = Json.str(r, k).replace("-", "");
            if (o.isEmpty()) continue;
            if (!users.containsKey(o) || o.equals(guid)) return fail(action, "No player with the id " + o + ".");
            if (blocks(o, guid)) return fail(action, "This player does not accept games from you.");
            guids.add(o);
        }
        if (guids.size() < 2) return fail(action, "No opponent given.");
        Match m = newMatch(guids, Json.str(r, "dic"), "R", 0, 0);
        return ok(action, feed(m, guid));
    }

    Map<String, Object> feed(Match m, String viewer) {
        Map<String, Object> w = m.wdsr(viewer, users);
        return Json.obj("wdsr", w, "chat", w.get("chat"));
    }

    private Map<String, Object> gameAction(String action, String guid, Map<String, Object> r) {
        Match m = games.get(Json.str(r, "gid"));
        if (m == null || m.seat(guid) == null) return fail(action, "Invalid game credential");
        Match.Seat s = m.seat(guid);
        String err = null;
        switch (action) {
            case "move": err = m.move(s, Json.list(r, "move")); break;
            case "pass": err = m.pass(s); break;
            case "swap": err = m.swap(s, Json.str(r, "swaptiles")); break;
            case "resign": err = m.resign(s); break;
            case "deletegame": err = m.delete(s); break;
            case "gamechat": {
                Map<String, Object> c = Json.obj("sender", String.valueOf(s.pid), "time", String.valueOf(Match.now()), "msg", unbase64(Json.str(r, "msg")));
                m.chat.add(c);
                return ok(action, c);
            }
        }
        return err != null ? fail(action, err) : ok(action, feed(m, guid));
    }

    private Map<String, Object> randomGame(String guid, Map<String, Object> r) {
        String opp = null;
        for (String g : randomPool) if (!g.equals(guid) && !blocks(g, guid) && !blocks(guid, g)) opp = g;
        if (opp == null) for (String g : users.keySet()) if (!g.equals(guid) && !blocks(g, guid) && !blocks(guid, g)) opp = g;
        if (opp == null) {
            if (!randomPool.contains(guid)) randomPool.add(guid);
            return Json.obj("check", "failure", "message", "No opponent is free now. Please try again later.");
        }
        randomPool.remove(opp);
        randomPool.remove(guid);
        Match m = newMatch(List.of(guid, opp), Json.str(r, "dictionary"), "R", 0, 0);
        return Json.obj("check", "success", "message", "", "gid", m.gid, "oppid", opp, "password", "");
    }

    private Map<String, Object> gamesList(String action, String guid) {
        boolean archive = action.equals("archivegameslist");
        List<Object> list = new ArrayList<>();
        Map<String, Object> info = new LinkedHashMap<>();
        List<Match> mine = new ArrayList<>();
        for (Match m : games.values()) if (m.gametype.equals("R") && m.seat(guid) != null && m.active() != archive) mine.add(0, m);
        for (Match m : mine) {
            List<Object> players = new ArrayList<>();
            for (Match.Seat s : m.seats) {
                players.add(Json.obj("uid", s.guid, "pid", String.valueOf(s.pid), "score", String.valueOf(s.score)));
                Map<String, Object> u = user(s.guid);
                info.put(s.guid, Json.obj("guid", s.guid, "name", u.get("name"), "avtar", u.get("avtar")));
            }
            list.add(Json.obj("gid", m.gid, "dic", m.dic, "turnpid", m.active() ? String.valueOf(m.turn) : "0", "gametype", m.gametype,
                    "active", m.active() ? "y" : "n", "canforcewin", "n", "cannudge", "n", "lastmove", m.lastMove(),
                    "lastupdate", String.valueOf(m.lastUpdate),
                    "tilesinbag", String.valueOf(m.bag.size()), "winner", new ArrayList<>(m.winner), "players", players));
        }
        Map<String, Object> reply = ok(action, Json.obj("games", list, "playersinfo", info));
        Map<String, Object> g = Stats.gameStats(this, guid);
        reply.put("stats", Json.obj("rating", String.valueOf(Stats.rating(this, guid)), "won", g.get("won"), "lost", g.get("lost"),
                "drawn", g.get("drawn"), "finished", g.get("played")));
        reply.put("messageCode", "0");
        return reply;
    }

    /** Background move poll: the user's correspondence games where it is the user's turn. */
    private Map<String, Object> movePoll(String guid) {
        if (guid.isEmpty() || !users.containsKey(guid)) return Json.obj("check", "failure", "message", "Invalid user");
        List<Object> out = new ArrayList<>();
        for (Match m : games.values()) {
            Match.Seat on = m.seatOnTurn();
            if (m.gametype.equals("R") && m.active() && on != null && on.guid.equals(guid) && m.seat(guid) != null) {
                String[] f = m.lastMove().split(",", -1);
                out.add(Json.obj("gametype", "R", "turnuid", guid, "gameid", m.gid, "lastmove", f.length >= 4 ? f[1] + "," + f[2] + "," + f[3] : ""));
            }
        }
        return Json.obj("check", "success", "count", String.valueOf(out.size()), "useruid", guid, "games", out);
    }

    // ---- chat images ----

    private synchronized Map<String, Object> upload(Map<String, Object> r, byte[] body, String type) {
        String action = "gamechat";
        Match m = r == null ? null : games.get(Json.str(r, "gid"));
        Match.Seat s = m == null ? null : m.seat(Json.str(r, "guid"));
        if (s == null) return fail(action, "Invalid user");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int nameAt = text.indexOf("filename=\"");
        int start = text.indexOf("\r\n\r\n");
        int end = text.lastIndexOf("\r\n--");
        if (nameAt < 0 || start < 0 || end <= start) return fail(action, "No image.");
        String name = text.substring(nameAt + 10, text.indexOf('"', nameAt + 10)).replaceAll("[^A-Za-z0-9_.-]", "");
        byte[] img = new byte[end - start - 4];
        System.arraycopy(body, start + 4, img, 0, img.length);
        images.put(name, img);
        Map<String, Object> c = Json.obj("sender", String.valueOf(s.pid), "time", String.valueOf(Match.now()), "msg", "**" + name + "**");
        m.chat.add(c);
        if (m.gametype.equals("LR")) live.pushExcept(m, s.guid, action, c);
        Map<String, Object> reply = ok(action, c);
        reply.put("message", "");
        return reply;
    }

    // ---- dictionary lookups ----

    private Map<String, Object> lookup(Map<String, Object> r) {
        String word = Json.str(r, "word");
        boolean found = Words.isWord(Json.str(r, "dic"), word);
        Map<String, Object> meaning = new LinkedHashMap<>();
        if (found) meaning.put(word, Json.arr(Json.obj("description", describe(word))));
        return Json.obj("err", found ? "0" : "1", "meaning", meaning);
    }

    private Map<String, Object> meanings(Map<String, Object> r) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<Object> words = Json.list(r, "word");
        for (Object w : words == null ? Json.arr() : words)
            if (Words.isWord("twl", String.valueOf(w))) out.put(String.valueOf(w), Json.arr(Json.obj("description", describe(String.valueOf(w)))));
        return out;
    }

    private static String describe(String word) {
        return word.toUpperCase() + ": a valid word of " + word.length() + " letters (the stand-in server keeps no definitions).";
    }

    // ---- hosted tables ----

    Map<String, Object> hostTable(String guid, Map<String, Object> r) {
        deleteTable(guid);
        Map<String, Object> u = user(guid);
        Map<String, Object> t = Json.obj("gamereqid", newId(), "host", guid,
                "uid", Json.obj("guid", guid, "avtar", u.get("avtar"), "name", u.get("name")),
                "dic", Json.str(r, "dic").isEmpty() ? "twl" : Json.str(r, "dic"), "rating", String.valueOf(Stats.rating(this, guid)),
                "speed", Json.str(r, "speed"), "brag", unbase64(Json.str(r, "brag")), "gametype", Json.str(r, "gametype"));
        Map<String, Object> lg = Json.map(r, "livegame");
        if (lg != null) t.put("live", Json.obj("duration", Json.str(lg, "duration"), "increament", Json.str(lg, "increament")));
        tables.add(t);
        if (live != null) live.broadcast("addhostedgame", Json.obj("hostedgames", publicTables()), guid);
        return t;
    }

    /** Removes the user's table; its id, or "" when none. */
    String deleteTable(String guid) {
        for (Map<String, Object> t : new ArrayList<>(tables))
            if (t.get("host").equals(guid)) {
                tables.remove(t);
                return (String) t.get("gamereqid");
            }
        return "";
    }

    List<Object> publicTables() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : tables) {
            Map<String, Object> c = new LinkedHashMap<>(t);
            c.remove("host");
            out.add(c);
        }
        return out;
    }
}
