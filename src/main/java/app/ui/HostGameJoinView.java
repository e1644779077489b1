/*
 * Builds and fills the dialog shown before joining a hosted game or before starting a game against
 * an opponent. The constructor inflates host_game_join_layout once, looks up its views, and sizes
 * text, avatar holders and buttons from the activity's width scaling. Each bind method fills those
 * same views on the UI thread and returns the same rootView, tagged with the dialog type name. Win
 * and completion percentages are derived from GameStats strings, and any exception is logged,
 * which leaves the views after it unfilled. The timed and correspondence flags, fixed at
 * construction, decide how bindNewGameWithOpponent shows the game time.
 */
package app.ui;

import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.GameSettings;
import app.model.GameStats;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Owns one inflated dialog view, and each bind call rewrites its contents, so one instance backs
 * one dialog at a time.
 */
public class HostGameJoinView {
    /**
     * Assigned only by bindNewGameWithOpponent for a timed game that has not started, and null
     * until then; it is stored here so the running timer stays reachable after that method
     * returns.
     */
    public CountDownTimer countDownTimer = null;
    /**
     * bindNewGameWithOpponent checks timed before correspondence, so if both are true the timed
     * branch is taken and correspondence is ignored.
     */
    public boolean timed;
    public boolean correspondence;
    /**
     * Public so other code can reach the avatar images directly; the bind methods set their images
     * from avatarDrawables or from a resource id.
     */
    public ImageView oppAvatar, myAvatar;
    private LinearLayout oppInfoContainer;
    private LinearLayout timeInfoContainer;

    private LinearLayout myInfoContainer;
    private LinearLayout wonDrawContainer;
    private TextView statusText;

    private RelativeLayout oppImageHolder, myImageHolder;

    private TextView oppNameView, oppRatingView, myNameView, myRatingView;
    private TextView oppPlayedView, oppWonView, myPlayedView, myWonView;
    private TextView h2hWonView, h2hLostView, h2hDrawnView;

    private TextView changeRatingView;

    private LinearLayout changeRatingContainer;

    private TextView wonChangeView, lostChangeView, drawnChangeView;
    private TextView headToHeadView, gameTimeView;
    private Button acceptButton, cancelButton;

    private MainActivity activity;
    private View rootView;

    public HostGameJoinView(MainActivity activity, boolean timed,
                            boolean correspondence) {
        this.activity = activity;
        this.timed = timed;
        this.correspondence = correspondence;
        // Inflated with no parent, so the caller is responsible for attaching the returned
        // rootView to a container.
        rootView = View.inflate(activity, R.layout.host_game_join_layout, null);
        myInfoContainer = rootView
                .findViewById(R.id.ll_myInfoContainer);
        oppInfoContainer = rootView.findViewById(R.id.ll_oppoInfoContainer);
        timeInfoContainer = rootView.findViewById(R.id.lltimeInfo);
        wonDrawContainer = rootView.findViewById(R.id.ll_wonDraw);
        // statusText and headToHeadView below both look up tvHeadToHead, so they are the same
        // view, and the styling applied to headToHeadView later applies to the status message too.
        statusText = rootView.findViewById(R.id.tvHeadToHead);
        // scaleWidthFloat already returns pixel sizes, so COMPLEX_UNIT_PX keeps Android from
        // scaling them a second time as sp.
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        statusText.setTypeface(activity.appStorage.getFonts().titleTypeface);
        RelativeLayout rlMainContainer = (RelativeLayout) rootView
                .findViewById(R.id.rlMainContainer);
        oppImageHolder = (RelativeLayout) rootView.findViewById(R.id.rlImgHolderOpp);
        myImageHolder = (RelativeLayout) rootView.findViewById(R.id.rlImgHolderMe);
        oppAvatar = rootView.findViewById(R.id.ivPlayerOpp);
        myAvatar = rootView.findViewById(R.id.ivPlayerMe);

        oppNameView = rootView
                .findViewById(R.id.tvOppName);
        oppRatingView = rootView
                .findViewById(R.id.tvOppRating);

        myNameView = rootView
                .findViewById(R.id.tvMyName);
        myRatingView = rootView
                .findViewById(R.id.tvMyRating);

        oppPlayedView = rootView
                .findViewById(R.id.tvOppPlayed);
        oppWonView = rootView
                .findViewById(R.id.tvOppWon);
        myPlayedView = rootView
                .findViewById(R.id.tvMyPlayed);
        myWonView = rootView
                .findViewById(R.id.tvMyWon);
        h2hWonView = rootView
                .findViewById(R.id.tvH2hWon);
        h2hLostView = rootView
                .findViewById(R.id.tvH2hLost);
        h2hDrawnView = rootView
                .findViewById(R.id.tvH2hDrawn);
        changeRatingContainer = rootView
                .findViewById(R.id.llChangeRatingContainer);
        changeRatingView = rootView
                .findViewById(R.id.tvChangeRating);
        wonChangeView = rootView
                .findViewById(R.id.tvWonChng);
        lostChangeView = rootView
                .findViewById(R.id.tvLostChng);
        drawnChangeView = rootView
                .findViewById(R.id.tvDrawnChng);
        headToHeadView = rootView
                .findViewById(R.id.tvHeadToHead);
        gameTimeView = rootView.findViewById(R.id.tvGameTime);
        TextView lblGameTime = rootView.findViewById(R.id.tvLblGameTime);

        TextView lblOppRating = rootView
                .findViewById(R.id.tvLblOppRating);
        TextView lblOppPlayed = rootView
                .findViewById(R.id.tvLblOppPlayed);
        TextView lblOppWon = rootView
                .findViewById(R.id.tvLblOppWon);
        TextView lblMyRating = rootView
                .findViewById(R.id.tvLblMyRating);

        TextView lblMyPlayed = rootView
                .findViewById(R.id.tvLblMyPlayed);
        TextView lblMyWon = rootView
                .findViewById(R.id.tvLblMyWon);
        TextView lblH2hWon = rootView
                .findViewById(R.id.tvLblH2hWon);
        TextView lblH2hLost = rootView
                .findViewById(R.id.tvLblH2hLost);

        TextView lblH2hDrawn = rootView
                .findViewById(R.id.tvLblH2hDrawn);

        timeInfoContainer = rootView.findViewById(R.id.lltimeInfo);
        acceptButton = rootView.findViewById(R.id.btnAccept);
        cancelButton = rootView.findViewById(R.id.btnCancel);

        // Labels, head-to-head values, rating changes and buttons use base size 14, stats values
        // 12 and player names 10, each scaled by screen width before it is applied.
        lblOppRating
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        lblOppPlayed
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        lblOppWon
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        lblMyRating
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        lblMyPlayed
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        lblMyWon
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        lblH2hWon
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        lblH2hLost
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        lblH2hDrawn
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        oppNameView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(10));
        oppNameView.setTypeface(activity.appStorage.getFonts().titleTypeface);
        oppRatingView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
        oppPlayedView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
        oppWonView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
        myNameView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(10));
        myNameView.setTypeface(activity.appStorage.getFonts().titleTypeface);
        myRatingView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
        myPlayedView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
        myWonView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
        h2hWonView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        h2hLostView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        h2hDrawnView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        changeRatingView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        changeRatingView.setTypeface(activity.appStorage.getFonts().titleTypeface);
        wonChangeView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        lostChangeView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        drawnChangeView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        headToHeadView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        headToHeadView.setTypeface(activity.appStorage.getFonts().titleTypeface);
        lblGameTime
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        lblGameTime.setTypeface(activity.appStorage.getFonts().titleTypeface);
        gameTimeView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        acceptButton
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        acceptButton.setTypeface(activity.appStorage.getFonts().titleTypeface);
        cancelButton
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        cancelButton.setTypeface(activity.appStorage.getFonts().titleTypeface);

        // Avatar holders are made square at 45 scaled units per side, and both buttons get a
        // 48-unit height; the new layout params take effect at the next layout pass.
        int imgSize = activity.scaleWidth(45);
        oppImageHolder.getLayoutParams().width = imgSize;
        oppImageHolder.getLayoutParams().height = imgSize;
        myImageHolder.getLayoutParams().width = imgSize;
        myImageHolder.getLayoutParams().height = imgSize;
        acceptButton.getLayoutParams().height = activity.scaleWidth(48);
        cancelButton.getLayoutParams().height = activity.scaleWidth(48);

    }

    /**
     * Fills the dialog for joining another player's hosted game from the request and the stats
     * objects, then returns rootView at once. The filling is posted to the UI thread, so a caller
     * on another thread can get the view back before it is filled. ratingChange may be null, and
     * the rating-change fields then keep their existing text.
     */
    public View bindJoinHostGame(final GameRequest request,
                                 final GameStats myStats, final GameStats oppStats,
                                 final GameStats h2hStats, final GameStats ratingChange,
                                 final View.OnClickListener onAccept,
                                 final View.OnClickListener onCancel) {

        if (activity != null) {
            // runOnUiThread runs the block at once when already on the UI thread and queues it
            // otherwise.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // A failed integer parse or an out-of-range avatar index stops binding at that
                    // step. Views after it keep their previous contents, and the error is only
                    // logged.
                    try {
                        acceptButton.setOnClickListener(onAccept);
                        cancelButton.setOnClickListener(onCancel);
                        // The avatar values index avatarDrawables directly. The account value is
                        // a string that must parse to an int within that array.
                        oppAvatar
                                .setImageResource(GameSettings.avatarDrawables[request
                                        .getAvatar()]);
                        myAvatar
                                .setImageResource(GameSettings.avatarDrawables[Integer
                                        .parseInt(activity.accountManager.getAvatarId())]);
                        oppNameView.setText(request.getName());
                        myNameView.setText(activity.accountManager.getFirstName());
                        // The letter-count value at index 0 is shown in the rating field with a
                        // trailing comma appended.
                        oppRatingView.setText(oppStats.getLetterCountAt(0) + ",");
                        // The win percentage is rounded to a whole number: 7 won of 20 played
                        // gives 35. It stays 0 when played is 0, which avoids dividing by zero.
                        int oppPlayed = Integer.parseInt(oppStats.getLetterCountAt(2));
                        double oppWon = Integer.parseInt(oppStats.getLetterCountAt(3));
                        int oppWonPct = 0;
                        if (oppPlayed > 0) {
                            oppWonPct = (int) Math.round(((oppWon * 100)
                                    / (double) oppPlayed));
                        }
                        // The completed percentage is (played − unfinished) × 100 / played, shown
                        // with at most one decimal. With 20 played and 3 unfinished it shows "85",
                        // and with 7 played and 1 unfinished 85.714… shows as "85.7"; 0 played
                        // shows "0".
                        double oppUnfinished = Integer.parseInt(oppStats
                                .getLetterCountAt(6));
                        double oppPlayedValue = oppPlayed;
                        DecimalFormat pctFormat = new DecimalFormat("#.#");
                        oppPlayedView
                                .setText(oppPlayed
                                        + " ("
                                        + oppWonPct
                                        + "% W, "
                                        + pctFormat
                                        .format(oppPlayed > 0 ? ((oppPlayedValue - oppUnfinished) * 100d)
                                                / oppPlayedValue : 0) + "% completed)");
                        oppWonView.setText(oppStats.getBestWord());
                        myRatingView.setText(myStats.getLetterCountAt(0) + ",");
                        myWonView.setText(myStats.getBestWord());
                        // Same percentage rules as for the opponent above, applied to the player's
                        // own stats.
                        int myPlayed = Integer.parseInt(myStats.getLetterCountAt(2));
                        double myWon = Integer.parseInt(myStats.getLetterCountAt(3));
                        int myWonPct = 0;
                        if (myPlayed > 0) {
                            myWonPct = (int) Math
                                    .round(((myWon * 100) / (double) myPlayed));
                        }
                        double myUnfinished = Integer.parseInt(myStats
                                .getLetterCountAt(6));
                        double myPlayedValue = myPlayed;
                        pctFormat = new DecimalFormat("#.#");
                        myPlayedView
                                .setText(myPlayed
                                        + " ("
                                        + myWonPct
                                        + "% W, "
                                        + pctFormat
                                        .format(myPlayed > 0 ? ((myPlayedValue - myUnfinished) * 100d)
                                                / myPlayedValue : 0) + "% completed)");
                        // Head-to-head won, lost and drawn counts come from indices 1, 2 and 3.
                        int h2hWon = Integer.parseInt(h2hStats.getCountAt(1));
                        int h2hLost = Integer.parseInt(h2hStats.getCountAt(2));
                        int h2hDraw = Integer.parseInt(h2hStats.getCountAt(3));
                        // The total is a double, so the percentages divide as doubles. With 3 won,
                        // 1 lost and 0 drawn the results are 75% and 25%. With all three at zero
                        // the division yields NaN, which Math.round turns into 0.
                        double h2hTotal = h2hWon + h2hLost + h2hDraw;
                        long h2hWonPct = Math.round((h2hWon * 100) / h2hTotal);
                        long h2hLostPct = Math.round((h2hLost * 100) / h2hTotal);
                        h2hWonView.setText(h2hWon + " (" + h2hWonPct + "%)");
                        h2hLostView.setText(h2hLost + " (" + h2hLostPct + "%)");
                        // A live game shows its duration in seconds as whole minutes, truncated,
                        // so "300" becomes "5 min per player" and "90" becomes "1 min per player".
                        // Other games show the request's speed text unchanged.
                        String gameTime = "";
                        if (request.isLive()) {
                            int secondsPerPlayer = Integer.parseInt(request
                                    .getDuration());
                            gameTime = secondsPerPlayer / 60 + " min per player";
                        } else {
                            gameTime = request.getSpeed();
                        }
                        gameTimeView.setText(gameTime);
                        // With no rating change supplied, the won, lost and drawn change fields
                        // are left untouched.
                        if (ratingChange != null) {
                            wonChangeView.setText(ratingChange.getScoreAt(1));
                            lostChangeView.setText(ratingChange.getScoreAt(2));
                            drawnChangeView.setText(ratingChange.getScoreAt(3));
                        }
                    } catch (Exception err) {
                        MainActivity.logError(err);
                    }
                }
            });
        }
        // Set outside the UI-thread block, so the dialog type tag is already in place when the
        // method returns, even if the filling is still queued.
        rootView.setTag(GameSettings.DialogType.JOIN_HOST_GAME.name());
        return rootView;
    }

    /**
     * Fills the dialog for a new game against an opponent. When gameStarted is true it instead
     * collapses the dialog to a "Your game has started!" notice with a Play Now button. The accept
     * listener is wired in both cases; the cancel listener is wired only in the not-started case,
     * because the started case hides the cancel button.
     */
    public View bindNewGameWithOpponent(final GameStats myStats,
                                        final GameStats oppStats, final GameStats h2hStats,
                                        final GameStats ratingChange,
                                        final View.OnClickListener onAccept,
                                        final View.OnClickListener onCancel, final boolean gameStarted) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        acceptButton.setOnClickListener(onAccept);
                        if (!gameStarted) {
                            if (timed) {
                                // A timed game reads its duration and its accept wait time from
                                // the activity's live game, not from a request; the duration in
                                // seconds is truncated to whole minutes.
                                int secondsPerPlayer = Integer
                                        .parseInt(activity.appStorage.getLiveGame().gameDuration);
                                int minutesPerPlayer = secondsPerPlayer / 60;
                                timeInfoContainer.setVisibility(View.VISIBLE);
                                gameTimeView.setText(minutesPerPlayer
                                        + " min per player");
                                // Counts down the time left to accept the rematch
                                countDownTimer = new CountDownTimer(
                                        activity.appStorage.getLiveGame().waitTime * 1000,
                                        1000) {
                                    public void onTick(long millisUntilFinished) {
                                        if (acceptButton != null) {
                                            int seconds = (int) (millisUntilFinished / 1000 % 60);
                                            acceptButton.setText("Accept Rematch("
                                                    + String.format(Locale.getDefault(),"%02d",
                                                    seconds) + ")");
                                        }
                                    }

                                    public void onFinish() {
                                        if (activity != null) {
                                            activity.hideViewAnimated(activity.contentLayout);
                                        }
                                    }
                                }.start();
                            } else if (correspondence) {
                                acceptButton.setText("Add To Game");
                                gameTimeView.setText("Correspondence");
                            } else {
                                gameTimeView.setText("N/A");
                            }
                            cancelButton.setOnClickListener(onCancel);
                            // Here the opponent's avatar resource is oppStats.getBoardSize() and
                            // the name is oppStats.getEndTime(). bindJoinHostGame reads both from
                            // a request instead.
                            oppAvatar.setImageResource(oppStats.getBoardSize());
                            myAvatar
                                    .setImageResource(GameSettings.avatarDrawables[Integer
                                            .parseInt(activity.accountManager.getAvatarId())]);
                            oppNameView.setText(oppStats.getEndTime());
                            myNameView.setText(activity.accountManager.getFirstName());
                            oppRatingView.setText(oppStats.getLetterCountAt(0) + ",");
                            oppWonView.setText(oppStats.getBestWord());
                            // Uses the same win, completion and head-to-head calculations as
                            // bindJoinHostGame, including the 0 fallback when played is 0 and NaN
                            // rounding to 0 when there is no shared history.
                            int oppPlayed = Integer.parseInt(oppStats.getLetterCountAt(2));
                            double oppWon = Integer.parseInt(oppStats.getLetterCountAt(3));
                            int oppWonPct = 0;
                            if (oppPlayed > 0) {
                                oppWonPct = (int) Math.round(((oppWon * 100) / (double) oppPlayed));
                            }
                            double oppUnfinished = Integer.parseInt(oppStats.getLetterCountAt(6));
                            double oppPlayedValue = oppPlayed;
                            DecimalFormat pctFormat = new DecimalFormat("#.#");
                            oppPlayedView
                                    .setText(oppPlayed + " ("
                                            + oppWonPct
                                            + "% W, "
                                            + pctFormat
                                            .format(oppPlayed > 0 ? ((oppPlayedValue - oppUnfinished) * 100d)
                                                    / oppPlayedValue : 0) + "% completed)");

                            myRatingView.setText(myStats.getLetterCountAt(0) + ",");
                            myWonView.setText(myStats.getBestWord());
                            int myPlayed = Integer.parseInt(myStats.getLetterCountAt(2));
                            double myWon = Integer.parseInt(myStats.getLetterCountAt(3));
                            int myWonPct = 0;
                            if (myPlayed > 0) {
                                myWonPct = (int) Math
                                        .round(((myWon * 100) / (double) myPlayed));
                            }
                            double myUnfinished = Integer.parseInt(myStats.getLetterCountAt(6));
                            double myPlayedValue = myPlayed;
                            pctFormat = new DecimalFormat("#.#");
                            myPlayedView
                                    .setText(myPlayed
                                            + " ("
                                            + myWonPct
                                            + "% W, "
                                            + pctFormat
                                            .format(myPlayed > 0 ? ((myPlayedValue - myUnfinished) * 100d)
                                                    / myPlayedValue : 0) + "% completed)");

                            int h2hWon = Integer.parseInt(h2hStats.getCountAt(1));
                            int h2hLost = Integer.parseInt(h2hStats.getCountAt(2));
                            int h2hDraw = Integer.parseInt(h2hStats.getCountAt(3));
                            double h2hTotal = h2hWon + h2hLost + h2hDraw;
                            long h2hWonPct = Math.round((h2hWon * 100) / h2hTotal);
                            long h2hLostPct = Math.round((h2hLost * 100) / h2hTotal);
                            h2hWonView.setText(h2hWon + " (" + h2hWonPct + "%)");
                            h2hLostView.setText(h2hLost + " (" + h2hLostPct + "%)");
                            if (ratingChange != null) {
                                wonChangeView.setText(ratingChange.getScoreAt(1));
                                lostChangeView.setText(ratingChange.getScoreAt(2));
                                drawnChangeView.setText(ratingChange.getScoreAt(3));
                            }
                        } else {
                            // Hides the rating-change section, both player info sections, the time
                            // row, the won/draw section and the cancel button, leaving the status
                            // text and the relabelled accept button to start play.
                            changeRatingContainer.setVisibility(View.GONE);
                            oppInfoContainer.setVisibility(View.GONE);
                            myInfoContainer.setVisibility(View.GONE);
                            timeInfoContainer.setVisibility(View.GONE);
                            wonDrawContainer.setVisibility(View.GONE);
                            acceptButton.setText("Play Now");
                            statusText.setText(" Your game has started!");

                            cancelButton.setVisibility(View.GONE);
                        }
                    } catch (Exception err) {
                        MainActivity.logError(err);
                    }
                }
            });
        }
        // Tags the view with the dialog type name, as bindJoinHostGame does, so the two dialog
        // kinds can be told apart from the returned view.
        rootView.setTag(GameSettings.DialogType.START_NEW_GAME_WITH_OPPONENT.name());
        return rootView;
    }
}
