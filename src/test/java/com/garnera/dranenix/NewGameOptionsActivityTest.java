/*
 * Tests the new-game menu against the local HTTP server that AppTestSupport starts. Before each
 * test a fresh account is registered for the app, and after each test any Facebook token is
 * cleared. Helpers post straight to the server to create opponents and to read back the games
 * stored there, while UI helpers drive the screen with key, touch and list-item events. Each test
 * compares the app's storage with the server's game list, so a result has to agree in both places.
 */
package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.dranenix.support.ApplicationStorage;
import com.facebook.AccessToken;

import app.codec2.GameSettings;
import app.dictionary.Dictionary;
import app.model.Game;

/** The new-game menu: an opponent id, a random opponent, offline games and the French dictionary download. */
@RunWith(RobolectricTestRunner.class)
public class NewGameOptionsActivityTest {
    /**
     * Upper bound for every wait on a network result. When runUntil runs out it returns false and
     * the assertion fails.
     */
    static final long TIMEOUT_MS = 30000;
    @Before
    public void setUp() throws Exception {
        // The server must be up before signIn, because signIn registers over HTTP.
        AppTestSupport.startServer();
        signIn();
    }

    @After
    public void tearDown() {
        // A token left set would carry into the next test and change what the Facebook row offers.
        AccessToken.setCurrentAccessToken(null);
        AppTestSupport.stopServer();
    }

    // ---- helpers shared with the friend screen tests ----

    /** POSTs json=<request> to the stand-in server as the app does and returns its JSON reply. */
    static JSONObject post(String path, JSONObject request) throws Exception {
        // Built from serverBase, so the request reaches whichever server startServer configured.
        // The path carries its own trailing "?".
        HttpURLConnection c = (HttpURLConnection) new URL(GameSettings.serverBase + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The body is form-style json=<JSON>, with the JSON text written as is, not
            // URL-encoded.
            out.write(("json=" + request).getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an HTTP error status, so a failed request surfaces as an
        // exception rather than as a JSON reply.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A request of the given action as {@code guid} (or as the app's own account when null). */
    static JSONObject as(String guid, String action) throws Exception {
        // uuid is fixed to "x", and callers overwrite it with put where a real one is needed, as
        // in registration. A null guid falls back to GameSettings.guid at call time.
        return new JSONObject().put("action", action).put("channel", "wdsr").put("uuid", "x")
                .put("guid", guid == null ? GameSettings.guid : guid);
    }

    /** A new player named {@code name} on the stand-in server; returns its 12-digit id. */
    static String newPlayer(String name) throws Exception {
        // Registers with an empty guid and a random uuid, so each call creates a distinct player;
        // the new id is read from data.guid.
        String guid = post("/api/user?", as("", "registerglobaluser").put("uuid", UUID.randomUUID().toString())
                .put("platform", "temp")).getJSONObject("data").getString("guid");
        // Sets the name the app later shows for this opponent, e.g. player2Name "Olga Opponent".
        post("/api/user?", as(guid, "updateprofile").put("name", name).put("pic_id", "2"));
        return guid;
    }

    /** The app's own account, registered as the splash leaves it. */
    static void signIn() throws Exception {
        // guid stays null until registration answers. uuid is set before the request, so the
        // registered account and GameSettings share it.
        GameSettings.guid = null;
        GameSettings.uuid = UUID.randomUUID().toString();
        GameSettings.guid = post("/api/user?", as("", "registerglobaluser").put("uuid", GameSettings.uuid)
                .put("platform", "temp")).getJSONObject("data").getString("guid");
    }

    /** The user's games on the stand-in server, newest first. */
    static JSONArray serverGames() throws Exception {
        // Queries as the app's own account, so it depends on signIn having run; the tests take
        // index 0 as the newest game.
        return post("/api/gameslist?", as(null, "gameslist").put("uid", GameSettings.guid)).getJSONObject("data").getJSONArray("games");
    }

    /** The ids of the players of a game of {@link #serverGames}. */
    static String players(JSONObject game) {
        StringBuilder s = new StringBuilder();
        // Expects the game to carry a players array. The uids are joined in array order, e.g.
        // players A then B give "A,B".
        JSONArray p = game.optJSONArray("players");
        for (int i = 0; i < p.length(); i++) s.append(i > 0 ? "," : "").append(p.optJSONObject(i).optString("uid"));
        return s.toString();
    }

    static ActivityController<? extends Activity> open(Class<? extends Activity> screen) throws Exception {
        ActivityController<? extends Activity> c = AppTestSupport.launch(new Intent(AppTestSupport.app(), screen));
        // Gives the launched screen 300 ms of looper time so its first layout and start-up work
        // settle before any taps.
        AppTestSupport.run(300);
        return c;
    }

    static ApplicationStorage storage() {
        // The Application object is the app's ApplicationStorage, so account and game state are
        // read from that one instance.
        return (ApplicationStorage) AppTestSupport.app();
    }

    /** Types text into a field key by key, as the soft keyboard does. */
    static void type(EditText field, String text) {
        field.requestFocus();
        for (char ch : text.toCharArray()) {
            // Each character is looked up by its KEYCODE_ name; digits map to KEYCODE_0 through
            // KEYCODE_9.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + ch);
            // Uses key events rather than setText, so the field's own handling reformats the id as
            // it grows, as the dashed 1234-5678-9012 check shows.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        AppTestSupport.run(50);
    }

    /** Picks the list item {@code text} of the dialog shown last. */
    static void choose(String text) {
        Dialog d = AppTestSupport.shownDialog();
        // Fails early and lists the dialog texts when the last dialog is not an AlertDialog, for
        // instance when no list appeared.
        assertTrue("a list dialog offers \"" + text + "\": " + AppTestSupport.dialogTexts(), d instanceof AlertDialog);
        ListAdapter items = ((AlertDialog) d).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are compared by their string form, so an adapter holding either String or
            // CharSequence items matches.
            if (text.equals(String.valueOf(items.getItem(i)))) {
                // clickOnItem goes through the dialog's item listener, the same path a tap takes.
                shadowOf((AlertDialog) d).clickOnItem(i);
                AppTestSupport.run(50);
                return;
            }
        }
        throw new AssertionError("no item \"" + text + "\" in " + AppTestSupport.dialogTexts());
    }

    /** Waits for a dialog showing {@code text}. */
    static boolean dialogShows(String text) {
        // A substring match, so a message may carry extra words around the expected text; returns
        // false after TIMEOUT_MS.
        return AppTestSupport.runUntil(() -> AppTestSupport.dialogTexts().stream().anyMatch(t -> t.contains(text)), TIMEOUT_MS);
    }

    /** A finger tap on a menu row (the rows answer touches, not clicks). */
    static void tapRow(Activity a, String heading) {
        View row = AppTestSupport.findByText(a, heading);
        assertNotNull("row " + heading + " in " + AppTestSupport.visibleTexts(a), row);
        while (row.getId() != R.id.llMainContainer) row = (View) row.getParent();
        long t = SystemClock.uptimeMillis();
        // DOWN, then UP 50 ms later at (5, 5) inside the row, which a touch listener reads as a
        // tap.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppTestSupport.run(100);
    }

    static String dashed(String guid) {
        // Groups the id 4-4-4, e.g. 123456789012 becomes 1234-5678-9012. The input needs at least
        // 8 characters.
        return guid.substring(0, 4) + "-" + guid.substring(4, 8) + "-" + guid.substring(8);
    }

    // ---- jobs ----

    @Test
    public void menuOffersFacebookSoloAndAnOpponentIdFormattedAsTyped() throws Exception {
        NewGameOptionsActivity a = (NewGameOptionsActivity) open(NewGameOptionsActivity.class).get();
        assertTrue(AppTestSupport.visibleTexts(a).containsAll(java.util.List.of(a.getString(R.string.start_global_game_header),
                a.getString(R.string.facebook), a.getString(R.string.play_solo))));
        EditText id = a.findViewById(R.id.et_opponentGuidPart1);
        type(id, "123456789012");
        // Twelve digits typed one by one come out grouped, in the green text colour.
        assertEquals("1234-5678-9012", id.getText().toString());
        assertEquals(a.getResources().getColor(R.color.green_text_col), id.getCurrentTextColor());

        // without a Facebook session the Facebook row offers the friend list and the game list
        tapRow(a, a.getString(R.string.facebook));
        assertEquals(java.util.List.of(a.getString(R.string.my_friends), a.getString(R.string.my_active_games), a.getString(R.string.CANCEL)),
                AppTestSupport.dialogTexts());
    }

    @Test
    public void playWithAnIdStartsAGameWithThatPlayer() throws Exception {
        // The opponent must exist on the server before its id is typed.
        String opponent = newPlayer("Olga Opponent");
        NewGameOptionsActivity a = (NewGameOptionsActivity) open(NewGameOptionsActivity.class).get();
        type(a.findViewById(R.id.et_opponentGuidPart1), opponent);
        a.findViewById(R.id.tv_StartGame).performClick();

        // The wait polls lastGame, which becomes non-null once the new game is in the account.
        assertTrue("the new game joins the user's games", AppTestSupport.runUntil(
                () -> storage().getAccount() != null && storage().getAccount().lastGame != null, TIMEOUT_MS));
        JSONObject game = serverGames().getJSONObject(0);
        // The creator comes first, then the opponent.
        assertEquals(GameSettings.guid + "," + opponent, players(game));
        Game mine = storage().getAccount().lastGame;
        assertEquals(game.getString("gid"), mine.gameId);
        // A game the user has just started is the user's move.
        assertTrue(storage().getAccount().getMyTurnGames().contains(mine));
        assertEquals("Olga Opponent", storage().getGameState().player2Name);
    }

    @Test
    public void randomOpponentOpensAGameWithAFreePlayer() throws Exception {
        String opponent = newPlayer("Rita Random");
        AccessToken.setCurrentAccessToken(new AccessToken("token", "fb1", null));  // a Facebook session kept from before
        NewGameOptionsActivity a = (NewGameOptionsActivity) open(NewGameOptionsActivity.class).get();
        tapRow(a, a.getString(R.string.facebook));
        // The item is chosen by its text, taken from entry 1 of the m_fb array.
        choose(a.getResources().getStringArray(R.array.m_fb)[1]);

        assertTrue("the random game is opened", AppTestSupport.runUntil(
                () -> storage().getAccount() != null && storage().getAccount().lastGame != null, TIMEOUT_MS));
        JSONObject game = serverGames().getJSONObject(0);
        assertEquals(GameSettings.guid + "," + opponent, players(game));
        assertEquals(game.getString("gid"), storage().getAccount().lastGame.gameId);
        // Both lastGame and the shared game state must point at the server's newest game.
        assertEquals(game.getString("gid"), storage().getGameState().gameId);
        assertEquals("Rita Random", storage().getGameState().player2Name);
    }

    @Test
    public void robotGameAtALevelOpensTheBoardWithTheChosenDictionary() throws Exception {
        // Keeps the controller so followNext can build the board that the menu starts.
        ActivityController<? extends Activity> menu = open(NewGameOptionsActivity.class);
        NewGameOptionsActivity a = (NewGameOptionsActivity) menu.get();
        tapRow(a, a.getString(R.string.play_solo));
        // Three list dialogs in order: opponent type, level and dictionary.
        choose(a.getString(R.string.computer));
        choose(a.getString(R.string.expert));
        choose(a.getString(R.string.UK));

        assertTrue("the board opens", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, TIMEOUT_MS));
        // Peeking leaves the intent queued, so followNext below can still start the board.
        Intent next = shadowOf(AppTestSupport.app()).peekNextStartedActivity();
        assertEquals(GameBoardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LEX_ROBOT,1,4,sow", storage().getCachedRecord().toString());
        assertEquals(GameSettings.DictionaryType.DICTIONARY_SOW, storage().getDictionaryState());
        // isWord checks the dictionary that is now loaded, so a British spelling shows that the UK
        // choice took effect.
        assertTrue("colour is a British word", Dictionary.isWord("colour"));
        Activity board = AppTestSupport.followNext(menu).get();
        AppTestSupport.run(500);
        assertTrue(board instanceof GameBoardActivity && !board.isFinishing());
    }

    @Test
    public void frenchDictionaryIsDownloadedAndAnswersFrenchWords() throws Exception {
        NewGameOptionsActivity a = (NewGameOptionsActivity) open(NewGameOptionsActivity.class).get();
        // Checked absent first, so it is the download below that creates the file.
        File trie = new File(a.getFilesDir(), "French.trie");
        assertFalse(trie.exists());
        tapRow(a, a.getString(R.string.play_solo));
        choose(a.getString(R.string.solitaire_mode));
        choose(a.getString(R.string.french));
        // Choosing French asks for a download before the board opens; the positive button accepts
        // it.
        assertTrue(dialogShows(a.getString(R.string.download_dictionary, "French")));
        ((AlertDialog) AppTestSupport.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue("the board opens once the French words are loaded", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, TIMEOUT_MS));
        assertEquals(GameBoardActivity.class.getName(), shadowOf(AppTestSupport.app()).peekNextStartedActivity().getComponent().getClassName());
        // The size is compared exactly, so a partial download fails here.
        assertEquals(100951L * 4, trie.length());
        assertEquals(GameSettings.DictionaryType.DICTIONARY_FR, storage().getDictionaryState());
        assertEquals("SOLITAIRE,1,0,fr", storage().getCachedRecord().toString());
        assertTrue(Dictionary.isWord("fromage"));
        // A near miss must be refused, which shows the lookup does not accept every word.
        assertFalse(Dictionary.isWord("fromagx"));
    }

    // ---- rules ----

    @Test
    public void incompleteIdIsRefusedAndServerRefusalsShowTheirMessage() throws Exception {
        // nobody else plays: the random game is refused with the server's message
        AccessToken.setCurrentAccessToken(new AccessToken("token", "fb1", null));
        NewGameOptionsActivity a = (NewGameOptionsActivity) open(NewGameOptionsActivity.class).get();
        tapRow(a, a.getString(R.string.facebook));
        choose(a.getResources().getStringArray(R.array.m_fb)[1]);
        // With only the user registered there is no free opponent, and the server's message is
        // shown as sent.
        assertTrue(dialogShows("No opponent is free now. Please try again later."));
        ((AlertDialog) AppTestSupport.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        EditText id = a.findViewById(R.id.et_opponentGuidPart1);
        String opponent = newPlayer("Otto");
        // Eleven digits, one short of a full id.
        type(id, opponent.substring(0, 11));
        a.findViewById(R.id.tv_StartGame).performClick();
        AppTestSupport.run(1000);
        // No game reaches the server and no dialog appears: the short id is refused silently.
        assertEquals("an 11-digit id starts nothing", 0, serverGames().length());
        assertTrue(AppTestSupport.shownDialog() == null);

        // a complete id nobody has: the server's refusal is shown
        id.setText("");
        // The field was cleared first, so the formatting starts over for the new id.
        type(id, "999999999999");
        a.findViewById(R.id.tv_StartGame).performClick();
        // The server's refusal names the id that was tried.
        assertTrue(dialogShows("No player with the id 999999999999."));
        assertEquals(0, serverGames().length());
    }
}
