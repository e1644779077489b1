/*
 * Tests the chat screen of a correspondence game with Robolectric, against a test server that
 * ScreenSteps sets up with two accounts and one game before each test and stops after it. Each
 * test walks from the game list to the board with openBoard and then taps into the chat, so the
 * screens load the way a user reaches them. Sent messages are checked on screen and also on the
 * server through chat(), which reads the game feed as the rival. Incoming messages are posted to
 * the server as the rival and arrive through the board's refresh. The image tests answer the
 * gallery, camera and permission requests through the shadow activity, and uploadedName waits for
 * the upload to reach the server.
 */
package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.codec2.GameSettings;
import app.model.GameState;

/** The chat of a correspondence game: opened from the board's chat button, a message sent and one received. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")  // as GameBoardOnlineTest: the board's tiles need a phone-sized screen
public class ChatActivityTest {
    /**
     * The rival posts and reads the game feed with RIVAL, so the feed shows what the app sent from
     * the other side of the game.
     */
    private static final String ME = "100000000001", RIVAL = "100000000002";
    /**
     * The id of the game that setUp creates between the two accounts; every post and feed read
     * names it.
     */
    private String gid;

    @Before
    public void setUp() throws Exception {
        // The game has to exist before any test opens the game list, because openBoard requires at
        // least one my-turn game.
        ScreenSteps.start(ME, RIVAL, "Bob Rival");
        gid = ScreenSteps.game(ME, RIVAL);
    }

    @After
    public void tearDown() {
        // Pairs with ScreenSteps.start and runs even when a test fails.
        ScreenSteps.stop();
    }

    /** Opens the game from the game list and its board; returns the board's screen. */
    private ActivityController<? extends Activity> openBoard() throws Exception {
        // The list loads games in the background, so the wait polls for up to 20 s. It ends only
        // when loading is done, no sync is running and a my-turn game exists, which get(0) below
        // needs.
        ActivityController<? extends Activity> screen = AppTestSupport.launch(new Intent(AppTestSupport.app(), GamesListActivity.class));
        GamesListActivity list = (GamesListActivity) screen.get();
        assertTrue(AppTestSupport.runUntil(() -> list.gamesDataLoaded && !list.syncing && !list.appStorage.getAccount().getMyTurnGames().isEmpty(), 20000));
        // Opens the first my-turn game in the list; the second argument is passed as null.
        list.openGame(list.appStorage.getAccount().getMyTurnGames().get(0), null);
        assertTrue("the game opens the board", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, 20000));
        // followNext turns the intent the list started into the board's controller. The half
        // second then lets the board finish its first layout and loads before any caller clicks.
        ActivityController<? extends Activity> boardScreen = AppTestSupport.followNext(screen);
        AppTestSupport.run(500);
        return boardScreen;
    }

    @Test
    public void sendsAndReceivesMessages() throws Exception {
        ActivityController<? extends Activity> boardScreen = openBoard();
        GameBoardActivity board = (GameBoardActivity) boardScreen.get();

        board.findViewById(R.id.ChatBtn).performClick();
        assertTrue("the chat button opens the chat", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, 20000));
        // peek leaves the started intent queued, so followNext can still take it below. The board
        // starts the chat for a result with request code 10001.
        Intent started = shadowOf(board).peekNextStartedActivityForResult().intent;
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(10001, shadowOf(board).peekNextStartedActivityForResult().requestCode);
        ChatActivity chat = (ChatActivity) AppTestSupport.followNext(boardScreen).get();
        EditText input = chat.findViewById(R.id.edTxt);
        input.setText("Hello Bob");
        chat.findViewById(R.id.ChatSubmitBtn).performClick();
        // The send is complete only when the input box is empty and the text shows. The failure
        // message lists every visible text to help when it times out.
        assertTrue("the message is sent and shows: " + AppTestSupport.visibleTexts(chat), AppTestSupport.runUntil(() ->
                input.length() == 0 && AppTestSupport.visibleTexts(chat).contains("Hello Bob"), 20000));
        // Reading the feed as the rival shows the message reached the server and not just the
        // local list.
        assertEquals("Hello Bob", chat(RIVAL).getJSONObject(0).getString("msg"));

        // The rival's text goes in as pid 2, with the message in the form the server takes. The
        // next post is an image message: a name built from the game id, 2 and 0, wrapped in double
        // asterisks.
        ScreenSteps.post("/api/game?", RIVAL, "action", "gamechat", "gid", gid, "pid", "2", "msg", "SGkgQW5u");  // "Hi Ann"
        ScreenSteps.post("/api/game?", RIVAL, "action", "gamechat", "gid", gid, "pid", "2", "msg", "**" + gid + "_2_0_MESSAGEIMG_pic.jpg**");
        // Leaving the chat finishes it. The board under it was only paused and stopped, so
        // restart, start and resume are driven by hand on its controller.
        chat.findViewById(R.id.ivBack).performClick();
        assertTrue("the chat closes", AppTestSupport.runUntil(chat::isFinishing, 20000));
        boardScreen.restart().start().resume();
        // The rival's posts arrive only through a refresh; hasUnreadChat turning true shows the
        // feed was read.
        board.findViewById(R.id.refreshGameBtn).performClick();
        assertTrue("the refresh brings the rival's message", AppTestSupport.runUntil(() -> board.appStorage.getGameState().hasUnreadChat(), 20000));
        // Storage is granted before the chat opens, so the image row loads without the permission
        // request that uploadsImageFromGallery answers by hand.
        shadowOf(AppTestSupport.app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        board.findViewById(R.id.ChatBtn).performClick();
        assertTrue(AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, 20000));
        ChatActivity again = (ChatActivity) AppTestSupport.followNext(boardScreen).get();
        assertTrue("both messages show: " + AppTestSupport.visibleTexts(again), ScreenSteps.shows(again, "Hi Ann")
                && AppTestSupport.visibleTexts(again).contains("Hello Bob"));
        // The rival's image is the last row. Its view's tag holds the ChatMessage, whose stored
        // name must end in _blur.
        ViewGroup rows = again.findViewById(R.id.chatcontainer);
        View image = rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.chatImage);
        assertTrue("the rival's image shows, blurred", image.isShown()
                && ((app.model.ChatMessage) image.getTag()).getMessage().endsWith("_MESSAGEIMG_pic_blur.jpg"));
        image.performClick();
        // The 200 ms gives a started activity time to be recorded before the check.
        AppTestSupport.run(200);
        assertFalse("without the chat-images subscription no full view opens", AppTestSupport.hasStartedActivity());
        // The chat flow must not have loaded the word dictionary.
        assertFalse(GameSettings.dictionaryLoaded);
    }

    @Test
    public void uploadsImageFromGallery() throws Exception {
        ChatActivity chat = openChat();
        // The picture the gallery hands back: a JPEG in the device's media store.
        ContentValues entry = new ContentValues();
        entry.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        // Inserts a media-store entry that has only a display name. Its URI is what the gallery
        // result hands back.
        Uri media = chat.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry);
        // writePicture puts picture bytes behind the URI, so the upload has an image to read.
        AppTestSupport.writePicture(chat, media);

        // The camera icon offers gallery or camera. The gallery choice must start ACTION_PICK with
        // request code 10024. getNext consumes that request, and the test answers it as a gallery
        // would, with RESULT_OK and the entry's URI as data.
        chat.findViewById(R.id.ivCamera).performClick();
        ScreenSteps.choose("Open gallery");
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(10024, pick.requestCode);
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media));
        // Blocks until the upload is on the server. The name is kept to compare with
        // GameState.chatLines at the end.
        String name = uploadedName();

        // The image row asks for storage access; a Deny asks no more, once granted the chat is loaded again and shows the image.
        // the chat loads again after the upload; its image row then asks
        assertTrue(AppTestSupport.runUntil(() -> shadowOf(chat).getLastRequestedPermission() != null, 20000));
        // The image row's storage request is answered with -1, PackageManager.PERMISSION_DENIED.
        // After that the chat must not ask again, which the assertSame shows: the last request is
        // still the same object.
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked.requestedPermissions[0]);
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        AppTestSupport.run(500);
        assertSame("a Deny asks no more", asked, shadowOf(chat).getLastRequestedPermission());
        // The grant is set on the app first and then reported with 0, PERMISSION_GRANTED, on the
        // same request code, the order the system uses after a user allows it.
        shadowOf(AppTestSupport.app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        chat.onRequestPermissionsResult(shadowOf(chat).getLastRequestedPermission().requestCode,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
        ViewGroup rows = chat.findViewById(R.id.chatcontainer);
        // There must be exactly one row, and its ImageView must hold a BitmapDrawable, which shows
        // the uploaded file was loaded and decoded.
        assertTrue("the chat shows the image", AppTestSupport.runUntil(() -> rows.getChildCount() == 1
                && ((ImageView) rows.getChildAt(0).findViewById(R.id.chatImage)).getDrawable() instanceof BitmapDrawable, 20000));
        AppTestSupport.saveScreen(chat, "chat-image-upload");
        // GameState.chatLines is static and must hold just the one uploaded name.
        assertEquals(java.util.Collections.singletonList(name), GameState.chatLines);
    }

    @Test
    public void uploadsPhotoFromCamera() throws Exception {
        ChatActivity chat = openChat();
        chat.findViewById(R.id.ivCamera).performClick();
        ScreenSteps.choose("Open camera");
        // The camera choice asks for storage and camera together under request code 58. The result
        // reports both as granted, in the order they were requested.
        assertEquals(58, shadowOf(chat).getLastRequestedPermission().requestCode);
        shadowOf(AppTestSupport.app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        chat.onRequestPermissionsResult(58, shadowOf(chat).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});

        // The capture intent names the output file in EXTRA_OUTPUT. The test writes the picture
        // there itself and returns RESULT_OK with no data, as a camera that saves to the given
        // output does.
        ShadowActivity.IntentForResult shot = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(10023, shot.requestCode);
        AppTestSupport.writePicture(chat, shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(chat).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // Only the upload is checked here, so the returned name is dropped.
        uploadedName();
    }

    /** Opens the chat from the board's chat button, on a device with a camera. */
    private ChatActivity openChat() throws Exception {
        ActivityController<? extends Activity> boardScreen = openBoard();
        boardScreen.get().findViewById(R.id.ChatBtn).performClick();
        assertTrue(AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, 20000));
        ChatActivity chat = (ChatActivity) AppTestSupport.followNext(boardScreen).get();
        // The camera feature is switched on once the chat exists and before any test taps the
        // camera icon.
        shadowOf(chat.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        return chat;
    }

    /** Waits for the one chat message on the server, an image of this game and player; returns its name. */
    private String uploadedName() throws Exception {
        // Any exception from the feed read counts as not there yet, so polling goes on until the
        // 20 s limit instead of failing early.
        assertTrue("the image reaches the server", AppTestSupport.runUntil(() -> {
            try {
                return chat(RIVAL).length() == 1;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        // The stored message wraps the name in asterisks. Once they are stripped, the gid_1_
        // prefix ties the file to this game and to player 1, while the rival posts as pid 2.
        String name = chat(RIVAL).getJSONObject(0).getString("msg").replace("*", "");
        assertTrue(name, name.startsWith(gid + "_1_") && name.contains("_MESSAGEIMG_"));
        return name;
    }

    private JSONArray chat(String guid) throws Exception {
        // Posts a gamefeed request as guid for this game and returns the data.chat array of the
        // reply.
        return ScreenSteps.post("/api/game?", guid, "action", "gamefeed", "gid", gid, "pid", "2").getJSONObject("data").getJSONArray("chat");
    }
}
