package com.dranenix.models;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A {@link ScrollView} that can have its scrolling capability toggled on or off at runtime.
 *
 * <p>When scrolling is disabled, {@link #onInterceptTouchEvent} returns {@code false} immediately,
 * so the ScrollView does not take touch events away from its child views.</p>
 *
 * <p>When scrolling is disabled, {@link #onTouchEvent} also refuses {@code ACTION_DOWN}, so no new
 * scroll gesture can start; all other actions are forwarded to {@code super}.</p>
 */
public class LockableScrollView extends ScrollView {

    // true  = scrolling is enabled (default)
    // false = scrolling is locked (child view has exclusive touch)
    private boolean scrollingEnabled = true;

    /**
     * Constructs a scroll view from XML and enables scrolling by default.
     *
     * @param context The view's context.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The field already starts true; calling the setter keeps both XML constructors starting
        // in the unlocked state.
        setScrollingEnabled(true);
    }

    /**
     * Constructs a scroll view with an explicit default style and enables scrolling by default.
     *
     * @param context  The view's context.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view.
     */
    public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScrollingEnabled(true);
    }

    /**
     * Intercepts scroll touch events only when scrolling is enabled.
     * When disabled, returns {@code false} without calling {@code super}, allowing child
     * views to handle all touch events directly.
     *
     * @param ev The motion event being intercepted.
     * @return {@code true} if the parent intercepts the event (scrolling enabled),
     *         {@code false} otherwise.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Scrolling is disabled - don't let the ScrollView steal any touch events
        // from child views.
        if (!scrollingEnabled)
            return false;

        // Scrolling is enabled - apply normal intercept logic.
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Handles touch events depending on the scrolling state.
     * <ul>
     *   <li>{@code ACTION_DOWN} when enabled: delegates to {@code super}.</li>
     *   <li>{@code ACTION_DOWN} when disabled: returns {@code false} so no scroll gesture starts.</li>
     *   <li>All other actions: delegate to {@code super}.</li>
     * </ul>
     *
     * @param ev The motion event being processed.
     * @return {@code true} if the event was handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN checks the flag. If scrolling is locked partway through a gesture, its
        // remaining move and up events still reach super, and that gesture keeps scrolling until
        // it ends.
        switch(ev.getAction()) {
            // Returning false for ACTION_DOWN declines the whole gesture, so Android sends this
            // view none of its later events. The lock therefore holds for every gesture that
            // starts while it is set.
            case MotionEvent.ACTION_DOWN:
                // A new gesture may only start scrolling while scrolling is enabled.
                if (scrollingEnabled) {
                    return super.onTouchEvent(ev);
                } else {
                    // Refuse the gesture without scrolling.
                    return scrollingEnabled;
                }

            default:
                return super.onTouchEvent(ev);
        }
    }

    /**
     * Sets whether the scroll view is allowed to scroll its content.
     *
     * @param enabled {@code true} to allow scrolling; {@code false} to lock it.
     */
    public void setScrollingEnabled(boolean enabled) {
        // A change takes effect at the next intercept check or the next ACTION_DOWN; nothing is
        // reset or redrawn.
        scrollingEnabled = enabled;
    }

}
