/*
 * Full-screen zoomable view of one image from a chat or a live game, with the opponent's name in
 * the title. onCreate reads the image index and the live flag from the intent. On the first call
 * only, init sizes the title bar and close button, adds a ZoomImageView to a board-sized
 * container, and loads the chosen image into it. The back key and goToClose both unregister the
 * screen and finish it.
 */
package com.garnera.dranenix;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;


import app.codec2.GameSettings;
import app.model.GameState;
import app.model.ImageLoader;
import app.model.ZoomImageView;

public class ZoomImageActivity extends MainActivity{

	/**
	 * Index into the image list that init picks; it comes from the "pos" extra and defaults to 0.
	 */
	int imagePosition;
	boolean isLive = false ;
	ZoomImageView zoomView = null ;
	private boolean firstInit = true ;

	@Override
	public void onGameKey(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			accountManager.removeActivityManager(ZoomImageActivity.this
					.getClass().getSimpleName());
			this.finish();
		}

	}

 public void setImagePosition(final int emoPosition) {
  this.imagePosition = emoPosition ;
 }

	public void goToClose(View view)
	{
		accountManager.removeActivityManager(this.getClass().getSimpleName());
		finish();
	}

	@Override
	public void init(){
		if(firstInit) {
			setImagePosition(imagePosition) ;

			appStorage.getGameState() ;

			findViewById(R.id.lltext).getLayoutParams().height = scaleHeight(44);
			TextView chattext = (TextView) findViewById(R.id.tvChatHeading) ;
			chattext.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(16));
			chattext.setTypeface(appStorage.getFonts().regular);

			String userName;
			// For a live game, the name comes from the live game's player keyed by opponentPid;
			// otherwise it is player2Name.
			if (isLive) userName = appStorage.getLiveGame().players.get(appStorage.getLiveGame().opponentPid).getName();
			else userName = appStorage.getGameState().player2Name;

			// Names longer than 12 characters are cut to 9 characters plus "...", so
			// "Alexandrinaxy" (13 characters) becomes "Alexandri...". A null name leaves the title
			// as it was.
			if (userName != null) chattext.setText(getString(R.string.chat_with, userName.length() > 12?userName.substring(0, 9) + "...":userName));

			final ImageView imgclose = (ImageView) findViewById(R.id.img_close);
			ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 5, 5, 0);
			imgclose.setLayoutParams(params);
			imgclose.getLayoutParams().width = scaleWidth(25);
			imgclose.getLayoutParams().height = scaleWidth(25);

			final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params2.setMargins(0, 5, 15, 0);
			final LinearLayout ll_ZoomView = (LinearLayout) findViewById(R.id.image);
			// The container is set to the board's pixel size, and the zoom view added below fills
			// it.
			ll_ZoomView.getLayoutParams().width = GameSettings.boardWidthPixels;
			ll_ZoomView.getLayoutParams().height = GameSettings.boardHeightPixels;
			ViewGroup.LayoutParams imageparams= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			zoomView = new ZoomImageView(this);
			zoomView.setLayoutParams(imageparams);
			ll_ZoomView.addView(zoomView);

			List<String> images ;
			// The list follows isLive, and imagePosition must be a valid index into it, or get
			// throws.
			if(isLive) images = com.garnera.playlive.GameState.recentTokens ;
			else images = GameState.chatLines ;

			ImageLoader imgLoader = new ImageLoader(this);
			imgLoader.displayImage(images.get(imagePosition), zoomView, 256, false);
			zoomView.setMaxZoom(30f);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		this.setContentView(com.garnera.dranenix.R.layout.zoom_image);
		updateScreenSize() ;

		Intent intent = getIntent() ;
		this.imagePosition = intent.getIntExtra("pos", 0);
		this.isLive = intent.getBooleanExtra("islive", false) ;

	}

	@Override
	protected void onRestart() {
		// firstInit is cleared before super.onRestart runs, so any later init skips the setup.
		// Otherwise a second ZoomImageView would be added to the container.
		firstInit = false ;
		super.onRestart() ;
	}

	public boolean isLive() {
		return isLive;
	}

	public int getImagePosition() {
		return imagePosition;
	}
}
