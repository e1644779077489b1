/*
 * Exercises the live game board under Robolectric against a local game server: the local player
 * drives the real UI, and the opponent speaks JSON over its own WebSocket. Setup logs the opponent
 * in, opens the game list and starts a game against it. It then presses Play Now and follows the
 * started intent to the board activity, which every test inspects through its views and
 * appStorage. The opponent's next() polls its frame queue while advancing the main looper, so the
 * app's socket handlers and UI keep running while the test waits. A fixed server seed gives the
 * same racks each run, which the word-finding steps depend on.
 */
package com.garnera.playlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.callback.BoardView;
import app.codec2.GameSettings;
import com.garnera.dranenix.AppTestSupport;
import com.garnera.dranenix.GamesListActivity;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

/**
 * The live board against the stand-in server's live socket: the local player (pid 1) opens the game the way the app does
 * (game list → startNewGame → "Play Now" → openLiveGame), the opponent (pid 2) is a plain WebSocket client.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveBoardTest {
    /**
     * The guids of the local player and the opponent. OPP is the one the app starts its game
     * against, and the one the opponent logs in and sends commands under.
     */
    static final String ME = "100000000001", OPP = "200000000002";
    /**
     * The timeout in milliseconds for every wait on the looper or the socket.
     */
    static final long T = 15000;
    Opponent opp;
    /**
     * list drives the game list and screen drives the board it starts; board is screen's activity,
     * kept for direct view lookups.
     */
    ActivityController<? extends Activity> list, screen;
    GameBoardLiveActivity board;

    /** The opponent: a plain WebSocket client as the app's live socket. */
    static final class Opponent extends WebSocketClient {
        /**
         * onMessage runs on the socket library's own thread, so frames go through a blocking queue
         * that the test thread polls. gid and rack are filled in by next().
         */
        final BlockingQueue<JSONObject> got = new LinkedBlockingQueue<>();
        String gid, rack;

        Opponent(String base) throws Exception {
            super(new URI(base.replace("http://", "ws://") + "/live?params=" + URLEncoder.encode(new JSONObject()
                    .put("action", "login").put("guid", OPP).put("uuid", "u-opp").put("ver", "90").put("device", "AP")
                    .put("channel", "wdsr").toString(), "UTF-8")));
        }

        @Override public void onOpen(ServerHandshake h) { }
        /**
         * A frame that is not JSON raises a RuntimeException instead of being queued.
         */
        @Override public void onMessage(String m) { try { got.add(new JSONObject(m)); } catch (Exception e) { throw new RuntimeException(e); } }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { ex.printStackTrace(); }

        /** The next reply of this action (the main looper runs meanwhile); keeps the opponent's game id and rack. */
        JSONObject next(String action) throws Exception {
            // The deadline is wall-clock time, but each empty poll advances the main looper by 50
            // ms, so the app can send what the server then relays here. Frames of other actions
            // are taken off the queue and dropped, so a test must ask for replies in the order
            // they arrive or lose the skipped ones.
            long end = System.currentTimeMillis() + T;
            while (System.currentTimeMillis() < end) {
                JSONObject m = got.poll();
                if (m == null) { AppTestSupport.run(50); continue; }
                if (!action.equals(m.optString("action"))) continue;
                // Only replies that carry data.wdsr update the kept game state; others, such as a
                // chat echo, leave gid and rack as they were.
                JSONObject w = m.optJSONObject("data") == null ? null : m.getJSONObject("data").optJSONObject("wdsr");
                if (w != null) {
                    gid = w.getString("gid");
                    // The rack is read from the second entry of players, and move() spells its
                    // words from it.
                    rack = w.getJSONArray("players").getJSONObject(1).getString("currentrack");
                }
                return m;
            }
            throw new AssertionError("no " + action + " reply");
        }

        void command(String action, JSONObject c) throws Exception {
            // The routing fields are put into c itself, so the caller's object comes back changed.
            // gid is whatever the latest wdsr-bearing reply left, and every command is sent as pid
            // 2 under OPP's guid.
            send(c.put("action", action).put("channel", "wdsr").put("uuid", "u-opp").put("guid", OPP).put("gid", gid).put("pid", "2").toString());
        }

        /** Plays a word of n letters of its rack (one letter tile when n is 1) down column {@code col} from row {@code row}; returns it. */
        String move(int row, int col, int n) throws Exception {
            // A single tile takes the first non-blank letter; longer words come from
            // AppTestSupport.wordOn. Tiles go down the column, so move(7, 7, 2) with word "AT"
            // sends "7,7,A" and "8,7,T".
            String word = n > 1 ? AppTestSupport.wordOn(rack, n) : rack.replace("*", "").substring(0, 1);
            JSONArray tiles = new JSONArray();
            for (int k = 0; k < n; k++) tiles.put((row + k) + "," + col + "," + word.charAt(k));
            command("move", new JSONObject().put("move", tiles));
            return word;
        }
    }

    @Before
    public void openLiveGame() throws Exception {
        System.setProperty("standin.seed", "1");  // the same tiles every run: the steps below need words on the racks
        // Returns the server's http base URL, from which the opponent's socket URL is built.
        String base = AppTestSupport.startServer();
        // The guid and uuid must be set before the game list launches, since the app's live socket
        // logs in with them.
        GameSettings.guid = ME;
        GameSettings.uuid = "u-me";
        opp = new Opponent(base);
        // The opponent must be connected and logged in before the app starts a game against it;
        // next("login") also takes its login reply off the queue.
        assertTrue(opp.connectBlocking(10, TimeUnit.SECONDS));
        opp.next("login");

        list = AppTestSupport.launch(new Intent(AppTestSupport.app(), GamesListActivity.class));
        MainActivity ma = (MainActivity) list.get();
        // The game list opens the app's shared live socket, and a new game is started only once it
        // is connected.
        assertTrue("the game list connects the live socket", AppTestSupport.runUntil(() -> LiveSocketClient.getInstance(ma).isConnected(), T));
        ma.startNewGame(OPP, true, "", "twl", null);
        assertTrue("the new-game panel offers to play", AppTestSupport.runUntil(() -> AppTestSupport.findByText(ma, "Play Now") != null, T));
        // The server's startnewgame frame to the opponent is awaited before Play Now is pressed,
        // and next() keeps the game id from it when it carries one.
        opp.next("startnewgame");
        AppTestSupport.findByText(ma, "Play Now").performClick();
        assertTrue(AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, T));
        // The Play Now click starts the board through an intent, and followNext builds that
        // activity's controller from it. The short run then lets the board lay out and take its
        // first game state.
        screen = AppTestSupport.followNext(list);
        board = (GameBoardLiveActivity) screen.get();
        AppTestSupport.run(300);
    }

    @After
    public void tearDown() throws Exception {
        // The seed property is cleared so later test classes get random tiles again.
        System.clearProperty("standin.seed");
        opp.closeBlocking();
        // The app's live socket is a singleton that outlives the activity, so it is disconnected
        // and cleared; the next test's setup then builds a fresh one against a fresh server.
        LiveSocketClient.getInstance(AppTestSupport.app()).disconnect();
        LiveSocketClient.getInstance(AppTestSupport.app()).clearInstance();
        AppTestSupport.stopServer();
    }

    private BoardView cells() {
        // The board model the activity draws from: its rack slots, cell rectangles and placed
        // cells.
        return board.appStorage.getBoard();
    }

    private String rack() {
        // Letters of the filled rack slots in slot order, with blanks included as '*'. The full
        // opening rack gives a length of 8, and each tile moved to the board shortens it by one.
        StringBuilder s = new StringBuilder();
        for (TileView t : cells().rack) if (t != null) s.append(t.letter);
        return s.toString();
    }

    /** The rack slot of the n-th tile but blanks (shuffling moves the empty slot too). */
    private int slot(int n) {
        // n counts down over non-blank tiles only, and the post-decrement means the slot returned
        // is the one met while n is 0. With rack A, *, empty, B, slot(1) passes A (n 1→0), skips
        // the blank and the empty slot and returns 3.
        for (int i = 0; i < cells().rack.length; i++) if (cells().rack[i] != null && cells().rack[i].letter != '*' && n-- == 0) return i;
        throw new AssertionError("no tile " + n);
    }

    /** The n (for slot and drag) of a letter tile on the rack. */
    private int nth(char letter) {
        // Counts the non-blank tiles before the first one with this letter, the same count slot()
        // takes, so drag(nth(c), ...) moves a tile with letter c. A blank is never found this way.
        int n = 0;
        for (TileView t : cells().rack)
            if (t != null && t.letter != '*') {
                if (t.letter == letter) return n;
                n++;
            }
        throw new AssertionError("no " + letter + " on the rack " + rack());
    }

    /** Drags the n-th rack tile onto the board cell as a finger would: down on the tile, move, up. */
    private void drag(int n, int row, int col) {
        TileView tile = cells().rack[slot(n)];
        // the cell's centre, less the zoom scroll the app adds (TileView.getTilePositionIndex), in boardView coordinates
        Rect cell = cells().cellRects[row][col];
        // The offset subtracted is the layout's size times (getPlayerCount() − 1) times the touch
        // fraction. When the count is 1 the offset is zero and the cell's own centre is used.
        int zoom = board.getPlayerCount() - 1;
        int mx = (int) (cell.centerX() - board.boardLayout2.getWidth() * zoom * board.getTouchX());
        int my = (int) (cell.centerY() - board.boardLayout2.getHeight() * zoom * board.getTouchY());
        Rect at = new Rect(mx, my, mx, my);
        // Converts the point from boardLayout2's coordinates to boardView's.
        board.boardView.offsetDescendantRectToMyCoords(board.boardLayout2, at);
        // The drop point is lowered by half the tile's measured height plus scaleHeight(35). The
        // later cell assertions rely on this shifted point landing on the intended cell.
        float x = at.left, y = at.top + tile.getMeasuredHeight() / 2f + board.scaleHeight(35);
        long t = SystemClock.uptimeMillis();
        // The down event at (1, 1) falls inside the tile in its own coordinates, and move and up
        // both go to the target 50 ms apart. All three are sent to the tile itself rather than
        // through the window.
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the app handle the drop before the next drag reads the rack.
        AppTestSupport.run(100);
    }

    private void click(int id) {
        board.findViewById(id).performClick();
        // Each click is followed by 200 ms of looper time, so the handlers, dialogs and socket
        // sends it triggers run before the next assertion.
        AppTestSupport.run(200);
    }

    /** Presses the button of the dialog on top that reads {@code text}. */
    private void answer(String text) {
        AlertDialog d = (AlertDialog) AppTestSupport.shownDialog();
        assertNotNull("a dialog asks", d);
        // The button text must match exactly, and the first of positive, negative and neutral that
        // does is pressed. A dialog without it fails the test, listing the shown texts.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button b = d.getButton(which);
            if (b != null && text.contentEquals(b.getText())) { b.performClick(); AppTestSupport.run(200); return; }
        }
        throw new AssertionError("no button " + text + " in " + AppTestSupport.dialogTexts());
    }

    /** The local player passes (the opponent's turn comes). */
    private void pass() throws Exception {
        // Passing needs a confirmation. Waiting for the opponent's pass frame keeps the turn order
        // in step before the opponent moves.
        click(R.id.passTurnButton);
        answer(board.getString(R.string.pass_turn));
        opp.next("pass");
    }

    private java.util.List<String> texts() {
        return AppTestSupport.visibleTexts(board);
    }

    private static String sorted(String s) {
        // Sorting the letters compares racks as multisets, since shuffling keeps the tiles but
        // changes their order.
        char[] c = s.toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    private String text(int id) {
        return ((android.widget.TextView) board.findViewById(id)).getText().toString();
    }

    @Test
    public void opensTheGameWithRunningClocks() {
        GameState game = board.appStorage.getLiveGame();
        // The app must see itself as pid 1, the player whose turn it is at the start.
        assertEquals("1", game.myPlayerId);
        assertEquals(8, rack().length());
        // Compared sorted, so the rack view's slot order need not match the server's rack string.
        assertEquals(sorted(game.players.get("1").getRack()), sorted(rack()));
        java.util.List<String> texts = AppTestSupport.visibleTexts(board);
        assertTrue(texts.toString(), texts.contains("Player 0002") && texts.contains(board.getString(R.string.your_turn)));
        // The clock is read by position: the visible text just before the opponent's name is taken
        // as the local clock, and the text two after it as the opponent's.
        String clock = texts.get(texts.indexOf("Player 0002") - 1);
        assertTrue("my clock shows about 6:40: " + clock, clock.matches("06:\\d\\d"));
        // Polling until the first reading disappears shows the local clock ticking within 5 s. The
        // opponent's clock must stay at its full time while it is not their turn.
        assertTrue("my clock runs", AppTestSupport.runUntil(() -> !AppTestSupport.visibleTexts(board).contains(clock), 5000));
        assertEquals("the opponent's clock stands", "06:40", AppTestSupport.visibleTexts(board).get(texts.indexOf("Player 0002") + 2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the swap panel's tile is drawn
    public void placesRecallsShufflesAndPlays() throws Exception {
        String start = rack();
        // Dragging slot 0 twice places two different tiles, because after the first drag the next
        // non-blank tile becomes the 0th.
        char first = cells().rack[slot(0)].letter;
        drag(0, 7, 7);
        drag(0, 7, 8);
        assertEquals(first, cells().cells[7][7].getTile().letter);
        android.widget.TextView recall = board.findViewById(R.id.txtrecallTilesBtn);
        assertTrue("Recall's word shows whole in the button bar", recall.isShown() && recall.getHeight() >= recall.getLineHeight());
        assertEquals(6, rack().length());
        click(R.id.recallTilesBtn);
        assertNull(cells().cells[7][7].getTile());
        assertEquals(8, rack().length());
        click(R.id.shuffleBtn);
        // The shuffle gets a full second of looper time before the rack is read.
        AppTestSupport.run(1000);
        assertEquals(sorted(start), sorted(rack()));

        String word = AppTestSupport.wordOn(rack(), 2);
        drag(nth(word.charAt(0)), 7, 7);
        drag(nth(word.charAt(1)), 7, 8);
        click(R.id.playMoveBtn);
        // A confirmation dialog may come before the move is sent; yes is pressed only when one
        // shows.
        if (AppTestSupport.shownDialog() != null) answer(board.getString(R.string.yes));
        JSONObject w = opp.next("move").getJSONObject("data").getJSONObject("wdsr");
        // movetiles holds one list per move, so entry 0 is this first move with its two tiles.
        assertEquals("the two tiles went out", 2, w.getJSONObject("boarddata").getJSONArray("movetiles").getJSONArray(0).length());
        assertTrue(AppTestSupport.runUntil(() -> !board.appStorage.getLiveGame().myTurn, T));

        // pre-move: tiles laid while the opponent thinks go out as soon as the opponent's move arrives
        String r = rack();   // one tile that makes a word with the first letter, below it or above it
        int at = 0;
        // Scans the rack for the first letter that forms a two-letter word with the played word's
        // first letter in either order, using the server's own word list.
        while (at < r.length() && !standin.server.Words.isWord("twl", "" + word.charAt(0) + r.charAt(at))
                && !standin.server.Words.isWord("twl", "" + r.charAt(at) + word.charAt(0))) at++;
        // The first played letter lies at 7,7, so row 8 extends it downward and row 6 puts the new
        // tile above. With word "AT" and a rack letter X where "AX" is a word, X goes to 8,7.
        drag(nth(r.charAt(at)), standin.server.Words.isWord("twl", "" + word.charAt(0) + r.charAt(at)) ? 8 : 6, 7);
        click(R.id.preMoveBtn);
        opp.move(1, 1, 2);
        // The opponent receives its own move first and then the app's held pre-move. That pre-move
        // is move 3, after the app's first move and the opponent's.
        opp.next("move");
        JSONObject mine = opp.next("move").getJSONObject("data").getJSONObject("wdsr");
        assertEquals("3", mine.getString("lastmoveid"));

        // swap the two tiles laid on the board, pass, then resign (from two moves on a game is resigned, not deleted)
        opp.move(3, 8, 1);
        opp.next("move");
        assertTrue(AppTestSupport.runUntil(() -> board.appStorage.getLiveGame().myTurn, T));
        // Two non-blank tiles are laid at 10,7 and 11,7. The swap then takes the laid tiles, which
        // is why they leave the board afterwards.
        drag(0, 10, 7);
        drag(0, 11, 7);
        click(R.id.swapTilesBtn);
        // The first child of the swap panel's second row is one of the chosen tiles, drawn into a
        // bitmap under native graphics.
        android.view.View chosen = ((android.view.ViewGroup) ((android.view.ViewGroup) board.findViewById(R.id.rlSwapBodyTag5)).getChildAt(1)).getChildAt(0);
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(chosen.getWidth(), chosen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        chosen.draw(new android.graphics.Canvas(drawn));
        // A pixel centred across and an eighth of the way down must not be transparent.
        assertTrue("the panel's tile stands on the tile face", android.graphics.Color.alpha(drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 8)) > 0);
        click(R.id.ivSwapBtn);
        JSONObject swapped = opp.next("swap").getJSONObject("data").getJSONObject("wdsr");
        // The swap is move 5, the opponent's pass move 6 and the app's pass move 7.
        assertEquals("5", swapped.getString("lastmoveid"));
        assertTrue("the laid tiles left the board, the rack is full again",
                AppTestSupport.runUntil(() -> cells().cells[10][7].getTile() == null && rack().length() == 8, T));
        opp.command("pass", new JSONObject());
        opp.next("pass");
        assertTrue(AppTestSupport.runUntil(() -> board.appStorage.getLiveGame().myTurn, T));
        click(R.id.passTurnButton);
        answer(board.getString(R.string.pass_turn));
        assertEquals("7", opp.next("pass").getJSONObject("data").getJSONObject("wdsr").getString("lastmoveid"));
        click(R.id.board_menuButton);
        answer(board.getString(R.string.RESIGN));
        JSONObject over = opp.next("resign").getJSONObject("data").getJSONObject("wdsr");
        // The server reports the game status F once the app resigns from the board menu.
        assertEquals("F", over.getString("game_status"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the chat's screens are saved
    public void opponentMovesChatsEndsAndOffersARematch() throws Exception {
        // Chat text is sent base64-encoded, and next() takes the echo off the queue before the
        // app's copy is checked.
        opp.command("gamechat", new JSONObject().put("msg", java.util.Base64.getEncoder().encodeToString("good luck".getBytes("UTF-8"))));
        opp.next("gamechat");
        assertTrue(AppTestSupport.runUntil(() -> board.appStorage.getLiveGame().chatMessages.size() == 1, T));
        android.graphics.Rect chat = new android.graphics.Rect(), count = new android.graphics.Rect();
        board.findViewById(R.id.ChatBtn).getHitRect(chat);
        board.findViewById(R.id.tvChatCount).getHitRect(count);
        // The chat button must take space, and its unread-count badge must not overlap it.
        assertTrue("the chat button shows, its unread count clear of it", !chat.isEmpty() && !android.graphics.Rect.intersects(chat, count));
        click(R.id.ChatBtn);
        assertTrue("the chat shows the message: " + texts(), texts().contains("good luck"));
        ((android.widget.EditText) board.findViewById(R.id.edTxt)).setText("thanks");
        click(R.id.tvReply);
        // The opponent gets the app's reply as plain text in data.msg.
        assertEquals("thanks", opp.next("gamechat").getJSONObject("data").getString("msg"));
        ImageView camera = board.findViewById(R.id.ivCamera);
        // The Send control is tvReply's parent, checked to end within its own parent's width.
        android.view.View send = (android.view.View) board.findViewById(R.id.tvReply).getParent();
        assertTrue("the bar shows the camera icon and Send", camera.getDrawable() != null && camera.getWidth() > 0
                && send.getWidth() > 0 && send.getRight() <= ((android.view.View) send.getParent()).getWidth());
        assertEquals("Send lines up with the field", board.findViewById(R.id.edTxt).getTop(), send.getTop());
        AppTestSupport.saveScreen(board, "live-chat");

        // the camera icon offers camera or gallery; a picture from the gallery goes to the server, the opponent and my chat
        Uri media = board.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        AppTestSupport.writePicture(board, media);
        // With a camera feature reported, the camera icon's dialog lists both sources, and item 1
        // is chosen.
        shadowOf(board.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(R.id.ivCamera);
        ((AlertDialog) AppTestSupport.shownDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(board).getNextStartedActivityForResult();
        // The pick is started for a result with request code 10024, and the result is fed back
        // through that same intent.
        assertEquals(10024, pick.requestCode);
        shadowOf(board).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media));
        String image = opp.next("gamechat").getJSONObject("data").getString("msg");
        // The picture reaches the opponent as a chat whose text starts with "**", the game id,
        // "_1_MESSAGEIMG" and the sender's guid.
        assertTrue(image, image.startsWith("**" + opp.gid + "_1_MESSAGEIMG" + ME));
        android.view.ViewGroup rows = board.findViewById(R.id.chatcontainer);
        assertTrue("my chat shows the picture", AppTestSupport.runUntil(() -> rows.getChildAt(rows.getChildCount() - 1) instanceof ImageView
                && ((ImageView) rows.getChildAt(rows.getChildCount() - 1)).getDrawable() != null, T));
        AppTestSupport.saveScreen(board, "live-chat-image");
        ShadowActivity.PermissionsRequest asked = shadowOf(board).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED. After a deny the activity must not ask again, so
        // the last request stays the same object.
        board.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        assertSame("a Deny of the picture's storage question asks no more", asked, shadowOf(board).getLastRequestedPermission());
        click(R.id.rlBottomDialogView);

        // The app passes first so the opponent can move; move(7, 7, 2) lays two tiles down column
        // 7 from the centre.
        pass();
        String letters = opp.move(7, 7, 2);
        opp.next("move");
        assertTrue(AppTestSupport.runUntil(() -> cells().cells[8][7].getTile() != null, T));
        assertEquals(letters.charAt(1), cells().cells[8][7].getTile().letter);
        assertTrue("the opponent's tiles are fixed", cells().cells[7][7].getTile().locked);
        assertTrue(AppTestSupport.runUntil(() -> board.appStorage.getLiveGame().myTurn, T));
        option(2);
        // unseen() is -1 until the stats panel's bag is built, so runUntil keeps polling.
        assertTrue("the unseen tiles leave out the opponent's two", AppTestSupport.runUntil(() -> unseen() == 89 - 2, T));
        click(R.id.rlBottomDialogView);

        opp.command("resign", new JSONObject());
        opp.next("resign");
        // The panel may be built after the resign frame is handled, so the Feedback button is
        // polled for until it shows.
        assertTrue("the game-over panel shows", AppTestSupport.runUntil(() -> board.findViewById(R.id.btnFeedback) != null
                && board.findViewById(R.id.btnFeedback).isShown(), T));
        board.findViewById(R.id.btnFeedback).performClick();
        AppTestSupport.run(300);
        ((android.widget.EditText) board.findViewById(R.id.etEmail)).setText("me@example.com");
        ((android.widget.EditText) board.findViewById(R.id.etComments)).setText("nice game");
        click(R.id.llSend);
        // The form counts as closed when its Send control is removed or hidden, which is expected
        // only after the server answers.
        assertTrue("the form closes once the server took it", AppTestSupport.runUntil(() -> board.findViewById(R.id.llSend) == null
                || !board.findViewById(R.id.llSend).isShown(), T));

        // the opponent offers a rematch; the panel counts down and accepting starts the new game
        opp.command("startnewgame", new JSONObject().put("source", "RMTCH").put("dic", "twl").put("p1uid", OPP).put("p2uid", ME)
                .put("gametype", "LR").put("livegame", new JSONObject().put("duration", "400")));
        // The old game id is kept so the new game can be recognised by a changed id and the status
        // A.
        String old = board.appStorage.getLiveGame().gameId;
        assertTrue(AppTestSupport.runUntil(() -> board.findViewById(R.id.btnRematch) != null
                && board.findViewById(R.id.btnRematch).isShown() && ((Button) board.findViewById(R.id.btnRematch)).getText().toString()
                .matches(board.getString(R.string.ACCEPT) + "\\(\\d+\\)"), T));
        board.findViewById(R.id.btnRematch).performClick();
        opp.next("acceptmatch");
        assertTrue("the rematch opens", AppTestSupport.runUntil(() -> !old.equals(board.appStorage.getLiveGame().gameId)
                && "A".equals(board.appStorage.getLiveGame().gameStatus), T));
    }

    @Test
    public void askingForARematchOffersToCancelIt() throws Exception {
        opp.command("resign", new JSONObject());
        opp.next("resign");
        assertTrue("the game-over panel offers a rematch", AppTestSupport.runUntil(() -> board.findViewById(R.id.btnRematch) != null
                && board.findViewById(R.id.btnRematch).isShown(), T));
        // Before any offer the button reads the plain rematch label.
        assertEquals(board.getString(R.string.rematch), ((Button) board.findViewById(R.id.btnRematch)).getText().toString());
        android.view.View hide = board.findViewById(R.id.btnClose);
        // Hide must take width and end within its parent.
        assertTrue("Hide lies inside the panel", hide.getWidth() > 0 && hide.getRight() <= ((android.view.View) hide.getParent()).getWidth());
        board.findViewById(R.id.btnRematch).performClick();
        // The opponent receives the app's offer as a startnewgame frame whose sender is the local
        // guid.
        assertEquals("the offer comes from me", ME, opp.next("startnewgame").getJSONObject("data").getJSONObject("sender").getString("guid"));
        assertTrue("my own offer counts down to cancel it", AppTestSupport.runUntil(() -> board.findViewById(R.id.btnRematch).isShown()
                && ((Button) board.findViewById(R.id.btnRematch)).getText().toString().matches("Cancel\\(\\d+\\)"), T));
        board.findViewById(R.id.btnRematch).performClick();
        // Pressing the button again during the countdown withdraws the offer, which reaches the
        // opponent as cancelmatch.
        opp.next("cancelmatch");
    }

    @Test
    public void optionsShowWordsStatsAndAddAFriend() throws Exception {
        option(0);
        // The heading names the language by the first word of the US string, in parentheses.
        assertTrue("two-letter words of the live game's language: " + texts(), texts().contains(board.getString(R.string.two_letter_words_in)
                + " (" + board.getString(R.string.US).split(" ")[0] + ")"));
        click(R.id.rlBottomDialogView);
        String[] items = option(1);
        // Item 3 of the five is the friend action, which the end of this test expects to read
        // remove once the friend is added.
        assertEquals(5, items.length);
        assertEquals(board.getString(R.string.add_block_friend), items[3]);
        android.widget.EditText word = board.findViewById(R.id.edField);
        word.setText("cat");
        // Enter is sent as a key down and a key up to trigger the lookup.
        word.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        word.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
        assertTrue("word lookup: " + texts(), AppTestSupport.runUntil(() -> texts().toString().contains("CAT: a valid word"), T));
        click(R.id.rlBottomDialogView);
        option(2);
        assertTrue("stats of both players: " + texts(), AppTestSupport.runUntil(() -> texts().contains("Player 0002 (1200)"), T));
        click(R.id.rlBottomDialogView);
        // Item 3 opens a second, appcompat dialog whose item 0 adds the opponent as a friend.
        option(3);
        ((androidx.appcompat.app.AlertDialog) AppTestSupport.shownDialog()).getListView().performItemClick(null, 0, 0);  // add friend
        assertTrue(AppTestSupport.runUntil(() -> board.appStorage.getFriends() != null && board.appStorage.getFriends().size() == 1, T));
        // option(-1) reads the list and dismisses it without choosing.
        assertEquals(board.getString(R.string.remove_friend), option(-1)[3]);
    }

    /** The counts of the stats panel's tile bag, summed (-1 while it is not there). */
    private int unseen() {
        android.view.ViewGroup tag = board.findViewById(R.id.rlTileBagBodyTag2), bag;
        if (tag == null || tag.getChildCount() == 0) return -1;
        // The bag is the tag view's last child; its children are columns of rows, and child 1 of
        // each row holds that letter's count. The sum is the number of unseen tiles.
        bag = (android.view.ViewGroup) tag.getChildAt(tag.getChildCount() - 1);
        int n = 0;
        for (int c = 0; c < bag.getChildCount(); c++)
            for (int r = 0; r < ((android.view.ViewGroup) bag.getChildAt(c)).getChildCount(); r++)
                n += Integer.parseInt(((android.widget.TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) bag.getChildAt(c))
                        .getChildAt(r)).getChildAt(1)).getText().toString());
        return n;
    }

    /** Opens the options list and picks item {@code which} (none when negative); returns the items. */
    private String[] option(int which) {
        // The items are read from the dialog's adapter, so they come back whether or not one is
        // picked.
        click(R.id.optionGameBtn);
        AlertDialog d = (AlertDialog) AppTestSupport.shownDialog();
        assertNotNull(d);
        android.widget.ListView lv = d.getListView();
        String[] items = new String[lv.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) items[i] = String.valueOf(lv.getAdapter().getItem(i));
        if (which >= 0) {
            // performItemClick with a null view picks the item by position, and half a second lets
            // its panel open.
            lv.performItemClick(null, which, which);
            AppTestSupport.run(500);
        } else d.dismiss();
        return items;
    }

    @Test
    public void lostConnectionOffersToLeave() throws Exception {
        // The opponent closes first, then the server stops, so the app's open socket loses its
        // peer.
        opp.closeBlocking();
        standin.server.StandInServer.stop();  // the server goes away under the open socket
        assertTrue(AppTestSupport.runUntil(() -> !LiveSocketClient.getInstance(board).isConnected(), T));
        AppTestSupport.run(500);
        // the client reports a close after 2^n seconds, n counting the closes since the last open (at most 64)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(65));
        AppTestSupport.run(200);
        assertTrue("the connection-lost dialog: " + AppTestSupport.dialogTexts(),
                AppTestSupport.dialogTexts().contains(board.getString(R.string.play_live_connection)));
        // The test expects pressing Retry in the connection-lost dialog to finish the board.
        answer("Retry");
        assertTrue("the board is left", AppTestSupport.runUntil(board::isFinishing, T));
        screen.pause().stop().destroy();  // leaving the finished board ends cleanly
    }

    @Test
    public void failureRepliesAndLiveScore() throws Exception {
        GameState game = board.appStorage.getLiveGame();
        // bad is two rack letters that spell no word and word is a two-letter word, both from the
        // seeded rack.
        String bad = AppTestSupport.nonWordOn(rack()), word = AppTestSupport.wordOn(rack(), 2);
        drag(nth(bad.charAt(0)), 7, 7);
        drag(nth(bad.charAt(1)), 7, 8);
        String refused = board.getString(R.string.not_valid, bad, game.getLanguageCode());
        click(R.id.playMoveBtn);
        // A confirmation may come first; it is answered only when it is not already the refusal.
        if (AppTestSupport.shownDialog() != null && !AppTestSupport.dialogTexts().contains(refused)) answer(board.getString(R.string.yes));
        assertTrue("the server refuses a non-word: " + AppTestSupport.dialogTexts(),
                AppTestSupport.runUntil(() -> AppTestSupport.dialogTexts().contains(refused), T));
        AppTestSupport.shownDialog().dismiss();
        // The refused tiles are recalled so the word can be laid on the same cells.
        click(R.id.recallTilesBtn);
        drag(nth(word.charAt(0)), 7, 7);
        drag(nth(word.charAt(1)), 7, 8);
        // The live score preview is read before playing, while the tiles are still tentative.
        String shown = text(R.id.tvScoreInfo);
        click(R.id.playMoveBtn);
        if (AppTestSupport.shownDialog() != null) answer(board.getString(R.string.yes));
        JSONObject w = opp.next("move").getJSONObject("data").getJSONObject("wdsr");
        // This is the first move, so the total of the first players entry equals the move's score.
        assertEquals("the live score is what the move scores", board.getString(R.string.move_score)
                + w.getJSONArray("players").getJSONObject(0).getString("current_score"), shown);

        // A failure reply with extcode 1039 is handed straight to the game state, as if the server
        // had sent it.
        game.handleResponse(new JSONObject().put("action", "move").put("check", "failure").put("msg", "Invalid game.")
                .put("extcode", "1039"), board.appStorage.getAnalyticsTracker());
        assertTrue("an invalid game closes the board", AppTestSupport.runUntil(board::isFinishing, T));
    }
}
