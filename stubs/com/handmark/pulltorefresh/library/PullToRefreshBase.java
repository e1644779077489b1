/* Stand-in for the pull-to-refresh list library (its published build targets removed Android APIs): a list that
 * asks its listener to refresh when it is pulled down from its top. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private OnRefreshListener<T> listener;
    private float downY = -1;
    private boolean refreshing;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the content shows its very top, so that a pull down means "refresh". */
    protected abstract boolean isReadyForPull();

    public T getRefreshableView() { return refreshableView; }

    public void setOnRefreshListener(OnRefreshListener<T> listener) { this.listener = listener; }

    public void onRefreshComplete() { refreshing = false; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) downY = isReadyForPull() ? event.getY() : -1;
        else if (event.getAction() == MotionEvent.ACTION_MOVE && downY >= 0 && event.getY() - downY > getHeight() / 4f
                && !refreshing && listener != null) {
            refreshing = true;
            downY = -1;
            listener.onRefresh(this);
        }
        return false;
    }
}
