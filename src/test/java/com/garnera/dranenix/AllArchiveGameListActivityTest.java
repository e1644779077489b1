/*
 * Drives the recent-games screen through ScreenSteps for two fixed players, with ScreenSteps.start
 * in setUp and stop in tearDown around each test. The first test finishes a game, opens the
 * archive from the game list, and checks the title count, the result line and its layout. It then
 * reloads by pulling down after a second game ends and taps a row to reach the board. The second
 * test plays a game to a tie by passes alone.
 */
package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.dranenix.support.ApplicationStorage;

/** Recent games: the game list's entry opens the archive, pulling down reloads it, a row opens its board. */
@RunWith(RobolectricTestRunner.class)
public class AllArchiveGameListActivityTest {
    /**
     * Fixed player ids passed to every ScreenSteps call and to the game posts.
     */
    private static final String ME = "100000000001", RIVAL = "100000000002";

    @Before
    public void setUp() throws Exception {
        ScreenSteps.start(ME, RIVAL, "Bob Rival");
    }

    @After
    public void tearDown() {
        ScreenSteps.stop();
    }

    @Test
    public void listsRefreshesAndOpensRecentGames() throws Exception {
        String first = ScreenSteps.wonGame(ME, RIVAL);
        ActivityController<? extends Activity> screen = ScreenSteps.openFromGameList(R.id.tvRecentGames,
                opened -> ((AllArchiveGameListActivity) opened).listContainer != null);
        AllArchiveGameListActivity archive = (AllArchiveGameListActivity) screen.get();
        String recent = archive.getString(R.string.recent_small);
        // The title counts the recent games, one so far.
        assertTrue(ScreenSteps.shows(archive, recent + " (1)"));
        assertTrue(ScreenSteps.shows(archive, archive.getString(R.string.won) + "!"));
        assertTrue("the row's result line shows whole", ScreenSteps.showsWhole(archive, archive.getString(R.string.won) + "!"));
        View won = AppTestSupport.findByText(archive, archive.getString(R.string.won) + "!");
        // The result view's right edge must lie left of the left edge of txtTime in the same row,
        // leaving a gap between them.
        assertTrue("a gap parts the result from the scores", won.getRight() < ((View) won.getParent()).findViewById(R.id.txtTime).getLeft());

        // another game ends meanwhile; a pull from the top brings it
        ScreenSteps.wonGame(RIVAL, ME);
        ScreenSteps.pullDown(archive);
        // Only the pull reloads the list, so the count moves from 1 to 2 here.
        assertTrue(ScreenSteps.shows(archive, recent + " (2)"));
        assertTrue(ScreenSteps.shows(archive, "Bob Rival"));

        // a tap on the first game's row fetches its feed and opens the board
        ScreenSteps.tap(archive.getWindow().getDecorView().findViewWithTag("gl_" + first));
        // Waits up to 20 seconds for the start; hasStartedActivity only peeks, and
        // getNextStartedActivity below takes the intent off the queue.
        assertTrue(AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, 20000));
        Intent board = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertEquals(GameBoardActivity.class.getName(), board.getComponent().getClassName());
        // The board opened on the tapped game, whose id wonGame returned.
        assertEquals(first, ((ApplicationStorage) AppTestSupport.app()).getGameState().gameId);
    }

    @Test
    public void aDrawnGameReadsAsATie() throws Exception {
        System.setProperty("standin.seed", "75");  // both first racks are worth 12: six passes end the game -12 / -12
        String gid = ScreenSteps.game(ME, RIVAL);
        // Cleared right after the game is made, so the seeded deal applies to this game only.
        System.clearProperty("standin.seed");
        // Passes alternate between ME as pid 1 and RIVAL as pid 2, three each.
        for (int k = 0; k < 6; k++) ScreenSteps.post("/api/game?", k % 2 == 0 ? ME : RIVAL, "action", "pass", "gid", gid, "pid", String.valueOf(k % 2 + 1));
        Activity archive = ScreenSteps.openFromGameList(R.id.tvRecentGames, opened -> ((AllArchiveGameListActivity) opened).listContainer != null).get();
        assertTrue(ScreenSteps.shows(archive, archive.getString(R.string.game_ended_in_a_tie)));
    }
}
