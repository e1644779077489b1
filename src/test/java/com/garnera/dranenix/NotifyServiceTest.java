package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import app.codec2.GameSettings;
import app.model.GameSession;

/**
 * The background poll (every 30 minutes while notifications are on): one summary of the games with a move not seen before,
 * on a notification channel; after a reboot the service starts again for a registered player with move notices on.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    private static final String ME = "100000000071", RIVAL = "100000000072";

    @Before
    public void setUp() throws Exception {
        ScreenSteps.start(ME, RIVAL, "Bob Rival");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    @Test
    public void summarisesNewMovesOnce() throws Exception {
        new GameSession(AppTestSupport.app()).setNotifyState(1);
        String gid = ScreenSteps.game(RIVAL, ME);
        swap(RIVAL, gid, "1", 1);

        ServiceController<NotifyService> controller = Robolectric.buildService(NotifyService.class);
        List<TimerTask> polls = polls(controller);
        new app.data.ServiceDatabaseHelper(AppTestSupport.app(), false).closeDatabase();  // the rack store opens and closes its own
        NotificationManager manager = (NotificationManager) AppTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager tray = shadowOf(manager);
        String tag = AppTestSupport.app().getString(R.string.NOTIFICATION_TICKER);

        polls.get(0).run();
        assertEquals(AppTestSupport.app().getString(R.string.new_, 1), title(tray.getNotification(tag, 0)));
        assertNotNull("the summary's channel exists", manager.getNotificationChannel(tray.getNotification(tag, 0).getChannelId()));
        // the same move again: nothing new
        manager.cancelAll();
        polls.get(0).run();
        assertNull(tray.getNotification(tag, 0));
        // the user and the rival move again: one more, counted on from the last summary
        swap(ME, gid, "2", 1);
        // two tiles: the poll compares the move's letters, and one random tile may repeat the last swap's
        swap(RIVAL, gid, "1", 2);
        polls.get(0).run();
        assertEquals(AppTestSupport.app().getString(R.string.new_, 2), title(tray.getNotification(tag, 0)));
        controller.destroy();
    }

    @Test
    public void bootStartsTheServiceForARegisteredPlayerWithMoveNoticesOn() throws Exception {
        // a new device: no player stored yet
        GameSession session = new GameSession(AppTestSupport.app());
        session.setNotifyState(1);
        assertNull("a guest's service is not started", boot());

        // a registered player, stored as the account manager stores what the server gave; a fresh process: none in memory
        AppTestSupport.app().getSharedPreferences(GameSettings.PreferenceKey.GLOBAL_ID_SETTINGS_FILE.name(), Context.MODE_PRIVATE)
                .edit().putString("guid", ME).putString("uuid", "uuid-me").commit();
        GameSettings.guid = GameSettings.uuid = null;
        session.setNotifyState(0);
        assertNull("move notices off: not started", boot());
        session.setNotifyState(1);
        swap(RIVAL, ScreenSteps.game(RIVAL, ME), "1", 1);
        Intent started = boot();
        assertEquals(NotifyService.class.getName(), started.getComponent().getClassName());
        // the started service's poll tells this player of the rival's move
        ServiceController<NotifyService> controller = Robolectric.buildService(NotifyService.class, started);
        polls(controller).get(0).run();
        Notification n = shadowOf((NotificationManager) AppTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AppTestSupport.app().getString(R.string.NOTIFICATION_TICKER), 0);
        assertEquals(AppTestSupport.app().getString(R.string.new_, 1), title(n));
        assertEquals("Your turn now", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        controller.destroy();
    }

    /** Creates the service; returns the polls it schedules, to run when their 30 minutes have passed. */
    private static List<TimerTask> polls(ServiceController<NotifyService> controller) throws Exception {
        List<TimerTask> polls = new ArrayList<>();
        Field timer = NotifyService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        timer.set(controller.get(), new Timer() {
            @Override
            public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
                polls.add(task);
            }
        });
        controller.create();
        return polls;
    }

    /** Android's broadcast after a reboot; returns the service the app then started, or null. */
    private static Intent boot() {
        shadowOf(AppTestSupport.app()).clearStartedServices();
        AppTestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(AppTestSupport.app()).getNextStartedService();
    }

    /** The player swaps the first tiles of the rack. */
    private static void swap(String guid, String gid, String pid, int tiles) throws Exception {
        JSONArray players = ScreenSteps.post("/api/game?", guid, "action", "gamefeed", "gid", gid, "pid", pid)
                .getJSONObject("data").getJSONObject("wdsr").getJSONArray("players");
        for (int i = 0; i < players.length(); i++) {
            if (guid.equals(players.getJSONObject(i).optString("guid"))) {
                String tile = players.getJSONObject(i).getString("currentrack").substring(0, tiles);
                ScreenSteps.post("/api/game?", guid, "action", "swap", "gid", gid, "pid", pid, "swaptiles", tile);
            }
        }
    }

    private static String title(Notification n) {
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
