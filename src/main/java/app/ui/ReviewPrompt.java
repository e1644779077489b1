/*
 * Asks the user for an app review, either through an inline view built by createView or through an
 * AlertDialog from showReviewPrompt, and manages the ad-free reward that follows. Both "yes" paths
 * go through openStoreRating, which sets the public rewarded flag and starts the review flow.
 * grantReviewReward, called from outside this class, clears that flag, hides the inline view,
 * stores the reward time in the session and shows a confirmation. isAdsDisabled reads that stored
 * time back to decide whether full screen ads stay off.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.model.ReviewPrompter;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

/** Shows the app review prompt and grants the review reward. */
public class ReviewPrompt implements android.view.View.OnClickListener {
    /** Activity hosting the prompt. */
    private MainActivity activity = null;
    /**
     * These view fields stay null until createView runs, which is why hideReview checks
     * reviewLayout first.
     */
    private RelativeLayout reviewLayout = null;
    private RelativeLayout buttonsLayout = null;
    private TextView reviewText = null;
    private Button notReallyButton = null;
    private Button yesButton = null;
    /**
     * Set true when the review flow is requested and reset in grantReviewReward, so a caller can
     * tell a pending reward from one already granted.
     */
    public boolean rewarded = false;
    /**
     * Simple constructor to initialize necessary fields.
     *
     * @param activity Activity hosting the prompt.
     */
    public ReviewPrompt(final MainActivity activity) {
        this.activity = activity;
    }

    // Full screen ads stay disabled for 2 days after the review reward
    public static boolean isAdsDisabled(final MainActivity activity) {

        // Starts false, so an exception while reading the reward time leaves the method returning
        // false.
        boolean enableAds = false;
        try {
            // 172800000 ms is 48 hours, and the result is true while now is before reward time
            // plus 48 hours: one hour after the reward gives 172800000 - 3600000 > 0, so true.
            enableAds = (activity.session.getReviewRewardTime() + 172800000L) - (System.currentTimeMillis()) > 0  ? true : false;
        } catch (Exception e) {
          e.printStackTrace();
        }
     return enableAds;
    }

    private void openStoreRating(){
        try {
            // The flag is set before the review request, so an exception from the request still
            // leaves it true.
            rewarded = true;
            /* mark the reward as pending and launch the review flow */
            ReviewPrompter reviewPrompter = new ReviewPrompter(activity);
            new ReviewPrompter(activity).requestReview();
        }catch (Exception e){
        }
    }

    private void showRewardDialog() {
        try {
            // add the message and text views to the alert box
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle("You Got A Reward!");
            builder.setMessage("Full screen ads are now disabled for 2 days.");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog mReviewBoardDialog = builder.create();
            // The dialog is shown only while the activity is not finishing, so no window is
            // attached to a closing activity.
            if (!activity.isFinishing()) {
                mReviewBoardDialog.show();
            }

        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }
    /**
     * Create the inline review request view.
     *
     * @return View asking the user for a review.
     */
    public View createView() {
        View view = View.inflate(activity, R.layout.review, null);
        reviewLayout = (RelativeLayout) view.findViewById(R.id.rlReview);
        reviewText = (TextView) view.findViewById(R.id.tvAppReview);
        buttonsLayout = (RelativeLayout) view.findViewById(R.id.rlBtn);
        notReallyButton = (Button) view.findViewById(R.id.btn_notreally);
        yesButton = (Button) view.findViewById(R.id.btn_yes);

        // The inline container takes full width and wraps its content height, replacing the params
        // from the layout file.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        reviewLayout.setLayoutParams(params);

        // All sizes here, heights included, are derived from scaleWidth.
        buttonsLayout.getLayoutParams().height = activity.scaleWidth(50);
        buttonsLayout.setPadding(activity.scaleWidth(20),
                activity.scaleWidth(8),
                activity.scaleWidth(20),
                activity.scaleWidth(8));

        reviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(15));
        reviewText.setText(R.string.enjoying_dranenix);

        notReallyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(15));
        yesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(15));

        notReallyButton.getLayoutParams().height = activity.scaleWidth(30);
        notReallyButton.getLayoutParams().width = activity.scaleWidth(100);
        yesButton.getLayoutParams().height = activity.scaleWidth(30);
        yesButton.getLayoutParams().width = activity.scaleWidth(100);

        yesButton.setOnClickListener(this);
        notReallyButton.setOnClickListener(this);

        return view;
    }

    /**
     * Calling this before createView does nothing, since reviewLayout is still null.
     */
    protected void hideReview(){
        if (reviewLayout != null) {
            reviewLayout.setVisibility(View.GONE);
        }
    }
    public void grantReviewReward() {
        try {
            // Cleared first, so the flag is false even if a later step throws and the catch only
            // logs it.
            rewarded = false; // reset the flag
            hideReview();
            // The saved reward time is what isAdsDisabled compares against, which starts the
            // 48-hour window.
            activity.session.saveReviewRewardTime();
            activity.session.updateReviewState();
            showRewardDialog();
            activity.logFirebaseEvent(AnalyticsSection.REVIEW_REQUEST.name(), "Review_Reward_Earned");

        } catch (Exception e) {
            MainActivity.logError(e);
        }

    }

    public void showReviewPrompt(){
         try {

             AlertDialog.Builder builder = new AlertDialog.Builder(activity);
             builder.setTitle(R.string.enjoying_dranenix);
             builder.setMessage(R.string.rate_on_appstore);
             // The rate path goes through openStoreRating like the inline yes button, so both set
             // rewarded before the review flow starts.
             builder.setPositiveButton("Rate Dranenix", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                     openStoreRating();
                     dialog.cancel();
                     activity.logFirebaseEvent(AnalyticsSection.REVIEW_REQUEST.name(), "Board_Review_Yes");
                 }
             });

             builder.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                     dialog.cancel();
                     activity.logFirebaseEvent(AnalyticsSection.REVIEW_REQUEST.name(), "Board_Review_No");
                 }
             });

            AlertDialog alertDialog = builder.create();
            if (!activity.isFinishing()) {
                alertDialog.show();
            }
            // The session records the prompt as shown and the show event is logged even when the
            // activity is finishing and the dialog was skipped.
            activity.session.onReviewPromptShown();
            activity.logFirebaseEvent(AnalyticsSection.REVIEW_REQUEST.name(), "Board_Review_Dialog_Show");
        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_notreally:
                // "Not really" only hides the inline view and logs the event, with no review flow
                // and no reward.
                hideReview();
                activity.logFirebaseEvent(AnalyticsSection.REVIEW_REQUEST.name(), AnalyticsEvent.L1N.name() + AnalyticsEvent.L2N.name());
                break;
            case R.id.btn_yes:
                // The inline view stays visible here and is hidden later by grantReviewReward.
                openStoreRating();
                activity.logFirebaseEvent(AnalyticsSection.REVIEW_REQUEST.name(), AnalyticsEvent.L1P.name() + AnalyticsEvent.L2P.name());
                break;
        }
    }
}
