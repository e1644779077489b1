/*
 * Shows the bag of unseen tiles. The constructor inflates and sizes the layout once and hides its
 * back border. Each getView call rewrites the heading from the current game and rebuilds the tile
 * bag view for the game's language, so repeated opens reflect the latest counts.
 */
package com.garnera.dranenix;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenix.part.TileBagView;

import app.core.constants.AppConstants;

public class TileBagActivity {
	MainActivity mainActivity = null;
	RelativeLayout tileBagBody = null;
	TextView headingView = null;
	View tileBagView = null;

	TileBagActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		initViews();
	}

	private void initViews() {
		tileBagView = View.inflate(mainActivity, R.layout.tile_bag, null);
		RelativeLayout container = (RelativeLayout) tileBagView.findViewById(R.id.rlTileBagContainer);
        container.setPadding(mainActivity.scaleSize(5),mainActivity.scaleSize(120),mainActivity.scaleSize(5),0);
        tileBagView.findViewById(R.id.rlnewheading).getLayoutParams().height = mainActivity.scaleHeight(35);
		headingView = (TextView) tileBagView.findViewById(R.id.ivDranenix);
		headingView.setTypeface(mainActivity.gameData.getFonts().bold);
		headingView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.scaleTextSize(16));
        LinearLayout lv = (LinearLayout) tileBagView.findViewById(R.id.backborder);
		lv.setVisibility(View.GONE);
        tileBagBody = (RelativeLayout) tileBagView.findViewById(R.id.rlTileBagBodyTag2);
        tileBagBody.setPadding(mainActivity.scaleSize(16),mainActivity.scaleSize(10),mainActivity.scaleSize(16),mainActivity.scaleSize(10));
	}

	/**
	 * The heading gets the unseen count parsed from the game's text value and a total of 102 for
	 * FR, 120 for IT or 89 otherwise. The body is emptied before the new TileBagView is added, so
	 * only one bag shows.
	 */
	public View getView() {
		String languageCode = mainActivity.gameData.getGame().getLanguage();
		// total tile count depends on the game language
		if (languageCode.equalsIgnoreCase("FR")) {
			headingView.setText(mainActivity.getString(R.string.unseen_tiles,Integer.parseInt(mainActivity.gameData.getGame().unseenTileCount),102));
		} else if(languageCode.equalsIgnoreCase("IT")) {
			headingView.setText(mainActivity.getString(R.string.unseen_tiles,Integer.parseInt(mainActivity.gameData.getGame().unseenTileCount),120));
		} else {
			headingView.setText(mainActivity.getString(R.string.unseen_tiles,Integer.parseInt(mainActivity.gameData.getGame().unseenTileCount),89));
		}
		tileBagBody.removeAllViews();
		TileBagView tilebagUi = new TileBagView(mainActivity, languageCode);
		tileBagBody.addView(tilebagUi.build());
		tileBagView.setTag(AppConstants.Screen.TILE_BAG.name());
		return tileBagView;
	}
}
