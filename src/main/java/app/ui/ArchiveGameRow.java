/*
 * Builds one row of the game archive list from a Game. bind inflates a fresh layout, sizes each
 * part through the activity's scaleWidth and scaleHeight helpers, fills in the winner, score and
 * avatar fields, and wires a touch handler. The row keeps its child views in fields, so every bind
 * call replaces them with the views of the newly inflated layout. Lifting a finger on the row
 * calls the listener given to setListener with the game and the progress bar that bind placed in
 * the row, so setListener has to run before the row can be touched.
 */
package app.ui;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import app.codec2.GameSettings;
import app.model.Game;

public class ArchiveGameRow {
	private MainActivity activity = null;
	private View view = null;
	/**
	 * Scratch pixel size reused by bind: 32 scaled units for the icon container, then 22 for the
	 * avatar and again for the badge icon, so 22 is what remains afterwards.
	 */
	private int dimension = 0;
	private RelativeLayout iconContainer = null;
	private RelativeLayout progressContainer = null;
	private LinearLayout rowArea = null;
	private LinearLayout badge = null;
	private ImageView avatar = null;
	private TextView userName = null;
	private TextView wonText = null;
	private TextView timeText = null;
	private TextView analysisText = null;
	/**
	 * Receives onGameSelected on each touch release; null until setListener is called.
	 */
	private ArchiveGameRow.OnGameSelectedListener listener = null;
	private ImageView badgeIcon = null;
	private View divider = null;

	private LinearLayout.LayoutParams badgeParams = null;
	private LinearLayout.LayoutParams wonParams = null;
	private LinearLayout.LayoutParams rowParams = null;
	private LinearLayout.LayoutParams iconParams = null;

	public ArchiveGameRow(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Returns a newly inflated view on each call. The given progress bar becomes a child of this
	 * row, so under Android's rule a ProgressBar that already has a parent makes addView throw
	 * IllegalStateException.
	 */
	public View bind(final Game game, final ProgressBar progress) {
		this.view = View.inflate(this.activity, R.layout.archive_game_details_container, null);

		final RelativeLayout rootLayout = (RelativeLayout) this.view.findViewById(R.id.llArchiveGameContainer);

		rootLayout.setMinimumHeight(activity.scaleWidth(45));
		rootLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.MAINMEU_CONTENT_COLOR));

		LinearLayout childContainer = (LinearLayout) this.view.findViewById(R.id.llArchiveGameSubContainer);

		childContainer.setPadding(this.activity.scaleWidth(10), 0, this.activity.scaleWidth(5), 0);

		this.iconContainer = (RelativeLayout) this.view.findViewById(R.id.rlIconContainer);
		this.dimension = activity.scaleWidth(32);
		this.iconParams = new LinearLayout.LayoutParams(this.dimension, this.dimension);

		this.iconContainer.setLayoutParams(this.iconParams);

		this.avatar = (ImageView) this.view.findViewById(R.id.ivAvatar);

		this.dimension = activity.scaleWidth(22);
		this.avatar.getLayoutParams().width = this.dimension;
		this.avatar.getLayoutParams().height = this.dimension;

		this.rowArea = (LinearLayout) this.view.findViewById(R.id.llArchiveGameRowArea);
		// The text area's width is the board width minus 127 scaled units. For example, with
		// boardWidthPixels 480 and scaleWidth(127) returning 190, the area is 290 px wide and
		// wraps its content in height.
		this.rowParams = new LinearLayout.LayoutParams(GameSettings.boardWidthPixels - activity.scaleWidth(127), LinearLayout.LayoutParams.WRAP_CONTENT);

		this.rowParams.setMargins(this.activity.scaleWidth(5), 0, this.activity.scaleWidth(5), 0);
		this.rowArea.setLayoutParams(this.rowParams);
		this.analysisText = (TextView) this.view.findViewById(R.id.analiseTxt);
		this.analysisText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
		this.analysisText.setTypeface(this.activity.appStorage.getFonts().secondaryTypeface);
		this.analysisText.setPadding(this.activity.scaleWidth(18), 0, this.activity.scaleWidth(10), 0);
		this.userName = (TextView) this.view.findViewById(R.id.txtUserName);
		this.userName.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(16));
		this.userName.setTypeface(this.activity.appStorage.getFonts().primaryTypeface);
		this.wonText = (TextView) this.view.findViewById(R.id.txtWon);
		this.wonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
		this.wonText.setTypeface(this.activity.appStorage.getFonts().primaryTypeface);
		this.wonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.wonParams.setMargins(this.activity.scaleWidth(8), 0, this.activity.scaleWidth(5), 0);
		this.wonText.setLayoutParams(this.wonParams);
		this.timeText = (TextView) this.view.findViewById(R.id.txtTime);
		this.timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
		this.timeText.setTypeface(this.activity.appStorage.getFonts().secondaryTypeface);
		this.badge = (LinearLayout) this.view.findViewById(R.id.llArchiveBadge);
		// The badge column is 22 scaled units wide and fills the row's height. It has a 15-unit
		// margin on the left and 1 unit on the right.
		this.badgeParams = new LinearLayout.LayoutParams(this.activity.scaleWidth(22), LinearLayout.LayoutParams.FILL_PARENT);
		this.badgeParams.setMargins(this.activity.scaleWidth(15), 0, this.activity.scaleWidth(1), 0);
		this.badge.setLayoutParams(this.badgeParams);
		this.badgeIcon = (ImageView) this.view.findViewById(R.id.ivBadge);
		this.dimension = activity.scaleWidth(22);
		this.badgeIcon.getLayoutParams().width = this.dimension;
		this.badgeIcon.getLayoutParams().height = this.dimension;
		// The winner drawable is set for every row, and the branches below only show or hide it.
		this.badgeIcon.setBackgroundResource(R.drawable.winner);

		final ImageView arrow = (ImageView) this.view.findViewById(R.id.ivArrow);

		arrow.getLayoutParams().width = activity.scaleWidth(12);
		arrow.getLayoutParams().height = activity.scaleWidth(22);

		// When the next avatar is null, the avatar keeps the image from the layout.
		if (game.getNextAvatar() != null) {
			// The next-avatar string must parse as an integer index into avatarDrawables. A
			// non-numeric value throws NumberFormatException.
			int avatarId = Integer.parseInt(game.getNextAvatar());

			this.avatar.setImageResource(GameSettings.avatarDrawables[avatarId]);
		}

		// Runs before the getNextPlayer call and the reads of game.rack below.
		game.buildRack();

		String nextName = game.getNextPlayer().getName();

		// There are three outcomes. If winnerUid matches my id, ignoring case, the row shows "You"
		// in black, a green "won!" and the badge. For any other winner except the literal string
		// "null", it shows the next player's name and "won" in gray. The string "null" means a
		// tie, which hides the won label.
		if (game.winnerUid.equalsIgnoreCase(game.getMyGuid())) {
			this.userName.setText(activity.getString(R.string.You));
			this.badgeIcon.setVisibility(View.VISIBLE);
			this.wonText.setText(activity.getString(R.string.won) + "!");
			this.userName.setTextColor(Color.parseColor("#000000"));
			this.wonText.setTextColor(Color.rgb(61, 148, 0));
		} else {
			if (!game.winnerUid.equalsIgnoreCase("null") && !game.winnerUid.equalsIgnoreCase(null)) {
				// Names longer than 12 characters are cut. A 15-character name shows its first 12
				// characters followed by "...".
				this.userName.setText(nextName.length() > 12 ? nextName.substring(0, 12) + "..." : nextName);
				this.badgeIcon.setVisibility(View.GONE);
				this.wonText.setText(activity.getString(R.string.won));
				this.userName.setTextColor(Color.parseColor("#808080"));
				this.wonText.setTextColor(Color.parseColor("#808080"));
			} else {
				this.userName.setText(activity.getString(R.string.game_ended_in_a_tie));
				this.badgeIcon.setVisibility(View.GONE);
				this.wonText.setVisibility(View.GONE);
				this.userName.setTextColor(Color.parseColor("#808080"));
			}
		}

		// My score comes first, then rack entries 0 to players-2, one per opponent. With 3 players
		// the text is Scores + myScore + " / " + rack[0] + " / " + rack[1]. Any other player count
		// appends nothing.
		if (game.players.size() == 2) {
			this.timeText.append(activity.getString(R.string.Scores) + game.myScore + " / " + game.rack.get(0));
		} else if (game.players.size() == 3) {
			this.timeText.append(activity.getString(R.string.Scores) + game.myScore + " / " + game.rack.get(0) + " / " + game.rack.get(1));
		} else if (game.players.size() == 4) {
			this.timeText.append(activity.getString(R.string.Scores) + game.myScore + " / " + game.rack.get(0) + " / " + game.rack.get(1) + " / " + game.rack.get(2));
		}

		// Non-casual games get a name strip on the avatar, 10 by 32 units. It is scaled by height
		// on large devices and by width otherwise, and its background is drawn at alpha 150 of
		// 255.
		if (!game.isCasual) {
			RelativeLayout glow = (RelativeLayout) this.view.findViewById(R.id.rlIconName);

			glow.getLayoutParams().height = GameSettings.largeDevice ? activity.scaleHeight(10) : activity.scaleWidth(10);
			glow.getLayoutParams().width = GameSettings.largeDevice ? activity.scaleHeight(32) : activity.scaleWidth(32);
			glow.getBackground().setAlpha(150);

			TextView name = (TextView) this.view.findViewById(R.id.tvAvatar);

			name.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(8));
			// Only the first whitespace-separated word is shown, so "Ann Lee" becomes "Ann".
			name.setText(nextName.split("\\s+")[0]);
		}

		arrow.setBackgroundResource(R.drawable.archive_arrow_normal);
		// The tag is "gl_" plus the game id, for example "gl_42".
		rootLayout.setTag("gl_" + game.gameId);
		// Setting a listener, even an empty one, marks the root view as clickable.
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// Returns true for every event, so this handler consumes the whole gesture and the empty
		// click listener never runs. ACTION_DOWN highlights the row in gray with the hover arrow.
		// ACTION_UP restores the colors and reports the selection. ACTION_CANCEL restores the
		// colors without selecting.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					rootLayout.setBackgroundColor(activity.getResources().getColor(R.color.MAINMEU_CONTENT_GRAY_COLOR));
					arrow.setBackgroundResource(R.drawable.archive_arrow_hover);

					break;

				case MotionEvent.ACTION_UP:
					rootLayout.setBackgroundColor(activity.getResources().getColor(R.color.MAINMEU_CONTENT_COLOR));
					arrow.setBackgroundResource(R.drawable.archive_arrow_normal);

					ArchiveGameRow.this.listener.onGameSelected(game, progress);

					break;

				case MotionEvent.ACTION_CANCEL:
					rootLayout.setBackgroundColor(activity.getResources().getColor(R.color.MAINMEU_CONTENT_COLOR));
					arrow.setBackgroundResource(R.drawable.archive_arrow_normal);

					break;
				}

				return true;
			}
		});

		this.divider = this.view.findViewById(R.id.vView);
		// The divider is one scaled height unit tall.
		this.divider.getLayoutParams().height = this.activity.scaleHeight(1);
		this.progressContainer = (RelativeLayout) this.view.findViewById(R.id.rlProgressBar);
		// Attaches the caller's progress bar, which the listener later receives together with the
		// game.
		this.progressContainer.addView(progress);

		return this.view;
	}

	public void setListener(ArchiveGameRow.OnGameSelectedListener listener) {
		this.listener = listener;
	}

	public interface OnGameSelectedListener {
		public void onGameSelected(Game game, ProgressBar progress);
	}
}
