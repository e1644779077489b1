/*
 * Builds statistics list rows from one layout and routes taps on them to the Host's selectStat.
 * createRow makes a row from a Player with four tappable parts, each of which ignores a player
 * whose uid is "0". build makes a live-player row from PlayerInfo and optional stats objects, and
 * there the whole row is the only tap target.
 */
package app.ui;

import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callback.PlayerInfo;
import app.model.GameStats;
import app.model.Player;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

public class StatsRowFactory 
{
	private MainActivity activity;	
	private Host listener;
	private boolean enabled = true;
	
	/** The panel hosting the rows (turn board StatsDialog, live board StatsView). */
	public interface Host
	{
		void selectStat(Player player);
	}

	public StatsRowFactory(Host parent, MainActivity activity)
	{
		this.activity = activity;
		this.listener = parent;
	}
	
	public View createRow(final Player player)
	{
		View element = View.inflate(activity, R.layout.statsitem, null);
		RelativeLayout body = (RelativeLayout) element.findViewById(R.id.rl_us_body);
		
		body.setPadding(activity.scaleWidth(10), 0, activity.scaleWidth(10), 0);
		body.getLayoutParams().height = activity.scaleHeight(44);
		
		TextView playerText = (TextView) element.findViewById(R.id.txt_us);
		playerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
		playerText.setTypeface(activity.appStorage.getFonts().primaryTypeface);
		// The label in brackets comes from the game state for this player's uid.
		playerText.setText(player.getName() + " (" + activity.appStorage.getGameState().getLabel(player.getUid()) + ")");
		
		ImageView btnImage = (ImageView) element.findViewById(R.id.iv_us_btn);
		btnImage.getLayoutParams().width = activity.scaleWidth(12);
		btnImage.getLayoutParams().height = activity.scaleWidth(22);
		
		// Gives the see-now text a scaled 10-unit right margin while keeping its natural size.
		ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, activity.scaleWidth(10), 0);
		
		TextView seeNowTxt = (TextView) element.findViewById(R.id.txt_see_now);
		seeNowTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
		seeNowTxt.setTypeface(activity.appStorage.getFonts().secondaryTypeface);
		seeNowTxt.setLayoutParams(layoutParams);

		
		body.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// A uid of "0" makes a display-only row; the same check guards all four listeners,
				// so a tap anywhere on such a row does nothing.
				if (!player.getUid().equalsIgnoreCase("0"))
				{
					listener.selectStat(player);
				}			
						
				
			}
			
		});
		
		
		playerText.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				if (!player.getUid().equalsIgnoreCase("0"))
				{
					listener.selectStat(player);
				}			
						
				
			}
			
		});
		
		
		btnImage.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				if (!player.getUid().equalsIgnoreCase("0"))
				{
					listener.selectStat(player);
				}			
						
				
			}
			
		});
		
		
		seeNowTxt.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				if (!player.getUid().equalsIgnoreCase("0"))
				{
					listener.selectStat(player);
				}			
						
				
			}
			
		});
				
		return element;
	}

	/**
	 * A live player's row: the name with the rating once the player's stats have come in, and the
	 * head-to-head record (won-lost-drawn) once that has come in. Tapping it selects the player.
	 */
	public View build(final PlayerInfo info, GameStats stats, GameStats h2h)
	{
		View element = View.inflate(activity, R.layout.statsitem, null);
		TextView playerText = (TextView) element.findViewById(R.id.txt_us);
		playerText.setTypeface(activity.appStorage.getFonts().primaryTypeface);
		// A null stats leaves just the name; otherwise gameScore follows in brackets, as in "Name
		// (1450)".
		playerText.setText(info.getName() + (stats != null ? " (" + stats.gameScore + ")" : ""));
		TextView recordText = (TextView) element.findViewById(R.id.txt_see_now);
		recordText.setTypeface(activity.appStorage.getFonts().secondaryTypeface);
		// With single, double and triple counts of 5, 2 and 1 the text reads "5-2-1"; a null h2h
		// shows nothing.
		recordText.setText(h2h != null ? h2h.singleCount + "-" + h2h.doubleCount + "-" + h2h.tripleCount : "");
		// Unlike createRow, this has no uid "0" check, and it builds a fresh Player from the
		// info's guid and name on each tap.
		element.setOnClickListener(v -> listener.selectStat(new Player(info.getGuid(), info.getName(), "")));
		return element;
	}
}
