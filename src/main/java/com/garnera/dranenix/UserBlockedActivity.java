/*
 * Shows the player's block list in a vertical RecyclerView. onCreate binds the views and the
 * layout manager. On the first pass only, init scales the header, back area and error box on the
 * UI thread, then runs FriendManager's BLOCKLIST action. That action's callback copies
 * appStorage's blocked friends into blockedUsers and rebuilds the adapter. sendBlockRequest fills
 * in one row's picture off the UI thread and redraws just that row. The back key and back taps go
 * through goBack, which shows an interstitial tagged "goPreviousScreen"; onSystemMessage closes
 * the screen with a slide-right transition when it receives that tag.
 */
package com.garnera.dranenix;

import android.content.Intent;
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

import java.util.Vector;

import ads.InterstitialManager;
import app.ui.BlockedUsersAdapter;
import app.codec2.GameSettings;
import app.model.Friend;
import app.model.FriendManager;
import app.model.ProfileImageLoader;

public class UserBlockedActivity extends MainActivity {

	private LinearLayout errorLayout = null;
	private LinearLayout blockedListLayout = null;
	private LinearLayout listHolderLayout = null;
	/**
	 * Cleared in onRestart, so the sizing and list load in init happen once per creation and are
	 * not repeated after the screen comes back from being stopped.
	 */
	private boolean firstInit = true ;

	private RelativeLayout headingLayout = null;
	private RelativeLayout mainBodyLayout = null;
	private ImageView logoImage = null;
	private ImageView backButton = null;

	private TextView titleText = null;
	private ProfileImageLoader imageLoader = null;
	private RecyclerView blockedRecyclerView = null;
	private BlockedUsersAdapter blockedAdapter = null;
	/**
	 * Three parts of the code share this list: the FriendManager callback refills it, the adapter
	 * is built over it, and the background thread in sendBlockRequest reads rows from it by
	 * position. Vector's synchronized methods keep each single call consistent across these
	 * threads.
	 */
	private Vector<Friend> blockedUsers = new Vector<Friend>();

	private InterstitialManager interstitialManager = null;


	private void loadBlockedList(){
		FriendManager manager = new FriendManager(this);
		manager.runFriendAction(FriendManager.FriendAction.BLOCKLIST, null, new FriendManager.FriendActionCallback() {
			@Override
			public void onDone() {
				// The list is emptied before refilling, so repeated callbacks replace the rows
				// instead of adding duplicates. If appStorage is null, the list stays empty and
				// the new adapter has no rows.
				blockedUsers.removeAllElements();
				if(appStorage != null) blockedUsers.addAll(appStorage.getBlocked());
				refreshAdapter() ;
			}
		});
	}

	private void applyLayoutSizes(){
		// All view changes happen inside runOnUiThread, so this method can be called from any
		// thread. The Thread object is only used as a Runnable and is never started.
		runOnUiThread(new Thread(){
			public void run() {

				headingLayout.getLayoutParams().height = scaleHeight(44) ;
				logoImage.getLayoutParams().width = scaleWidth(126) ;
				logoImage.getLayoutParams().height = scaleWidth(28) ;

				// The back area is looked up and given its click listener here, not in onCreate,
				// so taps on it do nothing until init has run once.
				final LinearLayout rlback = (LinearLayout) findViewById(R.id.backborder) ;
				rlback.setPadding(scaleWidth(16), 0, 0, 0);
				rlback.getLayoutParams().height = scaleWidth(44);
				rlback.getLayoutParams().width = scaleWidth(44);
				rlback.setOnClickListener(UserBlockedActivity.this);

				backButton.getLayoutParams().width = scaleWidth(12);
				backButton.getLayoutParams().height = scaleWidth(20);

				errorLayout.getLayoutParams().width = scaleWidth(300) ;
				errorLayout.setPadding(scaleWidth(5), scaleHeight(5), scaleWidth(5), scaleHeight(5));

				// Each first init resets the screen to show the list and hide the error box.
				blockedListLayout.setVisibility(View.VISIBLE);
				errorLayout.setVisibility(View.GONE);

				titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(16));
				titleText.setTypeface(appStorage.getFonts().regular);
			}

		});
	}

	/**
	 * Drops these view references during cleanup. listHolderLayout, blockedRecyclerView and the
	 * adapter are not touched.
	 */
	private void clearViews(){
		errorLayout = null ;
		blockedListLayout = null ;
		headingLayout = null ;
		mainBodyLayout = null ;
		logoImage = null ;
		backButton = null ;
		titleText = null ;
	}
	
	private void refreshAdapter(){
		runOnUiThread(new Thread(){public void run() {
			// A new adapter is built over the current blockedUsers each time, instead of notifying
			// the old one. The null check skips attaching it if the RecyclerView was never bound.
			blockedAdapter = new BlockedUsersAdapter(UserBlockedActivity.this, blockedUsers) ;
			if( blockedRecyclerView != null) blockedRecyclerView.setAdapter(blockedAdapter) ;
		}}) ;
	}

	@Override
	public void onGameKey(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK)
			goBack();
	}

	/**
	 * Works on a new thread. A friend is loaded only when it has a status and hasDetails is still
	 * false. hasDetails is set before the load starts, so a second call for the same row does
	 * nothing. Afterwards only that row is redrawn, on the UI thread. Any exception, such as one
	 * from a position past the end of the list, is caught and ignored.
	 */
	public void sendBlockRequest(final int position){

		new Thread(new Runnable() {
			public void run() {
				try{
					ProfileImageLoader imageLoader = new ProfileImageLoader(UserBlockedActivity.this, GameSettings.FacebookDataType.FB_SESSIONS);
					Friend friend = blockedUsers.get(position);
					if(friend.getStatus() != null){
						if(!friend.hasDetails) {
							friend.hasDetails = true ;
							imageLoader.loadFacebookPicture(friend.getGuid(), friend.getStatus()) ;
							if(UserBlockedActivity.this.blockedAdapter != null) UserBlockedActivity.this.runOnUiThread(new Thread(){public void run() {
								blockedAdapter.notifyItemChanged(position) ;
							}}) ;
						}
					}
				}catch(Exception e){

				}
			}
		}).start() ;
	}

	public void goBack()
	{
		if(interstitialManager != null) interstitialManager = InterstitialManager.getInstance(this);
		// The interstitial is shown only when a manager is held; the same tag string is what
		// onSystemMessage reacts to.
		if(interstitialManager != null) interstitialManager.showInterstitial("goPreviousScreen");
	}

    @Override
    public void onSystemMessage(String message) {
        // Only "goPreviousScreen" is acted on; any other message is ignored.
        switch (message) {
            case "goPreviousScreen":
                this.finish();
                overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
        }
	}

	@Override
	public void cleanupBeforeExit(){
		if(imageLoader != null) {
			imageLoader.cancel(true) ;
			imageLoader = null;
		}
		clearViews() ;
	}

	@Override
	public void init(){
		if(firstInit) {
			applyLayoutSizes();
			loadBlockedList();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		// The click sound plays before dispatch, for every click, including ones on ids not
		// handled below.
		session.playSound(GameSettings.soundButtonTouch);

	   	switch(view.getId()){
	   		// The back area and the back arrow both lead to goBack.
	   		case R.id.backborder	 						: goBack(); break;
	   		case R.id.ivFBFriendContainerBack					: goBack(); break;
	   	}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(com.garnera.dranenix.R.layout.user_blocked_layout);
		updateScreenSize() ;

		headingLayout = (RelativeLayout) findViewById(R.id.friendHeading);
		logoImage = (ImageView) findViewById(R.id.ivLexulous);
		mainBodyLayout = (RelativeLayout) findViewById(R.id.rlMainBodyTag);
		listHolderLayout = (LinearLayout) findViewById(R.id.rllistHolder);
		blockedRecyclerView = (RecyclerView) findViewById(R.id.rvBlockedList) ;

		// The vertical layout manager is set here, before refreshAdapter ever attaches an adapter.
		final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		blockedRecyclerView.setLayoutManager(layoutManager);

		backButton = (ImageView) findViewById(R.id.ivFBFriendContainerBack);

		backButton.setOnClickListener(this);
		errorLayout = (LinearLayout) findViewById(R.id.llFacebookFriendListErr);
		titleText = (TextView) findViewById(R.id.rvFacebookFriendListTag);
		blockedListLayout = (LinearLayout) findViewById(R.id.llFacebookFriendList);

		interstitialManager = InterstitialManager.getInstance(this);


	}

	@Override
	protected void onRestart() {
		super.onRestart() ;
		firstInit = false ;
	}

}
