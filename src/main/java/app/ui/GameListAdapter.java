/*
 * An ArrayAdapter that ignores its string entries when drawing. Every row it returns is the same
 * kind of scroll container. getView inflates R.layout.scroll when no view is recycled and stores
 * that row's ScrollView and LinearLayout in JoinHostGameActivity fields, so the activity fills
 * tables into whichever row was bound last.
 */
package app.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garnera.dranenix.JoinHostGameActivity;
import com.garnera.dranenix.R;

import java.util.Vector;

public class GameListAdapter extends ArrayAdapter<String> {
	private JoinHostGameActivity activity = null;
	/**
	 * Holds the view most recently returned by getView.
	 */
	private View cachedView = null;

	public GameListAdapter(JoinHostGameActivity activity, int rowItemLayoutId, Vector<String> entries) {
		super(activity, rowItemLayoutId, entries);

		this.activity = activity;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater();

		if(convertView == null) {
			cachedView = inflater.inflate(R.layout.scroll, null);
		} else {
			cachedView = convertView;
		}

		// Overwritten on every getView call, including for recycled rows.
		activity.scrollView = (ScrollView) cachedView.findViewById(R.id.svGameListContainer);
		activity.tablesContainer = (LinearLayout) cachedView.findViewById(R.id.llGameListHolder);
		// The tables may have come before this row: fill it now.
		if (convertView == null && activity.tablesLoaded) {
			activity.refreshTableList();
		}

		return cachedView;
	}
}
