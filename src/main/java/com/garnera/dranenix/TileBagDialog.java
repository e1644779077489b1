/*
 * Shows the tile bag as a dialog with a heading that counts unseen tiles. The constructor inflates
 * the layout once, styles the heading and hides the back border. Each getView call then rewrites
 * the heading from the current game state and replaces the bag view with a freshly built
 * TileBagView for the current language.
 */
package com.garnera.dranenix;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.GameSettings;
import app.ui.TileBagView;

public class TileBagDialog
{
	RelativeLayout tileContainer = null;
	TextView titleText = null;
	View view = null;
	
	MainActivity activity;
	
	/**
	 * The view is built once here and reused across getView calls.
	 */
	TileBagDialog(MainActivity activity)
	{
		this.activity = activity;
		build();
	}
	
	private void build()
	{
		// The root padding follows the other dialogs here: 5 scaled units at each side and 120 on
		// top, all scaled by width.
		view = View.inflate(activity, R.layout.tile_bag, null);
		RelativeLayout rootId=(RelativeLayout)view.findViewById(R.id.rlTileBagContainer);
		rootId.setPadding(
				this.activity.scaleWidth(5),
				this.activity.scaleWidth(120),
				this.activity.scaleWidth(5),
				0);
		RelativeLayout headingLayout = (RelativeLayout)view.findViewById(R.id.rlnewheading);
		headingLayout.getLayoutParams().height=activity.scaleHeight(35);
		titleText =(TextView) view.findViewById(R.id.ivDranenix);
		titleText.setTypeface(activity.appStorage.getFonts().bold);
		titleText.setTextSize(0,activity.scaleWidthFloat(16));
		
		LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.backborder);
		linearLayout.setVisibility(View.GONE);
		tileContainer = (RelativeLayout)view.findViewById(R.id.rlTileBagBodyTag2);
		tileContainer.setPadding(activity.scaleWidth(16),
				activity.scaleWidth(10), 
				activity.scaleWidth(16), 
				activity.scaleWidth(10));
	}
	
	/**
	 * Gets the dialog view. Used to show dialog.
	 * 
	 * @return The view
	 */
	public View getView()
	{
		// tilesInBag must parse as an int. The fixed second argument is FR 102, IT 120, and 89
		// otherwise, with the language matched ignoring case.
		String language = activity.appStorage.getGameState().getLanguageCode();
		if(language.equalsIgnoreCase("FR"))
			titleText.setText(
					activity.getString(R.string.unseen_tiles,
							Integer.parseInt(activity.appStorage.getGameState().tilesInBag), 102));
		else if(language.equalsIgnoreCase("IT"))
			titleText.setText(
					activity.getString(R.string.unseen_tiles,
							Integer.parseInt(activity.appStorage.getGameState().tilesInBag), 120));
		else
			titleText.setText(
					activity.getString(R.string.unseen_tiles,
							Integer.parseInt(activity.appStorage.getGameState().tilesInBag), 89));
		// Clearing first keeps repeated getView calls from stacking several bag views in the
		// container.
		tileContainer.removeAllViews();
		
		TileBagView bagView=new TileBagView(activity,language);
		tileContainer.addView(bagView.buildBagView());
		
		view.setTag(GameSettings.DialogType.TILE_BAG.name());
		return view;
	}
}
