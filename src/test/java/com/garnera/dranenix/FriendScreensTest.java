/*
 * Tests the friend screens against a local test server that is started, with a user signed in,
 * before each test and stopped after it. Players, friend requests, games and blocks are set up
 * with direct server posts through NewGameOptionsActivityTest's helpers. The screens are then
 * reached from the game list with fromGameList, so they load their data as the app does. The
 * static helpers find a player's row by the shown name, read the strip of players chosen for a
 * game, and add looked-up players. Outcomes are checked on screen and also by reading games,
 * friends and blocks back from the server.
 */
package com.garnera.dranenix;

import static com.garnera.dranenix.NewGameOptionsActivityTest.TIMEOUT_MS;
import static com.garnera.dranenix.NewGameOptionsActivityTest.as;
import static com.garnera.dranenix.NewGameOptionsActivityTest.newPlayer;
import static com.garnera.dranenix.NewGameOptionsActivityTest.post;
import static com.garnera.dranenix.NewGameOptionsActivityTest.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.codec2.GameSettings;

/** The friend screens: the friend list of the new-game menu, picking friends for a game, blocked players. */
@RunWith(RobolectricTestRunner.class)
public class FriendScreensTest {
    @Before
    public void setUp() throws Exception {
        // The server comes first, then the sign-in; every test here assumes a signed-in user.
        AppTestSupport.startServer();
        NewGameOptionsActivityTest.signIn();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    /** The game list (which loads the user's friends) and, from its menu entry {@code entry}, the screen it opens. */
    static ActivityController<? extends Activity> fromGameList(int entry) throws Exception {
        // The wait covers the list's load and any sync, and the extra 500 ms lets the loaded data
        // reach the screen before the menu entry is clicked.
        ActivityController<? extends Activity> list = AppTestSupport.launch(
                new Intent(AppTestSupport.app(), GamesListActivity.class));
        GamesListActivity g = (GamesListActivity) list.get();
        assertTrue(AppTestSupport.runUntil(() -> g.gamesDataLoaded && !g.syncing, TIMEOUT_MS));
        AppTestSupport.run(500);
        // entry is a view id in the list's menu. The click must start an activity, and followNext
        // then drives that activity and hands its controller to the caller.
        g.findViewById(entry).performClick();
        assertTrue(AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, TIMEOUT_MS));
        ActivityController<? extends Activity> next = AppTestSupport.followNext(list);
        AppTestSupport.run(500);
        return next;
    }

    /** The row of the friend called {@code name} in a list, and its view {@code id}. */
    static View inRow(Activity a, String name, int id) {
        // Starts at the view that shows name and climbs parents until one of them contains id, so
        // the row is found however deep the name sits inside it. If the name is not shown, the
        // assert fails and lists every visible text.
        View v = AppTestSupport.findByText(a, name);
        assertNotNull(name + " is listed: " + AppTestSupport.visibleTexts(a), v);
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v.findViewById(id);
    }

    static void click(View v) {
        // The 300 ms run lets the click's follow-up work finish before the next check.
        v.performClick();
        AppTestSupport.run(300);
    }

    /** The names of the friends chosen for the game. */
    static List<String> chosen(Activity a) {
        // Each child of the chosen strip holds a name view. The names come back in child order,
        // which the tests compare as the pick order.
        ViewGroup list = a.findViewById(R.id.ll_allTextViewContainer);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtFacebookName)).getText().toString());
        return names;
    }

    /** Waits for the opponent panel of a looked-up player and adds the player to the game. */
    static void addFromPanel(Activity a) {
        // The panel counts as open once its Add To Game button text can be found.
        assertTrue("the player panel opens", AppTestSupport.runUntil(() -> AppTestSupport.findByText(a, "Add To Game") != null, TIMEOUT_MS));
        click(AppTestSupport.findByText(a, "Add To Game"));
    }

    @Test
    public void friendListWithoutFacebookOffersLoginAndStartsAGameById() throws Exception {
        String opponent = newPlayer("Ida");
        FriendActivity a = (FriendActivity) AppTestSupport.launch(new Intent(AppTestSupport.app(), FriendActivity.class)
                .putExtra("isEmailFrdList", false)).get();
        AppTestSupport.run(300);
        assertTrue(a.findViewById(R.id.ll_FacebookLoginSection).isShown());
        assertEquals(View.GONE, a.findViewById(R.id.llFacebookFriendList).getVisibility());
        // serverGames staying empty shows that the rejected id never reached the server.
        NewGameOptionsActivityTest.type(a.findViewById(R.id.et_opponentGuidPart1), "ABCDEFGHIJKL");  // letters are no id
        click(a.findViewById(R.id.tv_StartGame));
        assertEquals("no game starts", 0, NewGameOptionsActivityTest.serverGames().length());
        ((TextView) a.findViewById(R.id.et_opponentGuidPart1)).setText("");
        // The field was cleared first, so the real id is not mixed with the letters typed before.
        NewGameOptionsActivityTest.type(a.findViewById(R.id.et_opponentGuidPart1), opponent);
        click(a.findViewById(R.id.tv_StartGame));
        // The start is complete once the account records lastGame. The server's first game must
        // list the signed-in user and then the opponent, and its gid must match lastGame.
        assertTrue(AppTestSupport.runUntil(() -> storage().getAccount() != null && storage().getAccount().lastGame != null, TIMEOUT_MS));
        JSONObject game = NewGameOptionsActivityTest.serverGames().getJSONObject(0);
        assertEquals(GameSettings.guid + "," + opponent, NewGameOptionsActivityTest.players(game));
        assertEquals(game.getString("gid"), storage().getAccount().lastGame.gameId);
    }

    @Test
    public void friendListIsLeftWhileAnAccountLinkIsPending() throws Exception {
        FriendActivity a = (FriendActivity) AppTestSupport.launch(new Intent(AppTestSupport.app(), FriendActivity.class)).get();
        AppTestSupport.run(300);
        // pendingAssociation is private, so reflection sets it on the screen's account manager to
        // put the screen in the pending-link state. Even then the back arrow must finish the
        // activity.
        java.lang.reflect.Field pending = app.model.GlobalAccountManager.class.getDeclaredField("pendingAssociation");
        pending.setAccessible(true);
        pending.set(a.accountManager, true);
        try {
            click(a.findViewById(R.id.backborder));
            assertTrue("the back arrow leaves the screen", a.isFinishing());
        } finally {
            pending.set(a.accountManager, false);  // the account manager outlives the test
        }
    }

    @Test
    public void pickThreeFriendsSeeStatsAndStartAGame() throws Exception {
        String[] names = {"Anna", "Bert", "Carl", "Dora"};
        String[] ids = new String[4];
        // Creates four players and sends each a friend request with the mkrequest action, so all
        // four can appear in the friend list.
        for (int i = 0; i < 4; i++) {
            ids[i] = newPlayer(names[i]);
            post("/api/friend?", as(null, "mkrequest").put("other", ids[i]));
        }
        post("/api/game?", as(ids[0], "startnewgame").put("p2uid", ids[1]).put("dic", "twl"));  // Anna has a game going
        Activity a = fromGameList(R.id.tvFriends).get();
        assertTrue(a instanceof MyFriendsActivity);

        // a tap on a friend shows the friend's stats row
        click(inRow(a, "Anna", R.id.rlFacebookFriendBody));
        // A tap on the first friend's body must show that friend's stats row. The values are then
        // compared with a direct getstats call for the same id, so played and rating must match
        // the server's text exactly.
        TextView played = (TextView) inRow(a, "Anna", R.id.tv_Played);
        assertTrue(AppTestSupport.runUntil(played::isShown, TIMEOUT_MS));
        JSONObject stats = post("/api/stats?", as(null, "getstats").put("accounts", new JSONArray().put(ids[0])))
                .getJSONArray("data").getJSONObject(0);
        assertEquals(stats.getJSONObject("game_stats").getString("played"), played.getText().toString());
        assertEquals(stats.getJSONObject("rating_stats").getString("rating"), ((TextView) inRow(a, "Anna", R.id.tv_Rating)).getText().toString());

        // up to three friends join the game; a fourth is not taken
        for (String name : names) click(inRow(a, name, R.id.txtPlayingInvite));
        // A tap on each of the four invite buttons leaves only the first three chosen, in tap
        // order, while the fourth stays listed.
        assertEquals(List.of("Anna", "Bert", "Carl"), chosen(a));
        assertNotNull("Dora stays in the list", AppTestSupport.findByText(a, "Dora"));

        // Next and then the US choice start the game. The server's game must list the user and
        // then the three friends in pick order, with the twl dictionary, and the chosen strip is
        // empty afterwards.
        click(a.findViewById(R.id.tv_next));
        click(a.findViewById(R.id.tv_SelectUS));
        assertTrue(AppTestSupport.runUntil(() -> storage().getAccount().lastGame != null, TIMEOUT_MS));
        JSONObject game = NewGameOptionsActivityTest.serverGames().getJSONObject(0);
        assertEquals(GameSettings.guid + "," + ids[0] + "," + ids[1] + "," + ids[2], NewGameOptionsActivityTest.players(game));
        assertEquals("twl", game.getString("dic"));
        assertEquals(game.getString("gid"), storage().getAccount().lastGame.gameId);
        assertEquals(List.of(), chosen(a));
    }

    @Test
    public void addAFriendByIdAndByQrCode() throws Exception {
        String eve = newPlayer("Eve");
        String finn = newPlayer("Finn");
        Activity a = fromGameList(R.id.tvFriends).get();

        // Letters are refused on the device, so no lookup dialog opens.
        NewGameOptionsActivityTest.type(a.findViewById(R.id.et_PlayWithFriendsBody), "ABCDEFGHIJKL");  // letters are no id
        click(a.findViewById(R.id.btn_PlayWithFriendsBody));
        assertEquals("no lookup starts", null, AppTestSupport.shownDialog());
        ((TextView) a.findViewById(R.id.et_PlayWithFriendsBody)).setText("");
        // This id has the right form but belongs to no player. The lookup reaches the server, and
        // its refusal text shows in a dialog that is dismissed before the next try.
        NewGameOptionsActivityTest.type(a.findViewById(R.id.et_PlayWithFriendsBody), "777788889999");  // no player has this id
        click(a.findViewById(R.id.btn_PlayWithFriendsBody));
        assertTrue("the server's refusal shows: " + AppTestSupport.dialogTexts(), AppTestSupport.runUntil(() ->
                AppTestSupport.dialogTexts().contains("No player has the id 777788889999."), TIMEOUT_MS));
        AppTestSupport.shownDialog().dismiss();
        NewGameOptionsActivityTest.type(a.findViewById(R.id.et_PlayWithFriendsBody), eve);
        // The field formats the digits as they are typed, and dashed gives the expected form of
        // the id.
        assertEquals(NewGameOptionsActivityTest.dashed(eve), ((TextView) a.findViewById(R.id.et_PlayWithFriendsBody)).getText().toString());
        click(a.findViewById(R.id.btn_PlayWithFriendsBody));
        addFromPanel(a);
        assertEquals(List.of("Eve"), chosen(a));

        // the QR panel shows the user's own code; a scanned code adds that player (and makes a friend of him)
        shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
        // With the camera granted, the QR panel shows the user's own code. The scan button then
        // starts a scanner for a result, which the test answers with RESULT_OK and the second
        // player's id under SCAN_RESULT.
        click(a.findViewById(R.id.btn_QRPlayBody));
        ImageView qr = a.findViewById(R.id.iv_QRImage);
        assertTrue(qr.isShown() && qr.getDrawable() != null);
        click(a.findViewById(R.id.btn_QRScan));
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", finn));
        addFromPanel(a);
        assertEquals(List.of("Eve", "Finn"), chosen(a));
        // Reads the user's buddy list until the scanned id appears, counting a failed post as not
        // yet.
        assertTrue(AppTestSupport.runUntil(() -> {
            try {
                return post("/api/friend?", as(null, "lstbuddy")).toString().contains(finn);
            } catch (Exception e) {
                return false;
            }
        }, TIMEOUT_MS));
    }

    @Test
    public void blockedPlayersAreListedAndUnblocked() throws Exception {
        String gus = newPlayer("Gus"), hana = newPlayer("Hana");
        // Both players are blocked with the censor action before the screen opens, so the blocked
        // list has two rows to load.
        post("/api/friend?", as(null, "censor").put("other", gus));
        post("/api/friend?", as(null, "censor").put("other", hana));
        Activity a = fromGameList(R.id.tvBlockedUsers).get();
        assertTrue(a instanceof UserBlockedActivity);
        // The second name showing means the list has loaded. Each row's action label must read the
        // unblock string.
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.findByText(a, "Hana") != null, TIMEOUT_MS));
        assertEquals(a.getString(R.string.unblock), ((TextView) inRow(a, "Gus", R.id.txtPlayingInvite)).getText().toString());

        // The first click runs without the looper and the second with it, which makes a fast
        // double tap; the first name must then leave the list.
        inRow(a, "Gus", R.id.llFacebookFriendBodyContainer).performClick();  // a double tap unblocks Gus once
        click(inRow(a, "Gus", R.id.llFacebookFriendBodyContainer));
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.findByText(a, "Gus") == null, TIMEOUT_MS));
        assertNotNull(AppTestSupport.findByText(a, "Hana"));
        // The server's block list must now hold one entry, the second player, so the double tap
        // unblocked only the first.
        JSONArray left = post("/api/friend?", as(null, "lstcensor")).getJSONArray("data");
        assertEquals(1, left.length());
        assertEquals(hana, left.getJSONObject(0).getString("guid"));
    }
}
