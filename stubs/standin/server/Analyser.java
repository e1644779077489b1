package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game servers: the analysis socket (plain TCP on 127.0.0.1:15000, messages ended
 * by a NUL byte). GBOARD sends a game's moves; GAMEANALIZER answers the best moves for a board and
 * rack, found by trying the dictionary's words on every line.
 */
final class Analyser {
    static final int PORT = Integer.getInteger("standin.analysisPort", 15000);
    private final StandInServer s;
    private ServerSocket server;

    Analyser(StandInServer s) { this.s = s; }

    void begin() {
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(StandInServer.LOOPBACK, PORT));
        } catch (IOException e) {
            System.err.println("stand-in analysis socket: port " + PORT + " not available (" + e.getMessage() + ")");
            server = null;
            return;
        }
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket c = server.accept();
                    Thread w = new Thread(() -> serve(c), "stand-in analysis");
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in analysis accept");
        t.setDaemon(true);
        t.start();
    }

    void end() {
        try { if (server != null) server.close(); } catch (IOException ignored) { }
    }

    private void serve(Socket c) {
        try (Socket sock = c) {
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            write(out, Json.obj("check", "success", "action", "connected"));  // the client answers the first message with GBOARD
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b != 0) { msg.write(b); continue; }
                String m = msg.toString(StandardCharsets.UTF_8).trim();
                msg.reset();
                write(out, answer(m));
            }
        } catch (IOException ignored) {
        }
    }

    private static void write(OutputStream out, Object reply) throws IOException {
        out.write(Json.write(reply).getBytes(StandardCharsets.UTF_8));
        out.write(0);
        out.flush();
    }

    Map<String, Object> answer(String m) {
        if (m.startsWith("GBOARD")) {
            String[] f = m.split("\\s+");
            synchronized (s) {
                Match g = f.length > 4 ? s.games.get(f[4]) : null;
                if (g == null || g.seat(f[1]) == null) return Json.obj("check", "failure", "action", "gamefeed", "msg", "Invalid game credential");
                Map<String, Object> w = g.wdsr(f[1], s.users);
                return Json.obj("check", "success", "action", "gamefeed", "data", Json.obj("wdsr", Json.obj("boarddata", w.get("boarddata"))));
            }
        }
        if (m.startsWith("GAMEANALIZER")) {
            Map<String, Object> r = Json.parseObject(m.substring("GAMEANALIZER".length()).trim());
            if (r == null) return Json.obj("check", "failure", "action", "GAMEANALIZER", "msg", "Bad request.");
            return Json.obj("check", "success", "action", "GAMEANALIZER",
                    "moveset", best(Json.str(r, "dic"), Json.list(r, "boardset"), Json.str(r, "rack"), 20));
        }
        return Json.obj("check", "failure", "action", "term", "msg", "Unknown message.");
    }

    /** The best-scoring moves for the rack on the board ("a,b,L" tiles): [{score, word, set ["b,a,L", …]}]. */
    static List<Object> best(String dic, List<Object> boardset, String rack, int limit) {
        char[][] board = new char[15][15];
        boolean empty = true;
        for (Object o : boardset == null ? Json.arr() : boardset) {
            String[] f = String.valueOf(o).split(",");
            if (f.length < 3) continue;
            board[Integer.parseInt(f[0].trim())][Integer.parseInt(f[1].trim())] = f[2].trim().charAt(0);
            empty = false;
        }
        int[] have = new int[27];
        for (char c : rack.toUpperCase().toCharArray()) {
            if (c == '*' || c == ' ' || c == '?') have[26]++;
            else if (c >= 'A' && c <= 'Z') have[c - 'A']++;
        }
        int[] values = Match.values(dic);
        List<Object[]> found = new ArrayList<>();  // {score, word, set}
        List<String> words = new ArrayList<>(Words.of(dic));
        for (int dir = 0; dir < 2; dir++)
            for (int line = 0; line < 15; line++) {
                int[] avail = have.clone();
                for (int k = 0; k < 15; k++) {
                    char c = dir == 0 ? board[line][k] : board[k][line];
                    if (c != 0) avail[Character.toUpperCase(c) - 'A']++;
                }
                for (String w : words) {
                    if (!possible(w, avail)) continue;
                    for (int st = 0; st + w.length() <= 15; st++) {
                        Object[] mv = tryMove(board, values, dic, w, dir, line, st, have, empty);
                        if (mv != null) found.add(mv);
                    }
                }
            }
        found.sort((x, y) -> (Integer) y[0] - (Integer) x[0]);
        List<Object> out = new ArrayList<>();
        for (Object[] mv : found.subList(0, Math.min(limit, found.size())))
            out.add(Json.obj("score", String.valueOf(mv[0]), "word", mv[1], "set", mv[2]));
        return out;
    }

    private static boolean possible(String w, int[] avail) {
        int[] need = new int[26];
        int missing = 0;
        for (int k = 0; k < w.length(); k++) if (++need[w.charAt(k) - 'a'] > avail[w.charAt(k) - 'a']) missing++;
        return missing <= avail[26];
    }

    private static Object[] tryMove(char[][] board, int[] values, String dic, String w, int dir, int line, int st, int[] have, boolean empty) {
        int end = st + w.length();
        if (st > 0 && cell(board, dir, line, st - 1) != 0) return null;
        if (end < 15 && cell(board, dir, line, end) != 0) return null;
        int[] left = have.clone();
        List<int[]> placed = new ArrayList<>();
        StringBuilder letters = new StringBuilder();
        boolean touches = false;
        for (int k = st; k < end; k++) {
            char want = Character.toUpperCase(w.charAt(k - st));
            char c = cell(board, dir, line, k);
            if (c != 0) {
                if (Character.toUpperCase(c) != want) return null;
                touches = true;
                continue;
            }
            if (left[want - 'A'] > 0) { left[want - 'A']--; letters.append(want); }
            else if (left[26] > 0) { left[26]--; letters.append(Character.toLowerCase(want)); }
            else return null;
            int a = dir == 0 ? line : k, b = dir == 0 ? k : line;
            placed.add(new int[]{a, b});
            if (empty && a == 7 && b == 7) touches = true;
            int pa = dir == 0 ? 1 : 0, pb = dir == 0 ? 0 : 1;  // across the line
            if ((a - pa >= 0 && b - pb >= 0 && board[a - pa][b - pb] != 0) || (a + pa < 15 && b + pb < 15 && board[a + pa][b + pb] != 0))
                touches = true;
        }
        if (placed.isEmpty() || !touches) return null;
        for (int k = 0; k < placed.size(); k++) board[placed.get(k)[0]][placed.get(k)[1]] = letters.charAt(k);
        try {
            for (int[] p : placed) {  // cross words must be words
                List<Object> cross = new ArrayList<>();
                Match.word(board, values, p, dir != 0, List.of(p), cross, 0);
                if (!cross.isEmpty() && !Words.isWord(dic, String.valueOf(cross.get(0)).split(",")[1])) return null;
            }
            int score = Match.score(board, values, placed, null, 0) + Match.bingo(placed.size());
            List<Object> set = new ArrayList<>();
            for (int k = placed.size() - 1; k >= 0; k--)
                set.add(placed.get(k)[1] + "," + placed.get(k)[0] + "," + letters.charAt(k));
            return new Object[]{score, w.toUpperCase(), set};
        } finally {
            for (int[] p : placed) board[p[0]][p[1]] = 0;
        }
    }

    private static char cell(char[][] board, int dir, int line, int k) {
        return dir == 0 ? board[line][k] : board[k][line];
    }
}
