/*
 * Inflates one main-menu row, sizes its padding, icon, texts and divider through the activity's
 * scaling helpers, and attaches a touch handler that plays a sound, tints the row while pressed
 * and reports the row's screen mode when released. The builder keeps the views of the most
 * recently built row in its fields, so each build call overwrites them. The single click listener
 * is shared by every row this builder makes and is read only when a row is released, so
 * setClickListener must have been called before then.
 */
package app.model;

import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.codec2.GameSettings;
import app.codec2.GameSettings.ScreenMode;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

public class MainMenuItemBuilder {
	private MainActivity activity = null;
	private View itemView = null;
	private OnItemClickListener clickListener = null;
	private LinearLayout.LayoutParams iconLayoutParams = null;
	private ImageView icon = null,arrow=null;
	private LinearLayout subContainer = null;
	private TextView heading = null;
	private TextView subHeading = null;
	private View divier = null;
	private int iconSize = 0;

	public interface OnItemClickListener{
		public void onItemClick(ScreenMode mode);
	}

	public MainMenuItemBuilder(MainActivity act) {
		activity = act;
	}
	
	/**
	 * The icon drawable is applied as the background resource, and show decides whether the arrow
	 * appears; when false the arrow is GONE, so it takes no space in the row.
	 */
	public View build(final ScreenMode mode, String headText, String subHeadText,int icn,boolean show) {
		/**
		 * Maini menu item Inflater
		 */
		itemView = activity.getLayoutInflater().inflate(R.layout.main_menu_item, null);
		/**
		 * Main menu item main container
		 */
		final LinearLayout container = (LinearLayout) itemView.findViewById(R.id.llMainContainer);
		container.getLayoutParams().height = activity.scaleHeight(60);
		container.setPadding(activity.scaleWidth(10),activity.scaleHeight(5),activity.scaleWidth(8), activity.scaleHeight(5));
		/**
		 * Main menu item Icon
		 */
		icon = (ImageView) itemView.findViewById(R.id.ivIcon);
		// Both sides of the icon come from scaleWidth, which keeps it square even when width and
		// height scale by different factors.
		iconSize = activity.scaleWidth(32);
		icon.getLayoutParams().width = iconSize;
		icon.getLayoutParams().height = iconSize;
		icon.setBackgroundResource(icn);
		/**
		 * Main menu item SubContainer
		 */
		subContainer = (LinearLayout) itemView.findViewById(R.id.llSubContainer);
		subContainer.setPadding(activity.scaleWidth(16), 0, activity.scaleWidth(8), 0);
		/**
		 * Main menu item heading
		 */
		heading = (TextView) itemView.findViewById(R.id.tvHeading);
		// The scaled size is already in pixels, so COMPLEX_UNIT_PX stops Android from applying
		// density scaling a second time.
		heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(16));
		heading.setTypeface(activity.appStorage.getFonts().headingFont);
		heading.setText(headText);
		/**
		 * Main menu item Sub Heading
		 */	
		subHeading = (TextView) itemView.findViewById(R.id.tvSubHeading1);
		subHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
		subHeading.setTypeface(activity.appStorage.getFonts().subHeadingFont);
		subHeading.setText(subHeadText);
		/**
		 * Divier view
		 */	
		divier = itemView.findViewById(R.id.vView);
		divier.getLayoutParams().height = activity.scaleHeight(1);
		arrow = (ImageView) itemView.findViewById(R.id.iv_arrow);
		if(show){
			arrow.getLayoutParams().width = activity.scaleWidth(12);
			// The height also uses scaleWidth, which keeps the arrow's 12 by 22 proportion.
			arrow.getLayoutParams().height = activity.scaleWidth(22);
			arrow.setVisibility(View.VISIBLE);
		}else{
			arrow.setVisibility(View.GONE);
		}
		container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					activity.session.playSound(GameSettings.soundButtonTouch);
					container.setBackgroundColor(activity.getResources().getColor(R.color.MAINMEU_CONTENT_GRAY_COLOR));
					break;
				case MotionEvent.ACTION_UP:
					container.setBackgroundColor(activity.getResources().getColor(R.color.MAINMEU_CONTENT_COLOR));
					// The listener is read here, at release time, so one set after build still
					// takes effect.
					clickListener.onItemClick(mode);
					break;
				// A cancelled gesture only restores the colour and reports no click.
				case MotionEvent.ACTION_CANCEL:
					container.setBackgroundColor(activity.getResources().getColor(R.color.MAINMEU_CONTENT_COLOR));
					break;
				}
				// Returning true consumes ACTION_DOWN, so this row keeps receiving the later up or
				// cancel events of the same gesture.
				return true;
			}
		});		
		return itemView;
	}

	public void setClickListener(OnItemClickListener listener) {
		this.clickListener = listener;
	}
}
