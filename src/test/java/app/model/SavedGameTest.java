/*
 * Checks that an offline game survives GameState.serialize and parseGameString. One test fills
 * every field and expects the same values and the identical string back, another saves a game with
 * no moves and no second player, and a third checks Board's letter values, bonus squares and line
 * tests per language. The GameMode settings travel inside the saved string as one comma-separated
 * field and are rebuilt with the GameMode(String) constructor.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.codec2.GameSettings;

/** The saved offline game: GameState's 20-field "~" string with GameMode's comma form inside, and the board's line and letter rules. */
@RunWith(RobolectricTestRunner.class)
public class SavedGameTest {

    @Test
    public void savedGameStringRoundTripsEveryField() {
        GameMode mode = new GameMode();
        // Set as "LEX Robot", yet mode2.getMode() below gives LEX_ROBOT, so the round trip has to
        // map one form to the other.
        mode.setPlayerType("LEX Robot");
        mode.setRobotLevel(GameSettings.RobotLevel.ROBOT_EXPERT);
        mode.setDictionaryCode("sow");

        // A null context is enough for saving and parsing.
        GameState g = new GameState(null);
        g.moveRecords = new Vector<>(Arrays.asList("C,7,7,1", "a,7,8,1"));
        g.player1Id = "You";
        g.player2Id = "Wordosaurus";
        g.player1Tiles = "12";
        g.player2Tiles = "30";
        g.dictionary = "sow";
        g.gameStatus = "R";
        g.currentTurnNumber = "1";
        g.tilesInBag = "70";
        g.isMyTurn = true;
        g.localCurrentRack = "abc*efgh";
        g.lastWordText = "QUIZ";
        g.lastWordOwner = "Wordosaurus";
        g.turnScore = "30";
        g.hasBlankTile = true;
        g.currentTurnId = "Your";
        g.lastWordScore = "r";
        g.gameFlags = "dikmnort";
        g.gameSettings = mode.toString();
        g.lastMoveTiles = "7,7,7,8";
        // Set through setTurnNumber and read back with getTurnNumber, apart from the
        // currentTurnNumber string.
        g.setTurnNumber(3);
        String saved = g.serialize();
        // The -1 limit keeps empty trailing fields, so the count is exactly 20 even when the last
        // fields are empty.
        assertEquals(saved, 20, saved.split("~", -1).length);

        GameState back = new GameState(null);
        back.parseGameString(saved);
        assertEquals(g.moveRecords, back.moveRecords);
        assertEquals("Wordosaurus", back.player2Id);
        assertEquals("30", back.player2Tiles);
        // The language code follows from the dictionary: "sow" gives UK here, and "twl" gives US
        // in the next test.
        assertEquals("UK", back.getLanguageCode());
        assertEquals("70", back.tilesInBag);
        assertTrue(back.isMyTurn);
        assertEquals("abc*efgh", back.localCurrentRack);
        assertEquals("QUIZ", back.lastWordText);
        assertEquals("Wordosaurus", back.lastWordOwner);
        assertTrue(back.hasBlankTile);
        assertEquals("Your", back.currentTurnId);
        assertEquals("r", back.lastWordScore);
        assertEquals("dikmnort", back.gameFlags);
        assertEquals("7,7,7,8", back.lastMoveTiles);
        assertEquals(3, back.getTurnNumber());
        // Serializing the parsed copy must give the identical string, so parsing neither drops nor
        // reshapes a field.
        assertEquals(saved, back.serialize());

        GameMode mode2 = new GameMode(back.gameSettings);
        assertEquals("LEX_ROBOT", mode2.getMode());
        // ROBOT_EXPERT comes back as level 4.
        assertEquals(4, mode2.getLevel());
        assertEquals("the dictionary is field 3 of field 17", "sow", back.gameSettings.split(",")[3]);
        assertEquals(mode.toString(), mode2.toString());
    }

    @Test
    public void aGameWithoutMovesParsesAsEmpty() {
        GameState g = new GameState(null);
        g.player1Id = "Player 1";
        g.player2Id = null;
        g.isMyTurn = false;
        g.hasBlankTile = false;
        g.gameSettings = "PASS_N_PLAY,2,0,twl";
        g.dictionary = "twl";
        GameState back = new GameState(null);
        back.parseGameString(g.serialize());
        // A game without move records reads back as the single record "empty", not as an empty
        // vector.
        assertEquals(new Vector<>(Arrays.asList("empty")), back.moveRecords);
        assertNull("a missing second player stays missing", back.player2Id);
        assertFalse(back.isMyTurn);
        assertFalse(back.hasBlankTile);
        assertEquals("US", back.getLanguageCode());
        assertEquals("2", back.gameSettings.split(",")[1]);
    }

    @Test
    public void boardLinesAndLetterValues() {
        // Built with all three arguments null; applyLanguage alone sets the letter values.
        Board board = new Board(null, null, null);
        board.applyLanguage("US");
        // Under US values X and D together make 10.
        assertEquals(10, board.getLetterScore('X') + board.getLetterScore('D'));
        assertEquals(12, board.getLetterScore('Q'));
        assertEquals("a blank is worth nothing", 0, board.getLetterScore('*'));
        // board.board is 0-based, so [7][7] is the centre square.
        assertEquals("centre square", "2W", board.board[7][7]);
        assertEquals("corner", "3W", board.board[0][0]);
        // Switching language replaces the values: K is 12 under FR.
        board.applyLanguage("FR");
        assertEquals(12, board.getLetterScore('K'));

        Vector<Tile> row = new Vector<>(Arrays.asList(new Tile('C', 7, 6, false, false), new Tile('A', 7, 7, false, false)));
        Vector<Tile> bent = new Vector<>(Arrays.asList(new Tile('C', 7, 7, false, false), new Tile('A', 8, 8, false, false)));
        // Two tiles on row 7 in adjacent columns; != requires exactly one of the two tests to
        // hold.
        assertTrue(board.isHorizontal(row) != board.isVertical(row));
        assertFalse("tiles off one line", board.isHorizontal(bent) || board.isVertical(bent));
        assertTrue("one tile is on every line", board.isHorizontal(new Vector<>(row.subList(0, 1)))
                && board.isVertical(new Vector<>(row.subList(0, 1))));
    }
}
