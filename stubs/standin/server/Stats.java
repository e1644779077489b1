/*
 * Computes player statistics by scanning every game in s.games on each call, reading seats, final
 * scores, winner lists and the "pid,WORD,score,type" word entries; nothing is kept between calls.
 * The rating is only a formula: 1200 plus 16 per win minus 16 per loss, so 3 wins and 1 loss give
 * 1232. bestrating is that same value floored at 1200, avg_move_time_spend is always "0", and
 * aborted repeats the deleted count.
 */
package standin.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in for the game servers: player statistics, counted from the games the stand-in holds. */
final class Stats {
    private Stats() { }

    /** won, lost, drawn, played, active games, bingos, scores of one player. */
    static Map<String, Object> gameStats(StandInServer s, String guid) {
        int won = 0, lost = 0, drawn = 0, played = 0, active = 0, deleted = 0, bingos = 0, total = 0, streak = 0, best = 0;
        for (Match m : s.games.values()) {
            Match.Seat me = m.seat(guid);
            if (me == null) continue;
            for (List<Object> t : m.moveTiles) if (t.size() >= 7 && owner(m, t) == me.pid) bingos++;
            if (m.active()) { active++; continue; }
            if (m.winner.isEmpty()) { deleted++; continue; }
            played++;
            total += me.score;
            boolean tie = !m.reason.contains("RESIGN");  // a resigned game has a winner whatever the scores
            for (Match.Seat o : m.seats) if (o.score != me.score) tie = false;
            if (tie) drawn++;
            else if (m.winner.contains(String.valueOf(me.pid))) { won++; best = Math.max(best, ++streak); }
            else { lost++; streak = 0; }
        }
        return Json.obj("won", str(won), "lost", str(lost), "drawn", str(drawn), "played", str(played), "active_game_count", str(active),
                "deleted", str(deleted), "current_streak", str(streak), "best_streak", str(best),
                "avg_game_score", str(played == 0 ? 0 : total / played), "bingo_count", str(bingos), "aborted", str(deleted));
    }

    private static String str(long v) { return String.valueOf(v); }

    /** Seat that played move tiles t (move entries follow wordsplayed). */
    private static int owner(Match m, List<Object> t) {
        List<Object> w = m.wordsPlayed.get(m.moveTiles.indexOf(t));
        return w.isEmpty() ? 0 : Integer.parseInt(String.valueOf(w.get(0)).split(",")[0]);
    }

    static int rating(StandInServer s, String guid) {
        Map<String, Object> g = gameStats(s, guid);
        return 1200 + 16 * (Integer.parseInt((String) g.get("won")) - Integer.parseInt((String) g.get("lost")));
    }

    /** The getstats record of one player. */
    static Map<String, Object> of(StandInServer s, String guid) {
        Map<String, Object> u = s.users.get(guid);
        int moves = 0, sum = 0, p30 = 0, p50 = 0, p100 = 0, two = 0, jqxz = 0, highest = 0;
        String longest = "";
        int longestScore = 0;
        for (Match m : s.games.values()) {
            Match.Seat me = m.seat(guid);
            if (me == null) continue;
            if (!m.active() && !m.winner.isEmpty()) highest = Math.max(highest, me.score);  // a finished game's final score
            for (List<Object> w : m.wordsPlayed) {
                if (w.isEmpty()) continue;
                String[] f = String.valueOf(w.get(0)).split(",", -1);
                if (Integer.parseInt(f[0]) != me.pid || !f[3].equals("r")) continue;
                int score = 0;
                for (Object o : w) score += Integer.parseInt(String.valueOf(o).split(",", -1)[2]);
                moves++;
                sum += score;
                if (score >= 30) p30++;
                if (score >= 50) p50++;
                if (score >= 100) p100++;
                if (f[1].length() == 2) two++;
                if (f[1].matches(".*[JQXZjqxz].*")) jqxz++;
                if (f[1].length() > longest.length()) { longest = f[1]; longestScore = score; }
            }
        }
        int rating = rating(s, guid);
        return Json.obj("guid", guid, "game_stats", gameStats(s, guid),
                "move_stats", Json.obj("avg_move_score", str(moves == 0 ? 0 : sum / moves), "avg_move_time_spend", "0", "total_moves", str(moves)),
                "rating_stats", Json.obj("rating", str(rating), "bestrating", str(Math.max(1200, rating))),
                "misc_stats", Json.obj("joining_time", u == null ? "" : u.get("joined")), "hgms_stats", Json.obj("score", str(highest)),
                "stats_ext1", Json.obj("mvs30p", str(p30), "mvs50p", str(p50), "mvs100p", str(p100), "wds2Lpld", str(two), "jqxz", str(jqxz),
                        "longestwordplayed", Json.obj("word", longest, "score", str(longestScore))));
    }

    /** Distinct words the player has played. */
    static List<Object> words(StandInServer s, String guid) {
        Set<Object> out = new LinkedHashSet<>();
        for (Match m : s.games.values()) {
            Match.Seat me = m.seat(guid);
            if (me != null)
                for (List<Object> w : m.wordsPlayed)
                    for (Object o : w) {
                        String[] f = String.valueOf(o).split(",", -1);
                        if (Integer.parseInt(f[0]) == me.pid && f[3].equals("r")) out.add(f[1]);
                    }
        }
        return new ArrayList<>(out);
    }

    /** Head-to-head record of "lo-hi", from the lower id's side. */
    static Map<String, Object> h2h(StandInServer s, String uids) {
        String[] ids = uids.split("-");
        int won = 0, lost = 0, drawn = 0;
        List<Object> history = new ArrayList<>();
        if (ids.length == 2)
            for (Match m : s.games.values()) {
                Match.Seat a = m.seat(ids[0]), b = m.seat(ids[1]);
                if (a == null || b == null || m.active() || m.winner.isEmpty()) continue;
                if (a.score == b.score && !m.reason.contains("RESIGN")) drawn++;
                else if (m.winner.contains(String.valueOf(a.pid))) won++;
                else lost++;
                history.add(Json.obj("gid", m.gid, "score", a.score + "-" + b.score));
            }
        return Json.obj("h2hstats", Json.obj("won", str(won), "lost", str(lost), "drawn", str(drawn)), "history", history);
    }

    /** The player's moves using seven or eight tiles, best first. */
    static List<Object> bingos(StandInServer s, String guid, String limit) {
        List<Map<String, Object>> out = new ArrayList<>();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        for (Match m : s.games.values()) {
            Match.Seat me = m.seat(guid);
            if (me == null) continue;
            for (int k = 0; k < m.moveTiles.size(); k++)
                if (m.moveTiles.get(k).size() >= 7 && owner(m, m.moveTiles.get(k)) == me.pid) {
                    String[] w = String.valueOf(m.wordsPlayed.get(k).get(0)).split(",", -1);
                    out.add(Json.obj("date", f.format(new Date(m.moveTimes.get(k) * 1000)), "word", w[1], "score", w[2]));
                }
        }
        out.sort((a, b) -> Integer.parseInt((String) b.get("score")) - Integer.parseInt((String) a.get("score")));
        int n = limit.matches("\\d+") ? Integer.parseInt(limit) : out.size();
        return new ArrayList<>(out.subList(0, Math.min(n, out.size())));
    }
}
