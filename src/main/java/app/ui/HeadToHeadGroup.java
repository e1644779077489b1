/*
 * Builds a collapsible group view: a header bar with a title and a plus/minus indicator, above a
 * container of label-value rows made by ChildItemBuilder. buildVersusView fills it with
 * head-to-head counts and buildStatsView with summary values. Each build call replaces the view
 * references this object keeps, so expanding, collapsing and click handling act on the most
 * recently built view. expand and collapse post their work to the UI thread, while the header's
 * click handler toggles directly.
 */
package app.ui;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.GameStats;
import app.model.StatsPanel;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;
import com.dranenix.support.ApplicationStorage;

public class HeadToHeadGroup implements OnClickListener
{
	public GameStats match = null;
	private ImageView indicator = null;
	private boolean expanded = false;
	private ChildItemBuilder rowFactory = null;
	private LinearLayout childContainer = null;
	/**
	 * Replaced in the constructor by the resource array, whose length sets how many summary rows
	 * buildStatsView adds.
	 */
	private String[] heading = new String[11];
	/**
	 * Likewise replaced in the constructor; its length sets the number of head-to-head rows, with
	 * the i-th label paired with match.getCountAt(i).
	 */
	private String[] stringArray = new String[5];
	private boolean loaded = false;
	private boolean statsMode = false;
	private StatsPanel callback;
	private MainActivity activity;
	
	public HeadToHeadGroup(MainActivity activity, StatsPanel callback)
	{	
		this.callback = callback;
		this.activity = activity;
		
		heading = activity.getResources().getStringArray(R.array.heading);
		stringArray = this.activity.getResources().getStringArray(R.array.head2head);
	}
	
	
	public void expand()
	{
		// runOnUiThread runs the task at once when called on the UI thread and queues it
		// otherwise, so this can be called from any thread.
		activity.runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {	        	
	        	expanded = true;
				if (childContainer != null)
					childContainer.setVisibility(expanded ? View.VISIBLE : View.GONE);
				if (indicator != null)
					indicator.setImageResource(expanded ? R.drawable.minus : R.drawable.plus);
	        }
	    }); 
	}
	
	// 'head to head' mode
	public View buildVersusView(GameStats match)
	{		
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated without a parent, so the caller must add the returned view to its own layout.
		View view = inflater.inflate(R.layout.group_item, null);
		
		this.match = match;
		
		RelativeLayout rlBarcontainner = (RelativeLayout) view.findViewById(R.id.rlBarcontainner);
		rlBarcontainner.setPadding(activity.scaleWidth(16), 0, activity.scaleWidth(16), 0);
		rlBarcontainner.getLayoutParams().height = activity.scaleHeight(32);
		rlBarcontainner.setOnClickListener(this);
		
		TextView message = (TextView) view.findViewById(R.id.tv_username);
		if (activity!=null)
		{
		    ApplicationStorage appStorage = activity.appStorage;
		    if (appStorage!=null)
		    {
		        if (appStorage.getFonts()!=null)
		        {
		            message.setTypeface(activity.appStorage.getFonts().primaryTypeface);
		        }
		    }
		}
		
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(18));
		
		// The title is built from match.getEndTime(), upper-cased. A value over 12 characters is
		// cut to its first 9 plus "...", exactly 12, so a 15-character value shows 9 characters
		// and the dots.
		String username = match.getEndTime().toUpperCase();
		if (username.length() > 12)
			username = username.substring(0, 9) + "...";
		message.setText("You VS. " + username);

		indicator = (ImageView) view.findViewById(R.id.ivBarIndicator);
		indicator.getLayoutParams().width = activity.scaleWidth(16);
		indicator.getLayoutParams().height = activity.scaleWidth(16);
		
		childContainer = (LinearLayout) view.findViewById(R.id.llChildView);
		rowFactory = new ChildItemBuilder(activity);

		for (int i = 0; i < stringArray.length; i++)
			childContainer.addView(rowFactory.createItem(stringArray[i], match.getCountAt(i)));
		
		loaded = true;
		// Versus groups always start open.
		expand(); // automatically expand the list
		
		return view;
	}
	
	// 'stats' view mode
	public View buildStatsView(GameStats match, boolean isSelected, boolean initCollapsed)
	{		
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.group_item, null);
		
		statsMode = isSelected;
		this.match = match;
		
		RelativeLayout rlBarcontainner = (RelativeLayout) view.findViewById(R.id.rlBarcontainner);
		rlBarcontainner.setPadding(activity.scaleWidth(16), 0, activity.scaleWidth(16), 0);
		rlBarcontainner.getLayoutParams().height = activity.scaleHeight(32);
		rlBarcontainner.setOnClickListener(this);
		
		TextView message = (TextView) view.findViewById(R.id.tv_username);
		if (activity!=null)
        {
		    ApplicationStorage appStorage = activity.appStorage;
		    if (appStorage!=null)
		    {
                if (appStorage.getFonts()!=null)
                {
                    message.setTypeface(activity.appStorage.getFonts().primaryTypeface);
                }
		    }
        }
		
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(18));
		String title = "STATS";	
		message.setText(title);

		indicator = (ImageView) view.findViewById(R.id.ivBarIndicator);
		indicator.getLayoutParams().width = activity.scaleWidth(16);
		indicator.getLayoutParams().height = activity.scaleWidth(16);
		
		childContainer = (LinearLayout) view.findViewById(R.id.llChildView);
		rowFactory = new ChildItemBuilder(activity);
		
		// A null match adds no rows and leaves the group marked collapsed.
		if (match != null)
		{
	        for (int i = 0; i < heading.length; i++)
	            childContainer.addView(rowFactory.createItem(heading[i], match.getSummary(i)));
		}
		else
		{
			expanded = false;
		}
		
		// When the group starts expanded, its header bar is hidden, so the rows cannot be
		// collapsed by a tap.
		if (initCollapsed)
			collapse();
		else
		{
			expand(); // automatically expand the list
			rlBarcontainner.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	public void collapse()
	{
        activity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {   
				if (childContainer != null)
	        		childContainer.setVisibility(View.GONE);
	        	if (indicator != null)
	                indicator.setImageResource(R.drawable.plus);
	        	expanded = false;
            }
        });        
	}
	
	@Override
	public void onClick(View v) 
	{
		// Relies on childContainer and indicator from a build call; the build methods are also
		// what register this listener, so a tap means one has already run.
		if (!expanded)
		{
			childContainer.setVisibility(View.VISIBLE);
			indicator.setImageResource(R.drawable.minus);
			expanded = true;
		}
		else
		{
			childContainer.setVisibility(View.GONE);
			indicator.setImageResource(R.drawable.plus);
			expanded = false;
		}
	}
	
}
