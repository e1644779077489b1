/*
 * Builds a stats dialog that shows per-player rows, an unseen-tile heading and a tile bag view,
 * and updates the stored profile stats when a player is chosen. build runs once from the
 * constructor. In full mode it adds one row per player of the account's last game through
 * StatsRowFactory, with this object as host; in lightweight mode it adds no rows and calls
 * refreshStats instead. selectStat fills a GameStats object from the chosen player, saves it
 * through appStorage and calls refreshStats.
 */
package com.garnera.dranenix;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.GameSettings;
import app.model.Game;
import app.model.GameStats;
import app.model.Player;
import app.ui.StatsRowFactory;
import app.ui.TileBagView;

public class  StatsDialog implements StatsRowFactory.Host
{
	LinearLayout body = null;
	View view = null;
	private boolean readOnly;
	
	private MainActivity activity;
	
	StatsDialog(MainActivity context, boolean lightweight) 
	{
		this.readOnly = lightweight;
		this.activity = context;
		build();
	}
	
	private void build()
	{
		try
		{
			view = View.inflate(activity,R.layout.statselection, null);
			RelativeLayout rootId=(RelativeLayout)view.findViewById(R.id.rlStatSelectionContainer);
			rootId.setPadding(
					this.activity.scaleWidth(5),
					this.activity.scaleWidth(120),
					this.activity.scaleWidth(5),
					0);
			LinearLayout rows = (LinearLayout)view.findViewById(R.id.ll_body);
			StatsRowFactory factory = new StatsRowFactory(this, activity);
			
			if (!readOnly)
			{
				for (int i = 0; i < this.activity.appStorage.getAccount().lastGame.players.size(); i++)
				{
					rows.addView(factory.createRow(this.activity.appStorage.getAccount().lastGame.players.get(i)));
				}
			}
			else
			{
				this.activity.refreshStats();
			}
			
			
			RelativeLayout headLayout=(RelativeLayout)view.findViewById(R.id.rlstatheading);
			headLayout.getLayoutParams().height = activity.scaleHeight(44);
			TextView heading_title=(TextView)view.findViewById(R.id.ivstatheading);
			heading_title.setTypeface(activity.appStorage.getFonts().bold);
			heading_title.setTextSize(0,activity.scaleWidthFloat(16));
			
			String lang = activity.appStorage.getGameState().getLanguageCode();
			// The heading's second format argument is fixed per language code, compared ignoring
			// case: FR gives 102, IT gives 120 and every other code 89. tilesInBag is passed as
			// stored, without parsing.
			if(lang.equalsIgnoreCase("FR"))
				heading_title.setText(
					activity.getString(R.string.unseen_tiles, activity.appStorage.getGameState().tilesInBag, 102));
			else if(lang.equalsIgnoreCase("IT"))
				heading_title.setText(
					activity.getString(R.string.unseen_tiles, activity.appStorage.getGameState().tilesInBag, 120));
			else
				heading_title.setText(
					activity.getString(R.string.unseen_tiles, activity.appStorage.getGameState().tilesInBag, 89));
			
			RelativeLayout parent=(RelativeLayout)view.findViewById(R.id.rlTileBagBodyTag2);
			parent.setPadding(
					activity.scaleWidth(16),
					activity.scaleWidth(10), 
					activity.scaleWidth(16), 
					activity.scaleWidth(16));
            
            TileBagView bagView=new TileBagView(activity,lang);
            parent.addView(bagView.buildBagView());
		}
		catch(Exception e)
		{
			MainActivity.logError(e);
		}
	}
	
	
	public void selectStat(Player player)
	{
		if (!readOnly)
		{
			// In full mode a selection is ignored for the two robot sync targets and for a null
			// player.
			if (activity.appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_MAIN &&
					activity.appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_LIST)
			{
				if (player != null)
				{
					activity.session.playSound(GameSettings.soundButtonTouch);
					// An existing stored GameStats object is reset and reused; a new one is made
					// only when none is stored.
					GameStats gameStats = activity.appStorage.getProfileInfo();
					if (gameStats == null)
					{
						gameStats = new GameStats();
					}
					else
					{
						gameStats.reset();
					}
					Game game = activity.appStorage.getAccount().lastGame;
					// Picking the local player, matched by guid ignoring case, records the game's
					// next player as the start and end values and marks the stats complete.
					// Picking anyone else records that player and marks them not complete.
					if (game.getMyGuid().equalsIgnoreCase(player.getUid()))
					{
						gameStats.setComplete(true);
						gameStats.setStartTime(game.getNextPlayer().getUid());
						gameStats.setEndTime(game.getNextPlayer().getName());
					}
					else
					{
						gameStats.setComplete(false);
						gameStats.setStartTime(player.getUid());
						gameStats.setEndTime(player.getName());
					}
					gameStats.setTitle(player.getUid());
					gameStats.setDescription(player.getName());
					activity.appStorage.setProfileInfo(gameStats);
					activity.refreshStats();
				}
			}
		}
		else
		{
			// Lightweight mode makes no sync-target or null check. Only the title and description
			// come from the player; the completion and start/end fields keep their reset or
			// default values.
			activity.session.playSound(GameSettings.soundButtonTouch);
			GameStats gameStats = activity.appStorage.getProfileInfo();
			if (gameStats == null)
			{
				gameStats = new GameStats();
			}
			else
			{
				gameStats.reset();
			}
			gameStats.setTitle(player.getUid());
			gameStats.setDescription(player.getName());
			activity.appStorage.setProfileInfo(gameStats);
			activity.refreshStats();
		}
	}
	
	/**
	 * Gets the dialog view. Used to show dialog.
	 */
	public View getView()
	{
		view.setTag(GameSettings.DialogType.STATS.name());
		return view;
	}
}
