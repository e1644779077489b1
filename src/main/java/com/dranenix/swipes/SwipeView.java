package com.dranenix.swipes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal pager. Pages are the children of getChildContainer(), one view width each. When a
 * drag or fling ends, the view snaps to the neighbouring page in the direction of the move (at
 * most one page at a time), or back to the current page after a short move.
 */
public class SwipeView extends HorizontalScrollView {

	public interface OnPageChangedListener {
		void onPageChanged(int oldPage, int newPage);
	}

	private LinearLayout container;
	private int pageWidth;
	private int currentPage = 0;
	private PageControl pageControl = null;
	private OnPageChangedListener pageChangedListener = null;

	public SwipeView(Context context) {
		super(context);
		init(context);
	}

	public SwipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SwipeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		pageWidth = context.getResources().getDisplayMetrics().widthPixels;
		setHorizontalScrollBarEnabled(false);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		super.addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Adds a page at the end, one view width wide.
	 */
	@Override
	public void addView(View page) {
		ViewGroup.LayoutParams params = page.getLayoutParams();
		int height = params != null ? params.height : LinearLayout.LayoutParams.MATCH_PARENT;
		container.addView(page, new LinearLayout.LayoutParams(pageWidth, height));
	}

	/**
	 * Removes every page.
	 */
	@Override
	public void removeAllViews() {
		container.removeAllViews();
	}

	public LinearLayout getChildContainer() {
		return container;
	}

	public int getPageCount() {
		return container.getChildCount();
	}

	public void setPageControl(PageControl pageControl) {
		this.pageControl = pageControl;
		pageControl.setPageCount(getPageCount());
		pageControl.setCurrentPage(currentPage);
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		pageChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && w != pageWidth) {
			pageWidth = w;
			post(new Runnable() {
				public void run() {
					for (int i = 0; i < container.getChildCount(); i++) {
						container.getChildAt(i).getLayoutParams().width = pageWidth;
					}
					container.requestLayout();
					scrollTo(currentPage * pageWidth, 0);
				}
			});
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// A move of more than an eighth of a page turns to the neighbouring page.
			int delta = getScrollX() - currentPage * pageWidth;
			int page = currentPage;
			if (delta > pageWidth / 8 && page < getPageCount() - 1) {
				page++;
			} else if (delta < -pageWidth / 8 && page > 0) {
				page--;
			}
			smoothScrollTo(page * pageWidth, 0);
			if (page != currentPage) {
				int oldPage = currentPage;
				currentPage = page;
				if (pageControl != null) {
					pageControl.setCurrentPage(page);
				}
				if (pageChangedListener != null) {
					pageChangedListener.onPageChanged(oldPage, page);
				}
			}
		}
		return handled;
	}
}
