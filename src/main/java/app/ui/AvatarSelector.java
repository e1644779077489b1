/*
 * Shows a grid of avatar tiles and reports the one the user picks. The constructor inflates and
 * styles the layout once. getView calls populate, which on the UI thread adds rows of ImageViews,
 * tags each one "th_" plus its index and highlights the tile matching the account's avatar id. A
 * tap goes through onClick to selectAvatar, which records the index and moves the blue highlight.
 * notifySelected then passes the index to the listener on a new thread. Each getView call adds
 * another set of rows to the same body layout.
 */
package app.ui;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import app.codec2.GameSettings;

public class AvatarSelector implements View.OnClickListener {
	private MainActivity activity = null;
	/**
	 * Index parsed from the tag of the last tapped tile, which notifySelected's thread reads.
	 */
	private int selectedAvatar = 0;
	/**
	 * The tile currently highlighted. populate sets it for the account's avatar and selectAvatar
	 * moves it.
	 */
	private View selectedView = null;
	private LinearLayout bodyLayout = null;
	private OnAvatarSelectedListener listener = null;
	private int cellSize;
	View view = null;

	public AvatarSelector(MainActivity activity) {
		this.activity = activity;
		this.view = View.inflate(activity, R.layout.avatarselection, null);
		// Tile size is the board width minus four 8-unit gaps, divided by 7 tiles per row. For
		// example, with 480 px and scaleWidth(8) returning 8, that is (480-32)/7 = 64 px.
		this.cellSize = (GameSettings.boardWidthPixels - (activity.scaleWidth(8) * 4)) / 7;

		((RelativeLayout) this.view.findViewById(R.id.rlAvatarContainer)).setPadding(activity.scaleWidth(5), activity.scaleWidth(120), activity.scaleWidth(5), 0);

		TextView header = (TextView) this.view.findViewById(R.id.tvAvatarHeaderTxt);

		header.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(15));
		header.setTypeface(activity.appStorage.getFonts().primaryTypeface);

		ImageView cancel = (ImageView) this.view.findViewById(R.id.ivCancelBtn);

		cancel.getLayoutParams().width = activity.scaleWidth(25);
		cancel.getLayoutParams().height = activity.scaleWidth(25);
		cancel.setOnClickListener(this);

		TextView subHeader = (TextView) this.view.findViewById(R.id.tvAvatarBodySubTxt);

		subHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
		subHeader.setTypeface(activity.appStorage.getFonts().secondaryTypeface);

		RelativeLayout sectionhead = (RelativeLayout) this.view.findViewById(R.id.rlAvatarHeader);

		sectionhead.setPadding(0, activity.scaleHeight(8), 0, 0);

		RelativeLayout body = (RelativeLayout) this.view.findViewById(R.id.rlAvatarSelectionBody);

		body.setPadding(0, activity.scaleHeight(12), 0, activity.scaleHeight(15));
		((ScrollView) this.view.findViewById(R.id.svAvatar)).setVerticalFadingEdgeEnabled(false);
		this.bodyLayout = (LinearLayout) this.view.findViewById(R.id.llAvatarSelectionBody);
		// These 3 px paddings are raw pixels, not scaled.
		this.bodyLayout.setPadding(0, 3, 0, 3);
	}

	/**
	 * The listener runs on a new background thread, so any view work inside it has to be posted
	 * back to the UI thread.
	 */
	private void notifySelected() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (AvatarSelector.this.listener != null) {
					AvatarSelector.this.listener.onAvatarSelected(AvatarSelector.this.selectedAvatar);
				}
			}
		}).start();
	}

	/**
	 * Only tags of the form "th_<n>" are accepted, so "th_12" gives 12. Anything else returns
	 * false and changes nothing. selectedAvatar is assigned before the checks below, so a tap that
	 * is then rejected still leaves it set to that tile's index.
	 */
	private boolean selectAvatar(View view) {
		boolean selected = false;
		String uid = (String) view.getTag();

		if ((uid != null) && (uid.length() > 0)) {
			String[] parts = uid.split("_");

			if ((parts.length == 2) && parts[0].equalsIgnoreCase("th")) {
				this.selectedAvatar = Integer.parseInt(parts[1]);

				if (this.selectedView != null) {
					// A tap on the account's current avatar returns false, so the highlight stays
					// where it was and no listener call happens.
					if (Integer.parseInt(this.activity.accountManager.getAvatarId()) == this.selectedAvatar) {
						return false;
					}

					this.selectedView.setBackgroundColor(Color.TRANSPARENT);
				}

				this.selectedView = view;
				view.setBackgroundColor(Color.rgb(100, 149, 237));
				selected = true;
			}
		}

		return selected;
	}

	public void setListener(OnAvatarSelectedListener listener) {
		this.listener = listener;
	}

	public void populate() {
		// The Thread is used only as a Runnable for runOnUiThread and is never started.
		// runOnUiThread runs the code at once when already on the UI thread, and otherwise posts
		// it there.
		activity.runOnUiThread(new Thread() {
			@Override
			public void run() {
				int counter = 1;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AvatarSelector.this.cellSize, AvatarSelector.this.cellSize);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				// 16 rows of 7 give 112 slots. counter runs from 1 to 107, so rows 1 to 15 are
				// full and row 16 holds 2 tiles. Index 0 is never shown, and avatarDrawables
				// needs at least 108 entries.
				for (int x = 0; x < 16; x++) {
					LinearLayout parent = new LinearLayout(AvatarSelector.this.activity);

					parent.setLayoutParams(layoutParams);

					for (int y = 0; y < 7; y++) {
						if (counter < 108) {
							ImageView view = new ImageView(AvatarSelector.this.activity);

							view.setImageResource(GameSettings.avatarDrawables[counter]);

							// The account avatar id is parsed again for each tile, and the tile
							// that matches starts highlighted.
							if (Integer.parseInt(AvatarSelector.this.activity.accountManager.getAvatarId()) == counter) {
								view.setBackgroundColor(Color.rgb(100, 149, 237));
								AvatarSelector.this.selectedView = view;
							}

							view.setAdjustViewBounds(true);
							view.setClickable(true);
							// selectAvatar reads this tag format back to find the tile's index.
							view.setTag("th_" + counter);
							view.setOnClickListener(AvatarSelector.this);
							view.setLayoutParams(params);
							parent.addView(view);
							counter++;
						}
					}

					AvatarSelector.this.bodyLayout.addView(parent);
				}
			}
		});
	}

	/**
	 * Each call populates the grid again. The view is tagged with DialogType.AVATAR.
	 */
	public View getView() {
		populate();
		this.view.setTag(GameSettings.DialogType.AVATAR);

		return this.view;
	}

	@Override
	public void onClick(View view) {
		activity.session.playSound(GameSettings.soundButtonTouch);

		// The touch sound plays on every tap, but only a tap that selectAvatar accepts notifies
		// the listener.
		if (selectAvatar(view)) {
			notifySelected();
		} else {
			view.getId();
		}
	}

	public interface OnAvatarSelectedListener {
		public void onAvatarSelected(int avatarId);
	}
}
