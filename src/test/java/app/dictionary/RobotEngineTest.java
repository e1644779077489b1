/*
 * Tests the offline robot against the loaded dictionary inside a Robolectric GameBoardActivity.
 * Each test builds a BoardController on a fresh GameState, lets the move generator fill
 * Board.pendingMoves, and checks the move that updateBoard plays against scores recomputed here by
 * scoreOf and word, which read the LETTER_BONUS and WORD_BONUS layouts. validPlay and run
 * separately list every small play, so a play the generator misses shows up. Every grid is 17 by
 * 17 with rows and columns 1 to 15 in use, so an empty border stops each walk without bounds
 * checks.
 */
package app.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranenix.support.ApplicationStorage;
import com.garnera.dranenix.GameBoardActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.codec2.GameSettings;
import app.model.BoardController;
import app.model.GameState;

/**
 * The offline robot ("Wordosaurus"): the TWL trie, the move generator's scores, and BoardController's turn (play the best
 * word, pass when nothing fits, then swap).
 */
@RunWith(RobolectricTestRunner.class)
public class RobotEngineTest {
    /** Letter values A..Z and the bonus squares of the robot's board (BoardController's layouts), as the rules give them. */
    private static final int[] VALUES = {1, 4, 4, 2, 1, 5, 2, 5, 1, 8, 6, 1, 4, 1, 1, 4, 12, 1, 1, 2, 1, 5, 5, 8, 5, 12};
    /**
     * Row r-1, column c-1 of these strings describes board square (r, c): '+' doubles and '*'
     * triples, the letter's value here and the whole word's score in WORD_BONUS; only squares that
     * scoreOf marks fresh get them.
     */
    private static final String[] LETTER_BONUS = {"...+.......+...", "......+.+......", ".....*...*.....", "+.............+",
            "...............", "..*...+.+...*..", ".+...+...+...+.", "...............", ".+...+...+...+.", "..*...+.+...*..",
            "...............", "+.............+", ".....*...*.....", "......+.+......", "...+.......+..."};
    private static final String[] WORD_BONUS = {"*......*......*", "..+.........+..", ".+...........+.", "....+.....+....",
            "...+.......+...", "...............", "...............", "*.............*", "...............", "...............",
            "...+.......+...", "....+.....+....", ".+...........+.", "..+.........+..", "*......*......*"};

    private GameBoardActivity activity;
    /** The moves "L|row|col,…,}" that the board accepted in the last checkGeneratedMoves. */
    private final java.util.Set<String> accepted = new java.util.HashSet<>();

    @Before
    public void setUp() {
        // get() alone runs no lifecycle callback; the application is handed in as storage so that
        // updateBoard's results land in a GameState the tests can read.
        activity = Robolectric.buildActivity(GameBoardActivity.class).get();
        activity.appStorage = (ApplicationStorage) RuntimeEnvironment.getApplication();
        activity.appStorage.setGameState(new GameState(activity));
        // Loaded before every test because isWord, the move generator and validPlay all read it.
        Dictionary.loadDictionary((byte) 1, activity);
    }

    private BoardController robot(String rack, int level) {
        // Every test here asks for level 5 and expects that robot to play the top-scoring move.
        BoardController c = new BoardController(activity, new Bag(GameSettings.DictionaryType.DICTIONARY_TWL), rack, "");
        c.level = level;
        return c;
    }

    @Test
    public void twlTrieAnswersWordsAndNonWords() {
        assertTrue(Dictionary.isWord("cat"));
        assertTrue("lookups ignore case", Dictionary.isWord("QUIZ"));
        assertTrue(Dictionary.isWord("retains"));
        assertFalse(Dictionary.isWord("xqz"));
        // retai lies on the path to retains, so this holds only if a word's end is told apart from
        // a mere prefix.
        assertFalse("a prefix is not a word", Dictionary.isWord("retai"));
        assertFalse(Dictionary.isWord("catx"));
    }

    @Test
    public void openingMoveIsTheBestScoringWordThroughTheCentre() {
        BoardController c = robot("aeinrst", 5);
        // Run before updateBoard so the generator's scores are checked on the empty board; they
        // come back best first.
        List<Integer> scores = checkGeneratedMoves(c.board, c.input);
        assertFalse("moves are found on an empty board", scores.isEmpty());
        // Copied before updateBoard writes the robot's tiles, so that rescoring getMoveText sees
        // the board the move was chosen on.
        byte[][] before = copy(c.board.grid[0]);

        c.updateBoard();
        GameState g = activity.appStorage.getGameState();
        // r marks a played word, where the no-move test sees p for a pass and s for a swap.
        assertEquals("r", g.lastWordScore);
        assertTrue(g.lastWordText + " is a word", Dictionary.isWord(g.lastWordText));
        // Index 8 of the 1-based grid is the centre of the 15 by 15 board.
        assertTrue("the opening covers the centre", c.board.grid[0][8][8] != 0);
        assertEquals("the robot's rack is refilled to 8", 8, g.gameFlags.length());
        assertFalse("no sliding after the first word", activity.isSlideEnabled);
        int score = scoreOf(before, c.board.getMoveText());
        assertEquals("the champion plays the best move", (int) scores.get(0), score);
        // The rack's face values add up to 8 (t is 2, the rest 1) and no bonus square lies within
        // six squares of the centre on its row or column, so a seven-tile opening scores 8 + 40 =
        // 48; only the bonus lifts it past 40.
        assertTrue("seven tiles earn the 40 bonus: " + c.board.getMoveText(), score > 40);
    }

    @Test
    public void replyBuildsOnThePlayersWordAcrossAndDown() {
        BoardController c = robot("eorsulh", 5);
        // Set as openingMove shows it stands after a first word has been played.
        activity.isSlideEnabled = false;
        c.board.loadTiles("C|7|5,A|7|6,T|7|7"); // the player's CAT, 0-based, through the centre
        List<Integer> scores = checkGeneratedMoves(c.board, c.input);
        byte[][] before = copy(c.board.grid[0]);

        c.updateBoard();
        String move = activity.appStorage.getGameState().lastWordText;
        assertEquals("r", activity.appStorage.getGameState().lastWordScore);
        assertTrue(move + " is a word", Dictionary.isWord(move));
        // loadTiles took the 0-based square (7, 5) for C, which the 1-based grid holds at [8][6].
        assertEquals("CAT stays", 'C', Dictionary.letterChar(c.board.grid[0][8][6]).charAt(0));
        assertEquals("the champion plays the best move", (int) scores.get(0), scoreOf(before, c.board.getMoveText()));

        // every play of one or two tiles across (the two side by side, e.g. under CAT) that makes only words is found
        String rack = "EORSULH";
        int found = 0;
        for (int r = 1; r <= 15; r++)
            for (int col = 1; col <= 15; col++)
                for (int i = 0; i < rack.length(); i++)
                    for (int j = -1; j < rack.length(); j++) {
                        // j = -1 means a single tile; i == j is skipped because a tile can't be
                        // used twice, and both orders of each pair are tried, so ES and SE count
                        // apart.
                        String letters = j < 0 ? "" + rack.charAt(i) : i == j ? null : "" + rack.charAt(i) + rack.charAt(j);
                        if (letters == null || !validPlay(before, r, col, letters)) continue;
                        // Built in formatMove's form, with 1-based squares and the closing "}"
                        // entry: E and S from (9, 6) give "E|9|6,S|9|7,}".
                        String text = letters.charAt(0) + "|" + r + "|" + col + "," + (j < 0 ? "" : letters.charAt(1) + "|" + r + "|" + (col + 1) + ",") + "}";
                        assertTrue(text + " is found", accepted.contains(text));
                        found++;
                    }
        // Keeps the check from passing with almost nothing tested.
        assertTrue(found > 10);
    }

    /** Whether {@code letters} put across from (r, c) on empty squares touch the board and make only words. */
    private static boolean validPlay(byte[][] board, int r, int c, String letters) {
        byte[][] g = copy(board);
        boolean touches = false;
        for (int k = 0; k < letters.length(); k++) {
            // A play that needs an occupied square or runs past column 15 is rejected, so only
            // unbroken runs of new tiles on empty squares are listed.
            if (c + k > 15 || g[r][c + k] != 0) return false;
            // Neighbours are read from the original board, so only tiles already there count as
            // touching; the reads at the edge rely on the empty border.
            touches |= board[r - 1][c + k] != 0 || board[r + 1][c + k] != 0 || board[r][c + k - 1] != 0 || board[r][c + k + 1] != 0;
            // Upper-case ASCII has bit 32 clear and its low five bits give the alphabet position,
            // which is how scoreOf reads a letter that is not a blank.
            g[r][c + k] = (byte) letters.charAt(k);
        }
        String across = run(g, r, c, 0, 1);
        // A play that touches nothing, or whose across run of two or more letters is not a word,
        // fails.
        if (!touches || (across.length() > 1 && !Dictionary.isWord(across))) return false;
        for (int k = 0; k < letters.length(); k++) {
            // Each new tile's column is checked as well, since a tile under CAT makes a down word
            // with the letter above it.
            String down = run(g, r, c + k, 1, 0);
            if (down.length() > 1 && !Dictionary.isWord(down)) return false;
        }
        // With a single tile whose runs both have length 1 no word is formed; with two tiles the
        // across run is at least 2, so this holds.
        return across.length() > 1 || run(g, r, c, 1, 0).length() > 1;
    }

    private static String run(byte[][] g, int r, int c, int dr, int dc) {
        // Steps back to the first letter of the run; the empty border stops the walk before the
        // array's edge.
        while (g[r - dr][c - dc] != 0) {
            r -= dr;
            c -= dc;
        }
        StringBuilder w = new StringBuilder();
        for (; g[r][c] != 0; r += dr, c += dc) w.append(Dictionary.letterChar(g[r][c]));
        return w.toString();
    }

    @Test
    public void aSingleCandidateIsPlayed() {
        BoardController c = robot("y", 5);
        activity.isSlideEnabled = false;
        c.board.loadTiles("F|7|7,U|7|8,Z|7|9,Z|7|10");
        c.board.findMoves(c.input);
        // findMoves refills the static Board.pendingMoves; exactly one play fits the lone y.
        assertEquals("one move fits: " + Board.pendingMoves, 1, Board.pendingMoves.size());

        c.updateBoard();
        assertEquals("r", activity.appStorage.getGameState().lastWordScore);
        // FUZZ lies on 0-based row 7, columns 7 to 10, that is 1-based row 8, columns 8 to 11, so
        // Y goes on column 12; with no bonus there scoreOf gives 5 + 1 + 12 + 12 + 5 = 35.
        assertEquals("Y|8|12,}", c.board.getMoveText());
        assertEquals("FUZZY", activity.appStorage.getGameState().lastWordText);
    }

    @Test
    public void withNoMoveTheRobotPassesThenSwapsItsRack() {
        // Eight v's spell no word, so the robot has nothing to play.
        BoardController c = robot("vvvvvvvv", 5);
        GameState g = activity.appStorage.getGameState();
        // Counted before the turns so the swap can be shown to return as many tiles as it draws.
        int inBag = c.input.remaining();

        c.updateBoard();
        assertEquals("first a pass", "p", g.lastWordScore);
        assertNull(g.lastWordText);

        // A second turn without a move swaps instead of passing again, and lastWordText then holds
        // 8, the number of tiles swapped.
        c.updateBoard();
        assertEquals("then a swap of the whole rack", "s", g.lastWordScore);
        assertEquals("8", g.lastWordText);
        assertEquals(8, g.gameFlags.length());
        assertFalse("new tiles come in", g.gameFlags.equals("vvvvvvvv"));
        assertEquals("the swapped tiles go back into the bag", inBag, c.input.remaining());
        assertEquals("the board stays empty", 0, c.board.grid[0][8][8]);
    }

    /**
     * Checks every generated move that the board accepts: its score is the rules' score, and its words are words. Returns
     * the accepted scores, best first; some moves must run down a column.
     */
    private List<Integer> checkGeneratedMoves(Board board, Rack rack) {
        // Fills the static Board.pendingMoves, which is copied before placeMove is tried on each
        // entry.
        board.findMoves(rack);
        List<Move> moves = new ArrayList<>(Board.pendingMoves);
        List<Integer> scores = new ArrayList<>();
        boolean down = false;
        for (Move m : moves) {
            // Moves that placeMove refuses are skipped and add nothing to the scores or to
            // accepted.
            if (!board.placeMove(m)) continue;
            // m.offset carries the generator's score, which must equal the rules' score recomputed
            // on layer 0 of the grid.
            assertEquals(m.toString(), scoreOf(board.grid[0], m.formatMove("")), m.offset);
            scores.add(m.offset);
            // accepted is an instance field, and JUnit makes a new instance for each test, so it
            // starts empty every time.
            accepted.add(m.formatMove(""));
            if (m.tiles.size() > 1 && m.tiles.get(0).getPosition().col == m.tiles.get(1).getPosition().col) down = true;
        }
        // On the empty opening board the centre is 0 and the check is waived; in the reply test
        // the player's T sits there, so a downward move must turn up.
        assertTrue("moves down columns are found too", down || board.grid[0][8][8] == 0);
        // b - a sorts in descending order, so index 0 is the best score.
        scores.sort((a, b) -> b - a);
        return scores;
    }

    private static byte[][] copy(byte[][] grid) {
        // All 17 rows are cloned, border included, so writing tiles into the copy leaves the given
        // board as it was.
        byte[][] g = new byte[17][];
        for (int i = 0; i < 17; i++) g[i] = grid[i].clone();
        return g;
    }

    /**
     * The rules' score of a move "L|row|col,…,}" (1-based, "L*" a blank) put on {@code board} (layer 0, [row][col]): each
     * word formed counts its letters (new ones times their letter bonus) times the word bonuses of its new squares; 7 new
     * tiles add 40, 8 add 50.
     */
    private static int scoreOf(byte[][] board, String move) {
        // A blank counts as 100, not 0, so word sees an occupied square worth nothing; Q, for one,
        // becomes 112.
        int[][] grid = new int[17][17]; // letter value + 100 per placed letter, 0 empty; new tiles marked in fresh
        boolean[][] fresh = new boolean[17][17];
        // Tiles already on the board are read by their byte: the low five bits give the alphabet
        // position 1 to 26, and bit 32 marks a blank worth 0.
        for (int r = 1; r <= 15; r++)
            for (int c = 1; c <= 15; c++)
                if (board[r][c] != 0) grid[r][c] = 100 + ((board[r][c] & 32) != 0 ? 0 : VALUES[(board[r][c] & 31) - 1]);
        String[] parts = move.split(",");
        // The last entry is the closing "}", so "Y|8|12,}" gives n = 1.
        int n = parts.length - 1;
        int[][] at = new int[n][];
        for (int i = 0; i < n; i++) {
            String[] p = parts[i].split("\\|");
            at[i] = new int[] {Integer.parseInt(p[1]), Integer.parseInt(p[2])};
            // New tiles overwrite their square; a letter ending in * is a blank and scores 0.
            grid[at[i][0]][at[i][1]] = 100 + (p[0].endsWith("*") ? 0 : VALUES[p[0].charAt(0) - 'A']);
            fresh[at[i][0]][at[i][1]] = true;
        }
        // A single tile can make a word across, down or both; word returns 0 for a run of one, so
        // only real words add up.
        if (n == 1) return word(grid, fresh, at[0][0], at[0][1], 0, 1) + word(grid, fresh, at[0][0], at[0][1], 1, 0);
        int dr = at[0][1] == at[1][1] ? 1 : 0, dc = 1 - dr; // along the move
        int total = word(grid, fresh, at[0][0], at[0][1], dr, dc);
        // Each new tile's cross word counts too, and gives 0 when no tile lies beside it across
        // the move.
        for (int[] t : at) total += word(grid, fresh, t[0], t[1], dc, dr);
        // n counts only the new tiles, so 7 add 40 and a full rack of 8 adds 50.
        return total + (n == 7 ? 40 : n == 8 ? 50 : 0);
    }

    /** The score of the word through (r, c) along (dr, dc), 0 when it is a single letter. */
    private static int word(int[][] grid, boolean[][] fresh, int r, int c, int dr, int dc) {
        while (grid[r - dr][c - dc] != 0) {
            r -= dr;
            c -= dc;
        }
        int sum = 0, mult = 1, len = 0;
        for (; grid[r][c] != 0; r += dr, c += dc, len++) {
            int v = grid[r][c] - 100;
            if (fresh[r][c]) {
                // The bonus strings are 0-based while the grid is 1-based, hence r - 1 and c - 1.
                char lb = LETTER_BONUS[r - 1].charAt(c - 1), wb = WORD_BONUS[r - 1].charAt(c - 1);
                v *= lb == '+' ? 2 : lb == '*' ? 3 : 1;
                // Letter bonuses scale the tile and word bonuses multiply the whole word, and only
                // on squares this move covers; tiles already down score face value.
                mult *= wb == '+' ? 2 : wb == '*' ? 3 : 1;
            }
            sum += v;
        }
        return len > 1 ? sum * mult : 0;
    }
}
