package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import app.codec2.GameSettings;

/**
 * Pushes: a move push becomes a notification that opens the game list on that game, a second one a count; a word of the
 * day push opens its page through the game list; a promotion push waits as a popup for the game list.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MyFirebaseMessagingService service;
    private ShadowNotificationManager tray;

    @Before
    public void setUp() throws Exception {
        ScreenSteps.start("100000000061", null, null);
        // no push is pending yet
        GameSettings.wordOfDayPushCount = GameSettings.movePushCount = GameSettings.chatPushCount = 0;
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        tray = shadowOf((NotificationManager) AppTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    @Test
    public void notifiesCountsAndShowsPopups() throws Exception {
        service.onMessageReceived(new RemoteMessage(Map.of("message", "Bob played QUIZ", "data", "gbd.1234", "json", ""), null));
        assertEquals("Bob played QUIZ", text(0));
        assertEquals("gbd.1234", opens(0).getStringExtra("data"));
        service.onMessageReceived(new RemoteMessage(Map.of("message", "Bob played ZAX", "data", "gbd.1235", "json", ""), null));
        assertEquals(AppTestSupport.app().getString(R.string.moves_pending, 2), text(0));
        assertEquals("ovl", opens(0).getStringExtra("data"));
        // a chat push after them: each entry's tap still opens its own screen
        service.onMessageReceived(new RemoteMessage(Map.of("message", "Bob: hi", "data", "cht.1234", "json", ""), null));
        assertEquals("ovl", tap(0).getStringExtra("data"));
        assertEquals("cht.1234", tap(1).getStringExtra("data"));

        service.onMessageReceived(new RemoteMessage(Map.of("message", "Word", "data", "wod.quixotic", "json", ""), null));
        assertEquals(AppTestSupport.app().getString(R.string.word_of_the_day) + " - quixotic", text(2));
        // the notification opens the game list, which opens the word's page and starts the counts again
        Intent list = opens(2);
        assertEquals(GamesListActivity.class.getName(), list.getComponent().getClassName());
        AppTestSupport.launch(list);
        Intent word = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertEquals(WordOfDayActivity.class.getName(), word.getComponent().getClassName());
        assertEquals("quixotic", word.getStringExtra("data"));
        assertEquals(0, GameSettings.movePushCount);

        // a promotion: the notification is posted at once, the popup waits for the game list
        String promo = "{\"rjspush\":true,\"action\":\"app\",\"params\":{\"notification_bar_text\":\"Something new\",\"title\":\"Hello\","
                + "\"body\":\"Try the new boards\",\"ok_button\":\"Show me\",\"cancel_button\":\"Later\",\"popup_action\":\"https://example.org/new\"}}";
        int before = tray.size();
        service.onMessageReceived(new RemoteMessage(Map.of("message", promo), null));
        assertTrue(AppTestSupport.runUntil(() -> tray.size() > before, 10000));
        AppTestSupport.launch(new Intent(AppTestSupport.app(), GamesListActivity.class));
        assertTrue(AppTestSupport.dialogTexts().containsAll(java.util.List.of("Hello", "Try the new boards")));
        ((Button) AppTestSupport.shownDialog().findViewById(R.id.btnPositive)).performClick();
        assertEquals("https://example.org/new", shadowOf(AppTestSupport.app()).getNextStartedActivity().getDataString());
    }

    private String text(int id) {
        Notification n = tray.getNotification(id);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Taps the entry (a cancelled intent throws) and returns the screen it starts. */
    private Intent tap(int id) throws Exception {
        tray.getNotification(id).contentIntent.send();
        return shadowOf(AppTestSupport.app()).getNextStartedActivity();
    }

    private Intent opens(int id) {
        return shadowOf(tray.getNotification(id).contentIntent).getSavedIntent();
    }
}
