/*
 * Drives the correspondence game board end to end against a local HTTP server. Each test registers
 * two users and starts a game between them through direct server calls, then opens the board
 * through the game list and taps its buttons or drags rack tiles. The opponent's turns go straight
 * over HTTP through game() and post(). The server's game feed, read with feed(), confirms what the
 * board sent. Robolectric's looper is advanced by AppTestSupport.run and runUntil, so waitFor
 * polls a condition until it holds or the limit T runs out.
 */
package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.codec2.GameSettings;
import app.model.LetterTile;
import app.model.TileLayout;
import app.model.TileView;
import app.ui.ReviewPrompt;

/**
 * The correspondence board against the stand-in server: two registered users, a game started between them through the
 * server, the board opened from the game list (GamesListActivity.openGame → GameState.requestGameFeed → board).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameBoardOnlineTest {
    /**
     * The limit handed to AppTestSupport.runUntil by waitFor and openBoard for every wait in this
     * class.
     */
    private static final long T = 30000;
    /**
     * base is the server root that post prepends to each path; me and other are the guids returned
     * by registration; gid is the current game's id, replaced whenever newGame runs.
     */
    private String base, me, other, gid;
    /**
     * Holds first the game list's controller, then, after followNext, the board's; tests drive
     * lifecycle steps such as pause and restart through it.
     */
    private ActivityController<? extends Activity> screen;
    private GameBoardActivity board;

    @Before
    public void startGame() throws Exception {
        // The server must be running before register posts to it.
        base = AppTestSupport.startServer();
        me = register("uuid-me");
        other = register("uuid-other");
        // These settings make the app act as the first user, so the board shows the game from me's
        // side, which is pid "1".
        GameSettings.guid = me;
        GameSettings.uuid = "uuid-me";
        // Every test therefore starts with one fresh, active game between the two users.
        newGame();
    }

    private void newGame() throws Exception {
        // The game is created with me as p1uid and other as p2uid, which is why later calls use
        // pid "1" for me and "2" for other; the new id is read from data.wdsr.gid of the reply.
        gid = game(me, "startnewgame", "source", "test", "dic", "twl", "boardtype", "N", "p1uid", me, "p2uid", other, "gametype", "ER")
                .getJSONObject("data").getJSONObject("wdsr").getString("gid");
    }

    @After
    public void stopServer() {
        // Clearing the seed keeps the fixed deal set in openAGameOneScorelessTurnFromItsEnd out of
        // the next test.
        System.clearProperty("standin.seed");
        AppTestSupport.stopServer();
    }

    @Test
    public void playsAMove() throws Exception {
        // myWord may delete and recreate the game until the rack spells a two-letter word, so it
        // has to run before the board is opened on that game.
        String real = myWord(2);
        openBoard();
        // Both letters of bad come from the current rack, so they can be dragged, yet they spell
        // no dictionary word.
        String bad = AppTestSupport.nonWordOn(rack(me, "1"));
        dragToBoard(slotOf(bad.charAt(0)), 7, 7);
        dragToBoard(slotOf(bad.charAt(1)), 7, 8);
        assertNotNull("the board zooms about the laid tiles in the image it drew", board.boardImage2.getDrawable());
        click(R.id.playMoveBtn);
        // The expected text is built from the same resource as the board's message, filled with
        // the word and the last game's score line, so only the refusal matches.
        assertTrue("the server refuses a non-word: " + AppTestSupport.dialogTexts(), waitFor(() -> AppTestSupport.dialogTexts()
                .contains(board.getString(R.string.not_valid, bad, board.appStorage.getAccount().lastGame.formatScores()))));
        // The opponent's feed still lists no played words, so the refusal left the server board
        // unchanged.
        assertTrue("nothing was played", words(feed(other)).length() == 0);
        AppTestSupport.shownDialog().dismiss();
        click(R.id.recallTilesBtn);  // the tiles go back to the rack
        AppTestSupport.run(1000);  // and the board zooms out again
        dragToBoard(slotOf(real.charAt(0)), 7, 7);
        dragToBoard(slotOf(real.charAt(1)), 7, 8);
        click(R.id.playMoveBtn);
        assertTrue("the move reaches the server: " + AppTestSupport.dialogTexts() + turnInfo(), waitFor(() -> words(feed(other)).length() == 1));
        // The first string of the single wordsplayed entry is split on commas, and its second
        // field is taken as the word.
        String word = words(feed(other)).getJSONArray(0).getString(0).split(",")[1];
        assertTrue("the board shows the word and the turn passing: " + turnInfo(),
                waitFor(() -> turnInfo().contains(word + " (") && turnInfo().contains(board.getString(R.string.their_turn_now))));
    }

    @Test
    public void swapsPassesAndResigns() throws Exception {
        openBoard();
        // After swap mode opens, two clicks go to the first shown LetterTile that find returns;
        // the text check below expects two tiles swapped.
        click(R.id.swapTilesBtn);
        find(board.contentLayout, LetterTile.class).performClick();
        find(board.contentLayout, LetterTile.class).performClick();
        board.contentLayout.findViewById(R.id.ivSwapBtn).performClick();
        // lastMove reads the opponent's feed: a swap entry ends in ",s" and a pass entry in ",p".
        assertTrue("the swap reaches the server", waitFor(() -> lastMove().endsWith(",s")));
        // the board has taken the swap's reply (a later reply would undo the refresh below)
        assertTrue(waitFor(() -> !board.appStorage.getGameState().isMyTurn));
        assertTrue(turnInfo(), turnInfo().contains(" swapped 2 tiles - "));
        // The opponent's move goes straight to the server, so the board only sees it after the
        // refresh button.
        playTwoLetterWord(other, "2");
        click(R.id.refreshGameBtn);
        assertTrue(waitFor(() -> board.appStorage.getGameState().isMyTurn));
        click(R.id.passTurnButton);
        // A pass needs confirming, and the positive button confirms it.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue("the pass reaches the server", waitFor(() -> lastMove().endsWith(",p")));
        click(R.id.optionGameBtn);
        // Item 2 of the options list resigns here, after moves have been made; in
        // deletesAGameBeforeTwoMoves, with no moves yet, the same item deletes the game.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppTestSupport.run(300);
        // System.err goes to a buffer so that a CalledFromWrongThreadException printed while the
        // end of the game is shown can be asserted on afterwards.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            dialogButton(AlertDialog.BUTTON_POSITIVE);
            assertTrue("the resignation reaches the server", waitFor(() -> "RESIGN".equals(wdsr(feed(other)).optString("gameover_reason"))));
            assertTrue("the board tells the game is lost: " + turnInfo(), waitFor(() -> turnInfo().contains(board.getString(R.string.you_lost))));
            AppTestSupport.run(300);
        } finally {
            // The finally block restores the real stream even when one of the assertions inside
            // fails.
            System.setErr(err);
        }
        assertFalse("the game's end is shown on the main thread: " + log, log.toString().contains("CalledFromWrongThreadException"));
        // the scoring of a finished server game (its opener, showResignGameOverDialog, has no caller): You and the opponent's name
        new app.ui.GameOverDialog(board, false, null).show();
        AppTestSupport.run(100);
        String name = board.appStorage.getGameState().player2Name;
        assertTrue(name + " in " + AppTestSupport.dialogTexts(), AppTestSupport.dialogTexts().contains("You") && AppTestSupport.dialogTexts().contains(name));
        android.view.ViewGroup tables = AppTestSupport.shownDialog().findViewById(R.id.ll_ResignGameOverScoringBodyResultDetails);
        // A width above zero means each of the two score tables went through a real layout pass.
        assertTrue("both players' scores show", tables.getChildAt(0).getWidth() > 0 && tables.getChildAt(1).getWidth() > 0);
    }

    @Test
    public void theWinnerOfAGameEndedByPassesSeesTheWin() throws Exception {
        // Both end-of-game tests share this setup and differ only in the scoreless action that
        // ends the game.
        openAGameOneScorelessTurnFromItsEnd();
        click(R.id.passTurnButton);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        seesTheWin();
    }

    @Test
    public void theWinnerOfAGameEndedByASwapSeesTheWin() throws Exception {
        openAGameOneScorelessTurnFromItsEnd();
        click(R.id.swapTilesBtn);
        // Selecting a single tile is enough, since the swap, like a pass, counts as the sixth
        // scoreless turn.
        find(board.contentLayout, LetterTile.class).performClick();
        board.contentLayout.findViewById(R.id.ivSwapBtn).performClick();
        seesTheWin();
    }

    /** The player's word, then five passes: the player's next pass or swap is the sixth scoreless turn. */
    private void openAGameOneScorelessTurnFromItsEnd() throws Exception {
        // The seed is set before newGame so the server deals the fixed tiles to the recreated
        // game; the old game is deleted first.
        System.setProperty("standin.seed", "1");  // the same tiles every run: the player's word and racks make the player win
        game(me, "deletegame", "gid", gid, "pid", "1");
        newGame();
        playTwoLetterWord(me, "1");
        // The passes alternate, starting with other: at k = 0, 2, 4 other passes as pid "2", and
        // at k = 1, 3 me passes as pid "1". After my word, that makes five passes, and the next
        // turn is mine.
        for (int k = 0; k < 5; k++) game(k % 2 == 0 ? other : me, "pass", "gid", gid, "pid", k % 2 == 0 ? "2" : "1");
        openBoard();
    }

    private void seesTheWin() throws Exception {
        // MAX3PASS is the server's gameover_reason for this end, and winner[0] equal to "1" is my
        // pid.
        assertTrue("six scoreless turns end the game", waitFor(() -> "MAX3PASS".equals(wdsr(feed(other)).optString("gameover_reason"))));
        assertEquals("1", wdsr(feed(other)).getJSONArray("winner").getString(0));
        assertTrue("the board tells the game is won: " + turnInfo(), waitFor(() -> turnInfo().contains(board.getString(R.string.you_won))));
        // The line must read "(first) vs (second)" with both players' current_score from the
        // server, for example "(25) vs (12)". That proves it shows the totals after the racks were
        // scored.
        JSONArray p = wdsr(feed(other)).getJSONArray("players");  // the racks were scored: the line shows the server's final totals
        assertTrue(turnInfo(), turnInfo().contains("(" + p.getJSONObject(0).getString("current_score") + ") vs (" + p.getJSONObject(1).getString("current_score") + ")"));
    }

    @Test
    public void deletesAGameBeforeTwoMoves() throws Exception {
        openBoard();
        click(R.id.optionGameBtn);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppTestSupport.run(300);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // A game_status of "F" in the opponent's feed shows the deletion reached the server; the
        // board then finishes.
        assertTrue("the game is deleted on the server", waitFor(() -> "F".equals(wdsr(feed(other)).optString("game_status"))));
        assertTrue("the board closes", waitFor(board::isFinishing));
    }

    @Test
    public void refreshesTheGame() throws Exception {
        openBoard();
        // My pass hands the turn to the opponent, and their word reaches the board only through
        // the refresh button.
        game(me, "pass", "gid", gid, "pid", "1");
        String word = playTwoLetterWord(other, "2");
        click(R.id.refreshGameBtn);
        assertTrue("the refreshed board shows the opponent's word: " + turnInfo(), waitFor(() -> turnInfo().contains(word)
                && board.appStorage.getGameState().isMyTurn));
    }

    @Test
    public void wordMeaningsStayBehindTheAdFreeSubscription() throws Exception {
        game(me, "pass", "gid", gid, "pid", "1");
        String word = playTwoLetterWord(other, "2");
        openBoard();
        // The word followed by " (" shows the opponent's move is already on the board as it opens.
        assertTrue(waitFor(() -> turnInfo().contains(word + " (")));
        // Waiting 2000 gives any meanings lookup time to appear before the assertions check that
        // none did.
        AppTestSupport.run(2000);
        assertFalse("no meanings panel without the ad-free subscription", board.findViewById(R.id.llDescription).isShown());
        assertFalse(turnInfo().contains(": a valid word"));
    }

    @Test
    public void rematchStartsANewGameWithTheOpponent() throws Exception {
        // The opponent resigns, so the board opens on a finished game that offers a rematch.
        game(other, "resign", "gid", gid, "pid", "2");
        openBoard();
        click(R.id.rematchBtn);
        assertTrue("a second game is started with the opponent", waitFor(() -> {
            // The opponent's game list holding exactly one game is taken as the rematch having
            // been created.
            JSONObject list = post("/api/gameslist?", other, "action", "gameslist");
            return list.optJSONObject("data").optJSONArray("games").length() == 1;
        }));
        // A game id other than gid and a gameStatus of "A" show the board switched to the new
        // active game.
        assertTrue("the board shows the new game", waitFor(() -> !gid.equals(board.appStorage.getAccount().lastGame.gameId)
                && "A".equals(board.appStorage.getGameState().gameStatus) && turnInfo().contains(board.getString(R.string.NOTIFICATION_TEXT))));
        assertTrue("the header shows You with the player's score: " + turnInfo(), turnInfo().contains(board.getString(R.string.You) + " 0 / "));
    }

    @Test
    public void analysisOfAFinishedGameStaysClosedWhileUnpaid() throws Exception {
        // A finished game is needed for the analyze button; the server then refuses because
        // nothing was paid.
        game(other, "resign", "gid", gid, "pid", "2");
        openBoard();
        click(R.id.analyzeBtn);
        assertTrue("the server's cananalyzegame refuses the analysis", waitFor(() -> AppTestSupport.dialogTexts().contains(board.getString(R.string.billing_not_support))));
        assertNull("no analysis data arrives", board.appStorage.getGameData());
        assertTrue("no analysed moves", board.appStorage.getPossibleMoves().isEmpty());
    }

    @Test
    public void sharesABingo() throws Exception {
        // Seven letters use every letter tile on the rack; myWord recreates the game until such a
        // word exists.
        String word = myWord(7);
        openBoard();
        // The tiles go down column 7 from row 4 to row 10, so the word covers cell (7,7).
        for (int i = 0; i < 7; i++) dragToBoard(slotOf(word.charAt(i)), 7, 4 + i);
        // The preview score is read before playing so it can be compared with the score the server
        // assigns.
        String shown = ((android.widget.TextView) board.findViewById(R.id.tvScoreInfo)).getText().toString();
        click(R.id.playMoveBtn);
        // The share icon must sit inside the shown dialog and not on the board itself.
        assertTrue("the bingo share dialog opens", waitFor(() -> board.findViewById(R.id.ivTwitter) == null
                && AppTestSupport.shownDialog() != null && AppTestSupport.shownDialog().findViewById(R.id.ivTwitter) != null));
        AppTestSupport.shownDialog().findViewById(R.id.ivTwitter).performClick();
        // Clicking the share icon starts an activity, and its intent is taken from the
        // application's shadow.
        Intent tweet = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertNotNull("the tweet opens", tweet);
        assertTrue(tweet.getDataString(), tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        app.model.GameState g = board.appStorage.getGameState();
        assertTrue("the tweet names the word and its score", tweet.getDataString().contains(g.lastWordText + " for " + g.turnScore + " points"));
        // The preview text is the move_score string followed by the server's turnScore, so the two
        // scores are equal.
        assertEquals("the server scores the 7-tile move as the board's preview (40 bonus)", shown, board.getString(R.string.move_score) + g.turnScore);
    }

    @Test
    public void opensBoardSettings() throws Exception {
        openBoard();
        click(R.id.optionGameBtn);
        // Item 4 of the options list is one entry naming both add friend and block; item 5 opens
        // the settings.
        String friend = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[4].toString();
        assertTrue("the entry names both choices it opens: " + friend, friend.contains(board.getString(R.string.add_friend)) && friend.contains(board.getString(R.string.block)));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        Intent settings = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("isBoardSettings", false));
    }

    @Test
    public void aPlayersRowInTheStatsPanelOpensTheStatistics() throws Exception {
        // The first game ends with the opponent resigning, which gives me one win over them;
        // newGame then provides an active game to open.
        game(other, "resign", "gid", gid, "pid", "2");
        newGame();
        openBoard();
        click(R.id.optionGameBtn);
        // Item 3 of the options list opens the stats panel, reached through
        // board.statsDialog.view.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AppTestSupport.run(300);
        board.statsDialog.view.findViewById(R.id.rl_us_body).performClick();
        assertTrue("the player's stats load, then the statistics screen opens", waitFor(AppTestSupport::hasStartedActivity));
        // followNext moves screen onto the statistics activity that the click started.
        Activity stats = AppTestSupport.followNext(screen).get();
        assertEquals(StatisticsActivity.class, stats.getClass());
        // the own row's head-to-head is the one game won against the opponent, not the own record turned round
        assertTrue(waitFor(() -> String.join(",", AppTestSupport.visibleTexts(stats)).contains("Games played,1,Won,1,Lost,0")));
    }

    @Test
    public void reviewPromptAfterAWinGrantsTheAdFreeReward() throws Exception {
        // My win on the opponent's resignation is what brings up the rating prompt.
        game(other, "resign", "gid", gid, "pid", "2");
        openBoard();
        assertTrue("the board tells the game is won: " + turnInfo(), waitFor(() -> turnInfo().contains(board.getString(R.string.you_won))));
        assertTrue(waitFor(() -> AppTestSupport.dialogTexts().contains(board.getString(R.string.rate_on_appstore))));
        assertFalse(ReviewPrompt.isAdsDisabled(board));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Stopping and restarting the board imitates leaving for the store and coming back; the
        // reward shows only after that return.
        screen.pause().stop();
        screen.restart().start().resume();
        AppTestSupport.run(300);
        assertTrue("two days without full-screen ads", ReviewPrompt.isAdsDisabled(board));
        assertTrue(AppTestSupport.dialogTexts().toString(), AppTestSupport.dialogTexts().contains("Full screen ads are now disabled for 2 days."));
        AppTestSupport.shownDialog().dismiss();
        // With ads disabled, the menu button finishes the board straight away.
        click(R.id.board_menuButton);
        assertTrue("Back with ads off leaves the board", board.isFinishing());
    }

    @Test
    public void aRefusedMoveAndALostConnectionShowErrors() throws Exception {
        openBoard();
        // Deleting the game over HTTP while the board is open makes the next move be refused as
        // game_deleted, whatever tiles it uses.
        game(other, "deletegame", "gid", gid, "pid", "2");
        // Slots 0 and 1 are used because a refused move does not need a real word.
        dragToBoard(0, 7, 7);
        dragToBoard(1, 7, 8);
        click(R.id.playMoveBtn);
        assertTrue("a refused move: " + AppTestSupport.dialogTexts(),
                waitFor(() -> AppTestSupport.dialogTexts().contains(board.getString(R.string.game_deleted) + ".")));
        AppTestSupport.shownDialog().dismiss();
        // With the server stopped, the retried move gets no reply, and the board shows
        // network_err_msg.
        standin.server.StandInServer.stop();
        click(R.id.playMoveBtn);
        assertTrue("no reply: " + AppTestSupport.dialogTexts(),
                waitFor(() -> AppTestSupport.dialogTexts().contains(board.getString(R.string.network_err_msg))));
    }

    // ---- the board ----

    private void openBoard() throws Exception {
        // The board is reached the way the app reaches it, through the game list.
        screen = AppTestSupport.launch(new Intent(AppTestSupport.app(), GamesListActivity.class));
        GamesListActivity list = (GamesListActivity) screen.get();
        // Waits until the list has loaded, finished syncing and holds at least one game across its
        // three groups.
        assertTrue("the game list loads the game", AppTestSupport.runUntil(() -> list.gamesDataLoaded && !list.syncing
                && list.appStorage.getAccount().getMyTurnGames().size() + list.appStorage.getAccount().getOtherGames().size()
                + list.appStorage.getAccount().getArchivedGames().size() > 0, T));
        // lastGame is opened when it is set, otherwise anyGame picks one.
        list.openGame(list.appStorage.getAccount().lastGame != null ? list.appStorage.getAccount().lastGame : anyGame(list), null);
        assertTrue("the game opens the board", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, T));
        screen = AppTestSupport.followNext(screen);
        board = (GameBoardActivity) screen.get();
        // The pause lets the board finish starting before the check that it did not close itself.
        AppTestSupport.run(500);
        assertFalse("the board stays open", board.isFinishing());
    }

    /**
     * Prefers a game where it is my turn, then one from the other games, then an archived game;
     * openBoard's check ensures that at least one group is non-empty before the call.
     */
    private static app.model.Game anyGame(GamesListActivity list) {
        app.model.GameListManager m = list.appStorage.getAccount();
        if (!m.getMyTurnGames().isEmpty()) return m.getMyTurnGames().get(0);
        if (!m.getOtherGames().isEmpty()) return m.getOtherGames().get(0);
        return m.getArchivedGames().get(0);
    }

    private void click(int id) {
        board.findViewById(id).performClick();
        // The 200 run after each click lets the click's work, including server calls, move
        // forward.
        AppTestSupport.run(200);
    }

    private static void dialogButton(int which) {
        ((AlertDialog) AppTestSupport.shownDialog()).getButton(which).performClick();
        AppTestSupport.run(200);
    }

    private String turnInfo() {
        // All visible texts of the board in one string, searched for the turn line, the header and
        // messages.
        return AppTestSupport.visibleTexts(board).toString();
    }

    /**
     * Unlike a plain boolean lambda, a Check may throw, so conditions can call the HTTP and JSON
     * helpers directly.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    private static boolean waitFor(Check condition) {
        // Any exception counts as not yet true, for example a feed without the expected key before
        // a move arrives, so polling goes on until T.
        return AppTestSupport.runUntil(() -> {
            try {
                return condition.holds();
            } catch (Exception e) {
                return false;
            }
        }, T);
    }

    /** Drags the first letter tile (not a blank) from the slot on onto the board cell as a finger does: down, move, up. */
    private void dragToBoard(int slot, int col, int row) {
        // The tile is taken from the first slot at or after slot that holds a non-blank tile.
        TileLayout tl = board.appStorage.getTileLayout();
        TileView t = null;
        // The loop reads indexes up to 7, so the caller must pass a slot that has a letter tile at
        // or after it.
        for (int i = slot; t == null && i < 8; i++) if (tl.rackTiles[i] != null && !tl.rackTiles[i].blank) t = tl.rackTiles[i];
        boolean centered = board.isCentered();
        long now = SystemClock.uptimeMillis();
        // The down event at (0,0) in the tile's own coordinates starts the drag.
        t.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The cell rect is copied, so the layout's own rect stays unchanged, and then mapped from
        // boardLayout into rootLayout coordinates.
        Rect r = new Rect(tl.cellRects[col][row]);
        board.rootLayout.offsetDescendantRectToMyCoords(board.boardLayout, r);
        // Half the tile's measured height is added to y, and scaleHeight(35) is added as well when
        // the board is not centered.
        float x = r.centerX(), y = r.centerY() + t.getMeasuredHeight() / 2f + (centered ? 0 : board.scaleHeight(35));
        if (centered) {
            // When the board is centered, the offsets of the tile, the rack and the overlay are
            // subtracted from the target.
            x -= t.getX() + board.rackLayout.getX() + board.overlayLayout.getX();
            y -= t.getY() + board.rackLayout.getY() + board.overlayLayout.getY();
        }
        // The move and up events come 10 and 20 after the down event and both land on the same
        // target point.
        t.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        t.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        AppTestSupport.run(100);
    }

    /** The rack slot of a letter tile (not a blank) still on the rack. */
    private int slotOf(char letter) {
        TileView[] rack = board.appStorage.getTileLayout().rackTiles;
        // Requiring location RACK skips tiles already dragged onto the board, so a letter that
        // repeats maps to a new slot each time.
        for (int i = 0; i < rack.length; i++) if (rack[i] != null && !rack[i].blank && rack[i].location == GameSettings.TileArea.RACK && rack[i].letter == letter) return i;
        throw new AssertionError("no " + letter + " on the rack");
    }

    private static <V extends View> V find(View v, Class<V> type) {
        // A depth-first search that returns the first shown view of the type, or null when there
        // is none.
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    // ---- the other player and the server ----

    /** A word of n letters that my rack's letter tiles spell (new games until there is one). */
    private String myWord(int n) throws Exception {
        String w;
        // Each delete and new game deals a fresh rack, and the loop ends once wordOn finds an
        // n-letter word.
        while ((w = AppTestSupport.wordOn(rack(me, "1"), n)) == null) {
            game(me, "deletegame", "gid", gid, "pid", "1");
            newGame();
        }
        return w;
    }

    /** The player plays a two-letter word of the dictionary across the centre (swapping the rack until one is there). */
    private String playTwoLetterWord(String guid, String pid) throws Exception {
        String w;
        while ((w = AppTestSupport.wordOn(rack(guid, pid), 2)) == null) {
            // The whole rack is swapped, then the other player passes so that it is this player's
            // turn again.
            game(guid, "swap", "gid", gid, "pid", pid, "swaptiles", rack(guid, pid));
            game(guid.equals(me) ? other : me, "pass", "gid", gid, "pid", pid.equals("1") ? "2" : "1");
        }
        // Each placement is "col,row,letter" at (7,7) and (7,8), and the reply's check must be
        // "success".
        JSONObject r = game(guid, "move", "gid", gid, "pid", pid, "move", new JSONArray().put("7,7," + w.charAt(0)).put("7,8," + w.charAt(1)));
        assertEquals(r.toString(), "success", r.getString("check"));
        return w;
    }

    private String rack(String guid, String pid) throws Exception {
        JSONArray players = wdsr(feed(guid)).getJSONArray("players");
        for (int i = 0; i < players.length(); i++)
            if (players.getJSONObject(i).getString("pid").equals(pid)) return players.getJSONObject(i).getString("currentrack");
        // An empty string is returned when no player has the given pid.
        return "";
    }

    private JSONObject feed(String guid) throws Exception {
        // The pid follows from the guid: me is "1", and any other guid is "2".
        return game(guid, "gamefeed", "gid", gid, "pid", guid.equals(me) ? "1" : "2");
    }

    private static JSONObject wdsr(JSONObject reply) {
        // optJSONObject yields null for a missing key, so callers can get a null here; inside
        // waitFor that turns into a failed check.
        return reply.optJSONObject("data").optJSONObject("wdsr");
    }

    private static JSONArray words(JSONObject reply) throws Exception {
        return wdsr(reply).getJSONObject("boarddata").getJSONArray("wordsplayed");
    }

    private String lastMove() throws Exception {
        JSONArray w = words(feed(other));
        // An empty string when no word has been played, so endsWith checks keep failing until a
        // move arrives.
        return w.length() == 0 ? "" : w.getJSONArray(w.length() - 1).getString(0);
    }

    private String register(String uuid) throws Exception {
        // A null guid means no guid or uid keys are added to the registration request.
        return post("/api/user?", null, "action", "registerglobaluser", "uuid", uuid, "platform", "temp", "fb_sig_user", "",
                "fb_sig_session_key", "").getJSONObject("data").getString("guid");
    }

    private JSONObject game(String guid, String action, Object... kv) throws Exception {
        // "action" and its value go in front of the caller's pairs, so kv needs only the game's
        // own keys.
        Object[] all = new Object[kv.length + 2];
        all[0] = "action";
        all[1] = action;
        System.arraycopy(kv, 0, all, 2, kv.length);
        return post("/api/game?", guid, all);
    }

    /** POSTs json=<request> (channel and the user's guid added) to the stand-in server as the app does. */
    private JSONObject post(String path, String guid, Object... kv) {
        try {
            // The channel goes into every request, and guid and uid both carry the user's guid
            // when one is given.
            JSONObject request = new JSONObject().put("channel", "wdsr");
            if (guid != null) request.put("guid", guid).put("uid", guid);
            // kv alternates key and value: with "gid", "7" it sets request.gid to "7". Values such
            // as a JSONArray are stored as they are.
            for (int i = 0; i < kv.length; i += 2) request.put((String) kv[i], kv[i + 1]);
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // The body is the text "json=" followed by the request's JSON form.
                out.write(("json=" + request).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any failure, including an error status raised by getInputStream, is rethrown
            // unchecked, and waitFor treats it as a condition that does not yet hold.
            throw new IllegalStateException(e);
        }
    }
}
