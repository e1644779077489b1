/*
 * Drives the tutorial by real touch swipes and checks, page by page, the header text and which
 * pages hold built content. The seven page containers exist from the start; the test asserts that
 * only the current page and its direct neighbours have a child at each step. The swipe helper
 * moves the finger across most of the width and then forces the scroll to settle.
 */
package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dranenix.swipes.SwipeView;

/** The rules tutorial: seven pages turned by swiping, built as they come near; its close button leaves it. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void swipesThroughSevenPagesAndCloses() throws Exception {
        TutorialActivity a = (TutorialActivity) AppTestSupport.launch(new Intent(AppTestSupport.app(), TutorialActivity.class)).get();
        // Lets the first pages be built before the containers are counted.
        AppTestSupport.run(200);
        SwipeView swipe = a.findViewById(R.id.swipe_view);
        ViewGroup pages = swipe.getChildContainer();
        assertEquals(7, pages.getChildCount());
        // Expected headers in page order, indexed by the page number in the loop.
        int[] headers = {R.string.welcome_to_lexulous, R.string.game_objective, R.string.scoring_points, R.string.important_rules,
                R.string.action_buttons, R.string.how_a_game_ends, R.string.thank_you};
        for (int page = 0; page < 7; page++) {
            if (page > 0) swipeLeft(swipe);
            assertEquals(a.getString(headers[page]), header(pages, page));
            // Page 4 holds the action buttons; the row is found by its label and description
            // joined with one space.
            if (page == 4) assertTrue("the Play row shows whole", ScreenSteps.showsWhole(a, a.getString(R.string.play) + " " + a.getString(R.string.place_tiles_on_board)));
            // only the page and its neighbours stay built
            for (int other = 0; other < 7; other++) {
                // A page counts as built when its container has exactly one child: on page 3,
                // pages 2, 3 and 4 have one and the others none.
                assertEquals("page " + other + " built while on " + page, Math.abs(other - page) <= 1 ? 1 : 0,
                        ((ViewGroup) pages.getChildAt(other)).getChildCount());
            }
        }
        ((ViewGroup) pages.getChildAt(6)).getChildAt(0).findViewById(R.id.ivCancelBtn).performClick();
        AppTestSupport.run(100);
        assertTrue(a.isFinishing());
    }

    /**
     * Reads the header from the first child of a page container, so the page must be built.
     */
    private static String header(ViewGroup pages, int page) {
        return ((TextView) ((ViewGroup) pages.getChildAt(page)).getChildAt(0).findViewById(R.id.tvTutorialHeaderTxt)).getText().toString();
    }

    /** A finger drags the page from right to left. */
    private static void swipeLeft(SwipeView swipe) {
        long t = SystemClock.uptimeMillis();
        // Drags from 90% to 10% of the width at mid height, a distance long enough to turn one
        // page.
        float from = swipe.getWidth() * 0.9f, to = swipe.getWidth() * 0.1f, y = swipe.getHeight() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten move steps 10 ms apart give the view a steady finger speed before the up at 120 ms.
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, y, 0));
        AppTestSupport.run(400);
        // the page settles when the next frame is drawn (Robolectric draws none by itself)
        swipe.computeScroll();
        // A whole page is showing when the scroll offset is a multiple of the width: on page 2 of
        // a 480-pixel view, 960.
        assertEquals(0, swipe.getScrollX() % swipe.getWidth());
    }
}
