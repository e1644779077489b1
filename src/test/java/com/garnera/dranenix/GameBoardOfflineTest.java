/*
 * Plays offline games against the robot on the real board screen, under Robolectric with native
 * graphics; a server runs only where a test starts one. Tests open the board through the new-game
 * menu's rows, or through resume and open. Those put a saved-game string and settings into storage
 * and send the menu the system message that makes it start the board. follow then takes the
 * started board as the current screen and board. The helpers read the board's state through
 * appStorage: the game state, and the tile layout with its 8 rack slots and 15 by 15 cells. Drags,
 * taps and double taps are built as MotionEvents, so they pass through the same touch handlers as
 * a finger.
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
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.codec2.GameSettings;
import app.dictionary.Dictionary;
import app.model.GameListManager;
import app.model.GameState;
import app.model.TileLayout;
import app.model.TileView;

/**
 * The offline board against the robot, as the new-game menu opens it (or resumes a saved game with a known rack): rack
 * and board, dragging tiles, the live score, playing, the robot's reply, pass, swap, leaving, the panels and statistics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameBoardOfflineTest {
    /**
     * Upper limit in milliseconds for each runUntil wait in these tests.
     */
    private static final long T = 20000;
    /** A saved robot game (champion, US words) at its first turn; the player's rack is filled in. */
    private static final String SAVED = "~You,Wordosaurus~0,0~null,null~twl~R~1~73~y~%s~null~null~null~y~Your~y~dikmnort~LEX_ROBOT,1,5,twl~null~0";

    /**
     * Set by follow to the newest board, so after open runs again, state(), layout() and the other
     * helpers read the reopened board.
     */
    private ActivityController<? extends Activity> screen;
    private GameBoardActivity board;

    @After
    public void stopServer() {
        AppTestSupport.stopServer();
    }

    private ActivityController<NewGameOptionsActivity> menu() throws Exception {
        // launch returns a wildcard controller, so the cast to the menu's type cannot be checked.
        @SuppressWarnings("unchecked")
        ActivityController<NewGameOptionsActivity> m = (ActivityController<NewGameOptionsActivity>) AppTestSupport
                .launch(new Intent(AppTestSupport.app(), NewGameOptionsActivity.class));
        return m;
    }

    /** Opens a saved robot game with the player's rack {@code rack} the way the new-game screen opens the board. */
    private GameBoardActivity resume(String rack) throws Exception {
        // Fills the %s of SAVED with the rack. A * in the rack is a blank tile, as the blank test
        // shows.
        return open(String.format(SAVED, rack));
    }

    /**
     * Written to storage by open. A test may change it before resume, as the splash test does.
     */
    private GameSettings.SyncTarget target = GameSettings.SyncTarget.STC_ROBOT_LIST;

    private GameBoardActivity open(String saved) throws Exception {
        ActivityController<NewGameOptionsActivity> m = menu();
        NewGameOptionsActivity a = m.get();
        app.model.RackStore.getInstance(a).close(); // a process-wide store: drop what earlier tests left in it
        // The dictionary, its type, the sync target and the saved game must all be in place before
        // the message below, because that message is what starts the board.
        Dictionary.loadDictionary((byte) 1, a);
        a.appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_TWL);
        a.appStorage.setSyncTarget(target);
        a.session.setSavedGame(saved);
        a.onSystemMessage("loadGameBoardFRomMain");
        return follow(m);
    }

    private GameBoardActivity follow(ActivityController<? extends Activity> from) throws Exception {
        // followNext consumes the next intent started from from. The 300 ms lets the board lay out
        // its rack and cells before the tests read them.
        screen = AppTestSupport.followNext(from);
        board = (GameBoardActivity) screen.get();
        AppTestSupport.run(300);
        return board;
    }

    private GameState state() {
        return board.appStorage.getGameState();
    }

    private TileLayout layout() {
        return board.appStorage.getTileLayout();
    }

    private String rackLetters() {
        StringBuilder s = new StringBuilder();
        // Skips empty slots and returns the letters upper-cased and sorted, so racks compare as
        // multisets: slots holding t, a, c give ACT.
        for (int i = 0; i < 8; i++) if (layout().rackTiles[i] != null) s.append(layout().rackTiles[i].letter);
        char[] c = s.toString().toUpperCase().toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    private static String sorted(String letters) {
        // Uses the same normalisation for a string: sorted("catsdoge") is ACDEGOST.
        char[] c = letters.toUpperCase().toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    private int tilesOnBoard() {
        int n = 0;
        // Counts the cells holding a tile, including tiles laid but not yet played, since drag
        // checks those same cells.
        for (int i = 0; i < 15; i++) for (int j = 0; j < 15; j++) if (layout().cells[i][j].getTile() != null) n++;
        return n;
    }

    /** The score bubbles on the board. */
    private List<app.model.ScoreTile> bubbles() {
        List<app.model.ScoreTile> found = new java.util.ArrayList<>();
        // Collects the ScoreTile children of the board layout. It fails when there are none, so
        // callers always get a non-empty list.
        for (int i = 0; i < board.boardLayout.getChildCount(); i++)
            if (board.boardLayout.getChildAt(i) instanceof app.model.ScoreTile) found.add((app.model.ScoreTile) board.boardLayout.getChildAt(i));
        assertFalse("bubbles show", found.isEmpty());
        return found;
    }

    private TileView rackTile(char letter) {
        // Returns the first slot whose letter matches exactly. The tests pass upper-case letters
        // even though resume takes a lower-case rack.
        for (int i = 0; i < 8; i++) if (layout().rackTiles[i] != null && layout().rackTiles[i].letter == letter) return layout().rackTiles[i];
        throw new AssertionError("no " + letter + " on the rack " + rackLetters());
    }

    /** Drags the rack tile {@code letter} with the finger onto board cell [i][j], as a player does. */
    private void drag(char letter, int i, int j) {
        TileView t = rackTile(letter);
        // Copies the cell's rectangle and maps it from board-layout into root-layout coordinates,
        // the space the finger position is worked out in.
        Rect r = new Rect(layout().cellRects[i][j]);
        board.rootLayout.offsetDescendantRectToMyCoords(board.boardLayout, r);
        long now = SystemClock.uptimeMillis();
        // A down event at the tile's own origin picks the tile up, and 30 ms lets the pick-up take
        // effect before the move.
        t.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppTestSupport.run(30);
        // the finger position that puts the tile's centre on the cell, as TileView.dragTo reads it
        float x = r.centerX(), y = r.centerY() + t.getMeasuredHeight() / 2f;
        // On a centred board the position is made relative to the tile's place inside the rack and
        // overlay. Otherwise y gets an extra scaleHeight(35) instead.
        if (board.isCentered()) {
            x -= t.getX() + board.rackLayout.getX() + board.overlayLayout.getX();
            y -= t.getY() + board.rackLayout.getY() + board.overlayLayout.getY();
        } else {
            y += board.scaleHeight(35);
        }
        // A move and an up at the same point drop the tile there. The 100 ms lets the drop settle,
        // and if it misses, the assert message records where the tile ended.
        t.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        AppTestSupport.run(30);
        t.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        AppTestSupport.run(100);
        assertTrue(letter + " lies on the board (animating " + board.isAnimating + ", tile at " + t.getLeft() + "," + t.getTop() + " onBoard " + t.onBoard + " row " + t.row + ", want " + r + ")", layout().cells[i][j].getTile() != null);
    }

    private void click(int id) {
        // Runs the looper for 200 ms after the click, so the dialogs and animations it starts are
        // in place for the next step.
        board.findViewById(id).performClick();
        AppTestSupport.run(200);
    }

    /** Clicks the item {@code text} of the list dialog shown last. */
    private static void choose(String text) {
        // The last shown dialog must be an AlertDialog with a list. The item is matched by its
        // adapter text and clicked through the shadow, and a missing item fails with every dialog
        // text.
        AlertDialog d = (AlertDialog) AppTestSupport.shownDialog();
        assertNotNull("a menu shows for " + text, d);
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(d).clickOnItem(i);
                AppTestSupport.run(200);
                return;
            }
        }
        throw new AssertionError(text + " is not offered: " + AppTestSupport.dialogTexts());
    }

    private boolean robotReplied() {
        GameState g = state();
        // The robot has answered when the turn is the player's again, the last word is the robot's
        // and no dialog is open.
        return g.isMyTurn && "Wordosaurus".equals(g.lastWordOwner) && AppTestSupport.shownDialog() == null;
    }

    @Test
    public void newRobotGameBuildsBoardAndRackAndShuffles() throws Exception {
        AppTestSupport.startServer();
        NewGameOptionsActivityTest.signIn();
        ActivityController<NewGameOptionsActivity> m = menu();
        NewGameOptionsActivity a = m.get();
        AppTestSupport.run(300);
        // Play solo, computer, newbie, US: each choice opens the next list dialog, and the last
        // one starts the board.
        NewGameOptionsActivityTest.tapRow(a, a.getString(R.string.play_solo));
        choose(a.getString(R.string.computer));
        choose(a.getString(R.string.newbie));
        choose(a.getString(R.string.US));
        assertTrue("the board opens", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, T));
        follow(m);
        assertEquals("LEX_ROBOT,1,1,twl", state().gameSettings);
        // A fresh game deals 8 tiles, has 8 game flags and an empty board, and the score line
        // starts at 0 for both sides.
        assertEquals(8, state().localCurrentRack.length());
        assertEquals("the rack shows the player's tiles", sorted(state().localCurrentRack), rackLetters());
        assertEquals(8, state().gameFlags.length());
        assertEquals("the board starts empty", 0, tilesOnBoard());
        assertFalse("nothing covers the rack or the board", board.findViewById(R.id.tvRackOverlay).isShown());
        assertTrue(AppTestSupport.visibleTexts(board).contains(board.getString(R.string.you) + " 0 / Wordosaurus 0"));

        // Shuffling may reorder the slots, but rackLetters compares sorted letters, so only a
        // change of tiles would fail.
        String before = rackLetters();
        click(R.id.shuffleBtn);
        assertEquals("shuffling keeps the tiles", before, rackLetters());
    }

    @Test
    public void draggedTilesScoreLiveColourPlayAndRecall() throws Exception {
        resume("catsdoge");
        // The play button's text colour shows whether the laid tiles form a word, green if they do
        // and red if not; these are the exact colours expected.
        int green = Color.parseColor("#25ae5f"), red = Color.parseColor("#ec8a8b");
        TextView play = board.findViewById(R.id.txtplayMoveBtn);

        // C, A and T go on row 7, columns 6 to 8, covering the centre cell [7][7].
        drag('C', 7, 6);
        drag('A', 7, 7);
        drag('T', 7, 8);
        assertTrue(play.isShown());
        assertEquals("CAT is a word", green, play.getCurrentTextColor());
        assertTrue("the bubble shows C4 A1 T2 on the double centre: " + AppTestSupport.visibleTexts(board),
                AppTestSupport.visibleTexts(board).contains(board.getString(R.string.move_score) + "14"));
        // The bubbles are kept so that, after the recall, each one can be checked as detached.
        List<app.model.ScoreTile> shown = bubbles();
        drag('D', 7, 9);
        assertEquals("CATD is no word", red, play.getCurrentTextColor());

        // Recall animates the tiles back to the rack, and 1 s lets that finish before the board is
        // counted.
        click(R.id.recallTilesBtn);
        AppTestSupport.run(1000);
        assertEquals("recall empties the board", 0, tilesOnBoard());
        for (app.model.ScoreTile bubble : shown) assertFalse("a bubble taken off the board is free again", bubble.attached);
        assertEquals(sorted("catsdoge"), rackLetters());
    }

    @Test
    public void sortBlankLetterTapToPlaceAndZoom() throws Exception {
        resume("c*tsdoge");
        // A long press on shuffle opens the sort menu. After A to Z, the seven letters read in
        // order and the blank is left out of the check.
        board.findViewById(R.id.shuffleBtn).performLongClick();
        choose(board.getString(R.string.az_sort));
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 8; i++) if (layout().rackTiles[i].letter != '*') order.append(layout().rackTiles[i].letter);
        assertEquals("sorted A to Z", "CDEGOST", order.toString().toUpperCase());

        drag('C', 7, 6);
        drag('*', 7, 7);
        // Dropping the blank opens a letter picker whose buttons carry th_ tags. The placed tile
        // then has isBlank set and the picked letter in originalLetter.
        android.app.Dialog blank = AppTestSupport.shownDialog();
        assertNotNull("a blank asks for its letter", blank);
        blank.getWindow().getDecorView().findViewWithTag("th_1").performClick(); // A
        AppTestSupport.run(200);
        app.model.Tile a = layout().cells[7][7].getTile();
        assertTrue(a.isBlank);
        assertEquals('A', a.originalLetter);

        // with two tiles down, a tap on a rack tile puts it on the next square of the word
        TileView t = rackTile('T');
        // A down event alone is taken as a tap. After 1 s the T must be at [7][8], the square
        // after the blank.
        long now = SystemClock.uptimeMillis();
        t.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AppTestSupport.run(1000);
        assertEquals('T', layout().cells[7][8].getTile().letter);
        assertTrue("a blank scores nothing: (4 + 0 + 2) x 2 " + AppTestSupport.visibleTexts(board), AppTestSupport.visibleTexts(board).contains(board.getString(R.string.move_score) + "12"));
        // Placing the tiles zoomed the board to level 2. Each bubble's centre must sit on the
        // top-right corner of the last tile, [7][8].
        TileView last = layout().tiles[7][8];
        assertEquals(2, board.getZoomLevel());
        for (View bubble : bubbles())
            assertEquals("the bubble stands on the word's top-right corner on the zoomed board", last.getRight() + "," + last.getTop(),
                    (bubble.getLeft() + bubble.getWidth() / 2) + "," + (bubble.getTop() + bubble.getHeight() / 2));

        // a double tap toggles the zoom (placing tiles has zoomed in on them)
        int zoom = board.getZoomLevel();
        // The zoom toggles between 1 and 2, so 3 - zoom is the other level: from 2 the double tap
        // gives 1.
        View image = board.boardImage2;
        doubleTap(image);
        AppTestSupport.run(1000);
        assertEquals(3 - zoom, board.getZoomLevel());
        // After the zoom-out, a tile's drawn place is its layout position plus its animation's
        // translation, and that must equal the cell's own rectangle.
        for (int j = 6; j <= 8; j++) {
            TileView laid = layout().tiles[7][j];
            android.view.animation.Transformation kept = new android.view.animation.Transformation();
            laid.getAnimation().getTransformation(SystemClock.uptimeMillis(), kept);
            float[] shift = new float[2];
            kept.getMatrix().mapPoints(shift);
            Rect cell = layout().cellRects[7][j];
            assertEquals("zoomed out, a laid tile is drawn on its own cell", cell.left + "," + cell.top,
                    (laid.getLeft() + (int) shift[0]) + "," + (laid.getTop() + (int) shift[1]));
        }

        // zooming in again, half way through each laid tile rides on the cell that the growing board draws
        Thread.sleep(800); // the board takes the next gesture 700 ms after a zoom
        // The level changes at once, before any frame of the animation is drawn.
        doubleTap(image);
        assertEquals(zoom, board.getZoomLevel());
        // The board image and each tile are sampled 250 ms into their animations. The cell is
        // halved for the zoomed-out scale, shifted by the image's scroll and mapped through the
        // board's matrix, and it must agree with the tile's drawn position to within 1 pixel.
        long start = SystemClock.uptimeMillis();
        android.view.animation.Transformation grown = midway(image, start);
        for (int j = 6; j <= 8; j++) {
            TileView laid = layout().tiles[7][j];
            Rect cell = layout().cellRects[7][j];
            float[] drawn = {cell.left / 2f - image.getScrollX(), cell.top / 2f - image.getScrollY()};
            grown.getMatrix().mapPoints(drawn);
            float[] shift = new float[2];
            midway(laid, start).getMatrix().mapPoints(shift);
            assertEquals("x half way into the zoom", image.getLeft() + drawn[0], laid.getLeft() + shift[0], 1f);
            assertEquals("y half way into the zoom", image.getTop() + drawn[1], laid.getTop() + shift[1], 1f);
        }
    }

    private static void doubleTap(View image) {
        long d = SystemClock.uptimeMillis();
        // Two down-up pairs start 100 ms apart, each 30 ms long and all at (50,50). They are sent
        // straight to the view, so its own double-tap handling sees them.
        for (int k = 0; k < 2; k++) {
            image.dispatchTouchEvent(MotionEvent.obtain(d, d + 100 * k, MotionEvent.ACTION_DOWN, 50, 50, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(d, d + 100 * k + 30, MotionEvent.ACTION_UP, 50, 50, 0));
        }
    }

    /** The transformation a device draws for the view's animation 250 ms after the first frame at {@code start}. */
    private static android.view.animation.Transformation midway(View v, long start) {
        android.view.animation.Animation a = v.getAnimation();
        View parent = (View) v.getParent();
        // initialize sizes the animation from the view and its parent. The first getTransformation
        // call lets the animation take start as its start time, so the second call samples it 250
        // ms in.
        a.initialize(v.getWidth(), v.getHeight(), parent.getWidth(), parent.getHeight());
        android.view.animation.Transformation t = new android.view.animation.Transformation();
        a.getTransformation(start, t);
        a.getTransformation(start + 250, t);
        return t;
    }

    @Test
    public void playedWordScoresAndTheRobotReplies() throws Exception {
        resume("catsdoge");
        drag('C', 7, 6);
        drag('A', 7, 7);
        drag('T', 7, 8);
        // Play submits CAT, and the robot then takes its turn without further input.
        click(R.id.playMoveBtn);

        assertTrue("the robot replies", AppTestSupport.runUntil(this::robotReplied, T));
        GameState g = state();
        // player1Tiles holds the player's score as text: 14 for CAT.
        assertEquals("14", g.player1Tiles);
        assertEquals("the rack is refilled", 8, g.localCurrentRack.length());
        String rack = g.localCurrentRack.toUpperCase();
        // Removing S, D, O, G and E once each from the new rack leaves the three tiles drawn to
        // replace C, A and T.
        for (char c : "SDOGE".toCharArray()) rack = rack.replaceFirst(String.valueOf(c), "");
        assertEquals("the unplayed S D O G E stay, three new tiles come", 3, rack.length());
        assertEquals("the champion always finds a word next to CAT", "r", g.lastWordScore);
        assertTrue(g.player2Tiles + " points for the robot", Integer.parseInt(g.player2Tiles) > 0);
        assertTrue("the robot's tiles are on the board", tilesOnBoard() > 3);
        assertTrue(AppTestSupport.visibleTexts(board).contains(
                board.getString(R.string.you) + " 14 / Wordosaurus " + g.player2Tiles));
    }

    @Test
    public void passSwapAndLeavingSavesTheGame() throws Exception {
        resume("catsdoge");
        // A pass has to be confirmed in a dialog. After it the robot plays, and the player's score
        // stays 0.
        click(R.id.passTurnButton);
        ((AlertDialog) AppTestSupport.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("the robot plays after the pass", AppTestSupport.runUntil(this::robotReplied, T));
        assertEquals("r", state().lastWordScore);
        assertEquals("0", state().player1Tiles);

        assertTrue("the bar offers a swap on the player's turn", board.findViewById(R.id.swapTilesBtn).isShown());
        click(R.id.swapTilesBtn);
        View swap = board.findViewById(R.id.ivSwapBtn);
        assertNotNull("the swap panel opens", swap);
        // move every rack tile of the panel to the swap row, then swap
        android.view.ViewGroup panel = board.findViewById(R.id.rlSwapBodyTag2);
        // The swap panel's last child is its rack of 8 tiles. Clicking the first child repeatedly
        // moves each tile out until the rack row is empty.
        android.view.ViewGroup rack = (android.view.ViewGroup) panel.getChildAt(panel.getChildCount() - 1);
        assertEquals(8, rack.getChildCount());
        while (rack.getChildCount() > 0) rack.getChildAt(0).performClick();
        AppTestSupport.run(200);
        // a tap where the confirm button shows (its box holds the chosen row too) swaps
        View box = (View) swap.getParent();
        // The tap is aimed at the confirm button's centre in the box's coordinates and sent to the
        // box, because the box is the view that handles the touch.
        float x = swap.getLeft() + swap.getWidth() / 2f, y = swap.getTop() + swap.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        // The swap is done once the robot has replied and the rack no longer holds the starting
        // letters.
        assertTrue("the robot plays after the swap", AppTestSupport.runUntil(
                () -> robotReplied() && !sorted(state().localCurrentRack).equals(sorted("catsdoge")), T));
        assertEquals(8, state().localCurrentRack.length());

        // Special sort sets a slot order. That order and the serialised state are kept so they can
        // be compared after leaving and reopening.
        board.findViewById(R.id.shuffleBtn).performLongClick();
        choose(board.getString(R.string.special_sort));
        String order = slotOrder();
        String saved = state().serialize();
        // the store still holds the rack a correspondence board saved earlier: the robot game's own row is new all the same
        app.model.RackStore.getInstance(board).saveRack("4711", "qiz");
        // Waiting until the store returns qiz makes sure that write has finished before the
        // board's own save.
        assertTrue(AppTestSupport.runUntil(() -> "qiz".equals(app.model.RackStore.getInstance(board).getRackTiles()), T));
        // The back arrow saves the serialised game in the session and finishes the board.
        click(R.id.backborder);
        assertEquals("leaving saves the game for later", saved, board.session.getSavedGame());
        assertTrue(board.isFinishing());
        screen.pause().stop();
        // the store writes on its own thread, and closes when the board is destroyed
        assertTrue(AppTestSupport.runUntil(() -> order.equals(app.model.RackStore.getInstance(board).getRackTiles()), T));
        screen.destroy();

        // open reads the saved string into a new board and replaces screen and board.
        open(saved);
        assertEquals("the rack comes back in the order it was left", order, slotOrder());
    }

    private String slotOrder() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 8; i++) s.append(layout().rackTiles[i].letter);
        return s.toString();
    }

    @Test
    public void sixPassesInARowEndTheGameAndLeavingDeletesIt() throws Exception {
        // 75 tiles fill the top five rows, leaving 4 in the bag: the robot holds only Vs, which fit nowhere, and cannot swap
        StringBuilder moves = new StringBuilder();
        // Each move is letter,row,column,1, and moves are joined with |. For example, i=0 gives
        // Q,0,0,1 and i=16 gives Q,1,1,1, so the 75 moves fill rows 0 to 4.
        for (int i = 0; i < 75; i++) moves.append(i == 0 ? "" : "|").append("QXZJ".charAt(i % 4)).append(',').append(i / 15).append(',').append(i % 15).append(",1");
        // The moves go in front of the saved game, and the robot's rack letters in it are replaced
        // with eight Vs.
        open(moves + String.format(SAVED, "catsdoge").replace("dikmnort", "vvvvvvvv"));
        assertEquals(75, tilesOnBoard());
        // Three rounds of a player pass and a robot pass make six passes. After the third round
        // the status must be F, and every round leaves p as lastWordScore.
        for (int round = 1; round <= 3; round++) {
            click(R.id.passTurnButton);
            ((AlertDialog) AppTestSupport.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            boolean last = round == 3;
            assertTrue("the robot passes too", AppTestSupport.runUntil(() -> last ? "F".equals(state().gameStatus) : robotReplied(), T));
            assertEquals("p", state().lastWordScore);
        }
        AppTestSupport.run(500);
        assertFalse("nothing is left to play", state().hasBlankTile);
        assertTrue(AppTestSupport.visibleTexts(board).toString(), AppTestSupport.visibleTexts(board).contains(board.getString(R.string.game_over)));

        // Leaving a finished game clears both the saved game and the game state.
        click(R.id.backborder);
        assertNull("a finished game is not kept", board.session.getSavedGame());
        assertNull(board.appStorage.getGameState());
    }

    @Test
    public void firstRobotGameFromTheSplashRemindsOfThePace() throws Exception {
        target = GameSettings.SyncTarget.STC_ROBOT_MAIN; // as the splash opens a saved offline game
        resume("catsdoge");
        // After the robot answers the pass, the pace tip must show in a dialog once the turn is
        // back with the player.
        click(R.id.passTurnButton);
        ((AlertDialog) AppTestSupport.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String pace = board.getString(R.string.lexulous_pace);
        assertTrue("after the robot's reply the pace tip shows", AppTestSupport.runUntil(
                () -> state().isMyTurn && AppTestSupport.dialogTexts().contains(pace), T));
    }

    @Test
    public void optionsPanelsShowTwoLetterWordsLookupAndTileBag() throws Exception {
        // The server is needed for the word lookup at the end.
        AppTestSupport.startServer();
        resume("catsdoge");
        click(R.id.ll_OptionsMenu);
        choose(board.getString(R.string.two_letter_words));
        // Seeing QI or AA is taken as proof the two-letter list is on screen.
        assertTrue(AppTestSupport.visibleTexts(board).toString(), AppTestSupport.visibleTexts(board).stream().anyMatch(s -> s.contains("QI") || s.contains("AA")));

        click(R.id.ll_OptionsMenu);
        assertFalse("stats and unseen tiles stay a premium panel", AppTestSupport.dialogTexts().contains(board.getString(R.string.stats_unseen_tiles)));
        // The panel text must equal the unseen_tiles string formatted with 73 and 89 for this
        // saved game.
        choose(board.getString(R.string.tiles_remaining));
        assertTrue(AppTestSupport.visibleTexts(board).toString(),
                AppTestSupport.visibleTexts(board).contains(board.getString(R.string.unseen_tiles, 73, 89)));

        click(R.id.ll_OptionsMenu);
        choose(board.getString(R.string.just_dictionary));
        android.widget.EditText word = board.findViewById(R.id.edField);
        word.setText("quiz");
        // Enter is sent as a down and an up key event, which starts the lookup. The meaning text
        // comes from the server.
        word.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        word.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
        assertTrue("the meaning comes from the server", AppTestSupport.runUntil(
                () -> AppTestSupport.visibleTexts(board).stream().anyMatch(s -> s.startsWith("QUIZ: a valid word")), T));
    }

    @Test
    public void headingOpensTheOfflineStatistics() throws Exception {
        resume("catsdoge");
        // The session counts and a fresh GameListManager as the account are set before the heading
        // is clicked, so the statistics screen has them to show.
        board.session.setGameCount(7);
        board.session.setWinCount(4);
        board.session.setLossCount(2);
        board.session.setDrawCount(1);
        board.appStorage.setAccount(new GameListManager(board));
        click(R.id.gmbheading);
        // peek leaves the intent for followNext, and the boolean extra marks the request as
        // offline statistics.
        Intent next = shadowOf(AppTestSupport.app()).peekNextStartedActivity();
        assertNotNull("a screen opens", next);
        assertEquals(StatisticsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("offline_stats", false));
        Activity stats = AppTestSupport.followNext(screen).get();
        AppTestSupport.run(500);
        List<String> texts = AppTestSupport.visibleTexts(stats);
        assertTrue(texts.toString(), texts.contains("STATS")
                && texts.stream().anyMatch(t -> t.toUpperCase().endsWith("VS. COMPUTER")));
        // Each count is shown as its own text, so containsAll finds 7, 4, 2 and 1.
        assertTrue("games, wins, losses, draws: " + texts, texts.containsAll(Arrays.asList("7", "4", "2", "1")));
    }
}
