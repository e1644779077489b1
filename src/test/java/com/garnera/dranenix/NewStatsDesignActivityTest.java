/*
 * Checks that the stats screen shows the signed-in player's record as the server counts it. Before
 * each test both players are set up through ScreenSteps, and the local server is stopped
 * afterwards. The test plays games through the server (the first argument of wonGame is the
 * winner), opens the screen, waits for the won count and then reads the other fields.
 */
package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stats dashboard shows the account's own record as the server counts it. */
@RunWith(RobolectricTestRunner.class)
public class NewStatsDesignActivityTest {
    private static final String ME = "100000000021", RIVAL = "100000000022";

    @Before
    public void setUp() throws Exception {
        ScreenSteps.start(ME, RIVAL, "Bob Rival");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    @Test
    public void showsOwnRecord() throws Exception {
        // won 2, lost 1, one game still going
        ScreenSteps.wonGame(ME, RIVAL);
        ScreenSteps.wonGame(ME, RIVAL);
        ScreenSteps.wonGame(RIVAL, ME);
        ScreenSteps.game(ME, RIVAL);

        NewStatsDesignActivity a = (NewStatsDesignActivity) AppTestSupport.launch(
                new Intent(AppTestSupport.app(), NewStatsDesignActivity.class)).get();
        TextView won = a.findViewById(R.id.tv_won_data);
        // The figures arrive from the server some time after launch, so the test waits up to 20
        // seconds for the won count. The other fields are then read without waiting.
        assertTrue(AppTestSupport.runUntil(() -> "2".contentEquals(won.getText()), 20000));
        assertEquals("1", text(a, R.id.tv_lost_data));
        assertEquals("0", text(a, R.id.tv_tied_data));
        // Two wins of three finished games: 2 / 3 = 66.7%, shown rounded as 67%.
        assertEquals("67%", text(a, R.id.tv_winPercentage_data));
        // 3 finished of 3 finished + 1 active
        assertEquals("75%", text(a, R.id.tv_completionRate_data));
        assertEquals("1216", text(a, R.id.tv_current_rate_data));
        assertEquals("N/A", text(a, R.id.tv_avgBingoPerGame_data));
    }

    private static String text(NewStatsDesignActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
