package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.codec2.GameSettings;

/**
 * The start command: starts the stand-in server and the app in Robolectric, launches it from the launcher icon as
 * Android would, follows every screen the app opens (saving each as target/screens/NN-Name.png and printing its texts)
 * and ends at the game list with the account the stand-in server registered.
 *
 * <pre>mvn -B -q test -Dtest=StartAppTest</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    private static final long SCREEN_TIMEOUT_MS = 30000;

    private String base;

    @Before
    public void startServer() throws Exception {
        base = AppTestSupport.startServer();
        // a first start on a new device: no account in this process yet
        GameSettings.guid = null;
        GameSettings.uuid = null;
        System.out.println("stand-in game server at " + base);
    }

    @After
    public void stopServer() {
        AppTestSupport.stopServer();
    }

    @Test
    public void startsAtTheGameListWithANewAccount() throws Exception {
        Intent launcher = AppTestSupport.launcherIntent();
        assertNotNull("the manifest names a launcher activity", launcher);
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());

        ActivityController<? extends Activity> screen = AppTestSupport.launch(launcher);
        int n = 0;
        while (true) {
            Activity activity = screen.get();
            boolean list = activity instanceof GamesListActivity;
            AppTestSupport.runUntil(() -> AppTestSupport.hasStartedActivity() || (list ? listLoaded(activity) : waitsForUser(activity)),
                    SCREEN_TIMEOUT_MS);
            AppTestSupport.run(300);
            show(activity, ++n);
            if (AppTestSupport.hasStartedActivity()) {
                screen = AppTestSupport.followNext(screen);
                continue;
            }
            if (list) break;
            assertTrue("the start ends within 10 screens", n < 10);
            View skip = activity.findViewById(R.id.tv_Skip);
            assertTrue("screen " + activity.getClass().getSimpleName() + " opened nothing and waits for nothing",
                    activity instanceof SplashActivity && skip != null && skip.isShown());
            // a new player without a Facebook or Google account skips sign-in, as the splash offers
            System.out.println("-> tap \"" + ((android.widget.TextView) skip).getText() + "\"");
            skip.performClick();
            assertTrue("skip opens a screen", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, SCREEN_TIMEOUT_MS));
            screen = AppTestSupport.followNext(screen);
        }

        GamesListActivity list = (GamesListActivity) screen.get();
        assertTrue("the game list shows the user's games", listLoaded(list));
        assertTrue("no dialog over the game list: " + AppTestSupport.dialogTexts(), AppTestSupport.shownDialog() == null);
        String guid = GameSettings.guid;
        System.out.println("account: guid " + guid + ", uuid " + GameSettings.uuid);
        assertNotNull("the account has a guid", guid);
        assertTrue("the guid is the server's 12-digit id: " + guid, guid.matches("\\d{12}"));
        assertTrue("the account has a uuid", GameSettings.uuid != null && GameSettings.uuid.length() > 0);
        JSONObject profile = post("/api/user?", new JSONObject().put("action", "getprofile").put("channel", "wdsr")
                .put("uuid", GameSettings.uuid).put("guid", guid).put("guids", new JSONArray().put(guid)));
        assertEquals("success", profile.optString("check"));
        assertTrue("the stand-in server registered " + guid + ": " + profile, profile.optJSONObject("data").has(guid));
    }

    /** The game list has loaded the user's games and shows them under "Your turn". */
    private static boolean listLoaded(Activity activity) {
        GamesListActivity list = (GamesListActivity) activity;
        if (!list.gamesDataLoaded || list.syncing) return false;
        for (String text : AppTestSupport.visibleTexts(list)) if (text.startsWith(list.getString(R.string.your_turn))) return true;
        return false;
    }

    /** The splash shows its sign-in and skip controls: it waits for the player. */
    private static boolean waitsForUser(Activity activity) {
        View skip = activity.findViewById(R.id.tv_Skip);
        return activity instanceof SplashActivity && skip != null && skip.isShown();
    }

    private static void show(Activity activity, int n) throws Exception {
        String name = String.format("%02d-%s", n, activity.getClass().getSimpleName());
        File png = AppTestSupport.saveScreen(activity, name);
        System.out.println();
        System.out.println("== screen " + n + ": " + activity.getClass().getSimpleName() + " (" + png + ")");
        for (String text : AppTestSupport.visibleTexts(activity)) System.out.println("   " + text.replace("\n", " / "));
        List<String> dialog = AppTestSupport.dialogTexts();
        if (!dialog.isEmpty()) System.out.println("   dialog: " + String.join(" | ", dialog).replace("\n", " / "));
    }

    /** POSTs json=<request> to the stand-in server as the app does and returns its JSON reply. */
    private JSONObject post(String path, JSONObject request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("json=" + request).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
