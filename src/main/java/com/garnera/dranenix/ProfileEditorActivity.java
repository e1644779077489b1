/*
 * Shows and edits the player's name and avatar. On the first start only, init fills the fields
 * from accountManager. A tap on the avatar opens a selector panel in contentLayout, and the save
 * button sends the trimmed name and avatar index to accountManager.updateProfile, whose answer
 * arrives in onJsonReceived. Both login paths are handed loginCallback, which refreshes the
 * fields. A successful save closes the screen, first opening the welcome screen when the activity
 * was started with from_splash.
 */
package com.garnera.dranenix;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.json.JSONObject;

import app.codec2.GameSettings;
import app.model.ResultListener;
import app.ui.AvatarSelector;

/**
 * Sign-in and profile: Facebook login, the player's name and avatar. Saving sends both to the
 * server; opened from the splash it then shows the welcome screen, else it closes.
 */
public class ProfileEditorActivity extends MainActivity {

	/**
	 * Cleared by onRestart, so init builds the progress bar and loads the profile only on the
	 * first start, not on a return to the screen.
	 */
	private boolean firstInit = true;
	private boolean fromSplash = false;
	/** Index into GameSettings.avatarDrawables. */
	private int selectedAvatar = 1;
	private ImageView avatarImage = null;
	private EditText nameEdit = null;
	private RelativeLayout progressHolder = null;
	private ProgressBar saveProgress = null;

	/** A finished login (either provider) brings the account's name and avatar. */
	private final ResultListener.MergeCallback loginCallback = new ResultListener.MergeCallback() {
		@Override
		public void onMergeChoice(boolean cancel, ResultListener.MergeType mergeWith) {
			// cancel and mergeWith are ignored: any merge choice reloads the name and avatar from
			// accountManager.
			showProfile();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_editor);
		fromSplash = getIntent().getBooleanExtra("from_splash", false);
		avatarImage = (ImageView) findViewById(R.id.ivProfileAvatar);
		nameEdit = (EditText) findViewById(R.id.etProfileName);
		progressHolder = (RelativeLayout) findViewById(R.id.rlProfileProgress);
		contentLayout = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
		avatarImage.setOnClickListener(this);
		((Button) findViewById(R.id.btnProfileSave)).setOnClickListener(this);
		((Button) findViewById(R.id.btnProfileFacebook)).setOnClickListener(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		firstInit = false;
	}

	@Override
	public void init() {
		if (firstInit) {
			// The progress bar is created once and kept in its holder; each save hands the same
			// bar to updateProfile.
			saveProgress = createProgressBar();
			progressHolder.addView(saveProgress);
			showProfile();
		}
	}

	private void showProfile() {
		runOnUiThread(new Runnable() {
			public void run() {
				nameEdit.setText(accountManager.getFirstName());
				// The avatar id must parse as an int that indexes avatarDrawables; for example "3"
				// shows avatarDrawables[3], while a non-numeric id throws here.
				selectedAvatar = Integer.parseInt(accountManager.getAvatarId());
				avatarImage.setImageResource(GameSettings.avatarDrawables[selectedAvatar]);
			}
		});
	}

	@Override
	public void onClick(View view) {
		session.playSound(GameSettings.soundButtonTouch);
		switch (view.getId()) {
			case R.id.ivProfileAvatar:
				// A fresh selector each time: getView adds its grid again on every call.
				AvatarSelector selector = new AvatarSelector(this);
				selector.setListener(new AvatarSelector.OnAvatarSelectedListener() {
					public void onAvatarSelected(final int avatarId) {
						runOnUiThread(new Runnable() {
							public void run() {
								selectedAvatar = avatarId;
								avatarImage.setImageResource(GameSettings.avatarDrawables[avatarId]);
							}
						});
						hideViewAnimated(contentLayout);
					}
				});
				showViewAnimated(contentLayout, selector.getView(), true);
				break;
			case R.id.btnProfileFacebook:
				accountManager.loginWithFacebook(loginCallback);
				break;
			case R.id.btnProfileSave:
				hideKeyboard(nameEdit);
				// Sent as a two-element array: the trimmed name first, then the avatar index as a
				// string.
				accountManager.updateProfile(new String[] { nameEdit.getText().toString().trim(), String.valueOf(selectedAvatar) },
						saveProgress);
				break;
		}
	}

	/**
	 * The server's answer to the profile update.
	 */
	@Override
	public void onJsonReceived(JSONObject json) {
		// Only a reply whose "check" field equals "success", case ignored, counts as saved. A null
		// reply or any other value shows the network error and keeps the screen open.
		if (json != null && json.optString("check").equalsIgnoreCase("success")) {
			accountManager.removeActivityManager(getClass().getSimpleName());
			if (fromSplash) {
				launchIntent = new Intent(this, WelcomeActivityNew.class);
				startActivity(launchIntent);
				overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
			}
			finish();
		} else {
			showErrorDialog(R.string.d_oops, getString(R.string.network_err_msg));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 30015: // Google sign-in
				accountManager.handleGoogleSignIn(data, loginCallback);
				break;
			case 64206: // Facebook login
				accountManager.getCallbackManager().onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onGameKey(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open avatar panel; only with the panel hidden does it leave the
			// screen.
			if (contentLayout.getVisibility() == View.VISIBLE) {
				hideViewAnimated(contentLayout);
			} else {
				accountManager.removeActivityManager(getClass().getSimpleName());
				finish();
			}
		}
	}

	@Override
	public void cleanupBeforeExit() {
		avatarImage = null;
		nameEdit = null;
		progressHolder = null;
		saveProgress = null;
	}
}
