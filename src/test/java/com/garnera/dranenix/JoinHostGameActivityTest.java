/*
 * Drives the open-tables screen against the server that ScreenSteps starts. A table owned by
 * another player is seeded with a direct POST, the screen is opened from the game list's entry,
 * and the test then hosts, deletes and joins through taps and list choices. Where it can, each
 * step is checked twice: once on the screen's text and once by asking the server directly with
 * hashostedgame, so a screen that only looks right still fails. ScreenSteps.start runs before the
 * test and ScreenSteps.stop after it.
 */
package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Open tables: the game list's entry lists the tables, the user hosts one (dictionary, speed), deletes it and joins another's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JoinHostGameActivityTest {
    /**
     * Twelve-digit ids. HOST owns the seeded table that is later joined.
     */
    private static final String ME = "100000000011", HOST = "100000000012";

    @Before
    public void setUp() throws Exception {
        // Gets both ids and the host's display name; the join choice "Join Hal Host" and the score
        // line "You 0 / Hal Host 0" both expect this exact name.
        ScreenSteps.start(ME, HOST, "Hal Host");
    }

    @After
    public void tearDown() {
        // Pairs with start, so the next test does not meet this test's running server.
        ScreenSteps.stop();
    }

    @Test
    public void listsHostsAndDeletes() throws Exception {
        // Seeds one table owned by HOST before the screen opens, so the first load already shows
        // OPEN TABLES (1). Its brag text is checked below to render uncut.
        ScreenSteps.post("/api/hostedgames?", HOST, "action", "hostagame", "dic", "twl", "speed", "f", "gametype", "ER", "brag", "Friendly game");
        // The predicate waits until the screen has built tablesContainer, since the checks below
        // read that container's rows.
        ActivityController<? extends Activity> screen = ScreenSteps.openFromGameList(R.id.tvOpenTables,
                opened -> ((JoinHostGameActivity) opened).tablesContainer != null);
        JoinHostGameActivity a = (JoinHostGameActivity) screen.get();
        assertTrue(ScreenSteps.shows(a, "OPEN TABLES (1)"));
        assertTrue("the table's note shows whole", ScreenSteps.showsWhole(a, "Friendly game"));
        assertTrue(ScreenSteps.shows(a, "MY TABLES (0)"));
        // A dialog may or may not be up after the screen opens; closing it when present keeps
        // later shownDialog lookups on the dialogs that the steps open.
        if (AppTestSupport.shownDialog() != null) AppTestSupport.shownDialog().dismiss();

        // host: the empty "my tables" notice → UK English → medium
        ScreenSteps.tap(AppTestSupport.findByText(a, a.getString(R.string.my_tables_message)));
        // Tapping the empty notice starts hosting: the first list picks the dictionary and the
        // second the speed, and the row then shows them as "UK (Medium)".
        ScreenSteps.choose(a.getString(R.string.UK));
        ScreenSteps.choose(a.getString(R.string.medium));
        assertTrue(ScreenSteps.shows(a, a.getString(R.string.your_game_hosted)));
        assertTrue(ScreenSteps.shows(a, "MY TABLES (1)"));
        assertTrue(ScreenSteps.shows(a, "UK (Medium)"));
        // Asks the server directly as ME, so the count on screen is backed by a stored table: data
        // is "1" after hosting and "0" after deleting.
        assertEquals("1", ScreenSteps.post("/api/hostedgames?", ME, "action", "hashostedgame").getString("data"));
        AppTestSupport.shownDialog().dismiss();

        // delete it: the delete control of the last row (the user's table), then "Yes"
        a.tablesContainer.getChildAt(a.tablesContainer.getChildCount() - 1).findViewById(R.id.ll_deleteHostedGame).performClick();
        ((AlertDialog) AppTestSupport.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The user's table was the last row, so after delete and "Yes" the count falls back to
        // zero.
        assertTrue(ScreenSteps.shows(a, "MY TABLES (0)"));
        assertEquals("0", ScreenSteps.post("/api/hostedgames?", ME, "action", "hashostedgame").getString("data"));

        // join the host's table: its row, then "Join Hal Host"; the board of the new game against the host opens and stays
        ScreenSteps.tap(a.tablesContainer.getChildAt(1).findViewById(R.id.llRowContainer));
        ScreenSteps.choose(a.getString(R.string.join, "Hal Host"));
        assertTrue(AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, 20000));
        // followNext builds the activity that was started, so the board's own views and state can
        // be checked.
        Activity board = AppTestSupport.followNext(screen).get();
        AppTestSupport.run(1000);
        assertTrue(board instanceof GameBoardActivity);
        assertFalse("the board stays open", board.isFinishing());
        assertTrue(ScreenSteps.shows(board, "You 0 / Hal Host 0"));
        AppTestSupport.saveScreen(board, "JoinHostGame-board");
        // The shared game state names the host as player 2, which ties the board to the table that
        // was joined.
        assertEquals(HOST, a.appStorage.getGameState().player2Id);
        // Reads the server's open tables through the game list test's helper; joining must use up
        // the table.
        assertTrue("the table left the server's list", GamesListActivityTest.tables().isEmpty());
    }
}
