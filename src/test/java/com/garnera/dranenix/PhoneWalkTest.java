/*
 * Walks the app on a 360 x 740 dp phone, starting from the launcher. It taps Skip on the splash,
 * waits for the game list, then taps each list entry in turn. Each screen, panel, tip dialog or
 * follow-on screen it reaches is checked by check, which walks the view tree through faults and
 * uses reached, within and scrolls to judge each view. Taps go through touch, which dispatches
 * real motion events, so a control only counts if hit-testing routes the tap to it. Each opened
 * screen is destroyed before the next entry is tapped.
 */
package com.garnera.dranenix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.codec2.GameSettings;

/**
 * The screens on a phone of 360 x 740 dp, walked by touch from the launcher: every shown control and text of each
 * screen, panel and dialog has a size, lies on the screen (or in a view that scrolls) and is what a touch on it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class PhoneWalkTest {
    /**
     * Time limit in milliseconds for every wait on a screen, panel or data load.
     */
    private static final long T = 30000;

    @Before
    public void startServer() throws Exception {
        AppTestSupport.startServer();
        // Clears the in-memory player ids so the walk starts as a new device with no player,
        // whatever an earlier test left behind.
        GameSettings.guid = null;
        GameSettings.uuid = null;
    }

    @After
    public void stopServer() {
        AppTestSupport.stopServer();
    }

    @Test
    public void everyWayInFromTheStartIsUsable() throws Exception {
        ActivityController<? extends Activity> start = AppTestSupport.launch(AppTestSupport.launcherIntent());
        Activity splash = start.get();
        assertTrue(AppTestSupport.runUntil(() -> splash.findViewById(R.id.tv_Skip).isShown(), T));
        check(splash.getWindow().getDecorView(), "splash");
        // The splash controller is passed, so the walk follows the screen that the splash itself
        // starts.
        ActivityController<? extends Activity> listScreen = open(start, splash.findViewById(R.id.tv_Skip));
        GamesListActivity list = (GamesListActivity) listScreen.get();
        // The list is checked only after its games have loaded and syncing has ended, so the check
        // does not see a half-built list.
        assertTrue(AppTestSupport.runUntil(() -> list.gamesDataLoaded && !list.syncing, T));
        check(list.getWindow().getDecorView(), "game list");

        // Only the entries named here are walked. A new entry on the list needs adding here.
        int[] entries = {R.id.tvSettings, R.id.tvNewGame, R.id.tvFriends, R.id.tvRecentGames, R.id.tvOpenTables,
                R.id.tvHostTable, R.id.tvMyStats, R.id.tvKarma, R.id.tvWordOfDay, R.id.tvBlockedUsers};
        for (int id : entries) {
            View entry = list.findViewById(id);
            // a swipe along the entries brings this one into sight
            if (entry.getParent().getParent() instanceof HorizontalScrollView)
                ((HorizontalScrollView) entry.getParent().getParent()).scrollTo(entry.getLeft(), 0);
            AppTestSupport.run(100);
            String name = ((TextView) entry).getText().toString();
            // Host table opens a panel inside the list instead of a new screen. The panel is
            // hidden again so it does not cover the next entry's tap.
            if (id == R.id.tvHostTable) {
                touch(entry);
                View panel = list.findViewById(R.id.rlBottomDialogView);
                assertTrue("\"" + name + "\" opens its panel", AppTestSupport.runUntil(panel::isShown, T));
                AppTestSupport.run(1000);
                check(panel, name);
                list.hideViewAnimated((ViewGroup) panel);
                AppTestSupport.run(1000);
                continue;
            }
            // A null source means the walk launches whatever activity the app started last.
            ActivityController<? extends Activity> screen = open(null, entry);
            Activity a = screen.get();
            // A tip dialog shown over the new screen is checked and dismissed first. Otherwise it
            // would cover the screen and the touch test would fail.
            Dialog tip = AppTestSupport.shownDialog();
            if (tip != null) {
                check(tip.getWindow().getDecorView(), name + " tip");
                tip.dismiss();
            }
            check(a.getWindow().getDecorView(), name);
            // the third touch, where a screen leads on
            if (id == R.id.tvSettings) {
                ActivityController<? extends Activity> dictionaries = open(null, a.findViewById(R.id.txt_dictionary_btn));
                check(dictionaries.get().getWindow().getDecorView(), "dictionaries");
                dictionaries.pause().stop().destroy();
            } else if (id == R.id.tvNewGame) {
                // The Play solo text is found by its label, and the loop climbs its parents to the
                // row container, which is what takes the tap.
                View solo = AppTestSupport.findByText(a, a.getString(R.string.play_solo));
                while (solo.getId() != R.id.llMainContainer) solo = (View) solo.getParent();
                touch(solo);
                assertTrue("\"Play solo\" offers its games", AppTestSupport.shownDialog() != null);
                check(AppTestSupport.shownDialog().getWindow().getDecorView(), "play solo");
                AppTestSupport.shownDialog().dismiss();
            } else if (id == R.id.tvFriends) {
                touch(a.findViewById(R.id.btn_QRPlayBody));
                View panel = a.findViewById(R.id.rlBottomDialogView);
                assertTrue("the QR code panel opens", AppTestSupport.runUntil(panel::isShown, T));
                check(panel, "QR code");
            }
            // Each screen is torn down before the next entry so that started activities and
            // dialogs do not pile up.
            screen.pause().stop().destroy();
            AppTestSupport.run(300);
        }
    }

    /** A finger tap on the middle of the view, sent to its window as the screen would; then a second passes. */
    private static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Taps the centre in window coordinates. For example, a view at (40, 100) that is 200 x 60
        // px is tapped at (140, 130).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sending the events to the root view makes the framework hit-test the point, as a finger
        // would. Calling the view directly would skip that.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppTestSupport.run(1000);
    }

    /** Taps the control, which must open a screen, and follows to it (from {@code from}, unless null). */
    private static ActivityController<? extends Activity> open(ActivityController<? extends Activity> from, View control)
            throws Exception {
        String name = control instanceof TextView ? ((TextView) control).getText().toString() : name(control);
        touch(control);
        assertTrue("a touch on \"" + name + "\" opens a screen", AppTestSupport.runUntil(AppTestSupport::hasStartedActivity, T));
        // A touch that starts no activity fails the assert above within T. Only after a start is
        // the new screen launched, so followNext or getNextStartedActivity always has an intent to
        // use.
        ActivityController<? extends Activity> next = from != null ? AppTestSupport.followNext(from)
                : AppTestSupport.launch(shadowOf(AppTestSupport.app()).getNextStartedActivity());
        AppTestSupport.run(1500);
        return next;
    }

    /** Fails on a shown control or text under {@code root} that is 0 px, off the screen or that a touch does not reach. */
    private static void check(View root, String screen) throws Exception {
        List<String> faults = new ArrayList<>();
        // All faults are collected before any failure, so one run reports every broken view. The
        // screenshot is saved before fail so it also exists for a failing screen.
        faults(root, root.getRootView(), faults);
        // the window as it shows, to look at: target/screens/walk-NAME.png
        AppTestSupport.saveScreen(root.getRootView(), "walk-" + screen.replace(' ', '-'));
        if (!faults.isEmpty()) fail("on " + screen + ": " + faults);
    }

    private static void faults(View v, View window, List<String> out) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // a control, a text, or a view of its own that shows something (an empty text or picture stays out)
        boolean control = v.isClickable() || (v instanceof TextView ? ((TextView) v).getText().length() > 0
                : !(v instanceof ViewGroup) && !(v instanceof ImageView && ((ImageView) v).getDrawable() == null));
        // Views without an id are not judged, though their children still are.
        if (control && v.getId() != View.NO_ID) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            if (v.getWidth() == 0 || v.getHeight() == 0) out.add(name(v) + " is " + v.getWidth() + "x" + v.getHeight() + " px");
            else if (!scrolls(v) && (at[0] < 0 || at[1] < 0 || at[0] + v.getWidth() > window.getWidth() || at[1] + v.getHeight() > window.getHeight()))
                out.add(name(v) + " is off the screen at " + at[0] + "," + at[1]);
            else if (v.isClickable()) {
                View reached = reached(window, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
                // The tap may land on the view itself, a view inside it, or a clickable parent
                // holding it. Anything else means another view covers it.
                if (reached != null && !within(reached, v) && !within(v, reached))
                    out.add("a touch on " + name(v) + " reaches " + name(reached));
            }
        }
        // A list view holding more than 8 children is not walked into: a list with 9 rows is
        // skipped, one with 8 is walked.
        if (v instanceof ViewGroup && !(v instanceof AbsListView && ((ViewGroup) v).getChildCount() > 8))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) faults(((ViewGroup) v).getChildAt(i), window, out);
    }

    /** The topmost shown clickable view under the point: the one a touch there reaches first. */
    private static View reached(View v, float x, float y) {
        if (v.getVisibility() != View.VISIBLE) return null;
        int[] at = new int[2];
        v.getLocationInWindow(at);
        if (x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight()) return null;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View r = reached(((ViewGroup) v).getChildAt(i), x, y);
                if (r != null) return r;
            }
        // A group with no clickable child under the point returns itself only if it is clickable.
        // Otherwise the search goes on in earlier siblings.
        return v.isClickable() ? v : null;
    }

    private static boolean within(View inner, View outer) {
        // The walk starts at inner itself, so a view counts as within itself.
        for (Object p = inner; p instanceof View; p = ((View) p).getParent()) if (p == outer) return true;
        return false;
    }

    private static boolean scrolls(View v) {
        // The view's own type does not count: only a scrolling ancestor makes it scroll.
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent())
            if (p instanceof ScrollView || p instanceof HorizontalScrollView || p instanceof AbsListView
                    || p instanceof androidx.recyclerview.widget.RecyclerView) return true;
        return false;
    }

    private static String name(View v) {
        // Uses the resource entry name when the view has an id, else its class's simple name.
        // Non-empty text is added in quotes.
        String id = v.getId() == View.NO_ID ? v.getClass().getSimpleName() : v.getResources().getResourceEntryName(v.getId());
        return v instanceof TextView && ((TextView) v).getText().length() > 0 ? id + " \"" + ((TextView) v).getText() + "\"" : id;
    }
}
