/*
 * Each row inflates or reuses the scroll layout and hands that row's game-list holder to
 * GamesListActivity as contentContainer. getView then marks the session started and notifies an
 * optional ListUpdateListener, so the activity can fill that container.
 */
package app.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.garnera.dranenix.GamesListActivity;
import com.garnera.dranenix.R;

import java.util.Vector;

public class GamesListAdapter extends ArrayAdapter<String> {

	private ListUpdateListener listener = null;

	public void setListener(ListUpdateListener listener){
		this.listener = listener;
	}

	private GamesListActivity activity;
	/**
	 * Holds the view most recently returned by getView; each call overwrites it.
	 */
	private View currentView = null;

	public GamesListAdapter(GamesListActivity activity, int resource, Vector<String> textViewResourceId) {
		super(activity, resource, textViewResourceId);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();

		if(convertView == null){
			currentView = inflater.inflate(R.layout.scroll, null);
		} else {
			currentView = convertView;
		}

		// Each getView call repoints the activity's contentContainer, so with several rows the
		// last one bound wins.
		activity.contentContainer = (LinearLayout) currentView.findViewById(R.id.llGameListHolder);
		activity.sessionStarted = true;
		
		if(listener != null){
			listener.onListUpdated();
		}

		return currentView;
	}

	public interface ListUpdateListener {
		void onListUpdated();
	}

}
