/*
 * Draws a centred row of dots and paints the dot at the current index white and the rest grey.
 * setPageCount rebuilds the dots and then repaints them through setCurrentPage. The stored page
 * therefore survives a rebuild, and a page set before any dots exist takes effect once they are
 * added.
 */
package com.dranenix.swipes;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of dots, one per page of a SwipeView, with the current page's dot highlighted.
 */
public class PageControl extends LinearLayout {

	private Activity base = null;
	private int currentPage = 0;

	public PageControl(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	/**
	 * The activity whose display density sizes the dots.
	 */
	public void setBase(Activity base) {
		this.base = base;
	}

	public void setPageCount(int count) {
		removeAllViews();
		// Density comes from base when it is set, else from the view's own context; at density
		// 2.0, 8 units gives 16-pixel dots with 8-pixel margins on each side.
		float density = (base != null ? base : getContext()).getResources().getDisplayMetrics().density;
		int size = (int) (8 * density);
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			LayoutParams params = new LayoutParams(size, size);
			params.setMargins(size / 2, 0, size / 2, 0);
			addView(dot, params);
		}
		setCurrentPage(currentPage);
	}

	public void setCurrentPage(int page) {
		currentPage = page;
		for (int i = 0; i < getChildCount(); i++) {
			ShapeDrawable dot = new ShapeDrawable(new OvalShape());
			dot.getPaint().setColor(i == page ? 0xFFFFFFFF : 0xFF808080);
			((ImageView) getChildAt(i)).setImageDrawable(dot);
		}
	}
}
