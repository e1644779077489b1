package standin.server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the game servers: the live-game WebSocket (/live?params=login JSON). Pairs two
 * players, pushes each move to both, keeps the clocks, hosts open tables and answers stats.
 */
final class LiveSocket extends WebSocketServer {
    private final StandInServer s;
    private final Map<String, WebSocket> online = new HashMap<>();
    private final Map<String, Map<String, Object>> offers = new HashMap<>();
    private final List<Map<String, Object>> waiting = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in clock");
        t.setDaemon(true);
        return t;
    });

    LiveSocket(StandInServer s) {
        super(new InetSocketAddress(StandInServer.LOOPBACK, 0));
        this.s = s;
        setReuseAddr(true);
    }

    void begin() throws InterruptedException {
        setDaemon(true);
        start();
        started.await(10, TimeUnit.SECONDS);
        clock.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    void end() {
        clock.shutdownNow();
        try {
            stop(500);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() { started.countDown(); }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake hs) {
        String d = hs.getResourceDescriptor();
        int at = d.indexOf("params=");
        Map<String, Object> login = at < 0 ? null : Json.parseObject(StandInServer.decode(d.substring(at + 7).replaceAll("&.*", "")));
        String guid = Json.str(login, "guid");
        if (guid.isEmpty()) {
            send(conn, StandInServer.fail("login", "Invalid user"));
            conn.close(1008, "no login");
            return;
        }
        synchronized (s) {
            s.user(guid).put("uuid", Json.str(login, "uuid"));
            conn.setAttachment(guid);
            online.put(guid, conn);
        }
        send(conn, StandInServer.ok("login", Json.obj("guid", guid)));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (s) {
            String guid = conn.getAttachment();
            if (guid != null && online.get(guid) == conn) online.remove(guid);
            waiting.removeIf(w -> w.get("guid").equals(guid));
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("stand-in live socket: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Map<String, Object> r = Json.parseObject(text);
        String guid = conn.getAttachment();
        if (r == null || guid == null) return;
        String action = Json.str(r, "action");
        synchronized (s) {
            try {
                handle(conn, guid, action, r);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(conn, StandInServer.fail(action, "Server error."));
            }
        }
    }

    private void handle(WebSocket conn, String guid, String action, Map<String, Object> r) {
        switch (action) {
            case "startnewgame": {
                Map<String, Object> lg = Json.map(r, "livegame");
                Map<String, Object> req = Json.obj("guid", guid, "dic", Json.str(r, "dic"), "duration", Json.str(lg, "duration"),
                        "increament", Json.str(lg, "increament"));
                String opp = Json.str(r, "p2uid").replace("-", "");
                if (opp.isEmpty()) {  // any opponent: pair with one who waits, else wait
                    for (Map<String, Object> w : waiting)
                        if (!w.get("guid").equals(guid)) {
                            waiting.remove(w);
                            begin(w, guid, "startnewgame", "startnewgame");
                            return;
                        }
                    waiting.add(req);
                    return;
                }
                if (!online.containsKey(opp) || opp.equals(guid)) { send(conn, fail(action, "The player is not online.")); return; }
                if (s.blocks(opp, guid)) { send(conn, fail(action, "This player does not accept games from you.")); return; }
                if (Json.str(r, "source").equalsIgnoreCase("RMTCH")) {  // rematch: an offer the other player accepts or cancels
                    String secret = s.newId();
                    req.put("to", opp);
                    offers.put(secret, req);
                    push(opp, "startnewgame", Json.obj("wait", 30, "secret", secret, "sender", sender(guid), "livegame", Json.obj("duration", req.get("duration"))));
                    send(conn, StandInServer.ok("startnewgame", Json.obj("wait", 30, "secret", secret, "sender", sender(guid),
                            "livegame", Json.obj("duration", req.get("duration")))));
                    return;
                }
                begin(req, opp, "startnewgame", "startnewgame");
                return;
            }
            case "acceptmatch": case "cancelmatch": {
                Map<String, Object> o = offers.remove(Json.str(r, "secret"));
                if (o == null) { send(conn, fail(action, "The offer has ended.")); return; }
                if (action.equals("acceptmatch")) begin(o, (String) o.get("to"), action, action);
                else for (String g : new String[]{(String) o.get("guid"), (String) o.get("to")}) push(g, action, Json.obj("message", Json.str(r, "message")));
                return;
            }
            case "move": case "pass": case "swap": case "resign": case "deletegame": case "gamechat": {
                Match m = s.games.get(Json.str(r, "gid"));
                if (m == null || m.seat(guid) == null) { send(conn, fail(action, "Invalid game.", "1039")); return; }
                m.checkClock();
                Match.Seat seat = m.seat(guid);
                String err = null;
                if (action.equals("gamechat")) {
                    Map<String, Object> c = Json.obj("sender", String.valueOf(seat.pid), "time", String.valueOf(Match.now()),
                            "msg", StandInServer.unbase64(Json.str(r, "msg")));
                    m.chat.add(c);
                    for (Match.Seat p : m.seats) push(p.guid, action, c);
                    return;
                }
                switch (action) {
                    case "move": err = m.move(seat, Json.list(r, "move")); break;
                    case "pass": err = m.pass(seat); break;
                    case "swap": err = m.swap(seat, Json.str(r, "swaptiles")); break;
                    case "resign": err = m.resign(seat); break;
                    default: err = m.delete(seat);
                }
                if (err != null) send(conn, fail(action, err, !m.active() ? "1039" : err.endsWith(Match.NOT_A_WORD) ? "1050" : ""));
                else pushGame(m, action);
                return;
            }
            case "hostagame":
                send(conn, StandInServer.ok(action, s.hostTable(guid, r)));
                return;
            case "gethostedgames":
                send(conn, StandInServer.ok(action, Json.obj("hostedgames", s.publicTables())));
                return;
            case "deletehostedgame":
                send(conn, StandInServer.ok(action, Json.obj("gameid", s.deleteTable(guid))));
                broadcast("addhostedgame", Json.obj("hostedgames", s.publicTables()), guid);
                return;
            case "joinhostedgame": {
                Map<String, Object> t = null;
                for (Map<String, Object> x : s.tables) if (x.get("gamereqid").equals(Json.str(r, "gamereqid"))) t = x;
                if (t == null || t.get("host").equals(guid)) { send(conn, fail(action, "This table is no longer open.")); return; }
                Map<String, Object> live = Json.map(t, "live");
                String host = (String) t.get("host");
                if (live != null && !online.containsKey(host)) { send(conn, fail(action, "The host is not online.")); return; }
                s.tables.remove(t);
                broadcast("addhostedgame", Json.obj("hostedgames", s.publicTables()), null);
                begin(Json.obj("guid", host, "dic", t.get("dic"), "duration", live == null ? "" : live.get("duration"),
                        "increament", live == null ? "" : live.get("increament"), "type", live == null ? "R" : "LR"), guid, "startnewgame", action);
                return;
            }
            case "getstats": {
                List<Object> out = new ArrayList<>();
                List<Object> accounts = Json.list(r, "accounts");
                for (Object g : accounts == null ? Json.arr(guid) : accounts) out.add(Stats.of(s, String.valueOf(g)));
                send(conn, StandInServer.ok(action, out));
                return;
            }
            case "gettopnbingos":
                send(conn, StandInServer.ok(action, Stats.bingos(s, Json.str(r, "guid"), Json.str(r, "limit"))));
                return;
            case "geth2hstats":
                send(conn, StandInServer.ok(action, Stats.h2h(s, Json.str(Json.map(r, "uid"), "uids"))));
                return;
            case "userfeedback":
                s.feedback.add(Json.obj("guid", guid, "msg", StandInServer.unbase64(Json.str(r, "msg"))));
                send(conn, StandInServer.ok(action, Json.obj()));
                return;
            default:
                send(conn, fail(action, "Unknown action " + action));
        }
    }

    /** Starts a game of the request's player (first seat) and the other player; each gets the full game. */
    private void begin(Map<String, Object> req, String other, String firstAction, String otherAction) {
        String d = Json.str(req, "duration"), inc = Json.str(req, "increament");
        String type = Json.str(req, "type").isEmpty() ? "LR" : Json.str(req, "type");
        Match m = s.newMatch(List.of((String) req.get("guid"), other), Json.str(req, "dic"), type,
                d.matches("\\d+") ? Integer.parseInt(d) : type.equals("LR") ? 400 : 0, inc.matches("\\d+") ? Integer.parseInt(inc) : 0);
        if (type.equals("LR")) push((String) req.get("guid"), firstAction, game(m, (String) req.get("guid")));  // a correspondence host finds it in the list
        push(other, otherAction, game(m, other));
    }

    private Map<String, Object> game(Match m, String viewer) {
        Map<String, Object> d = s.feed(m, viewer);
        d.put("livegame", Json.obj("duration", String.valueOf(m.duration), "increament", String.valueOf(m.increment)));
        return d;
    }

    private void pushGame(Match m, String action) {
        for (Match.Seat p : m.seats) push(p.guid, action, game(m, p.guid));
    }

    private Map<String, Object> sender(String guid) {
        Map<String, Object> u = s.user(guid);
        return Json.obj("guid", guid, "name", u.get("name"), "avtar", u.get("avtar"));
    }

    /** Sends an action to every player online but one (null: all). */
    void broadcast(String action, Object data, String except) {
        for (Map.Entry<String, WebSocket> e : new ArrayList<>(online.entrySet()))
            if (!e.getKey().equals(except)) send(e.getValue(), StandInServer.ok(action, data));
    }

    /** Sends an action to the game's players but one. */
    void pushExcept(Match m, String guid, String action, Object data) {
        for (Match.Seat p : m.seats) if (!p.guid.equals(guid)) push(p.guid, action, data);
    }

    private void push(String guid, String action, Object data) {
        WebSocket c = online.get(guid);
        if (c != null) send(c, StandInServer.ok(action, data));
    }

    private static Map<String, Object> fail(String action, String msg) { return fail(action, msg, ""); }

    private static Map<String, Object> fail(String action, String msg, String extcode) {
        Map<String, Object> f = StandInServer.fail(action, msg);
        f.put("extcode", extcode);
        return f;
    }

    private static void send(WebSocket c, Map<String, Object> reply) {
        if (c.isOpen()) c.send(Json.write(reply));
    }

    /** Ends live games whose player on turn has run out of time, and tells both players. */
    private void tick() {
        synchronized (s) {
            for (Match m : s.games.values())
                if (m.gametype.equals("LR") && m.active()) {
                    m.checkClock();
                    if (!m.active()) pushGame(m, "resign");
                }
        }
    }
}
