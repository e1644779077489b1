package standin.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the game servers: one game kept in memory with plain rules (the app's default board
 * layout and letter values, racks refilled from the bag, turns in seat order). Every word a move
 * forms must be in the game's dictionary (Words), else the move is refused.
 */
final class Match {
    /** Ends the refusal of a move with words not in the dictionary, after the words. */
    static final String NOT_A_WORD = " is not in the dictionary.";
    /** The app's default 225-cell layout (app/model/Board): P 2W, L 2L, B 3L, R 3W, W plain. */
    static final String LAYOUT = "RWWLWWWRWWWLWWRWWPWWWLWLWWWPWWWPWWWBWWWBWWWPWLWWWPWWWWWPWWWLWWWPWWWWWWWPWWWWWBWWWLWLWWWBWWWLWWWLWWWLWWWLWRWWWWWWPWWWWWWRWLWWWLWWWLWWWLWWWBWWWLWLWWWBWWWWWPWWWWWWWPWWWLWWWPWWWWWPWWWLWPWWWBWWWBWWWPWWWPWWWLWLWWWPWWRWWLWWWRWWWLWWR";
    /** Letter values A-Z (app/model/Board letter tables); a blank is worth 0. */
    static final int[] EN = {1, 4, 4, 2, 1, 5, 2, 5, 1, 8, 6, 1, 4, 1, 1, 4, 12, 1, 1, 2, 1, 5, 5, 8, 5, 12};
    static final int[] FR = {1, 4, 4, 2, 1, 5, 2, 5, 1, 10, 12, 1, 2, 1, 1, 3, 8, 1, 1, 1, 1, 5, 12, 12, 12, 12};
    static final int[] IT = {1, 4, 4, 2, 1, 5, 2, 5, 1, 10, 6, 1, 4, 1, 1, 4, 12, 1, 1, 2, 1, 5, 5, 10, 5, 12};
    /** Tile counts A-Z then blank (app/ui/TileBagView): 89, 102, 120 tiles. */
    static final String EN_BAG = "8,2,2,3,11,2,2,2,8,1,1,3,2,5,7,2,1,5,3,5,3,2,2,1,3,1,2";
    static final String FR_BAG = "9,2,2,3,15,2,2,2,8,1,1,5,3,6,6,2,1,6,6,6,6,2,1,1,1,1,2";
    static final String IT_BAG = "14,3,6,3,11,3,2,2,12,0,0,5,5,5,15,3,1,6,6,6,5,3,0,0,0,2,2";

    static final class Seat {
        final String guid;
        final int pid;
        int score;
        final StringBuilder rack = new StringBuilder();
        long timeLeftMs;
        String status = "A";
        Seat(String guid, int pid) { this.guid = guid; this.pid = pid; }
    }

    final String gid;
    final String dic;
    final String gametype;           // "R" correspondence, "LR" live
    final List<Seat> seats = new ArrayList<>();
    final char[][] board = new char[15][15];  // 0 empty; lowercase = blank
    final List<Character> bag = new ArrayList<>();
    final List<List<Object>> wordsPlayed = new ArrayList<>();
    final List<List<Object>> moveTiles = new ArrayList<>();
    final List<Object> rackInfo = new ArrayList<>();
    final List<Long> moveTimes = new ArrayList<>();
    final List<Object> chat = new ArrayList<>();
    final List<Object> winner = new ArrayList<>();
    final long startTime = now();
    long lastUpdate = startTime;
    int turn = 1;
    int moveId;
    int scoreless;
    String status = "A";
    String reason = "";
    int duration, increment;          // live clock, seconds
    /** Shuffles the bag; with the system property standin.seed (tests) every game deals the same tiles. */
    private final Random random = new Random(Long.getLong("standin.seed", new Random().nextLong()));

    Match(String gid, String dic, String gametype, List<String> guids, int duration, int increment) {
        this.gid = gid;
        this.dic = dic == null || dic.isEmpty() ? "twl" : dic;
        this.gametype = gametype;
        this.duration = duration;
        this.increment = increment;
        String[] counts = (lang().equals("FR") ? FR_BAG : lang().equals("IT") ? IT_BAG : EN_BAG).split(",");
        for (int k = 0; k < counts.length; k++)
            for (int c = Integer.parseInt(counts[k]); c > 0; c--) bag.add(k == 26 ? '*' : (char) ('A' + k));
        Collections.shuffle(bag, random);
        for (String g : guids) {
            Seat s = new Seat(g, seats.size() + 1);
            s.timeLeftMs = duration * 1000L;
            seats.add(s);
            refill(s);
        }
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    String lang() { return dic.equalsIgnoreCase("fr") ? "FR" : dic.equalsIgnoreCase("it") ? "IT" : "EN"; }

    static int[] values(String dic) {
        return dic.equalsIgnoreCase("fr") ? FR : dic.equalsIgnoreCase("it") ? IT : EN;
    }

    int value(char c) { return c >= 'A' && c <= 'Z' ? values(dic)[c - 'A'] : 0; }

    static String bonus(int a, int b) {
        switch (LAYOUT.charAt(a * 15 + b)) {
            case 'P': return "2W";
            case 'L': return "2L";
            case 'B': return "3L";
            case 'R': return "3W";
            case 'G': return "4W";
            default: return "1L";
        }
    }

    Seat seat(String guid) {
        for (Seat s : seats) if (s.guid.equals(guid)) return s;
        return null;
    }

    Seat seat(int pid) { return pid >= 1 && pid <= seats.size() ? seats.get(pid - 1) : null; }

    boolean active() { return status.equals("A"); }

    /** The bingo bonus for a move of n tiles: 40 for 7, 50 for 8. */
    static int bingo(int n) { return n == 7 ? 40 : n == 8 ? 50 : 0; }

    private void refill(Seat s) {
        while (s.rack.length() < 8 && !bag.isEmpty()) s.rack.append(bag.remove(bag.size() - 1));
    }

    /** Checks that it is this seat's turn; the failure text or null. */
    String checkTurn(Seat s) {
        if (s == null) return "Invalid game credential";
        if (!active()) return "Game is over.";
        if (s.pid != turn) return "It is not your turn.";
        return null;
    }

    /** Places tiles "a,b,L" (blank as lowercase letter). Returns the failure text, or null. */
    String move(Seat s, List<Object> tiles) {
        String err = checkTurn(s);
        if (err != null) return err;
        if (tiles == null || tiles.isEmpty()) return "No tiles placed.";
        StringBuilder rack = new StringBuilder(s.rack);
        List<int[]> placed = new ArrayList<>();
        StringBuilder letters = new StringBuilder();
        for (Object o : tiles) {
            String[] f = String.valueOf(o).split(",");
            if (f.length < 3 || f[2].trim().isEmpty() || !f[0].trim().matches("\\d+") || !f[1].trim().matches("\\d+")) return "Invalid move.";
            int a = Integer.parseInt(f[0].trim()), b = Integer.parseInt(f[1].trim());
            char l = f[2].trim().charAt(0);
            if (a > 14 || b > 14 || board[a][b] != 0 || !Character.isLetter(l)) return "Invalid move.";
            for (int[] q : placed) if (q[0] == a && q[1] == b) return "Invalid move.";
            int r = rack.indexOf(Character.isLowerCase(l) ? "*" : String.valueOf(l));
            if (r < 0) return "Tile " + l + " is not on your rack.";
            rack.deleteCharAt(r);
            placed.add(new int[]{a, b});
            letters.append(l);
        }
        for (int k = 0; k < placed.size(); k++) board[placed.get(k)[0]][placed.get(k)[1]] = letters.charAt(k);
        List<Object> words = new ArrayList<>();
        int total = score(board, values(dic), placed, words, s.pid);
        StringBuilder bad = new StringBuilder();
        for (Object w : words) {
            String word = String.valueOf(w).split(",")[1];
            if (!Words.isWord(dic, word)) bad.append(bad.length() > 0 ? "," : "").append(word);
        }
        if (bad.length() > 0) {
            for (int[] p : placed) board[p[0]][p[1]] = 0;
            return bad + NOT_A_WORD;
        }
        total += bingo(placed.size());
        // the bingo bonus and single-word moves count on the first word entry
        if (!words.isEmpty()) {
            String[] f = ((String) words.get(0)).split(",");
            words.set(0, f[0] + "," + f[1] + "," + (Integer.parseInt(f[2]) + bingo(placed.size())) + ",r");
        } else words.add(s.pid + "," + letters(placed) + "," + total + ",r");
        List<Object> mt = new ArrayList<>();
        for (int[] p : placed) mt.add(moveId + 1 + "," + p[0] + "," + p[1] + "," + board[p[0]][p[1]]);
        rackInfo.add(s.rack.toString());
        s.rack.setLength(0);
        s.rack.append(rack);
        s.score += total;
        refill(s);
        scoreless = 0;
        record(words, mt);
        if (s.rack.length() == 0 && bag.isEmpty()) finish("NORMAL", s);
        return null;
    }

    private String letters(List<int[]> placed) {
        StringBuilder b = new StringBuilder();
        for (int[] p : placed) b.append(Character.toUpperCase(board[p[0]][p[1]]));
        return b.toString();
    }

    /** Scores the words the placed tiles make on board; adds "pid,WORD,score,r" entries, main word first. */
    static int score(char[][] board, int[] values, List<int[]> placed, List<Object> words, int pid) {
        boolean alongB = placed.size() == 1 || placed.get(0)[0] == placed.get(1)[0];
        int total = word(board, values, placed.get(0), alongB, placed, words, pid);
        for (int[] p : placed) total += word(board, values, p, !alongB, placed, words, pid);
        return total;
    }

    /** Score of the word through cell p along the second index (alongB) or the first; 0 if shorter than 2. */
    static int word(char[][] board, int[] values, int[] p, boolean alongB, List<int[]> placed, List<Object> words, int pid) {
        int da = alongB ? 0 : 1, db = alongB ? 1 : 0;
        int a = p[0], b = p[1];
        while (a - da >= 0 && b - db >= 0 && board[a - da][b - db] != 0) { a -= da; b -= db; }
        StringBuilder w = new StringBuilder();
        int sum = 0, mult = 1;
        for (; a < 15 && b < 15 && board[a][b] != 0; a += da, b += db) {
            char c = board[a][b];
            w.append(Character.toUpperCase(c));
            int v = c >= 'A' && c <= 'Z' ? values[c - 'A'] : 0;
            boolean fresh = false;
            for (int[] q : placed) if (q[0] == a && q[1] == b) fresh = true;
            if (fresh) {
                String bo = bonus(a, b);
                if (bo.endsWith("L")) v *= bo.charAt(0) - '0';
                else mult *= bo.charAt(0) - '0';
            }
            sum += v;
        }
        if (w.length() < 2) return 0;
        if (words != null) words.add(pid + "," + w + "," + sum * mult + ",r");
        return sum * mult;
    }

    Seat seatOnTurn() { return seat(turn); }

    String pass(Seat s) {
        String err = checkTurn(s);
        if (err != null) return err;
        rackInfo.add(s.rack.toString());
        record(Json.arr(s.pid + ",,0,p"), new ArrayList<>());
        endIfScoreless();
        return null;
    }

    /** Swaps the letters (blank `*`) for as many from the bag. */
    String swap(Seat s, String letters) {
        String err = checkTurn(s);
        if (err != null) return err;
        if (letters == null || letters.isEmpty()) return "No tiles to swap.";
        if (bag.size() < letters.length()) return "Not enough tiles in the bag.";
        StringBuilder rack = new StringBuilder(s.rack);
        for (char c : letters.toUpperCase().toCharArray()) {
            int r = rack.indexOf(String.valueOf(c));
            if (r < 0) return "Tile " + c + " is not on your rack.";
            rack.deleteCharAt(r);
        }
        rackInfo.add(s.rack.toString());
        s.rack.setLength(0);
        s.rack.append(rack);
        refill(s);
        for (char c : letters.toUpperCase().toCharArray()) bag.add(c);
        Collections.shuffle(bag, random);
        record(Json.arr(s.pid + "," + letters.toUpperCase() + ",0,s"), new ArrayList<>());
        endIfScoreless();
        return null;
    }

    String resign(Seat s) {
        if (s == null) return "Invalid game credential";
        if (!active()) return "Game is over.";
        s.status = "R";
        Seat other = null;
        for (Seat o : seats) if (o != s && (other == null || o.score > other.score)) other = o;
        finish("RESIGN", other);
        return null;
    }

    /** Ends the game without a winner (deleted early). */
    String delete(Seat s) {
        if (s == null) return "Invalid game credential";
        if (!active()) return "Game is over.";
        status = "F";
        reason = "RESIGN";
        lastUpdate = now();
        return null;
    }

    private void endIfScoreless() {
        scoreless++;
        if (scoreless >= 3 * seats.size()) finish("MAX3PASS", null);
    }

    /** Ends the game; racks left count against their holders and go to the seat that went out, then the highest score wins and equal top scores draw ("-1"), unless a resignation or timeout names the winner. */
    void finish(String why, Seat win) {
        Seat tied = null;
        if (why.equals("NORMAL") || why.equals("MAX3PASS")) {
            int left = 0;
            for (Seat o : seats) {
                int v = 0;
                for (char c : o.rack.toString().toCharArray()) v += value(c);
                o.score -= v;
                left += v;
            }
            if (win != null) win.score += left;
            win = null;
        }
        if (win == null) for (Seat o : seats) if (win == null || o.score > win.score) win = o; else if (o.score == win.score) tied = o;
        status = "F";
        reason = why;
        winner.clear();
        if (win != null) winner.add(tied != null && tied.score == win.score ? "-1" : String.valueOf(win.pid));
        lastUpdate = now();
    }

    private void record(List<Object> words, List<Object> tiles) {
        wordsPlayed.add(words);
        moveTiles.add(tiles);
        moveId++;
        Seat s = seatOnTurn();
        long t = now();
        moveTimes.add(t);
        if (gametype.equals("LR") && s != null) s.timeLeftMs -= (t - lastUpdate) * 1000L - increment * 1000L;
        lastUpdate = t;
        turn = turn % seats.size() + 1;
    }

    /** Live clock: ends the game when the seat on turn has run out of time. */
    void checkClock() {
        Seat s = seatOnTurn();
        if (gametype.equals("LR") && active() && s != null && s.timeLeftMs - (now() - lastUpdate) * 1000L <= 0) {
            s.timeLeftMs = 0;
            Seat other = null;
            for (Seat o : seats) if (o != s) other = o;
            finish("LIVETIMEOUTRESIGN", other);
        }
    }

    /** Seconds left as of lastupdate (the app takes off the time since then for the player on turn). */
    long timeLeft(Seat s) { return Math.max(0, s.timeLeftMs / 1000); }

    /** The last move's first word entry, its score field holding the move's score (all its entries added up). */
    String lastMove() {
        if (wordsPlayed.isEmpty() || wordsPlayed.get(wordsPlayed.size() - 1).isEmpty()) return "";
        List<Object> move = wordsPlayed.get(wordsPlayed.size() - 1);
        String[] f = String.valueOf(move.get(0)).split(",", -1);
        int total = 0;
        for (Object w : move) total += Integer.parseInt(String.valueOf(w).split(",", -1)[2]);
        f[2] = String.valueOf(total);
        return String.join(",", f);
    }

    /** The game object data.wdsr, racks of others hidden while the game runs. */
    Map<String, Object> wdsr(String viewer, Map<String, Map<String, Object>> users) {
        List<Object> players = new ArrayList<>();
        for (Seat s : seats) {
            Map<String, Object> u = users.get(s.guid);
            boolean show = s.guid.equals(viewer) || !active();
            players.add(Json.obj("guid", s.guid, "pid", String.valueOf(s.pid), "name", u == null ? "" : u.get("name"),
                    "current_score", String.valueOf(s.score), "racklen", String.valueOf(s.rack.length()), "status", s.status,
                    "timeleft", String.valueOf(timeLeft(s)), "currentrack", show ? s.rack.toString() : "",
                    "avtar", u == null ? "1" : u.get("avtar")));
        }
        return Json.obj("gid", gid, "dic", dic, "starttime", String.valueOf(startTime), "lastupdate", String.valueOf(lastUpdate),
                "duration", String.valueOf(duration), "tilesinbag", String.valueOf(bag.size()), "current_turn", String.valueOf(turn),
                "lastmoveid", String.valueOf(moveId), "gametype", gametype, "game_status", status, "gameover_reason", reason,
                "winner", new ArrayList<>(winner), "livegame", Json.obj("duration", String.valueOf(duration), "increament", String.valueOf(increment)),
                "players", players,
                "boarddata", Json.obj("wordsplayed", new ArrayList<>(wordsPlayed), "movetiles", new ArrayList<>(moveTiles), "rackinfo", new ArrayList<>(rackInfo)),
                "chat", new ArrayList<>(chat));
    }
}
