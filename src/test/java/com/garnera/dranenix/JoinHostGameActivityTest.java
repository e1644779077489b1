package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.dranenix.support.ApplicationStorage;
import com.garnera.playlive.LiveSocketClient;

import app.codec2.GameSettings;

/** Open tables: the game list's entry lists the tables, the user hosts one (dictionary, speed) and deletes it, a table's host's stats open. */
@RunWith(RobolectricTestRunner.class)
public class JoinHostGameActivityTest {
    private static final String ME = "100000000011", HOST = "100000000012";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        ScreenSteps.player(ME, "Ann Me");
        ScreenSteps.player(HOST, "Hal Host");
        GameSettings.userName = ME;
        GameSettings.dictionaryName = "uuid-me";
    }

    @After
    public void tearDown() {
        LiveSocketClient.getInstance(AppTestSupport.app()).disconnect();
        AppTestSupport.stopServer();
    }

    @Test
    public void listsHostsDeletesAndShowsStats() throws Exception {
        ScreenSteps.post("/api/hostedgames?", HOST, "action", "hostagame", "dic", "twl", "speed", "f", "gametype", "ER", "brag", "");
        ActivityController<? extends Activity> from = AppTestSupport.launch(new Intent(AppTestSupport.app(), GamesListActivity.class));
        GamesListActivity list = (GamesListActivity) from.get();
        assertTrue(AppTestSupport.runUntil(() -> list.gamesDataLoaded && !list.syncing
                && LiveSocketClient.getInstance(list).isConnected(), 20000));
        list.findViewById(R.id.tvOpenTables).performClick();
        assertTrue(AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, 10000));
        ActivityController<? extends Activity> screen = ScreenSteps.holdingReplies(() -> {
            ActivityController<? extends Activity> next = AppTestSupport.followNext(from);
            JoinHostGameActivity opened = (JoinHostGameActivity) next.get();
            assertTrue(AppTestSupport.runUntil(() -> opened.tablesContainer != null, 10000));
            return next;
        });
        JoinHostGameActivity a = (JoinHostGameActivity) screen.get();
        assertTrue(ScreenSteps.shows(a, "OPEN TABLES (1)"));
        assertTrue(ScreenSteps.shows(a, "MY TABLES (0)"));
        if (AppTestSupport.shownDialog() != null) AppTestSupport.shownDialog().dismiss();

        // host: the empty "my tables" notice → UK English → medium
        ScreenSteps.tap(AppTestSupport.findByText(a, a.getString(R.string.my_tables_message)));
        ScreenSteps.choose(a.getString(R.string.UK));
        ScreenSteps.choose(a.getString(R.string.medium));
        assertTrue(ScreenSteps.shows(a, a.getString(R.string.your_game_hosted)));
        assertTrue(ScreenSteps.shows(a, "MY TABLES (1)"));
        assertEquals("1", ScreenSteps.post("/api/hostedgames?", ME, "action", "hashostedgame").getString("data"));
        AppTestSupport.shownDialog().dismiss();

        // delete it: the delete control of the last row (the user's table), then "Yes"
        a.tablesContainer.getChildAt(a.tablesContainer.getChildCount() - 1).findViewById(R.id.ll_deleteHostedGame).performClick();
        ((AlertDialog) AppTestSupport.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(ScreenSteps.shows(a, "MY TABLES (0)"));
        assertEquals("0", ScreenSteps.post("/api/hostedgames?", ME, "action", "hashostedgame").getString("data"));

        // the host's table → "View stats" opens the statistics of its host
        View row = AppTestSupport.findByText(a, "Hal Host");
        while (row.getId() != R.id.llRowContainer) row = (View) row.getParent();
        ScreenSteps.tap(row);
        ScreenSteps.choose(a.getString(R.string.view_stats));
        assertTrue(AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, 20000));
        assertEquals(StatisticsActivity.class.getName(), shadowOf(AppTestSupport.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(HOST, ((ApplicationStorage) AppTestSupport.app()).getProfileInfo().getTitle());
    }
}
