/*
 * Shows a modal grid of the letters A to Z so the player can give a blank tile a letter, and
 * reports the outcome once to the tile view that opened it. The constructor builds the grid of
 * tappable TextViews. A tap on a letter records it and dismisses; the cancel button or a back
 * press dismisses with no letter. The overridden dismiss is the single place that calls the host,
 * and it picks one of the two callbacks by whether a letter was recorded.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.GameSettings;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

public class BlankTileDialog extends Dialog implements OnClickListener
{
	/**
	 * Index 0 holds the '*' marker for no choice and the grid uses indexes 1 to 26, so a tile
	 * tagged "th_3" maps back to 'C'.
	 */
	private String alphabet = "*ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	private Host tile;
	private MainActivity activity;
	/**
	 * Stays '*' unless a letter tile is tapped; dismiss reads it to choose between the host's two
	 * callbacks.
	 */
	private char chosenLetter = '*';
	private int tileSize;
	private int tileMargin;
	private int gridWidth;
	
	/** Implemented by the tile views of both boards: the chosen letter, or the tile goes back. */
	public interface Host
	{
		void onBlankChosen(char letter);
		void onBlankCancelled();
	}

	public BlankTileDialog(MainActivity activity, View tile)
	{		
		super(activity);
		
		this.activity = activity;
		// The tile view must implement Host, or this cast throws ClassCastException before the
		// dialog is built.
		this.tile = (Host) tile;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.blank_tile);
		getWindow().setBackgroundDrawableResource(R.drawable.black_rounded_corners);
		
		setCancelable(true);
		
		RelativeLayout rlBlankTileContainer= (RelativeLayout)findViewById(R.id.rlBlankTileContainer);
		rlBlankTileContainer.getLayoutParams().width = activity.scaleWidth(256);
		rlBlankTileContainer.setPadding(activity.scaleWidth(8), activity.scaleHeight(8), activity.scaleWidth(8), activity.scaleHeight(8));
		
		TextView tvBlankTileContainerHeaderTxt = (TextView) findViewById(R.id.tvBlankTileContainerHeaderTxt);
		tvBlankTileContainerHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(15));
		tvBlankTileContainerHeaderTxt.setTypeface(activity.appStorage.getFonts().primaryTypeface);
		
		ImageView ivCancelBtn = (ImageView) findViewById(R.id.ivCancelBtn);
		ivCancelBtn.getLayoutParams().width = activity.scaleWidth(25);
		ivCancelBtn.getLayoutParams().height = activity.scaleWidth(25);
		ivCancelBtn.setOnClickListener(this);
		
		TextView tvBlankTileBodyContainerTxt = (TextView) findViewById(R.id.tvBlankTileBodyContainerTxt);
		tvBlankTileBodyContainerTxt.setTypeface(activity.appStorage.getFonts().secondaryTypeface);
		tvBlankTileBodyContainerTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
		
		LinearLayout row;
		TextView text;

		tileSize = activity.scaleWidth(28);
		tileMargin = activity.scaleWidth(2);
		// Each cell has a right margin of tileMargin, so a row needs room for eight cells plus
		// eight margins; with 28 and 2 pixels that is 8*28 + 8*2 = 240.
		gridWidth = (8 * tileSize) + (8 * tileMargin); // draw a grid with 8 columns * 4 rows.
		
		// Starts at 1 to skip the '*' at index 0 of alphabet.
		int index = 1;
		LinearLayout tileContainer = (LinearLayout) findViewById(R.id.blanktilecontainer);
		tileContainer.setPadding(0, activity.scaleHeight(10), 0, 0);
		
		
		@SuppressWarnings("deprecation")
		LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(tileSize, tileSize);
		cellParams.rightMargin = tileMargin;
		cellParams.topMargin = 0;
		
		@SuppressWarnings("deprecation")
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(gridWidth, tileSize);
		rowParams.topMargin = tileMargin;

		for (int i = 0; i < 4; i++)
		{
			row = new LinearLayout(activity);
			
			for (int j = 0; j < 8; j++)
			{
				text = new TextView(activity);
				text.setGravity(Gravity.CENTER);
				text.setTextColor(Color.RED);
				text.setBackgroundResource(R.drawable.rack_tile);
				text.setWidth(tileSize);
				text.setHeight(tileSize);


				text.setText("" + (alphabet.charAt(index)));
				text.setTag("th_" + index);
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
				text.setTypeface(activity.appStorage.getFonts().primaryTypeface);
				
				// set onclick listener 
				text.setOnClickListener(this);
				
				row.addView(text, cellParams);
				
				index ++;
				// Rows hold A-H, I-P and Q-X, and the fourth row holds only Y and Z; index 27 then
				// ends the inner loop, and the outer loop ends after that row anyway.
				if (index > 26)
					break;
			}
			
			tileContainer.addView(row, rowParams);
		}	
	}

	@Override
	public void dismiss() 
	{
		// Back-press cancellation also arrives here, since Dialog.cancel dismisses the dialog, so
		// every way of closing reports to the host.
		super.dismiss();
			

		if (chosenLetter == '*')
		{
			tile.onBlankCancelled();
		}
		else
		{
			tile.onBlankChosen(chosenLetter);
		}
		
		// Releases the tile view so the dialog no longer holds it once closed.
		tile = null;
	}


	@Override
	public void onClick(View v) 
	{
	
		String o = (String) v.getTag();
		// Only letter tiles carry a tag; the cancel button has none and falls through to the id
		// check below.
		if ((o != null) && (o.length() > 0))
		{
			String[] s = o.split("_");
			
			if (s.length == 2)
			{
				v.setBackgroundResource(R.drawable.rack_tile);
				// The number after "th_" is the alphabet index that was set when the grid was
				// built.
				chosenLetter = alphabet.charAt(Integer.parseInt(s[1]));
				
				dismiss();	
			}
		}
		else if (v.getId() == R.id.ivCancelBtn)
		{
			activity.session.playSound(GameSettings.soundButtonTouch);
			dismiss();
		}
	}	
	
}
