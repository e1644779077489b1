package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import app.codec2.GameSettings;
import app.model.GameStats;

/** Rules the other screens rest on: how stats rows read, and which pushes become which notifications. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    @Test
    public void statsRowsShowSharesTimesAndMissingValues() {
        GameStats s = new GameStats();
        s.setTotalCount("12");
        s.setSingleCount("3");
        s.setDoubleCount("");
        s.setBestWord("0");
        assertEquals("3 (25%)", s.getSummary(3));
        // a missing count reads as 0
        assertEquals("0 (0%)", s.getSummary(4));
        assertEquals("N/A", s.getDetail(6));
        // average time per move: seconds as sent below a minute, then minutes and hours
        s.setDuration("12.50");
        assertEquals("12.50s", s.getDetail(11));
        s.setDuration("125");
        assertEquals("2m 5s", s.getDetail(11));
        s.setDuration("3725");
        assertEquals("1h 2m 5s", s.getDetail(11));
        // two-letter words as a whole share of all moves
        s.setBoardTotal("120");
        s.setDoubleWordScore("30");
        assertEquals("25", s.getDetail(16));
    }

    @Test
    public void pushesFollowTheirKindAndTheSettings() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) AppTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager tray = shadowOf(manager);
        AppTestSupport.app().getSharedPreferences(GameSettings.PreferenceKey.USER_SETTINGS_FILE_NAME.name(), Context.MODE_PRIVATE).edit()
                .putBoolean(GameSettings.PreferenceKey.LEXPRO_FLG_BTN_WORDOFDAY.name(), false)
                .putBoolean(GameSettings.PreferenceKey.LEXPRO_ADMIN_NOTIFICATION_STOP.name(), true).commit();

        // word of the day switched off: no notification
        service.onMessageReceived(new RemoteMessage(Map.of("message", "Word", "data", "wod.quixotic", "json", ""), null));
        // a game notice while such notices are stopped: none either
        service.onMessageReceived(new RemoteMessage(Map.of("message", "Tournament", "data", "notif", "json", "t1"), null));
        assertEquals(0, tray.size());

        // an announcement opens its link
        service.onMessageReceived(new RemoteMessage(Map.of("message", "Sale", "data", "admin", "json", "https://example.org/sale"), null));
        Intent link = shadowOf(tray.getNotification(1).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/sale", link.getDataString());

        // a plain notification without data opens the game list with nothing to open
        service.onMessageReceived(new RemoteMessage(Map.of(), new RemoteMessage.Notification("Come back")));
        Intent list = shadowOf(tray.getNotification(-1).contentIntent).getSavedIntent();
        assertEquals(GamesListActivity.class.getName(), list.getComponent().getClassName());
        assertNull(list.getStringExtra("data"));
    }
}
