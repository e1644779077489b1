/*
 * Builds one row view per game for the games list. buildView inflates the row layout, sizes its
 * parts with the activity's scale helpers and fills name, last move, time, tile count and scores
 * from the Game. It also wires touch handling that highlights the row and reports a release to the
 * GameRowListener. setListener must be called before buildView, because it sets both the listener
 * used on release and the TimeAgo formatter used for the time line. The builder keeps the latest
 * row's views in fields, so each buildView call overwrites them.
 */
package app.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.garnera.dranenix.GamesListActivity;
import com.garnera.dranenix.R;
import com.dranenix.support.ApplicationStorage;

import java.util.Vector;

import org.json.JSONObject;

import app.codec2.GameSettings;
import app.model.Game;
import app.model.TimeAgo;

public class GameRowBuilder

{



	private GamesListActivity activity = null;

	/**
	 * Tag of the most recently built row: gl_ followed by the game id.
	 */
	private String rowTag = null;

	/**
	 * Receives onRowClick when a touch on a row is released; set by setListener.
	 */
	private GameRowListener listener = null;

	/**
	 * Created in setListener and null until then.
	 */
	private TimeAgo ta = null;

	final Handler handler = new Handler();

	private AlertDialog.Builder builder = null;
	private AlertDialog alert = null;
	private Vector<String> nodes = null;

	/**
	 * One flag shared by every row this builder makes: ACTION_DOWN resets it to false, and
	 * onRowClick fires on release only while it is false.
	 */
	boolean clicked = false;

	JSONObject parsedResponse = null;
	String mFBService = null;
	JSONObject lastGameResponse = null;
	private LinearLayout llGameArea = null;
	private int playerAvatarWidth = 0;
	private LinearLayout.LayoutParams layoutParams = null;
	private LinearLayout.LayoutParams timeLayoutParams = null;
	private ImageView userAvatar = null;
	private TextView tvUserName = null;
	private TextView tvPlayed = null;
	private TextView tvTime = null;
	private TextView tvLastMove = null;
	private TextView tvPlayNow = null;
	private TextView tvTileCount = null;
	private String moveData = null;
	private String playerName = null;
	private String strArchive = null;
	private View vView = null;
	private View vConvo = null;
	/**
	 * Reset to true for each row and set false when the last move was a pass, a swap or absent;
	 * the played view then keeps its layout's own params.
	 */
	private boolean calculateScores = true;
	private Drawable iconBG = null;
	private RelativeLayout rlIcon = null;

	private RelativeLayout rlProgressBar = null;
	
    CallbackManager callbackManager;
	
	/**
	 * Only stores its arguments; the listener and the time formatter come later from setListener.
	 */
	public GameRowBuilder(GamesListActivity activity,CallbackManager callbackManager)
	{




		this.activity = activity;

		this.callbackManager = callbackManager;
	}

	/**
	 * Returns a new row for game and places progressBar inside it; the bar must have no parent
	 * yet, since a view can belong to only one ViewGroup. Most text views read appStorage fonts
	 * without a null check, so fonts must be loaded first.
	 */
	public View buildView(Game game, ProgressBar progressBar)
	{
		vConvo = View.inflate(activity, R.layout.game_details_container,null);
		
		RelativeLayout rlGameRowContainer = (RelativeLayout)	vConvo.findViewById(R.id.rlGameRowContainer);
		rlGameRowContainer.setMinimumHeight(activity.scaleWidth(45));
		
		final LinearLayout llGameRowContainer = (LinearLayout)	vConvo.findViewById(R.id.llGameRowContainer);
		llGameRowContainer.setBackgroundColor(activity.getResources().getColor(R.color.MAINMEU_CONTENT_COLOR));
		
		View llGameRowContainer2	= vConvo.findViewById(R.id.llGameRowContainer2);
		llGameRowContainer2.setPadding(activity.scaleWidth(10), 0, activity.scaleWidth(5), 0);
		
		rlIcon =(RelativeLayout) vConvo.findViewById(R.id.rlIconContainer);
		// The icon container is 32 scaled units square while the avatar inside is 22, leaving a
		// margin around the image.
		playerAvatarWidth	= activity.scaleWidth(32);
		layoutParams	= new LinearLayout.LayoutParams(playerAvatarWidth,playerAvatarWidth);
		rlIcon.setLayoutParams(layoutParams);
		
		userAvatar = (ImageView)vConvo.findViewById(R.id.ivAvatar);
		playerAvatarWidth = activity.scaleWidth(22);
		userAvatar.getLayoutParams().width = playerAvatarWidth;
		userAvatar.getLayoutParams().height = playerAvatarWidth;
		
		llGameArea = (LinearLayout)	vConvo.findViewById(R.id.llGameArea);
		
		// The "play now" label of my turn sits above the name inside the game area, so every row's
		// game area gives up the same 70 scaled units.
		ViewGroup.MarginLayoutParams gameAreaParams = new LinearLayout.LayoutParams(GameSettings.boardWidthPixels	- activity.scaleWidth(70),	LinearLayout.LayoutParams.WRAP_CONTENT);
		gameAreaParams.setMargins(activity.scaleWidth(5), 0, activity.scaleWidth(5), 0);
		llGameArea.setLayoutParams(gameAreaParams);
		
		tvPlayNow =(TextView) vConvo.findViewById(R.id.playNowTxt);
		tvPlayNow.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
		tvPlayNow.setTypeface(activity.appStorage.getFonts().boldFont);
		
		tvPlayNow.setPadding(0, 0, activity.scaleWidth(10), 0);
		
		// The play-now label shows only on my turn; otherwise it takes no space in the layout.
		if(!game.myTurn)
			tvPlayNow.setVisibility(View.GONE);

		tvUserName = (TextView)	vConvo.findViewById(R.id.txtUserName);
		tvUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(16));
		ApplicationStorage appStorage = activity.appStorage;
		if (appStorage != null && appStorage.getFonts() != null)
			tvUserName.setTypeface(activity.appStorage.getFonts().regularFont);

		tvPlayed =(TextView) vConvo.findViewById(R.id.txtPlayed);
		tvPlayed.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
		tvPlayed.setTypeface(activity.appStorage.getFonts().regularFont);

		// One LayoutParams instance is shared by the last-move, time, tile-count, score and played
		// views. Changing it moves all of them.
		timeLayoutParams	= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		timeLayoutParams.setMargins(activity.scaleWidth(4), 0, 0, 0);
		calculateScores =true;
		// On my turn the played column starts as a dash; the move handling below may blank it.
		if(game.myTurn)
			tvPlayed.setText("-");
		
		tvLastMove = (TextView)vConvo.findViewById(R.id.txtLastMove);
		tvLastMove.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
		tvLastMove.setTypeface(activity.appStorage.getFonts().regularFont);

		tvLastMove.setLayoutParams(timeLayoutParams);

		tvTime = (TextView)vConvo.findViewById(R.id.txtTime);
		tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
		tvTime.setTypeface(activity.appStorage.getFonts().boldFont);
		tvTime.setLayoutParams(timeLayoutParams);

		tvTileCount = (TextView)vConvo.findViewById(R.id.txtTileCount);
		tvTileCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
		tvTileCount.setTypeface(activity.appStorage.getFonts().boldFont);
		
		tvTileCount.setLayoutParams(timeLayoutParams);

		TextView tvScore = (TextView)vConvo.findViewById(R.id.txtScore);
		tvScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
		tvScore.setTypeface(activity.appStorage.getFonts().boldFont);
		tvScore.setLayoutParams(timeLayoutParams); 
		
		final ImageView ivArrow = (ImageView) vConvo.findViewById(R.id.ivArrow);
				
		ivArrow.getLayoutParams().width = activity.scaleWidth(12);
		ivArrow.getLayoutParams().height = activity.scaleWidth(22);
		
		if (game.getNextAvatar() != null)
		{
			// getNextAvatar must be a decimal index inside GameSettings.avatarDrawables, or this
			// throws.
			int nextAvatar = Integer.parseInt(game.getNextAvatar());

			userAvatar.setImageResource(GameSettings.avatarDrawables[nextAvatar]);
		}

		// Times that already contain the seconds-format string are shown unchanged; all others are
		// formatted by TimeAgo, which must already exist.
		String tvTimeText = game.lastUpdated;

		if (!game.lastUpdated.toLowerCase().contains(activity.getString(R.string.TIME_SECONDS_FORMAT)))
		{
			tvTimeText = ta.formatTimeAgo(game.lastUpdated);
		}
		tvTime.setTextColor(Color.parseColor("#777777"));

		// A game loaded from the live source overrides the time with Live in red.
		if (game.loadedFromLive)
		{
			tvTime.setTextColor(Color.parseColor("#ff3b30"));
			tvTimeText = "Live";
		}

		// The trailing comma separates the time from the tile count on the same line.
		tvTime.setText(tvTimeText + ",");

		// An empty tilesInBag leaves only the comma; otherwise the TILE_COUNT string is formatted
		// with the count.
		tvTileCount.setText((game.tilesInBag.equalsIgnoreCase("") == true ? "" : activity.getString(R.string.TILE_COUNT, game.tilesInBag)) + ",");
		
		// On my turn the name is the previous player's, or the next player's when there is none;
		// on the opponent's turn it is the previous player's, or the localized You.
		if(game.myTurn)
		{
			if(game.getPreviousPlayer() == null)
				playerName  = game.getNextPlayer().getName();
			else 
				playerName  = game.getPreviousPlayer().getName();
		}
		else
		{
			if(game.getPreviousPlayer() == null)
				playerName  = activity.getString(R.string.You);
			else 
				playerName  = game.getPreviousPlayer().getName();
		}

		// Names over 12 characters are cut to 12 and followed by ..., so a 15-character name shows
		// its first 12 plus the ellipsis.
		tvUserName.setText(playerName.length() > 12 ? playerName.substring(0, 12) + "..." : playerName);

		moveData = game.lastMove;
		if (moveData != null && moveData.length() > 0)
		{
			// comma-separated move: tiles, move type, points
			String[] moveSplit 			= moveData.split(",");
			// The move must hold at least one comma; a pass or swap reads fields 0 and 1, and a
			// played word also reads field 2.
			String currentPlayerMove 	= moveSplit[1];

			if (currentPlayerMove.equalsIgnoreCase("p"))
			{
				tvLastMove.setText(activity.getString(R.string.TURN_PASSED) + " (" + 0 + ")");
				tvPlayed.setText("");
				calculateScores = false;
			}
			else if (currentPlayerMove.equalsIgnoreCase("s"))
			{
				strArchive = activity.getString(R.string.swapped_tile);

				// A swap shows how many tiles were swapped as the length of the tile field, so
				// ABC,s,0 shows (3).
				if (strArchive != null)
					strArchive = strArchive + " (" + Integer.toString(moveSplit[0].length()) + ")";

				tvLastMove.setText(strArchive);
				tvPlayed.setText("");
				calculateScores = false;
			}
			else if (currentPlayerMove.equalsIgnoreCase("r"))
			{
				// A played word shows its tiles and points, so CAT,r,5 shows CAT (5); any other
				// move code leaves the line as inflated.
				tvLastMove.setText(moveSplit[0] + " (" + moveSplit[2] + ")");
			}
		}
		else
		{
			// With no last move, the opponent's turn replaces the name with the OPP_TURN text.
			if(!game.myTurn)
				tvUserName.setText(activity.getString(R.string.OPP_TURN));

			tvLastMove.setText("");
			tvPlayed.setText("");
			calculateScores = false;
			// The empty move line takes no room above the time line.
			((View) tvLastMove.getParent()).setVisibility(View.GONE);
		}

		// Only a played word gives the played view the shared params, lining it up with the other
		// detail views.
		if (calculateScores)
		{
			tvPlayed.setLayoutParams(timeLayoutParams);
		}

		// Colors mark whose turn it is: darker name and a green move line on my turn, grayer text
		// otherwise.
		if(game.myTurn)
		{
			tvUserName.setTextColor(Color.parseColor("#444444"));
			tvPlayed.setTextColor(Color.parseColor("#444444"));
			tvLastMove.setTextColor(Color.rgb(61, 148, 0));
		}
		else 
		{
			tvUserName.setTextColor(Color.parseColor("#808080"));
			tvPlayed.setTextColor(Color.parseColor("#808080"));
			tvLastMove.setTextColor(Color.parseColor("#333333"));
		}

		TextView tvAvatar = null;
		// Non-casual games get a small name badge over the icon, sized from height on large
		// devices and from width otherwise, with its background at alpha 150 of 255.
		if (!game.isCasual)
		{
			RelativeLayout rlIconsName = (RelativeLayout) vConvo.findViewById(R.id.rlIconName);
			rlIconsName.getLayoutParams().height = (GameSettings.largeDevice) ? activity.scaleHeight(10) : activity.scaleWidth(10);
			rlIconsName.getLayoutParams().width =(GameSettings.largeDevice) ? activity.scaleHeight(32) : activity.scaleWidth(32);
			iconBG = rlIconsName.getBackground();
			iconBG.setAlpha(150);
			



			tvAvatar = (TextView) vConvo.findViewById(R.id.tvAvatar);

			tvAvatar.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(8));
			// The badge is hidden on my turn.
			rlIconsName.setVisibility((game.myTurn) ? View.GONE : View.VISIBLE);
		}

		// Uses the same condition as the block above, which is what makes tvAvatar non-null here.
		if (!game.isCasual)
		{
			playerName = game.getNextPlayer().getName();
			// The badge shows only the first whitespace-separated word of the next player's name,
			// so Ana Maria shows Ana.
			String [] names = playerName.split("\\s+");
			playerName  = names[0];
			tvAvatar.setText(playerName);
		}

		tvScore.setText(game.formatScores());

		if (game.myTurn)
			ivArrow.setBackgroundResource(R.drawable.right_arrow_normal);
		else
			ivArrow.setBackgroundResource(R.drawable.view_arrow_normal);

		// The tag ties the row to its game, so gameId 42 gives gl_42.
		rowTag = "gl_" + game.gameId;

		llGameRowContainer.setTag(rowTag);

		llGameRowContainer.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				// Press turns the row gray and shows a hover arrow: when winnerUid is "0" the
				// arrow follows the turn (play or view), any other winnerUid gives the archive
				// arrow.
				case MotionEvent.ACTION_DOWN:
					clicked = false;

					llGameRowContainer.setBackgroundColor(activity.getResources().getColor(R.color.MAINMEU_CONTENT_GRAY_COLOR));

					if (game.winnerUid.equalsIgnoreCase("0"))
						ivArrow.setBackgroundResource((game.myTurn ? R.drawable.right_arrow_hover : R.drawable.view_arrow_hover));
					else
						ivArrow.setBackgroundResource(R.drawable.archive_arrow_hover);
					break;
				// Cancel restores the normal look and reports no click.
				case MotionEvent.ACTION_CANCEL:

					llGameRowContainer.setBackgroundColor(activity.getResources().getColor(R.color.MAINMEU_CONTENT_COLOR));

					if (game.winnerUid.equalsIgnoreCase("0"))
						ivArrow.setBackgroundResource((game.myTurn ? R.drawable.right_arrow_normal : R.drawable.view_arrow_normal));
					else
						ivArrow.setBackgroundResource(R.drawable.archive_arrow_normal);
					break;

				case MotionEvent.ACTION_UP:

					llGameRowContainer.setBackgroundColor(activity.getResources().getColor(R.color.MAINMEU_CONTENT_COLOR));

					if (game.winnerUid.equalsIgnoreCase("0"))
						ivArrow.setBackgroundResource((game.myTurn ? R.drawable.right_arrow_normal : R.drawable.view_arrow_normal));
					else
						ivArrow.setBackgroundResource(R.drawable.archive_arrow_normal);

					// Release restores the normal look, then reports the tap with this row's game
					// and progress bar.
					if (!clicked)
						listener.onRowClick(game, progressBar);

					break;
				}
				// Returning false leaves the event unconsumed, so the view's own handling,
				// including long-press detection, still runs.
				return false;
			}
		});

		llGameRowContainer.setOnLongClickListener(new View.OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View v)
			{
				// Long presses are consumed and do nothing else.
				return true;
			}
		});

		// The divider spans the row's width and is one pixel high.
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,	1);

		vView = vConvo.findViewById(R.id.vView);
		vView.setLayoutParams(layoutParams2);

		rlProgressBar = (RelativeLayout) vConvo.findViewById(R.id.rlProgressBar);
		rlProgressBar.addView(progressBar);
		
		return vConvo;
	}

	/**
	 * Must run before buildView: besides storing the listener it creates the TimeAgo that
	 * buildView uses, and each call replaces both.
	 */
	public void setListener(GameRowListener listener)
	{
		this.listener = listener;
		ta = new TimeAgo(activity);
	}

	/**
	 * Callback fired when a touch on a row is released.
	 */
	public interface GameRowListener
	{

		public void onRowClick(Game game, ProgressBar progressBar);
	}

}
