/*
 * Shows leaderboard rows of user name, points and rank in a RecyclerView. Each holder scales its
 * padding and text and records the layout's default background and text colors when created.
 * Binding compares the record's key with the signed-in Firebase user's id: a match gets a red
 * background, a taller row and larger white text, while other rows are reset to the recorded
 * defaults, with odd positions shaded grey. Because holders are recycled, every bind sets all of
 * these properties again.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnera.dranenix.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.garnera.dranenix.MainActivity;

import app.model.WordRecord;

import java.util.ArrayList;

/***
 * Adapter class for karma point tab
 *
 */
public class KarmaPointsAdapter extends RecyclerView.Adapter<KarmaPointsAdapter.KarmaViewHolder>{

	private MainActivity activity = null;
	private ArrayList<WordRecord> items = null;

	public KarmaPointsAdapter(MainActivity activity, ArrayList<WordRecord> list) {
		this.activity = activity;
		this.items = list;
	}

	@Override
	public void onBindViewHolder(KarmaViewHolder holder, final int position) {
		try {
			// Stored ranks start at zero, so a record with rank 0 is shown as "1".
			WordRecord record = items.get(position);
			holder.userNameText.setText(record.getUserName());
			holder.pointsText.setText(Integer.toString(record.getPoints()));
			holder.rankText.setText(Integer.toString(record.getRank()+1));

			// Handle the row color
			FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
			// With no signed-in user this stays null, equalsIgnoreCase returns false for null, and
			// no row is highlighted.
			String currentUserGUID = null;
			if(fUser != null ){
				currentUserGUID = fUser.getUid();
			}
			if(record.getKey().equalsIgnoreCase(currentUserGUID)){
				holder.itemContainer.setBackgroundColor(Color.parseColor("#AC3B42"));
				// The highlighted row is 32 scaled units high with size 15 text, against 30 and 13
				// for the other rows.
				holder.itemContainer.getLayoutParams().height = activity.scaleHeight(32);

				// Alter the font of elements
				holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(15));
				holder.rankText.setTextColor(Color.parseColor("#FFFFFF"));

				holder.userNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(15));
				holder.userNameText.setTextColor(Color.parseColor("#FFFFFF"));

				holder.pointsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(15));
				holder.pointsText.setTextColor(Color.parseColor("#FFFFFF"));
			}
			else {
				// Restores the background because this holder may last have shown the highlighted
				// row; newDrawable gives each row its own copy instead of a shared drawable.
				holder.itemContainer.setBackground(holder.defaultBackground != null ? holder.defaultBackground.newDrawable() : null);
				holder.itemContainer.getLayoutParams().height = activity.scaleHeight(30);
				holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
				holder.rankText.setTextColor(holder.defaultRankColors);
				holder.userNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
				holder.userNameText.setTextColor(holder.defaultNameColors);
				holder.pointsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
				holder.pointsText.setTextColor(holder.defaultPointsColors);
				// Positions 1, 3, 5 and so on are shaded grey, while 0, 2, 4 keep the default
				// background set just above.
				if(position % 2 != 0 ){
					holder.itemContainer.setBackgroundColor(activity.getResources().getColor(
							R.color.browser_actions_bg_grey));
				}
			}
		}
		catch (Exception e){
			// Any error while binding is only printed, and the row keeps whatever it showed
			// before.
			e.printStackTrace();
		}
	}

	@Override
	public KarmaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The row is inflated against the parent for layout params but not attached, since
		// RecyclerView attaches it itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(com.garnera.dranenix.R.layout.karma_points_user_element, parent, false);
		return (new KarmaViewHolder(view));
	}

	@Override
	public int getItemCount() {
		// The list passed to the constructor must not be null.
		return items.size();
	}

	/**
	 * An inner class, so it can use the adapter's activity for scaling and fonts.
	 */
	public class KarmaViewHolder extends RecyclerView.ViewHolder {

		private RelativeLayout itemContainer = null;
		private LinearLayout rankLayout = null;
		private LinearLayout nameLayout = null;
		private LinearLayout pointsLayout = null;

		private TextView rankText = null;
		private TextView userNameText = null;
		private TextView pointsText = null;

		/**
		 * Captured once from the inflated layout so that binding can undo the highlight on a
		 * recycled row.
		 */
		private Drawable.ConstantState defaultBackground = null;
		private ColorStateList defaultRankColors = null;
		private ColorStateList defaultNameColors = null;
		private ColorStateList defaultPointsColors = null;

		public KarmaViewHolder(View view) {
			super(view);

			itemContainer = (RelativeLayout) view.findViewById(com.garnera.dranenix.R.id.rl_KarmaPointsItemContainer);
			// The same base height that binding restores for rows that are not highlighted.
			itemContainer.getLayoutParams().height = activity.scaleHeight(30);
			Drawable background = itemContainer.getBackground();
			defaultBackground = background != null ? background.getConstantState() : null;

			rankLayout = (LinearLayout) view.findViewById(com.garnera.dranenix.R.id.llKarmaRank);
			rankLayout.setPadding(activity.scaleWidth(10), 0, activity.scaleWidth(10), 0);

			nameLayout = (LinearLayout) view.findViewById(com.garnera.dranenix.R.id.llUserName);
			nameLayout.setPadding(activity.scaleWidth(10), 0, activity.scaleWidth(10), 0);

			pointsLayout = (LinearLayout) view.findViewById(com.garnera.dranenix.R.id.ll_KarmaPoints);
			pointsLayout.setPadding(activity.scaleWidth(10), 0, activity.scaleWidth(10), 0);

			rankText = (TextView) view.findViewById(com.garnera.dranenix.R.id.tvRank);
			rankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
			rankText.setTypeface(activity.appStorage.getFonts().rowTypeface);

			userNameText = (TextView) view.findViewById(com.garnera.dranenix.R.id.tvUserName);
			userNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
			userNameText.setTypeface(activity.appStorage.getFonts().rowTypeface);

			pointsText = (TextView) view.findViewById(com.garnera.dranenix.R.id.tvKarmaPoint);
			pointsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
			pointsText.setTypeface(activity.appStorage.getFonts().rowTypeface);

			// Read before any bind changes the colors, so they hold the layout's own text colors.
			defaultRankColors = rankText.getTextColors();
			defaultNameColors = userNameText.getTextColors();
			defaultPointsColors = pointsText.getTextColors();


		}
	}
}
