/*
 * Binds a list of friends to RecyclerView rows. Each row shows an avatar, a name and an invite
 * button, plus a hidden stats panel that opens when the row is tapped. A tap loads the friend's
 * stats on a background thread, first looking up a guid for pending friends, and posts the values
 * to the UI thread only if the row still shows the same friend. Friends with a status also start a
 * SessionRefreshTask on each bind, which loads their picture once and asks the adapter to rebind
 * that position. The list is the caller's Vector, which click handlers and background tasks alike
 * read by index.
 */
package app.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.codec2.GameSettings;
import app.model.Friend;
import app.model.Player;
import app.net.HttpClient;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;
import com.garnera.dranenix.StatsDialog;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendViewHolder> 
{
	MainActivity activity;
	Context context = null;
	
	/**
	 * Shared by every row rather than kept per friend: each stats load writes them on its own
	 * thread before the UI runnable it posts reads them.
	 */
	private String rating = null;
	private String played = null;
	private String won = null; 
	private String lost = null;
	private String drawn = null;
	/**
	 * Static, so the inflater of the most recently constructed adapter serves every instance.
	 */
	private static LayoutInflater inflater = null;
	private int iconSize;

	/**
	 * The caller's list itself; the adapter keeps the reference and reads it by position.
	 */
	Vector<Friend> friends;
	private FriendsManager friendActions;
	private StatsDialog rowListener = null;
	public Player selectedStats = null;

	public FriendsAdapter(MainActivity activity, int txt, Vector<Friend> friendList, FriendsManager friendManager) 
	{
		this.activity = activity;
		friends = friendList;
		friendActions = friendManager;

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@NonNull
	@Override
	public FriendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		// Passing the parent with attachToRoot false gives the row the parent's layout params
		// without adding it, since RecyclerView attaches it itself.
		View view = inflater.inflate(R.layout.friendelement, parent, false);

		return new FriendViewHolder(view);
	}
	
	/**
	 * Runs on a new thread. It starts the row's progress bar, fetches stats for the friend's guid
	 * and, on success, expands the row to show them; the finally block stops the progress whatever
	 * the outcome.
	 */
	private void loadFriendStats(final Friend friend, final FriendViewHolder holder)
	{	
		new Thread(new Runnable() 
		{   
			public void run() 
			{
				// The progress bar is the single child that onBindViewHolder placed in
				// progressContainer.
				ProgressBar bar = (ProgressBar) holder.progressContainer.getChildAt(0);
				
				try
				{
					activity.startProgressTimer(bar);
								
					String guid = friend.getGuid();
					
					// A pending friend's stored id is a social network profile id, which
					// lookupGuid turns into a guid; a null result skips the request.
					if (friend.isPending())
						guid = lookupGuid(guid);
				
					if (guid != null)
					{				
						JSONObject data = new JSONObject();
						JSONArray accounts = new JSONArray();				
						accounts.put(0, guid);
	
						data.put("channel", "wdsr");
						data.put("action", "getstats");
						data.put("guid", GameSettings.guid);
						data.put("uuid", GameSettings.uuid);
						data.put("accounts", accounts);
				
						JSONObject result = null;
	
						// up to 3 attempts
						byte count = 0;
						// count is incremented before each check, so the loop posts at most three
						// times: after the third post, ++count is 3 and the loop ends even if
						// result is still null.
						do
						{
							result = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/stats?"), data);	
						}
						while ((++count < 3) && (result == null));

						if (result != null)
						{
							String value = result.optString("check");
							// optString returns an empty string when "check" is missing, so only
							// an explicit FAILURE takes the error branch.
							if (value.equalsIgnoreCase("FAILURE"))
							{
								activity.session.playSound(GameSettings.soundError);
								activity.showErrorDialog(R.string.d_message, result.optString("msg"));
							}
							else
							{
								JSONArray stats = result.optJSONArray("data");
								if (stats!=null)
								{
		
		
									// Reset to zero so that a response without stats shows zeros
									// rather than the previous load's values.
									rating = "0";
									played = "0";
									won = "0" ;
									lost = "0";
									drawn = "0";
									
									
									// Each entry overwrites the fields it carries, so with several
									// entries the last one holding game_stats or rating_stats
									// wins; a key missing inside those objects yields an empty
									// string.
									for (int i = 0; i < stats.length(); i++) 
									{
										JSONObject playerStats = stats.optJSONObject(i);
										
										if (playerStats!=null)
										{
											JSONObject gameStats = playerStats.optJSONObject("game_stats");
											
											if (gameStats!=null)
											{
												//get the game stat
												won = gameStats.optString("won"); 
												lost = gameStats.optString("lost");
												drawn = gameStats.optString("drawn");
												played = gameStats.optString("played");											
											}
											
											
											JSONObject ratingStats = playerStats.optJSONObject("rating_stats");
											if (ratingStats!=null)
											{
												//get the rating stat
												rating = ratingStats.optString("rating");
											}			
										}
									}
									
									activity.runOnUiThread(new Runnable() 
									{
										public void run() 
										{
											try
											{
												// The holder may have been recycled for another
												// friend while the request ran, and writing then
												// would put this friend's stats on someone else's
												// row.
												int pos = holder.getAdapterPosition();
												if ((pos == RecyclerView.NO_POSITION) || (pos >= friends.size()) || (friends.get(pos) != friend))
													return;
												// Top layout - the container for stats module.
												holder.statsLayout.setVisibility(View.VISIBLE);
												// Opens the row from the collapsed 45 scaled units
												// to 90 so the stats panel fits; the body click
												// handler shrinks it back.
												holder.body.getLayoutParams().height = activity.scaleWidth(90);

	
												holder.ratingValue.setText(rating);
												holder.playedValue.setText(played);
												holder.winValue.setText(won);
												holder.lostValue.setText(lost);
												holder.drawnValue.setText(drawn);
											}
											catch(Exception ex)
											{
												MainActivity.logError(ex);
											}
										} 
									});
	
								}
							}	
						}					
					}			
				}
				catch (Exception ex) 
				{
				    MainActivity.logError(ex);
				}
				finally
				{
					// In finally so the progress indicator stops even when a missing guid, a
					// missing response or an exception cuts the load short.
					activity.finishProgress(bar);
				}
				
			}
			
		}).start();	
	
	}

	private void refreshFriend(int position)
	{
		// Each call starts a new thread; the task itself skips friends whose details are already
		// loaded.
		new Thread(new SessionRefreshTask(this, position)).start();
	}
	
	
	/**
	 * Looks up a player's guid from the social network profile ID.
	 * @return String
	 */
	private String lookupGuid(String fbId)
	{
		// Stays null if any step fails, since the empty catch below swallows every exception,
		// including the NullPointerException raised when the reply has no data or fb object.
		String guid = null;
		
		try
		{
			JSONObject data = new JSONObject();
			JSONArray accounts = new JSONArray();
			
			accounts.put(0, fbId);
			
			data.put("channel", "wdsr");
			data.put("action", "getguid");
			data.put("guid", GameSettings.guid);
			data.put("uuid", GameSettings.uuid);
			data.put("fb", accounts);
			
			JSONObject result = null;

			// up to 3 attempts
			byte count = 0;
			do
			{
				result = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/user?"), data);	
			}
			while ((++count < 3) && (result == null));	
			
			// The request sends the id in an "fb" array, and a successful reply maps that id to a
			// guid under data.fb.
			if ((result != null) && result.optString("check").equalsIgnoreCase("SUCCESS"))
			{
				result = result.optJSONObject("data");
				result = result.optJSONObject("fb");
				// optString yields an empty string, not null, when the reply lacks this id.
				guid = result.optString(fbId);
			}
		}
		catch (Exception ex) {}
		
		
		return guid;
	}

	@Override
	public int getItemCount() 
	{
		return friends.size();
	}

	@Override
	public long getItemId(int position)
	{
		// Uses the position as the id, so an item's id changes whenever the items before it
		// change.
		return position;
	}

	
	@Override
	public void onBindViewHolder(@NonNull FriendViewHolder holder, final int position)
	{
		final FriendViewHolder viewHolder = holder;
		final Friend friend = friends.get(position);
		
		if (friend instanceof Friend)
		{		 
			// Every bind resets the row to its collapsed 45-unit height, hides the stats and adds
			// a fresh progress bar, since a recycled holder may still show the previous friend's
			// expanded stats.
			viewHolder.body.getLayoutParams().height = activity.scaleWidth(45);
			viewHolder.bodyContainer.setPadding(activity.scaleWidth(5), activity.scaleHeight(5), activity.scaleWidth(5), activity.scaleHeight(5));	
			viewHolder.statsLayout.setPadding(activity.scaleWidth(5), activity.scaleHeight(0), activity.scaleWidth(5), activity.scaleHeight(5));
			viewHolder.statsLayout.setVisibility(View.GONE);
			viewHolder.progressContainer.removeAllViews();
			viewHolder.progressContainer.addView(activity.createProgressBar());
			
			// iconSize is reused: 32 for the icon container, then 22 for the avatar inside it.
			iconSize = activity.scaleWidth(32);
			viewHolder.iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
			viewHolder.iconParams.setMargins(0, 0, activity.scaleWidth(5), 0);
			viewHolder.iconContainer.setLayoutParams(viewHolder.iconParams);
			
			iconSize = activity.scaleWidth(22);
			viewHolder.avatar.getLayoutParams().width = iconSize;
			viewHolder.avatar.getLayoutParams().height = iconSize;

			// Friends with a status load their avatar remotely and get a refresh task. The others
			// must hold a numeric avatar string within the range of avatarDrawables, or parseInt
			// or the array access throws.
			if (friend.getStatus() != null)
			{
				activity.loadAvatar(friend.getGuid(), viewHolder.avatar, GameSettings.FacebookDataType.FB_SESSIONS);
				refreshFriend(position);
			}
			else
			{
				viewHolder.avatar.setImageResource(GameSettings.avatarDrawables[Integer.parseInt(friend.getAvatar())]);
			}
					
			String name = friend.getName();
			viewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(16));
			viewHolder.nameText.setText(name);
						
			viewHolder.inviteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(15));
			viewHolder.inviteText.setTypeface(activity.appStorage.getFonts().secondaryTypeface);
			viewHolder.inviteText.setPadding(activity.scaleWidth(13), activity.scaleWidth(0), activity.scaleWidth(13), activity.scaleWidth(0));
			
			viewHolder.statsIcon.getLayoutParams().width = activity.scaleWidth(22);
			viewHolder.statsIcon.getLayoutParams().height = activity.scaleWidth(22);
			((LinearLayout.LayoutParams)viewHolder.statsIcon.getLayoutParams()).setMargins(activity.scaleWidth(3), 0, activity.scaleWidth(10), 0);
			
			viewHolder.ratingLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
			viewHolder.ratingValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
			
			viewHolder.winLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
			viewHolder.winValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
			
			viewHolder.playedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
			viewHolder.playedValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
			
			viewHolder.lostLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
			viewHolder.lostValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
			
			viewHolder.drawnLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
			viewHolder.drawnValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));

			viewHolder.inviteText.setText("+");
		}
		
		viewHolder.body.setOnClickListener(new OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				// Tapping an open row collapses it; tapping a closed one starts a load, and the
				// row opens only if that load succeeds.
				if ((viewHolder.statsLayout != null) && (viewHolder.statsLayout.getVisibility() == View.VISIBLE))
				{
					viewHolder.statsLayout.setVisibility(View.GONE);
					viewHolder.body.getLayoutParams().height = activity.scaleWidth(45);
				}
				else if (friends.size() > position)
					loadFriendStats(friend, viewHolder);
			}		
		});

		viewHolder.inviteText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// position is the one captured at bind time, so this guard only stops reads past
				// the end of a list that has shrunk.
				if (friends.size() > position)
				{
					activity.session.playSound(GameSettings.soundButtonTouch);
					
					try
					{
						Friend friend = friends.get(position);
						
						// During the tutorial the invite button plays its sound and does nothing
						// more.
						if (activity.appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_TUTORIAL)
						{
							// A guid of "-1" turns the button into a login prompt: it starts a
							// login only when the session is not logged in, and otherwise does
							// nothing.
							if (friend.getGuid().equalsIgnoreCase("-1"))
							{
								if (!activity.accountManager.getSession().isLoggedIn())
									activity.accountManager.getSession().login(true, false);
							}
							else
							{
								ProgressBar bar = (ProgressBar) viewHolder.progressContainer.getChildAt(0);
								// The row's own progress bar and bound position go to the manager
								// along with the friend.
								friendActions.inviteFriend(friend, bar, position);						
							}
						}
					}
					catch (Exception ex) {}
				}
			}
		});
	}

	//Friend Viewholder class
	public class FriendViewHolder extends RecyclerView.ViewHolder
	{
		private RelativeLayout rowContainer = null;
		private RelativeLayout body = null;
		private RelativeLayout bodyContainer = null;
		private RelativeLayout contentRow = null;
		private RelativeLayout progressContainer = null;
		private LinearLayout unusedStats = null;
		private LinearLayout statsLayout = null;
		private ImageView avatar = null;
		private ImageView statsIcon = null;
		private TextView nameText = null;
		private TextView inviteText = null;	
		private TextView ratingLabel = null;
		private TextView ratingValue = null;
		private TextView winLabel = null;
		private TextView winValue = null;	
		private TextView playedLabel = null;
		private TextView playedValue = null;
		private TextView lostLabel = null;
		private TextView lostValue = null;	
		private TextView drawnLabel = null;
		private TextView drawnValue = null;
		/**
		 * Created anew on every bind and applied to the icon container.
		 */
		private RelativeLayout.LayoutParams iconParams = null;
		private RelativeLayout iconContainer = null;

		public FriendViewHolder(View itemView)
		{
			super(itemView);

			body = (RelativeLayout)   itemView.findViewById(R.id.rlFacebookFriendBody);
			statsLayout =        (LinearLayout)   itemView.findViewById(R.id.llFriendStats);
			bodyContainer =      (RelativeLayout) itemView.findViewById(R.id.llFacebookFriendBodyContainer);
			iconContainer =      (RelativeLayout) itemView.findViewById(R.id.rlIconContainer);
			progressContainer =  (RelativeLayout) itemView.findViewById(R.id.rlProgressBarFriendStats);
			avatar = 			 (ImageView)      itemView.findViewById(R.id.ivFacebookImageContainer);
			nameText =           (TextView)       itemView.findViewById(R.id.txtFacebookName);

			statsIcon = 		 (ImageView)      itemView.findViewById(R.id.ivStats);
			ratingLabel = 		 (TextView)       itemView.findViewById(R.id.label_Rating);
			ratingValue = 		 (TextView)       itemView.findViewById(R.id.tv_Rating);
			winLabel = 			 (TextView)       itemView.findViewById(R.id.label_Win);
			winValue = 			 (TextView)       itemView.findViewById(R.id.tv_Win);
			playedLabel = 		 (TextView)       itemView.findViewById(R.id.label_Played);
			playedValue = 		 (TextView)       itemView.findViewById(R.id.tv_Played);
			lostLabel = 		 (TextView)       itemView.findViewById(R.id.label_Lost);
			lostValue = 		 (TextView)       itemView.findViewById(R.id.tv_Lost);
			drawnLabel = 		 (TextView)       itemView.findViewById(R.id.label_Drawn);
			drawnValue = 		 (TextView)       itemView.findViewById(R.id.tv_Drawn);
			inviteText = 		 (TextView)       itemView.findViewById(R.id.txtPlayingInvite);
		}
	}

}
