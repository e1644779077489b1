/*
 * Welcome screen that shows the signed-in player's greeting, avatar and a formatted id, with a
 * button to start playing. onCreate binds the views and wires only the start button. On the first
 * call only, init styles the views, then fills in the id and the avatar, each step posted to the
 * UI thread. The start button replaces this screen with the games list activity and logs an
 * analytics event. The back key only unregisters the screen and finishes it.
 */
package com.garnera.dranenix;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;

public class WelcomeActivityNew extends MainActivity {

	private RelativeLayout headerLayout = null ;
	private LinearLayout dranenixLayout = null ;
	private ImageView dranenixImage = null ;

	private LinearLayout avatarSectionLayout = null ;
	private ImageView avatarImage = null ;
	private TextView userNameText = null ;
	private TextView idLabel = null ;
	private TextView idText = null ;

	private LinearLayout welcomeMsgLayout = null ;
	private TextView welcomeText = null ;

	private LinearLayout startPlayingLayout = null ;
	private Button startButton = null ;

	/**
	 * Set to false at the end of the first init and never reset, so later init calls leave the
	 * styles and text as they are.
	 */
	private boolean isFirstInit = true ;

	private void applyViewStyles(){
		// Spacing comes from scaleWidth and scaleHeight, so it follows the screen size. Text sizes
		// use COMPLEX_UNIT_PX, so each scaled value is applied as pixels with no further density
		// conversion.
		runOnUiThread(new Thread(){
			public void run(){
				headerLayout.getLayoutParams().height = scaleHeight(44) ;

				dranenixLayout.setPadding(scaleWidth(16), 0, 0, 0) ;
				dranenixImage.getLayoutParams().width = scaleWidth(136) ;
				dranenixImage.getLayoutParams().height = scaleWidth(28) ;

				avatarSectionLayout.setPadding(scaleWidth(15), scaleWidth(15), scaleWidth(15), scaleWidth(15)) ;
				avatarImage.getLayoutParams().width = scaleWidth(35) ;
				avatarImage.getLayoutParams().height = scaleWidth(35) ;
				userNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
				userNameText.setTypeface(appStorage.getFonts().regular);
				userNameText.setPadding(scaleWidth(10), 0 , 0, 0) ;
				idLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
				idLabel.setPadding(scaleWidth(10), 0, 0, 0) ;
				idText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
				idLabel.setTypeface(appStorage.getFonts().bold);
				idText.setTypeface(appStorage.getFonts().bold);

				startPlayingLayout.setPadding(scaleWidth(15), scaleWidth(15), scaleWidth(15), scaleWidth(15)) ;
				startButton.setTypeface(appStorage.getFonts().regular);
				startButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(18)) ;
				startButton.setPadding(scaleWidth(20), scaleWidth(10), scaleWidth(20), scaleWidth(10)) ;

				welcomeMsgLayout.setPadding(scaleWidth(15), scaleWidth(8), scaleWidth(15), scaleWidth(8)) ;
				welcomeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(16));
				welcomeText.setTypeface(appStorage.getFonts().regular);
			}
		}) ;
	}

	private void launchGamesList(){
		try{
			// Unregisters this screen from accountManager and records GamesListActivity as the
			// games list class in GameSettings. It then starts that class with the "direction"
			// extra "splashtogamelist" and finishes this screen. If an exception occurs, it is
			// logged, and this screen stays open if the failure comes before finish.
			accountManager.removeActivityManager(this.getClass().getSimpleName()) ;
			GameSettings.gamesListClass = GamesListActivity.class ;
			launchIntent = new Intent(this, GameSettings.gamesListClass) ;
			launchIntent.putExtra("direction", "splashtogamelist");

			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(launchIntent);
			overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
			this.finish() ;
		}catch(Exception e){
			logError(e) ;
		}
	}


	/**
	 * When logged out, or when GameSettings.guid is empty, the name is blanked and the first
	 * rack tile is shown. Otherwise getAvatarIndex() must parse as a decimal index inside
	 * avatarDrawables, or the UI runnable throws.
	 */
	private void updateAvatar(){
		// Both branches post to the UI thread, because the text and image views are changed only
		// there.
		if(!accountManager.isConnected()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					userNameText.setText("");
					avatarImage.setImageResource(GameSettings.avatarDrawables[0]);
				}
			});
		}else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (GameSettings.guid == null || GameSettings.guid.equals("")) {
						userNameText.setText("");
						avatarImage.setImageResource(GameSettings.avatarDrawables[0]);
					} else {
						userNameText.setText("Hello " + accountManager.getFirstName() + "!");
						// The avatar id string is parsed as the array index; for example, "3"
						// selects avatarDrawables[3].
						avatarImage.setImageResource(GameSettings.avatarDrawables[Integer.parseInt(accountManager.getAvatarId())]);
					}
				}

			});
		}
	}

	/**
	 * Fills the id text first, then the avatar and greeting. Each posts its own runnable, and they
	 * run in that order.
	 */
	private void refreshScreen(){
		onMatchStarted() ;
		updateAvatar() ;
	}

	@Override
	public void onGameKey(final int keyCode , KeyEvent msg){
		if(keyCode == KeyEvent.KEYCODE_BACK) goBack() ;
	}

	/**
	 * Leaves without opening another screen, unlike the start button.
	 */
	public void goBack(){
		accountManager.removeActivityManager(this.getClass().getSimpleName());
    	finish();
	}

	public void onMatchStarted(){
		runOnUiThread(new Runnable(){
			public void run(){
				if(GameSettings.guid == null || GameSettings.guid.equals("")) idText.setText("") ;
				else{
					// Left-pad the id with zeros to 12 digits and show it as XXXX-XXXX-XXXX
					String text = "" ;
					// Example: for the guid "12345", length is 7, giving "000000012345" and then
					// "0000-0001-2345". A guid longer than 12 characters makes length negative, so
					// no zeros are added and the last group takes all the remaining characters.
					int length = 12 - GameSettings.guid.length();
					for(int i = 0 ; i < length ; i++) text += "0";
					text += GameSettings.guid;
					text = text.substring(0, 4) + "-" + text.substring(4, 8) + "-" + text.substring(8);
					idText.setText(text);
				}
			}
		}) ;
	}

	@Override
	public void init(){
		if(isFirstInit) {
			applyViewStyles() ;
			refreshScreen() ;
			isFirstInit = false ;
		}
	}

	@Override
	public void onClick(View v){
		 // The superclass handler runs before this screen's own dispatch.
		 super.onClick(v) ;
		 switch(v.getId()){
		 	// The analytics event is logged after launchGamesList returns, even if that call
		 	// failed and only logged its error.
		 	case R.id.btn_StartPlaying : launchGamesList();logFirebaseEvent(AnalyticsSection.WELCOME_SECTION.name(), AnalyticsEvent.START_PLAYING.name());break ;
		 }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState) ;
		setContentView(R.layout.activity_welcome_new) ;
		headerLayout = (RelativeLayout) findViewById(R.id.rl_Header) ;
		dranenixLayout = (LinearLayout) findViewById(R.id.ll_Dranenix) ;
		dranenixImage = (ImageView) findViewById(R.id.iv_Dranenix) ;
		avatarSectionLayout = (LinearLayout) findViewById(R.id.ll_avatarSection) ;
		avatarImage = (ImageView) findViewById(R.id.iv_selectAvatar) ;
		userNameText = (TextView) findViewById(R.id.tv_globalUserName) ;
		idLabel = (TextView) findViewById(R.id.label_globalId) ;
		idText = (TextView) findViewById(R.id.tv_globalId) ;
		welcomeMsgLayout = (LinearLayout) findViewById(R.id.ll_WelcomeMsg) ;
		welcomeText = (TextView) findViewById(R.id.tv_WelcomeMsg) ;
		startPlayingLayout = (LinearLayout) findViewById(R.id.ll_StartPlaying) ;
		startButton = (Button) findViewById(R.id.btn_StartPlaying) ;
		// Only the start button gets a click listener; the other views are for display only.
		startButton.setOnClickListener(this) ;
	}
}
