package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A player's stats from an open table ("View stats"): the head-to-head record, then the player's own record. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {
    // the user's id is the higher one: the server counts head-to-head from the lower id's side
    private static final String ME = "100000000032", HOST = "100000000031";

    @Before
    public void setUp() throws Exception {
        ScreenSteps.start(ME, HOST, "Hal Host");
    }

    @After
    public void tearDown() {
        ScreenSteps.stop();
    }

    @Test
    public void showsHeadToHeadAndThePlayersRecord() throws Exception {
        // Two wins for the user and one for the host, so head to head reads 3 played, 2 won, 1
        // lost.
        ScreenSteps.wonGame(ME, HOST);
        ScreenSteps.wonGame(ME, HOST);
        ScreenSteps.wonGame(HOST, ME);
        // A table hosted by Hal Host is what puts his row on the open-tables screen.
        ScreenSteps.post("/api/hostedgames?", HOST, "action", "hostagame", "dic", "twl", "speed", "f", "gametype", "ER", "brag", "");
        ActivityController<? extends Activity> screen = ScreenSteps.openFromGameList(R.id.tvOpenTables,
                opened -> ((JoinHostGameActivity) opened).tablesContainer != null);
        JoinHostGameActivity tables = (JoinHostGameActivity) screen.get();
        assertTrue(ScreenSteps.shows(tables, "OPEN TABLES (1)"));
        // Any dialog still shown over the tables is closed so the tap below reaches the row.
        if (AppTestSupport.shownDialog() != null) AppTestSupport.shownDialog().dismiss();
        // The text view itself does not take the tap; the loop climbs to the enclosing row
        // container that does.
        View row = AppTestSupport.findByText(tables, "Hal Host");
        while (row.getId() != R.id.llRowContainer) row = (View) row.getParent();
        ScreenSteps.tap(row);
        ScreenSteps.choose(tables.getString(R.string.view_stats));
        assertTrue(AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, 20000));
        StatisticsActivity a = (StatisticsActivity) AppTestSupport.followNext(screen).get();

        assertTrue(ScreenSteps.shows(a, "You VS. HAL HOST"));
        List<String> texts = AppTestSupport.visibleTexts(a);
        assertTrue(texts.contains(a.getString(R.string.stats_for, "Hal Host")));
        // won 2 of 3 against the host
        assertEquals(List.of("Games played", "3", "Won", "2", "Lost", "1", "Drawn", "0"), after(texts, "You VS. HAL HOST", 8));
        // the host's own record opens under "STATS": won 1 of 3
        ((View) AppTestSupport.findByText(a, "STATS").getParent()).performClick();
        texts = AppTestSupport.visibleTexts(a);
        // The first text after "Best rating" is skipped; 1 of 3 shows as 33% and 2 of 3 as 67%.
        assertEquals(List.of("Games played", "3", "Won", "1 (33%)", "Lost", "2 (67%)"), after(texts, "Best rating", 7).subList(1, 7));
    }

    /**
     * Returns the n texts after text, failing if text is absent or fewer than n follow; for text
     * at index 4 and n = 8 it returns indices 5 to 12 and needs at least 13 texts.
     */
    private static List<String> after(List<String> texts, String text, int n) {
        int i = texts.indexOf(text);
        assertTrue(text + " in " + texts, i >= 0 && i + n < texts.size());
        return texts.subList(i + 1, i + 1 + n);
    }
}
