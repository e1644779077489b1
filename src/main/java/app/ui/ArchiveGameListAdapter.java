/*
 * Feeds a list whose rows are a scroll view with a container, handing both views to the archive
 * activity, which fills the container itself. The activity's opening flag is set on each call.
 */
package app.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garnera.dranenix.AllArchiveGameListActivity;
import com.garnera.dranenix.R;

import java.util.Vector;

/***
 * Archive Game List Adapter
 *
 */
public class ArchiveGameListAdapter extends ArrayAdapter<String> {

	private AllArchiveGameListActivity activity = null;
	private View rowView = null;

	public ArchiveGameListAdapter(AllArchiveGameListActivity activity,
			int resource, Vector<String> gameList) {
		super(activity, resource, gameList);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
		if (convertView == null) {
			// A fresh row is inflated only when there is no recycled view to reuse.
			rowView = inflater.inflate(R.layout.scroll, null);

		} else {
			rowView = convertView;
		}

		// These activity fields are overwritten on every call, so the row bound last is the one
		// the activity fills.
		activity.scrollView = (ScrollView) rowView
				.findViewById(R.id.svGameListContainer);
		activity.listContainer = (LinearLayout) rowView
				.findViewById(R.id.llGameListHolder);

		activity.opening = true;
		// The archive may have come before this row: fill it now.
		if (convertView == null && activity.archiveLoaded) {
			activity.populateArchiveList();
		}

		return rowView;
	}
}
