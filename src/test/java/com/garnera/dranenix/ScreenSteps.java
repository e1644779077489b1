package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Predicate;

import org.json.JSONObject;

import org.robolectric.android.controller.ActivityController;

import com.garnera.playlive.LiveSocketClient;

import app.codec2.GameSettings;

/** Steps of the screen tests: other players' doings on the stand-in server (posted as the app does), taps and dialog picks. */
final class ScreenSteps {
    private ScreenSteps() {
    }

    /** POSTs {channel "wdsr", guid, kv…} to the stand-in server and returns its JSON reply. */
    static JSONObject post(String path, String guid, Object... kv) throws Exception {
        JSONObject request = new JSONObject().put("channel", "wdsr").put("guid", guid);
        for (int i = 0; i < kv.length; i += 2) request.put((String) kv[i], kv[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL(GameSettings.serverBase + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("json=" + request).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A player known to the server under this guid and name. */
    static void player(String guid, String name) throws Exception {
        post("/api/user?", guid, "action", "updateprofile",
                "name", Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)));
    }

    /** A correspondence game of p1 against p2; returns its gid. */
    static String game(String p1, String p2) throws Exception {
        JSONObject r = post("/api/game?", p1, "action", "startnewgame", "p1uid", p1, "p2uid", p2, "dic", "twl",
                "gametype", "ER", "boardtype", "N");
        return r.getJSONObject("data").getJSONObject("wdsr").getString("gid");
    }

    /** A finished game p1 won: p2 resigned. */
    static String wonGame(String p1, String p2) throws Exception {
        String gid = game(p1, p2);
        post("/api/game?", p2, "action", "resign", "gid", gid, "pid", "2");
        return gid;
    }

    /** Starts a fresh stand-in server with the user "Ann Me" signed in as {@code me} and, unless null, the player {@code other}. */
    static void start(String me, String other, String otherName) throws Exception {
        AppTestSupport.startServer();
        player(me, "Ann Me");
        if (other != null) player(other, otherName);
        GameSettings.guid = me;
        GameSettings.uuid = "uuid-me";
    }

    /** Closes the live socket the game list opened and stops the stand-in server. */
    static void stop() {
        LiveSocketClient.getInstance(AppTestSupport.app()).disconnect();
        AppTestSupport.stopServer();
    }

    /**
     * Opens the game list with the account in GameSettings, waits for its games and the live socket, taps the entry
     * {@code entryId}, follows to the screen it opens and waits until that screen's list row is laid out ({@code laidOut}).
     */
    static ActivityController<? extends Activity> openFromGameList(int entryId, Predicate<Activity> laidOut) throws Exception {
        ActivityController<? extends Activity> from = AppTestSupport.launch(new Intent(AppTestSupport.app(), GamesListActivity.class));
        GamesListActivity list = (GamesListActivity) from.get();
        assertTrue(AppTestSupport.runUntil(() -> list.gamesDataLoaded && !list.syncing
                && LiveSocketClient.getInstance(list).isConnected(), 20000));
        list.findViewById(entryId).performClick();
        assertTrue(AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, 10000));
        ActivityController<? extends Activity> next = AppTestSupport.followNext(from);
        assertTrue(AppTestSupport.runUntil(() -> laidOut.test(next.get()), 10000));
        return next;
    }

    /** A finger tap on a view that answers touches. */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppTestSupport.run(50);
    }

    /** A finger pulling the screen's pull-to-refresh list down from its top. */
    static void pullDown(Activity a) {
        View pull = a.findViewById(R.id.pull_refresh_list);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 10 + pull.getHeight() / 2f, 0));
    }

    /** Picks the item {@code text} of the list dialog shown last. */
    static void choose(String text) {
        Dialog d = AppTestSupport.shownDialog();
        assertTrue("a list dialog offers " + text + ": " + AppTestSupport.dialogTexts(), d instanceof AlertDialog);
        ListAdapter items = ((AlertDialog) d).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (text.equals(String.valueOf(items.getItem(i)))) {
                shadowOf((AlertDialog) d).clickOnItem(i);
                AppTestSupport.run(50);
                return;
            }
        }
        throw new AssertionError("no item " + text + " in " + AppTestSupport.dialogTexts());
    }

    /** Waits until the shown texts of the activity (or of its dialog) hold {@code text}. */
    static boolean shows(Activity a, String text) {
        return AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(a).contains(text) || AppTestSupport.dialogTexts().contains(text), 20000);
    }

    /** Whether the activity's shown view with this text lies whole on the screen, not cut off by its row. */
    static boolean showsWhole(Activity a, String text) {
        View v = AppTestSupport.findByText(a, text);
        android.graphics.Rect r = new android.graphics.Rect();
        return v != null && v.getGlobalVisibleRect(r) && r.height() == v.getHeight();
    }

}
