/*
 * A dialog offering to share a bingo scored in a named game against an opponent. The constructor
 * builds the window from the bingo_show layout, scales its parts and fills the header and body
 * text. The Facebook, Twitter and cancel icons all route through onClick. Facebook sharing goes
 * through the account manager's Facebook login and its merge callback. Twitter sharing opens a
 * tweet-composing web intent. dismiss closes the dialog and then notifies an optional listener.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.model.ResultListener;
import app.model.ShareLinkBuilder;

public class BingoShareDialog extends Dialog implements android.view.View.OnClickListener, DialogInterface {
	private MainActivity activity = null;
	private BingoShareDialog.OnDismissListener dismissListener = null;
	/**
	 * The default link builder, which shareOnTwitter replaces when a session is logged in.
	 */
	private ShareLinkBuilder shareLink = new ShareLinkBuilder();

	CallbackManager callbackManager;
	String opponent;
	String gameName;

	public BingoShareDialog(MainActivity activity, String header, String opponent, final String gameName, final CallbackManager callbackManager) {
		super(activity);
		this.callbackManager = callbackManager;
		this.opponent = opponent;
		this.gameName = gameName;

		// The format receives gameName first and opponent second.
		String body = activity.getString(R.string.share_bingo_dialog, gameName, opponent);

		this.activity = activity;

		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.bingo_show);
		this.getWindow().setBackgroundDrawableResource(R.drawable.black_rounded_corners);
		this.setCancelable(true);

		RelativeLayout container = (RelativeLayout) this.findViewById(R.id.rlBingoDialogContainer);

		container.getLayoutParams().width = activity.scaleWidth(256);
		container.setPadding(activity.scaleWidth(8), activity.scaleHeight(8), activity.scaleWidth(8), activity.scaleHeight(8));

		TextView headerTxt = (TextView) this.findViewById(R.id.tvBingoDialogHeaderTxt);

		headerTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(15));
		headerTxt.setTypeface(activity.appStorage.getFonts().primaryTypeface);
		headerTxt.setText(header);

		ImageView cancelIcon = (ImageView) this.findViewById(R.id.ivCancelBtn);

		cancelIcon.getLayoutParams().width = activity.scaleWidth(25);
		cancelIcon.getLayoutParams().height = activity.scaleWidth(25);
		cancelIcon.setOnClickListener(this);

		RelativeLayout bodyHead = (RelativeLayout) this.findViewById(R.id.rlBingoBodyTag);

		bodyHead.setPadding(0, activity.scaleHeight(5), 0, activity.scaleHeight(10));

		TextView bodyTxt = (TextView) this.findViewById(R.id.tvBingoBodySubTxt);

		bodyTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
		bodyTxt.setTypeface(activity.appStorage.getFonts().secondaryTypeface);
		bodyTxt.setText(body);

		// The Twitter icon gets its own params of 80 by 32 scaled units with a raw 10 px left
		// margin. The Facebook icon instead resizes the params it already has.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(activity.scaleWidth(80), activity.scaleWidth(32));

		lp.leftMargin = 10;

		ImageView fb = (ImageView) this.findViewById(R.id.ivFbShare);

		fb.getLayoutParams().width = activity.scaleWidth(80);
		fb.getLayoutParams().height = activity.scaleWidth(32);
		fb.setOnClickListener(this);

		ImageView tw = (ImageView) this.findViewById(R.id.ivTwitter);

		tw.setLayoutParams(lp);
		tw.setOnClickListener(this);

	}

	private void shareOnFacebook() {
		// If the merge choice is true, the games list opens and nothing is shared. If it is false,
		// the session shares the bingo with opponent and gameName.
		activity.accountManager.loginWithFacebook(new ResultListener.MergeCallback() {
			@Override
			public void onMergeChoice(boolean merge, ResultListener.MergeType mergeType) {
				if (merge) {
					BingoShareDialog.this.activity.openGamesList();
				} else {
					BingoShareDialog.this.activity.accountManager.getSession().shareBingo(opponent, gameName);
				}
			}
		});
	}

	private void shareOnTwitter() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);

			if (activity.accountManager.getSession().isLoggedIn()) {
				// A logged-in session gets a builder carrying its user id. Otherwise the default
				// builder from the field is used.
				shareLink = new ShareLinkBuilder(false, false, activity.accountManager.getSession().getUserId2(), false);
			}

			// The tweet text is share_bingo, formatted with opponent first and gameName second
			// (the reverse of the body text), then phone_challenge, then a url parameter holding
			// the store link.
			intent.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + activity.getString(R.string.share_bingo, opponent, gameName) + " " + activity.getString(R.string.phone_challenge)
					+ " &url=" + shareLink.buildPlayStoreLink()));
			activity.startActivity(intent);
		} catch (Exception exception) {
			MainActivity.logError(exception);
		}
	}

	public void setOnDismissListener(BingoShareDialog.OnDismissListener listener) {
		this.dismissListener = listener;
	}

	/**
	 * The listener runs after the Dialog dismissal on every dismiss call, including the one from
	 * the cancel icon.
	 */
	@Override
	public void dismiss() {
		super.dismiss();

		if (this.dismissListener != null) {
			this.dismissListener.onDismiss();
		}
	}

	@Override
	public void onClick(View view) {
		activity.session.playSound(GameSettings.soundButtonTouch);

		// The sound plays first. Each share case then logs its analytics event right after
		// starting the share.
		switch (view.getId()) {
		case R.id.ivFbShare:

			shareOnFacebook();

			activity.logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.SHARE_FACEBOOK.name());

			break;

		case R.id.ivTwitter:
			shareOnTwitter();
			activity.logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.SHARE_TWITTER.name());

			break;

		case R.id.ivCancelBtn:
			this.dismiss();

			break;
		}
	}

	public interface OnDismissListener {
		public void onDismiss();
	}


}
