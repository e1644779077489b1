/*
 * Builds a tile-swap dialog in which the player moves rack letters into a selection and confirms
 * the exchange. The constructor lays out the views once. getView stores the rack, the preselected
 * letters and the bag count, and populateTiles then rebuilds both rows of LetterTile views.
 * Clicking a tile moves it between rackRow and selectedRow and recolors the confirm button by
 * whether anything is selected. The confirm click runs submitSwap, which joins the selected
 * letters and passes them to SwapListener when the bag count allows.
 */
package com.garnera.dranenix;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.AnalyticsEvent;
import app.codec2.GameSettings;
import app.codec2.ScreenIds;
import app.model.LetterTile;

public class SwapDialog implements View.OnClickListener
{
	private LinearLayout rackRow = null;
	private LinearLayout selectedRow = null;
	private String rackTiles = null;
	private LinearLayout.LayoutParams tileParams = null;
	private int tileSize = 0;
	private RelativeLayout rackContainer = null;
	private RelativeLayout selectedContainer = null;
	private TextView confirmButton = null;
	private String selectedLetters = null;
	private int tilesLeft = 0;
	LinearLayout rackUnused = null;
	View dialogView = null;
	
	private MainActivity activity = null;
	private SwapListener listener = null;
	
	public SwapDialog(MainActivity activity, SwapListener listener)
	{
		this.activity = activity;
		this.listener = listener;
		buildLayout();
	}
	
	/**
	 * Posted to the UI thread; the first color marks a non-empty selection and the second an empty
	 * one.
	 */
	private void setConfirmColor(final boolean normal)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				confirmButton.setTextColor(Color.parseColor(
						normal?"#00a6f4":"#6e6d73" ));
			}
		});
	}
	
	private void submitSwap()
	{
		// The string is read from the tiles currently in selectedRow, in their on-screen order,
		// not from selectedLetters.
		int length = selectedRow.getChildCount();
		StringBuilder swap = new StringBuilder();
		for(int i=0;i<length;++i)
		{
			swap.append(""+((LetterTile)selectedRow.getChildAt(i)).letter);
		}
		// With nothing selected the method does nothing, not even the analytics event.
		if(swap.length()>0)
		{
			String result = swap.toString();
			// The swap is refused unless more than 8 remain.
			if(tilesLeft>8)
			{
				if (listener != null)
				{
					// Spaces in the letter string are sent as asterisks, so "A B" becomes "A*B".
					listener.onSwapRequested(result.replace(' ', '*'));
				}
			}
			else
			{
				activity.showErrorDialog(R.string.d_oops,
						activity.getString(R.string.swap_not_possible));
			}
			// Logged for every confirm with a selection, whether or not the swap was allowed.
			activity.logFirebaseEvent(
					ScreenIds.SWAP_SCREEN.name(), AnalyticsEvent.TILES_SWAPPED.name());
		}
	}
	
	private void buildLayout()
	{
		dialogView = View.inflate(activity, R.layout.swap_dialog, null);
		RelativeLayout rootId=(RelativeLayout)dialogView.findViewById(R.id.rlSwapContainer);
		rootId.setPadding(
				this.activity.scaleWidth(5),
				this.activity.scaleWidth(120),
				this.activity.scaleWidth(5),
				0);
		RelativeLayout headingLayout = (RelativeLayout)dialogView.findViewById(R.id.rlnewheading);
		headingLayout.getLayoutParams().height=activity.scaleHeight(35);
		TextView heading_title=(TextView)dialogView.findViewById(R.id.ivLexulous);
		heading_title.setTypeface(activity.appStorage.getFonts().bold);
		heading_title.setTextSize(0,activity.scaleWidthFloat(16));
		TextView bodyTitle=(TextView)dialogView.findViewById(R.id.tvSwapHeaderTxt);
		bodyTitle.setTypeface(activity.appStorage.getFonts().bold);
		bodyTitle.setTextSize(0,activity.scaleWidthFloat(12));
		tileSize = activity.scaleWidth(28);
		
		View layout=dialogView.findViewById(R.id.rlSwapHeader);
		layout.setPadding(
				activity.scaleWidth(16),
				activity.scaleWidth(16), 
				activity.scaleWidth(16), 
				activity.scaleWidth(16));
		layout=dialogView.findViewById(R.id.rlSwapBodyTag3);
        layout.setPadding(
        		activity.scaleWidth(16),
        		activity.scaleWidth(16),
        		activity.scaleWidth(16),
        		activity.scaleWidth(16));
        selectedContainer = (RelativeLayout)dialogView.findViewById(R.id.rlSwapBodyTag2);
        selectedContainer.getLayoutParams().height = activity.scaleHeight(64);
		LinearLayout.LayoutParams tileContParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, tileSize);
		// rackRow is placed in the rlSwapBodyTag2 container and selectedRow in rlSwapBodyTag5;
		// both use tileContParams, one tile high.
		rackRow = new LinearLayout(activity);
		rackRow.setOrientation(LinearLayout.HORIZONTAL);
		selectedContainer.addView(rackRow, tileContParams);
    	
        // Header
        TextView bodyTitle1=(TextView)dialogView.findViewById(R.id.tvSwapHeaderTxt1);
        bodyTitle1.setTypeface(activity.appStorage.getFonts().regular);
        bodyTitle1.setTextSize(0,activity.scaleWidthFloat(12));
        bodyTitle.setText(activity.getString(R.string.exchange_tiles));
        rackContainer = (RelativeLayout)dialogView.findViewById(R.id.rlSwapBodyTag5);
        rackContainer.getLayoutParams().height = activity.scaleHeight(64);
        selectedRow = new LinearLayout(activity);
        selectedRow.setOrientation(LinearLayout.HORIZONTAL);
        // A generated id is needed so the confirm button can be placed BELOW this row by the rule
        // set further down.
        selectedRow.setId(View.generateViewId());
        rackContainer.addView(selectedRow, tileContParams);
        // For proper spacing of tiles
        tileParams = new LinearLayout.LayoutParams(tileSize, tileSize);
        tileParams.rightMargin = activity.scaleWidth(2);
        RelativeLayout.LayoutParams buttonParams =
        		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        				RelativeLayout.LayoutParams.WRAP_CONTENT);
        
    	buttonParams.setMargins(activity.scaleWidth(16), activity.scaleWidth(16), 0, 0);
    	buttonParams.addRule(RelativeLayout.BELOW, selectedRow.getId());
        confirmButton = 
        		(TextView)dialogView.findViewById(R.id.ivSwapBtn); 
        confirmButton.setLayoutParams(buttonParams);
        confirmButton.setText(activity.getString(R.string.click_here_to_confirm));
        confirmButton.setTypeface(activity.appStorage.getFonts().bold);
        confirmButton.setTextSize(0,activity.scaleWidthFloat(12));
        confirmButton.setOnClickListener(this);
	}
	
	private void populateTiles()
	{
		// Both rows are emptied first, so repeated getView calls rebuild from scratch instead of
		// adding duplicates.
		selectedRow.removeAllViews();
		rackRow.removeAllViews();
		if (selectedLetters != null && selectedLetters.length() > 0)
		{
			// Takes the preselected letters out of rackTiles so each letter appears only once, in
			// the selection row.
			removeSelectedFromRack();
			
			for (int i = 0; i < selectedLetters.length(); i++)
			{
				LetterTile selected = new LetterTile(activity, selectedLetters.charAt(i), tileSize,
						new LetterTile.TileClickListener()
						{
							@Override
							public void onTileClicked(LetterTile tile)
							{
								// The two listeners read enabled in opposite senses. Here a true
								// flag sends the tile from the selection back to the rack, while
								// in the rack listener it sends a rack tile to the selection. Each
								// move flips the flag so the next click reverses it.
								if (tile.enabled)
								{
									selectedRow.removeView(tile);
									rackRow.addView(tile, tileParams);
									tile.enabled = false;
									if(selectedRow.getChildCount()==0)
										setConfirmColor(false);
								}
								else
								{
									rackRow.removeView(tile);
									selectedRow.addView(tile, tileParams);
									tile.enabled = true;
									setConfirmColor(true);
								}
							}
						});
				selectedRow.addView(selected, tileParams);
			}
			
		}
		for (int i = 0; i < rackTiles.length(); i++)
		{
			LetterTile tile = new LetterTile(activity, rackTiles.charAt(i), tileSize, new LetterTile.TileClickListener()
			{
				@Override
				public void onTileClicked(LetterTile tile)
				{
					if (tile.enabled)
					{
						rackRow.removeView(tile);
						selectedRow.addView(tile, tileParams);
						tile.enabled = false;
						setConfirmColor(true);
					}
					else
					{
						selectedRow.removeView(tile);
						rackRow.addView(tile, tileParams);
						tile.enabled = true;
						if(selectedRow.getChildCount()==0)
							setConfirmColor(false);
					}
				}
			});
			rackRow.addView(tile, tileParams);
		}
		// Sets the starting button color from whether any preselected tile was placed.
		if(selectedRow.getChildCount()==0)
			setConfirmColor(false);
		else 
			setConfirmColor(true);	
	}
	
	/**
	 * Removes the already selected letters from the rack tiles.
	 */
	private void removeSelectedFromRack()
	{
		// For each selected letter, removes its first occurrence in rackTiles, with separate cases
		// for the front, the end and the middle. Example: rack "ABCA" with selection "AC" becomes
		// "BCA" and then "BA".
		if (selectedLetters != null && selectedLetters.length() > 0)
		{
			for (int i=0; i < selectedLetters.length(); i++)
			{
				if (rackTiles.indexOf(selectedLetters.charAt(i)) == 0)
				{
					rackTiles = rackTiles.substring(1, rackTiles.length());
				}
				else if (rackTiles.indexOf(selectedLetters.charAt(i)) == rackTiles.length() - 1)
				{
					rackTiles = rackTiles.substring(0, rackTiles.length() - 1);
				}
				else
				{
					int offset = rackTiles.indexOf(selectedLetters.charAt(i));
					// offset is -1 when the letter is not in the rack, which leaves rackTiles
					// unchanged.
					if (offset > -1)
					{
						rackTiles = rackTiles.substring(0, offset) + rackTiles.substring(offset + 1, rackTiles.length());
					}
				}
			}
		}
	}
	
	/**
	 * Gets the dialog view. Used to show dialog.
	 * 
	 * @param rack The rack tiles to use for the selection  
	 * @param selectedTiles The selected letters, if any
	 * @param tilesLeft The number of tiles left in the bag
	 */
	public View getView(String rack, String selectedTiles, int tilesLeft)
	{
		// These three values must be set before populateTiles runs; tilesLeft is kept for the
		// later confirm check in submitSwap.
		this.tilesLeft = tilesLeft;
		rackTiles = rack;
		selectedLetters = selectedTiles;
		populateTiles();
		dialogView.setTag(GameSettings.DialogType.SWAP.name());
		return dialogView;
	}
	
	@Override
	public void onClick(View view)
	{
		activity.session.playSound(GameSettings.soundButtonTouch);
		int id = view.getId();
		
		// Only confirmButton is registered with this listener in the shown code, but the sound
		// plays for any view passed in.
		if(id==R.id.ivSwapBtn)
		{
			submitSwap();
		}
	}
	
	public interface SwapListener
	{
		public void onSwapRequested(String tiles);
	}
}
