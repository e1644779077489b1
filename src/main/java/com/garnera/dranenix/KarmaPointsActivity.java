/*
 * Shows a karma-points leaderboard read live from the Firebase Realtime Database and lets the user
 * earn points by watching a rewarded ad. On first init the views are scaled, the user is signed in
 * (anonymously if needed) and a listener on the "KarmaPoints" node is attached. Each change to
 * that node rebuilds the sorted entry list, the current user's points, the percentile footer and
 * the displayed rows. An ad reward writes the user's stored points plus the reward back to the
 * same node, and the listener then refreshes the screen. The database is taken offline in onStop
 * and back online in init and awardPoints, and cleanupBeforeExit detaches the listener.
 */
package com.garnera.dranenix;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ads.RewardedAdManager;

import app.codec2.GameSettings;

import app.model.WordRecord;

import app.ui.KarmaPointsAdapter;

/**
 * Displays the top karma-point holders and allows signed-in users to earn points via reward ads.
 *
 * @see MainActivity
 */
public class KarmaPointsActivity extends MainActivity {

	private RecyclerView pointsList = null;
	private RelativeLayout headingLayout = null;
	private RelativeLayout footerLayout = null;
	private RelativeLayout listHeaderLayout = null;
	private KarmaPointsAdapter adapter = null;
	private ImageView dranenixImage = null, backImage = null;
	private LinearLayout backBorder = null,rankLayout=null,
			userNameLayout=null,karmaPointsLayout=null;
	private LinearLayout earnButtonLayout = null, redeemButtonLayout = null;

	private TextView footerText = null, percentileText = null,
			rankText = null, userNameText = null,
			karmaPointText = null, earnButtonText = null, redeemButtonText = null;
	/**
	 * Points of the signed-in user from the latest snapshot, or 0 before one arrives or if the
	 * user has no entry; awardPoints adds the reward to this value.
	 */
	private int currentKarma = 0;
	/**
	 * Cleared in onRestart so that init repeats the sign-in, layout scaling and ad preload only
	 * for the first start.
	 */
	private boolean initialLoad = true;

	private boolean earnPending = false; // set true while waiting for ad to load

	// Auth + Realtime DB
	private FirebaseAuth auth;
	private DatabaseReference database = null;
	/**
	 * Kept so cleanupBeforeExit can detach the same listener instance from the "KarmaPoints" node.
	 */
	private ValueEventListener karmaListener = null;
	/**
	 * Every leaderboard record from the latest snapshot, sorted by points from highest to lowest.
	 */
	public ArrayList<WordRecord> karmaEntries = new ArrayList<WordRecord>();

	@Override
	public void onClick(View view) {
		// Each button's layout and its text view map to the same action, so a tap on the padding
		// or on the label behaves the same way.
		switch (view.getId()) {
			case R.id.backborder:
			case R.id.ivFBFriendContainerBack:
				closeActivity();
				break;
			case R.id.llEarnKarmaPointBtn:
			case R.id.tvEarnKarmaPointBtn:
				onEarnClicked();
				break;
			case R.id.llRedeemKarmaPointBtn:
			case R.id.tvRedeemKarmaPointBtn:
				onRedeemClicked();
				break;

		}
	}

	/**
	 * Placeholder: Karma points redemption is not yet available.
	 */
	private void onRedeemClicked() {
		try {
			showErrorDialog(R.string.d_infomation, "Working on it, will inform you soon.");
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Calculates and returns the current user's percentile rank as a formatted string (e.g. "42%").
	 *
	 * @return percentile string, or "0%" if unavailable
	 */
	private String computePercentile() {
		// Walks the descending list from its lowest entry upward, counting non-null records until
		// it finds the one whose guid equals GameSettings.guid, then returns that count as a share
		// of all entries. Example: with 10 entries and the user at index 7, the count reaches 3
		// and the result is 3*100/10 = "30%". Integer division truncates, and the result is "0%"
		// when the list is empty, the user isn't found, or a record's guid is null and the call
		// throws.
		try {
			if (karmaEntries != null && !karmaEntries.isEmpty()) {
				int index  = karmaEntries.size()-1;
				int userIndex = 0;
				for (int i = index; i >=0; i--) {
					WordRecord wordRecord = karmaEntries.get(i);
						if (wordRecord != null) {
							userIndex = userIndex + 1;
							if(wordRecord.getGuid().equalsIgnoreCase(GameSettings.guid)) {
								return userIndex * 100 / karmaEntries.size() + "%";
							}
					}
				}
			}
		}catch(Exception e){
			logError(e);
		}
		return "0%";
	}
	/**
	 * Initiates the reward-ad flow when the user taps "Earn".
	 * If an ad is already loaded it is shown immediately; otherwise a loading dialog appears
	 * and the ad becomes ready asynchronously (see {@link #showRewardAd()}).
	 */
	private void onEarnClicked() {
		try {
			// When no ad is ready, earnPending marks that an error should be shown if loading
			// fails; the callback ignores results for any other ad unit id.
			if (!RewardedAdManager.isReady("YOUR_REWARDED_AD_UNIT_ID")) {
				earnPending = true;
				showLoadingDialog();
				RewardedAdManager.loadAd("YOUR_REWARDED_AD_UNIT_ID", this, new RewardedAdManager.LoadCallback() {
					@Override
					public void onLoadResult(String adUnitId, boolean loaded) {
						if ("YOUR_REWARDED_AD_UNIT_ID".equalsIgnoreCase(adUnitId)) {
							dismissLoadingDialogOnUi();
							if (loaded) {
								showRewardAd();
							} else {
								if (earnPending) {
									earnPending = false;
									session.playSound(GameSettings.soundError);
									showErrorDialog(R.string.d_oops,
											getResources().getString(R.string.network_err_msg));
								}
								earnPending = false;
							}
						}
					}
				});
			} else {
				// An ad preloaded by init is shown immediately without the loading dialog.
				showRewardAd();
			}
		} catch (Exception e) {
			dismissLoadingDialogOnUi();
			logError(e);
		}
	}

	/**
	 * Shows the pre-loaded reward ad. Called either directly from {@link #onEarnClicked()} or
	 * from the async load callback.
	 */
	private void showRewardAd() {
		try {
			RewardedAdManager.showAd("YOUR_REWARDED_AD_UNIT_ID", new RewardedAdManager.RewardCallback() {
				@Override
				public void onReward(String adUnitId, int rewardAmount) {
					// Only rewards for this ad unit award points, so callbacks for other units
					// have no effect here.
					if ("YOUR_REWARDED_AD_UNIT_ID".equalsIgnoreCase(adUnitId)) {
						awardPoints(rewardAmount);
					}
				}
			});
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Awards {@code points} karma points to the signed-in user in background thread.
	 *
	 * @param points number of points to add
	 */
	private void awardPoints(int points) {
		// The write runs on a new thread and brings the database online first, since onStop may
		// have taken it offline.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(database!=null){
						database.getDatabase().goOnline();
						Map<String, String> pointsMap = new HashMap<String, String>();
						// setValue replaces the user's whole entry, so the name, total and guid
						// are all rewritten together, with the points stored as a string. Example:
						// with currentKarma 40 and a reward of 10, "points" becomes "50". If no
						// snapshot has yet set currentKarma, the stored total becomes just the
						// reward.
						pointsMap.put("username", accountManager.getFirstName() + " " +accountManager.getLastName());
						pointsMap.put("points", Integer.toString(currentKarma + points));
						pointsMap.put("guid", GameSettings.guid);
						// Nothing is written without a signed-in user, and no message is shown in
						// that case.
						if(auth.getCurrentUser() != null){
							database.child("KarmaPoints").child(auth.getCurrentUser().getUid())
							.setValue(pointsMap,new DatabaseReference.CompletionListener(){
								@Override
								public void onComplete(DatabaseError error, DatabaseReference reference) {
									if(error!=null){
										dismissLoadingDialogOnUi();
										showErrorDialog(R.string.d_oops, error.getMessage());
									}else{
										showErrorDialog(R.string.d_congratulations,
												"Congratulations! You earned "+points+" Dranenix Coins. Soon we will provide options to redeem these coins in the app.");
									}
								}
							});
						}
					}
				} catch (Exception e) {
					dismissLoadingDialogOnUi();
					logError(e);
				}
			}
		}).start();
	}

	/**
	 * Populates the karma-points list from the Realtime Database and marks the current user's entry.
	 */
	private void loadRanking(final FirebaseUser user) {
		if(database!=null){
			// Marks the user under "users" first; the leaderboard listener is attached only after
			// that write succeeds, and a failure ends with the network error dialog.
			database.child("users").child(user.getUid())
			.setValue(true).addOnSuccessListener(new OnSuccessListener<Void>() {
				@Override
				public void onSuccess(Void aVoid) {
					try {
						karmaListener = new ValueEventListener() {
							@Override
							public void onCancelled(DatabaseError error) {
								dismissLoadingDialogOnUi();
								showErrorDialog(R.string.d_oops, error.getMessage());
							}

							@Override
							public void onDataChange(DataSnapshot snapshot) {
								//clear the list of records to display karma points and add few after comparing
								// user will be added in the end after list of five users
								try{
									karmaEntries.clear();
									// Each child of "KarmaPoints" is keyed by user id and holds
									// "points", "username" and "guid". An empty node gives a null
									// value, so entrySet throws and the catch only dismisses the
									// dialog.
									HashMap<String, HashMap<String,Object>> el = (HashMap<String, HashMap<String, Object>>) snapshot.getValue();
									Set<Map.Entry<String, HashMap<String,Object>>> pointEntry = el.entrySet();
									for(Map.Entry<String, HashMap<String,Object>> entry : pointEntry){
										String guid = entry.getKey();
										HashMap<String,Object> dataMap = entry.getValue();
										String points = String.valueOf(dataMap.get("points"));
										String userName = String.valueOf(dataMap.get("username"));
										String fguid = String.valueOf(dataMap.get("guid"));
										karmaEntries.add(new WordRecord(guid, fguid, userName, points, 0));
									}
									/*sort the list of users based on karma points*/
									Collections.sort(karmaEntries, new PointsComparator());
									Collections.reverse(karmaEntries);
									// Runs after sorting because computePercentile depends on the
									// descending order.
									if(percentileText!=null){
										percentileText.setText(" "+computePercentile());
									}
									/*set the rank based on the position in the list*/
									int position = 0;
									currentKarma=0;
									// Finds the user's index by uid and loads their points. When
									// the user is absent, position is reset to 0, which also keeps
									// them from being appended as an extra row below.
									while(currentKarma==0){
										if(position<karmaEntries.size()){
											WordRecord wordRecord = karmaEntries.get(position);
											if(wordRecord.getKey().equalsIgnoreCase(user.getUid())){
												currentKarma = wordRecord.getPoints();
												break;
											}else{
												position=position+1;
											}
										}else{
											position = 0;
											break;
										}

									}
									ArrayList<WordRecord> displayEntries = new ArrayList<WordRecord>();
									// top five just need to be displayed (or all if karmaEntries is smaller)
									int topx = karmaEntries.size() < 5 ? karmaEntries.size() : 5;
									for(int i=0;i<topx;i++){
										WordRecord rec = karmaEntries.get(i);
										displayEntries.add( new WordRecord(rec.getKey(), rec.getGuid(), rec.getUserName(), Integer.toString(rec.getPoints()), i));
									}
									//add the user after the top five when he is not among them
									if(position>4){
										if(karmaEntries!=null){
											displayEntries.add(new WordRecord(karmaEntries.get(position).getKey(),
													karmaEntries.get(position).getGuid(), karmaEntries.get(position).getUserName(),
													Integer.toString(karmaEntries.get(position).getPoints()),position));
										}
									}
									/*Display whole list*/
									adapter = new KarmaPointsAdapter(KarmaPointsActivity.this,displayEntries);
									// assign a linear layout manager
									LinearLayoutManager llm = new LinearLayoutManager(KarmaPointsActivity.this);
									// A new adapter and layout manager are installed on every data
									// change, replacing the previous list.
									pointsList.setLayoutManager(llm);
									pointsList.setAdapter(adapter);
									//dismiss the progress dialog
									dismissLoadingDialogOnUi();
								}catch(Exception e){
									dismissLoadingDialogOnUi();
									logError(e);
								}
						  }
					 	};
						/*show karma points*/
						if (database != null) { database.child("KarmaPoints").addValueEventListener(karmaListener); }
					} catch (Exception e) {
						logError(e);
					}
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					dismissLoadingDialogOnUi();
					showErrorDialog(R.string.d_oops,getResources().getString(R.string.network_err_msg));
				}
			});
		}
	}

	@Override
	public void onGameKey(int keyValue, KeyEvent event) {
		//4 is the back key
		if(keyValue==4){
			closeActivity();
		}
	}
	/**
	 * Releases the list, the loaded entries and the database listener.
	 */
	@Override
	public void cleanupBeforeExit() {
		// Resets the user's points and drops the list view and entries. The listener is removed
		// through the same "KarmaPoints" reference it was added to, so later database changes no
		// longer reach this activity.
		currentKarma = 0;
		if(pointsList!=null){
			pointsList.removeAllViews();
			pointsList = null;
		}
		if(karmaEntries!=null){
			karmaEntries.clear();
			karmaEntries = null;
		}
		if(database!=null){
			if(karmaListener!=null){
				database.child("KarmaPoints").removeEventListener(karmaListener);
				karmaListener =null;
			}
			database =null;
		}
	}

	/**
	 * Scales the sizes, paddings, text sizes and fonts of the screen's views.
	 */
	public void applyLayoutSizes() {
		// All resizing is posted to the UI thread. Sizes come from scaleHeight and scaleWidth
		// applied to fixed base values, and the back button's height also uses scaleWidth so it
		// stays square.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					headingLayout.getLayoutParams().height = scaleHeight(44);
					footerLayout.getLayoutParams().height = scaleHeight(40);
					listHeaderLayout.getLayoutParams().height = scaleHeight(29);
					backBorder.getLayoutParams().height = scaleWidth(44);
					backBorder.getLayoutParams().width = scaleWidth(44);
					backImage.getLayoutParams().width = scaleWidth(12);
					backImage.getLayoutParams().height = scaleWidth(20);
					dranenixImage.getLayoutParams().width = scaleWidth(136);
					dranenixImage.getLayoutParams().height = scaleWidth(28);
					backBorder.setPadding(scaleWidth(16), 0, 0, 0);
					rankLayout.setPadding(scaleWidth(5), 0, scaleWidth(5), 0);
					userNameLayout.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
					karmaPointsLayout.setPadding(scaleWidth(5), 0, scaleWidth(5), 0);
					earnButtonLayout.setPadding(scaleWidth(0), scaleWidth(15), scaleWidth(24), scaleWidth(15));
					redeemButtonLayout.setPadding(scaleWidth(24), scaleWidth(15), scaleWidth(0), scaleWidth(15));
					earnButtonText.setPadding(scaleWidth(25), scaleWidth(10), scaleWidth(25), scaleWidth(10));
					redeemButtonText.setPadding(scaleWidth(15), scaleWidth(10), scaleWidth(15), scaleWidth(10));
					// Scaled sizes are in pixels, so text sizes are set with COMPLEX_UNIT_PX to
					// avoid a second density scaling.
					rankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(11));
					userNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(11));
					karmaPointText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(11));
					footerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(18));
					percentileText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(18));
					earnButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
					redeemButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
					rankText.setTypeface(appStorage.getFonts().labelTypeface);
					userNameText.setTypeface(appStorage.getFonts().labelTypeface);
					karmaPointText.setTypeface(appStorage.getFonts().labelTypeface);
					percentileText.setTypeface(appStorage.getFonts().labelTypeface);
					earnButtonText.setTypeface(appStorage.getFonts().buttonTypeface);
					redeemButtonText.setTypeface(appStorage.getFonts().buttonTypeface);
					footerText.setText(getResources().getString(R.string.your_percentile));
				}catch(Exception e){
					logError(e);
				}
			}});
	}

  @Override
  public void init(){
	  try{
		  // Reconnects on every init to reverse the goOffline in onStop; on later starts the
		  // listener attached earlier resumes delivering updates.
		  FirebaseDatabase.getInstance().goOnline();
		  if(initialLoad){
			  applyLayoutSizes();
			  signInAndLoad();
			  // Pre-load reward ad so Earn button works
			  if (!RewardedAdManager.isReady("YOUR_REWARDED_AD_UNIT_ID")) {
					  RewardedAdManager.loadAd("YOUR_REWARDED_AD_UNIT_ID", KarmaPointsActivity.this, null);
			  }
		  }
	  }catch(Exception e){
		  logError(e);
	  }
  }

  public void closeActivity(){
	  finish();
	  overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
  }
  /**
   * Orders records by ascending points; loadRanking reverses the sorted list to get the
   * leaderboard order.
   */
  private class PointsComparator implements Comparator<WordRecord> {
		@Override
		public int compare(WordRecord o1, WordRecord o2) {
			return Integer.compare(o1.getPoints(), o2.getPoints());
		}
   }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.karma_points_layout);
		// Every view used by applyLayoutSizes is looked up here, and clicks on the buttons and
		// back controls all go to this activity's onClick.
		pointsList = (RecyclerView) findViewById(R.id.karmaPointsListRecyclerView);
		headingLayout = (RelativeLayout) findViewById(R.id.rlHeading);
		footerLayout = (RelativeLayout) findViewById(R.id.rlKarmaPointsFooter);
		backImage = (ImageView) findViewById(R.id.ivFBFriendContainerBack);
		backImage.setOnClickListener(this);
		dranenixImage = (ImageView) findViewById(R.id.ivDranenix);
		backBorder = (LinearLayout) findViewById(R.id.backborder);
		backBorder.setOnClickListener(this);
		footerText = (TextView)findViewById(R.id.tvKarmaPointFooter);
		percentileText = (TextView)findViewById(R.id.tvKarmaPointFooterPercentile);
		earnButtonText = (TextView)findViewById(R.id.tvEarnKarmaPointBtn);
		earnButtonText.setOnClickListener(this);
		redeemButtonText = (TextView)findViewById(R.id.tvRedeemKarmaPointBtn);
		redeemButtonText.setOnClickListener(this);
		earnButtonLayout = (LinearLayout)findViewById(R.id.llEarnKarmaPointBtn);
		earnButtonLayout.setOnClickListener(this);

		redeemButtonLayout = (LinearLayout)findViewById(R.id.llRedeemKarmaPointBtn);
		redeemButtonLayout.setOnClickListener(this);
		listHeaderLayout = (RelativeLayout) findViewById(R.id.rlListHeader);
		rankLayout = (LinearLayout) findViewById(R.id.llKarmaRank);
		userNameLayout = (LinearLayout) findViewById(R.id.llUserName);
		karmaPointsLayout = (LinearLayout) findViewById(R.id.ll_KarmaPoints);
		rankText = (TextView)findViewById(R.id.tvRank);
		karmaPointText = (TextView) findViewById(R.id.tvKarmaPoint);
		userNameText = (TextView) findViewById(R.id.tvUserName);
		// The auth and database references are set here, and the loading, award and cleanup code
		// all use them.
		auth = FirebaseAuth.getInstance();
		database = FirebaseDatabase.getInstance().getReference();
	}
	@Override
	protected void onRestart(){
		super.onRestart();
		// A return from the stopped state skips the first-load work in init.
		initialLoad = false;
	}
	@Override
	protected void onStop(){
		super.onStop();
		try{
			// Disconnects the database while the screen is hidden; init or awardPoints reconnects
			// it.
			FirebaseDatabase.getInstance().goOffline();
		}catch(Exception e){
			logError(e);
		}
	}

	/**
	 * Signs the user in anonymously (or uses existing session) then loads the ranking list.
	 */
	private void signInAndLoad() {
		// Runs on a new thread. An existing session is reused; otherwise the user is signed in
		// anonymously and the ranking loads on success.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					showLoadingDialog();
					FirebaseUser user = auth.getCurrentUser();
					if (user != null) {
						loadRanking(user);
					} else {
						// The listener is registered with this activity, so the Tasks API drops it
						// when the activity stops.
						auth.signInAnonymously().addOnCompleteListener(KarmaPointsActivity.this,
								new OnCompleteListener<Object>() {
									@Override
									public void onComplete(Task<Object> task) {
										if (task.isSuccessful()) {
											FirebaseUser u = auth.getCurrentUser();
											loadRanking(u);
										} else {
											dismissLoadingDialogOnUi();
											showErrorDialog(R.string.d_oops,
												getResources().getString(R.string.network_err_msg));
										}
									}
								});
					}
				} catch (Exception e) {
					dismissLoadingDialogOnUi();
					logError(e);
				}
			}
		}).start();
	}

}//End Activity
