package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.codec2.GameSettings;

/** The chat of a correspondence game: opened from the board's chat button, a message sent and one received. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")  // as GameBoardOnlineTest: the board's tiles need a phone-sized screen
public class ChatActivityTest {
    private static final String ME = "100000000001", RIVAL = "100000000002";
    private String gid;

    @Before
    public void setUp() throws Exception {
        ScreenSteps.start(ME, RIVAL, "Bob Rival");
        gid = ScreenSteps.game(ME, RIVAL);
    }

    @After
    public void tearDown() {
        ScreenSteps.stop();
    }

    @Test
    public void sendsAndReceivesMessages() throws Exception {
        ActivityController<? extends Activity> screen = AppTestSupport.launch(new Intent(AppTestSupport.app(), GamesListActivity.class));
        GamesListActivity list = (GamesListActivity) screen.get();
        assertTrue(AppTestSupport.runUntil(() -> list.gamesDataLoaded && !list.syncing && !list.appStorage.getAccount().getMyTurnGames().isEmpty(), 20000));
        list.openGame(list.appStorage.getAccount().getMyTurnGames().get(0), null);
        assertTrue("the game opens the board", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, 20000));
        ActivityController<? extends Activity> boardScreen = AppTestSupport.followNext(screen);
        GameBoardActivity board = (GameBoardActivity) boardScreen.get();
        AppTestSupport.run(500);

        board.findViewById(R.id.ChatBtn).performClick();
        assertTrue("the chat button opens the chat", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, 20000));
        Intent started = shadowOf(board).peekNextStartedActivityForResult().intent;
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(10001, shadowOf(board).peekNextStartedActivityForResult().requestCode);
        ChatActivity chat = (ChatActivity) AppTestSupport.followNext(boardScreen).get();
        EditText input = chat.findViewById(R.id.edTxt);
        input.setText("Hello Bob");
        chat.findViewById(R.id.ChatSubmitBtn).performClick();
        assertTrue("the message is sent and shows: " + AppTestSupport.visibleTexts(chat), AppTestSupport.runUntil(() ->
                input.length() == 0 && AppTestSupport.visibleTexts(chat).contains("Hello Bob"), 20000));
        assertEquals("Hello Bob", chat(RIVAL).getJSONObject(0).getString("msg"));

        ScreenSteps.post("/api/game?", RIVAL, "action", "gamechat", "gid", gid, "pid", "2", "msg", "SGkgQW5u");  // "Hi Ann"
        ScreenSteps.post("/api/game?", RIVAL, "action", "gamechat", "gid", gid, "pid", "2", "msg", "**" + gid + "_2_0_MESSAGEIMG_pic.jpg**");
        chat.findViewById(R.id.ivBack).performClick();
        assertTrue("the chat closes", AppTestSupport.runUntil(chat::isFinishing, 20000));
        boardScreen.restart().start().resume();
        board.findViewById(R.id.refreshGameBtn).performClick();
        assertTrue("the refresh brings the rival's message", AppTestSupport.runUntil(() -> board.appStorage.getGameState().hasUnreadChat(), 20000));
        shadowOf(AppTestSupport.app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        board.findViewById(R.id.ChatBtn).performClick();
        assertTrue(AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, 20000));
        ChatActivity again = (ChatActivity) AppTestSupport.followNext(boardScreen).get();
        assertTrue("both messages show: " + AppTestSupport.visibleTexts(again), ScreenSteps.shows(again, "Hi Ann")
                && AppTestSupport.visibleTexts(again).contains("Hello Bob"));
        ViewGroup rows = again.findViewById(R.id.chatcontainer);
        View image = rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.chatImage);
        assertTrue("the rival's image shows, blurred", image.isShown()
                && ((app.model.ChatMessage) image.getTag()).getMessage().endsWith("_MESSAGEIMG_pic_blur.jpg"));
        image.performClick();
        AppTestSupport.run(200);
        assertFalse("without the chat-images subscription no full view opens", AppTestSupport.hasStartedActivity());
        assertFalse(GameSettings.dictionaryLoaded);
    }

    private JSONArray chat(String guid) throws Exception {
        return ScreenSteps.post("/api/game?", guid, "action", "gamefeed", "gid", gid, "pid", "2").getJSONObject("data").getJSONArray("chat");
    }
}
