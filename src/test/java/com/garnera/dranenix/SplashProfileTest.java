package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.codec2.GameSettings;
import app.model.GlobalAccountManager;

/** The splash's routes, the profile editor and the welcome screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SplashProfileTest {
    /**
     * Upper bound in milliseconds for every wait in this class; slow steps such as server round
     * trips and screen changes share it.
     */
    static final long T = 30000;

    /**
     * Clears the account singleton and the static guid and uuid, so no account is held in memory
     * when a test starts; only the preferences a test writes can supply one.
     */
    @Before
    public void freshStart() throws Exception {
        AppTestSupport.startServer();
        ReflectionHelpers.setStaticField(GlobalAccountManager.class, "instance", null);
        GameSettings.guid = null;
        GameSettings.uuid = null;
    }

    @After
    public void stopServer() {
        AppTestSupport.stopServer();
    }

    /** What the account manager keeps on the device for a user the server knows. */
    static String storedAccount(String name, String avatar) throws Exception {
        String guid = GamesListActivityTest.register("uuid-back", name);
        // Uses commit rather than apply so the values are written before the test launches any
        // activity that reads them.
        AppTestSupport.app().getSharedPreferences(GameSettings.PreferenceKey.GLOBAL_ID_SETTINGS_FILE.name(), Context.MODE_PRIVATE)
                .edit().putString("guid", guid).putString("uuid", "uuid-back").putString("global_first_name", name)
                .putString("global_avatar_id", avatar).commit();
        return guid;
    }

    /**
     * Waits up to T for any started activity and checks its class; peek leaves the intent queued,
     * so a later followNext can still open it.
     */
    static Intent next(Class<?> expected) {
        assertTrue(expected.getSimpleName() + " opens", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, T));
        Intent next = shadowOf(AppTestSupport.app()).peekNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void aReturningUserGoesStraightToTheGameList() throws Exception {
        // With an account already in preferences, the splash skips sign-in and hands the stored
        // guid and uuid to GameSettings.
        String guid = storedAccount("Bea", "3");
        ActivityController<? extends Activity> splash = AppTestSupport.launch(AppTestSupport.launcherIntent());
        Intent next = next(GamesListActivity.class);
        assertEquals("splashtogamelist", next.getStringExtra("direction"));
        assertEquals("the stored account is used", guid, GameSettings.guid);
        assertEquals("uuid-back", GameSettings.uuid);
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void signInOpensTheProfileEditor() throws Exception {
        ActivityController<? extends Activity> splash = AppTestSupport.launch(AppTestSupport.launcherIntent());
        // Nothing is stored, so the splash settles on its sign-in controls; the wait ends once the
        // button is shown.
        assertTrue("a new user is offered sign-in", AppTestSupport.runUntil(
                () -> splash.get().findViewById(R.id.btn_SignIn).isShown(), T));
        splash.get().findViewById(R.id.btn_SignIn).performClick();
        assertTrue(next(ProfileEditorActivity.class).getBooleanExtra("from_splash", false));
    }

    @Test
    public void theProfileEditorSavesNameAndAvatarThenWelcomes() throws Exception {
        String guid = storedAccount("Bea", "3");
        // The editor saves under the account in GameSettings, so it is pointed at the stored user
        // before launch.
        GameSettings.guid = guid;
        GameSettings.uuid = "uuid-back";
        Intent intent = new Intent(AppTestSupport.app(), ProfileEditorActivity.class).putExtra("from_splash", true);
        ActivityController<? extends Activity> editor = AppTestSupport.launch(intent);
        Activity a = editor.get();
        assertEquals("Bea", ((EditText) a.findViewById(R.id.etProfileName)).getText().toString());
        a.findViewById(R.id.ivProfileAvatar).performClick();
        // The avatar picker builds its thumbnails after the tap; the one tagged "th_7" is awaited
        // before it is clicked.
        assertTrue(AppTestSupport.runUntil(() -> a.getWindow().getDecorView().findViewWithTag("th_7") != null, T));
        a.getWindow().getDecorView().findViewWithTag("th_7").performClick();
        assertTrue("the editor shows the chosen avatar", AppTestSupport.runUntil(() -> shadowOf(((android.widget.ImageView)
                a.findViewById(R.id.ivProfileAvatar)).getDrawable()).getCreatedFromResId() == GameSettings.avatarDrawables[7], T));
        ((EditText) a.findViewById(R.id.etProfileName)).setText("Zelda");
        a.findViewById(R.id.btnProfileSave).performClick();
        next(WelcomeActivityNew.class);
        // Reads the profile back from the server to prove the save reached it, not just the
        // screen.
        JSONObject profile = GamesListActivityTest.post("/api/user?", guid, "action", "getprofile",
                "guids", new org.json.JSONArray().put(guid)).getJSONObject("data").getJSONObject(guid);
        assertEquals("Zelda", profile.getString("name"));
        assertEquals("7", profile.getString("avtar"));
    }

    @Test
    public void theWelcomeShowsNameAndIdAndStartsTheGameList() throws Exception {
        storedAccount("Zelda", "7");
        // The expected id below is this guid padded with zeros to twelve digits and split into
        // groups of four: 12345 becomes 000000012345, shown as 0000-0001-2345.
        GameSettings.guid = "12345";
        ActivityController<? extends Activity> welcome = AppTestSupport.launch(new Intent(AppTestSupport.app(), WelcomeActivityNew.class));
        Activity a = welcome.get();
        // Gives the welcome screen time to fill its name, id and avatar from preferences.
        AppTestSupport.run(300);
        assertEquals("Hello Zelda!", ((TextView) a.findViewById(R.id.tv_globalUserName)).getText().toString());
        assertEquals("0000-0001-2345", ((TextView) a.findViewById(R.id.tv_globalId)).getText().toString());
        assertEquals(GameSettings.avatarDrawables[7], shadowOf(((android.widget.ImageView) a.findViewById(R.id.iv_selectAvatar))
                .getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.btn_StartPlaying).performClick();
        assertEquals("splashtogamelist", next(GamesListActivity.class).getStringExtra("direction"));
    }
    @Test
    public void aSavedOfflineGameResumesOnTheBoard() throws Exception {
        ActivityController<? extends Activity> splash = AppTestSupport.launch(AppTestSupport.launcherIntent());
        SplashActivity s = (SplashActivity) splash.get();
        // Waiting for the sign-in button lets the splash finish its own start before the session
        // is changed under it.
        assertTrue(AppTestSupport.runUntil(() -> s.findViewById(R.id.btn_SignIn).isShown(), T));
        s.session.setSavedGame(SAVED);
        s.session.savePreferences();
        // the resume offer of the main screen (nothing on the splash itself calls it): "yes" loads the saved game's dictionary
        s.offerResumeGame();
        android.app.AlertDialog d = (android.app.AlertDialog) AppTestSupport.shownDialog();
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        next(GameBoardActivity.class);
        // Opens the board the positive answer started, then runs it for 500 ms so it can load the
        // saved game.
        ActivityController<? extends Activity> board = AppTestSupport.followNext(splash);
        AppTestSupport.run(500);
        GameBoardActivity b = (GameBoardActivity) board.get();
        assertTrue("the board stays open", !b.isFinishing());
        assertEquals("the board holds the saved game", SAVED, b.appStorage.getGameState().serialize());
        StringBuilder rack = new StringBuilder();
        // Rack slots can be empty, so nulls are skipped; sorting the letters makes the check
        // independent of rack order.
        for (app.model.TileView t : b.appStorage.getTileLayout().rackTiles) if (t != null) rack.append(t.letter);
        char[] letters = rack.toString().toLowerCase().toCharArray();
        java.util.Arrays.sort(letters);
        assertEquals("the saved rack", "acdegost", new String(letters));
    }

    /**
     * A serialized game state in the form getGameState().serialize() produces, since the board
     * test compares it with that output unchanged.
     */
    static final String SAVED = "~You,Wordosaurus~0,0~null,null~twl~R~1~73~y~catsdoge~null~null~null~y~Your~y~dikmnort~LEX_ROBOT,1,1,twl~null~0";
}
