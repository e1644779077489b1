/*
 * Shows a tappable tip box over a parent view. The constructor inflates and styles it once. show
 * sizes the container relative to the board and adds it to the parent. A tap removes it and calls
 * the dismiss listener. dismiss uses the parent stored by show, so show must come first.
 */
package app.ui;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import app.codec2.GameSettings;

public class TipPopup {
	private MainActivity activity = null;
	private View tipView = null;
	private RelativeLayout container = null;
	private TextView tipText = null;
	private ViewGroup parent = null;
	private TipPopup.OnDismissListener dismissListener = null;

	public TipPopup(MainActivity activity) {
		this.activity = activity;

		this.tipView = View.inflate(activity, R.layout.scrolltip_item, null);
		this.container = (RelativeLayout) this.tipView.findViewById(R.id.rl_scrolltip);
		this.tipText = (TextView) this.tipView.findViewById(R.id.tv_tip);

		this.tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
		this.tipText.setTypeface(activity.appStorage.getFonts().primaryTypeface);
		this.tipText.setPadding(activity.scaleWidth(10), activity.scaleHeight(15), activity.scaleWidth(10), activity.scaleHeight(15));
	}

	public void dismiss() {
		this.parent.removeView(this.container);
	}

	public void setOnDismissListener(TipPopup.OnDismissListener listener) {
		this.dismissListener = listener;
	}

	public void show(ViewGroup parent) {
		this.parent = parent;
		// The box is 4/6 of the board width and 1/5 of its height, with margins of 1/6 of the
		// width and 4/10 of the height. On a 480x800 board that is 320x160 placed at (80, 320),
		// centered horizontally.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(GameSettings.boardWidthPixels / 6 * 4, GameSettings.boardHeightPixels / 5);

		layoutParams.setMargins(GameSettings.boardWidthPixels / 6, GameSettings.boardHeightPixels / 10 * 4, 0, 0);
		this.container.setLayoutParams(layoutParams);

		// Calling show again without dismiss adds a container that already has a parent, which
		// Android rejects with IllegalStateException.
		parent.addView(this.container);

		this.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a tap notifies the listener; calling dismiss directly removes the box
				// without notifying it.
				dismiss();

				if (TipPopup.this.dismissListener != null) {
					TipPopup.this.dismissListener.onDismiss();
				}
			}
		});
	}

	public interface OnDismissListener {
		public void onDismiss();
	}
}
