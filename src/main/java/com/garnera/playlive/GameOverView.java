/*
 * Builds the end-of-match panel for a live game from the stored live game state. createView
 * inflates the layout, picks a result message from the game-over reason and winner, sets names and
 * avatars, and may start a rematch countdown. Clicks come back to onClick, which toggles a
 * per-player score breakdown for the scoring button and forwards other button ids to a
 * ButtonClickListener set by the owner. The breakdown views are built once, cached, and added to
 * or removed from the score container on each toggle. createView must run before any click, since
 * it fills the view fields and the two score strings that the breakdown parses.
 */
package com.garnera.playlive;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.GameSettings;
import app.model.Board;
import app.ui.ReviewPrompt;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Game-over panel of a live match: result message, score details and rematch controls.
 */
public class GameOverView implements View.OnClickListener {
    /**
     * Host activity, which supplies the inflater, string resources, stored live game, fonts,
     * scaling helpers, sound and session data used throughout.
     */
    private MainActivity activity;

    /**
     * Both scores are read as strings from the live game in createView and parsed as ints when the
     * breakdown is built. They stay null until then, so an earlier breakdown request fails inside
     * its catch.
     */
    private String playerScore = null;
    private String opponentScore = null;

    public RelativeLayout topContainer = null;
    public RelativeLayout imgHolder1 = null;
    public RelativeLayout imgHolder2 = null;
    public RelativeLayout player1Container = null;
    public RelativeLayout player2Container = null;

    public LinearLayout scoreContainer = null;
    public LinearLayout buttonContainer = null;
    public LinearLayout rematchContainer = null;

    public TextView gameOverText = null;
    public TextView winMsgText = null;

    public TextView player1Text = null;
    public TextView player2Text = null;

    private Button scoringButton = null;
    private Button rematchButton = null;
    private Button feedbackButton = null;
    private Button closeButton = null;

    public ImageView player1Image = null;
    public ImageView player2Image = null;

    View rootView = null;

    /**
     * Compact mode picks smaller text, image holders and buttons, and a different padding scheme,
     * in applyResponsiveLayout and styleScoreViews.
     */
    private boolean compact;

    /**
     * Length of the rematch countdown in seconds. Zero or less means no timer starts and the
     * rematch button keeps its inflated state.
     */
    private int rematchSeconds;
    /**
     * True shows an Accept countdown on a freshly built rematch button. False shows a Cancel
     * countdown whose click sends a cancel-match command instead of reaching the listener.
     */
    private boolean isRematchRequest;

    /**
     * Callback for every button except scoring. It receives the clicked view id, so the owner
     * tells rematch, feedback and close apart by their R.id values.
     */
    public interface ButtonClickListener {
        void onButtonClick(int id);
    }

    private ButtonClickListener listener = null;

    /**
     * Breakdown views, built together on the first scoring click and reused afterwards. The hide
     * branch of onClick detaches them so they can be added again.
     */
    View playerScoreView = null;
    View opponentScoreView = null;

    CountDownTimer countDownTimer = null;

    /**
     * Only stores the settings; no view exists until createView runs.
     */
    public GameOverView(MainActivity _activity, boolean _compact, int _rematchSeconds, boolean _isRematchRequest) {
        activity = _activity;
        compact = _compact;
        rematchSeconds = _rematchSeconds;
        isRematchRequest = _isRematchRequest;
    }

    /**
     * Fills the score container with one breakdown per player, winner first. The two views are
     * inflated and filled only on the first call; later calls skip that block and just re-add
     * them. This works because onClick empties the container before the label flips back to
     * scoring.
     */
    private void showScoreDetails() {
        try {
            if (playerScoreView == null && opponentScoreView == null) {
                playerScoreView = activity.getLayoutInflater().inflate(R.layout.score_details_layout, scoreContainer, false);
                opponentScoreView = activity.getLayoutInflater().inflate(R.layout.score_details_layout, scoreContainer, false);

                //calculate tile score deduction
                GameState gs = activity.appStorage.getLiveGame();
                // Each rack string becomes an array of letters, which are summed below through the
                // letter set's per-letter scores.
                char[] my = gs.players.get(gs.myPlayerId).getRack().toCharArray();
                char[] other = gs.players.get(gs.opponentPid).getRack().toCharArray();

                int otherPlayerTileScore = 0, playerTileScore = 0;

                //sum the values of the tiles left on each rack
                if (my != null && other != null) {
                    Board boardConfig = activity.appStorage.getLetterSet();

                    // One pass per rack: pass 0 sums the player's letters and pass 1 the
                    // opponent's. An empty rack sums to 0.
                    for (int j = 0; j < 2; j++) {
                        char[] ch = null;
                        if (j == 0) {
                            ch = my;
                        } else if (j == 1) {
                            ch = other;
                        }

                        int sc = 0;
                        for (int i = 0; i < ch.length; i++) {
                            sc += boardConfig.getLetterScore(ch[i]);
                        }
                        if (j == 0) {
                            playerTileScore = sc;
                        } else if (j == 1) {
                            otherPlayerTileScore = sc;
                        }
                    }
                }

                // Each total adds back the player's own rack value and takes away the opponent's.
                // Example: a stored 250 with 5 points left on the own rack and 3 on the opponent's
                // gives 250 + 5 - 3 = 252. An opponent stored at 248 gives 248 + 3 - 5 = 246.
                int playerTotal = Integer.parseInt(playerScore) + playerTileScore - otherPlayerTileScore;
                int otherPlayerTotal = Integer.parseInt(opponentScore) + otherPlayerTileScore - playerTileScore;

                // Styling runs before the texts are set. The own rack value shows with a minus
                // sign unless it is zero, the opponent's rack value shows without one, and the
                // stored score goes in the last row.
                styleScoreViews(playerScoreView);
                ((TextView) playerScoreView.findViewById(R.id.label_player_score_without_deduction)).setText("You");
                ((TextView) playerScoreView.findViewById(R.id.tv_player_score_without_deduction)).setText(Integer.toString(playerTotal));
                ((TextView) playerScoreView.findViewById(R.id.tv_player_tile_score)).setText(((playerTileScore == 0) ? "" : "-") + playerTileScore);
                ((TextView) playerScoreView.findViewById(R.id.tv_other_player_tile_score)).setText(Integer.toString(otherPlayerTileScore));
                ((TextView) playerScoreView.findViewById(R.id.tv_player_score)).setText(playerScore);

                // Lists the remaining letters joined by dashes, so a rack of A, E and T reads Less
                // Tiles (A-E-T). With an empty rack the label keeps its layout text.
                if (my != null && my.length > 0) {
                    StringBuilder tile = new StringBuilder();
                    for (char t : my) {
                        if (tile.length() == 0) {
                            tile.append(t);
                        } else {
                            tile.append("-").append(t);
                        }
                    }
                    ((TextView) playerScoreView.findViewById(R.id.label_player_tile_score)).setText("Less Tiles (" + tile.toString() + ")");
                }

                // Same layout for the opponent, labelled with the opponent's name and with the two
                // rack values swapped.
                styleScoreViews(opponentScoreView);
                ((TextView) opponentScoreView.findViewById(R.id.label_player_score_without_deduction)).setText(gs.players.get(gs.opponentPid).getName());
                ((TextView) opponentScoreView.findViewById(R.id.tv_player_score_without_deduction)).setText(Integer.toString(otherPlayerTotal));
                ((TextView) opponentScoreView.findViewById(R.id.tv_player_tile_score)).setText(((otherPlayerTileScore == 0) ? "" : "-") + otherPlayerTileScore);
                ((TextView) opponentScoreView.findViewById(R.id.tv_other_player_tile_score)).setText(Integer.toString(playerTileScore));
                ((TextView) opponentScoreView.findViewById(R.id.tv_player_score)).setText(opponentScore);

                if (other != null && other.length > 0) {
                    StringBuilder tile = new StringBuilder();
                    for (char t : other) {
                        if (tile.length() == 0) {
                            tile.append(t);
                        } else {
                            tile.append("-").append(t);
                        }
                    }
                    ((TextView) opponentScoreView.findViewById(R.id.label_player_tile_score)).setText("Less Tiles (" + tile.toString() + ")");
                }
            }

            //winner's details go on top
            GameState gs = activity.appStorage.getLiveGame();
            // A winner equal to the player's id puts the player's view on top. Any other winner
            // value, or a null game state, puts the opponent first. The lower view gets a scaled
            // top padding of 10 to separate the two.
            if (gs != null && gs.winner.equalsIgnoreCase(gs.myPlayerId)) {//I won
                scoreContainer.addView(playerScoreView);
                scoreContainer.addView(opponentScoreView);
                opponentScoreView.setPadding(0, activity.scaleHeight(10), 0, 0);
            } else {//I lost
                scoreContainer.addView(opponentScoreView);
                scoreContainer.addView(playerScoreView);
                playerScoreView.setPadding(0, activity.scaleHeight(10), 0, 0);
            }
        } catch (Exception ex) {
            // A failure such as an unparsable score is logged, and the container keeps whatever
            // was added before it.
            MainActivity.logError(ex);
        }
    }

    /**
     * Builds a cancel-match command from the live command enum, the stored device ids and the live
     * game's secret, and sends it through the shared socket client. It is wired to the rematch
     * button only while the Cancel countdown runs.
     */
    private void sendCancelMatch() {
        try {
            final JSONObject s = new JSONObject();
            s.put("action", LiveSocketClient.LiveCommand.CANCEL_MATCH.getCommand());
            s.put("channel", "wdsr");
            s.put("uuid", GameSettings.uuid);
            s.put("guid", GameSettings.guid);
            s.put("secret", activity.appStorage.getLiveGame().secret);
            s.put("message", "i will be back soon");
            LiveSocketClient.getInstance(activity).send(s);
        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }

    /**
     * Sets text sizes, fonts and dimensions on the UI thread. The Thread object only serves as the
     * Runnable, so no thread is started. When the caller is already on the UI thread,
     * runOnUiThread runs the body at once. The button height set here is then already in place
     * when createView copies it for the rematch replacement.
     */
    private void applyResponsiveLayout() {
        activity.runOnUiThread(new Thread() {
            @Override
            public void run() {
                gameOverText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(compact ? 12 : 20));
                gameOverText.setTypeface(activity.appStorage.getFonts().bold);

                winMsgText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(10));
                winMsgText.setTypeface(compact ? activity.appStorage.getFonts().regular : activity.appStorage.getFonts().bold);

                player1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(10));
                player1Text.setTypeface(activity.appStorage.getFonts().bold);

                player2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(10));
                player2Text.setTypeface(activity.appStorage.getFonts().bold);

                scoringButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
                scoringButton.setTypeface(activity.appStorage.getFonts().bold);

                feedbackButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
                feedbackButton.setTypeface(activity.appStorage.getFonts().bold);

                rematchButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
                rematchButton.setTypeface(activity.appStorage.getFonts().bold);

                closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
                closeButton.setTypeface(activity.appStorage.getFonts().bold);

                // Both avatar holders are squares with one scaled side: 40 in compact mode, 45
                // otherwise.
                int a = activity.scaleWidth(compact ? 40 : 45);
                imgHolder1.getLayoutParams().width = a;
                imgHolder1.getLayoutParams().height = a;

                imgHolder2.getLayoutParams().width = a;
                imgHolder2.getLayoutParams().height = a;

                winMsgText.getLayoutParams().width = activity.scaleWidth(compact ? 120 : 180);

                // All four buttons share one scaled height, 45 in compact mode or 48 otherwise.
                a = activity.scaleWidth(compact ? 45 : 48);
                scoringButton.getLayoutParams().height = a;
                feedbackButton.getLayoutParams().height = a;
                rematchButton.getLayoutParams().height = a;
                closeButton.getLayoutParams().height = a;

                // Non-compact mode pads only the score container. Compact mode pads the top block
                // evenly, drops the score container's top padding, and pads the button row when
                // the layout has one.
                if (!compact) {
                    scoreContainer.setPadding(activity.scaleWidth(10), activity.scaleHeight(16), activity.scaleWidth(10), activity.scaleHeight(16));
                } else {
                    topContainer.setPadding(activity.scaleWidth(10), activity.scaleWidth(10), activity.scaleWidth(10), activity.scaleWidth(10));
                    scoreContainer.setPadding(activity.scaleWidth(10), 0, activity.scaleWidth(10), activity.scaleWidth(10));
                    if (buttonContainer != null) {
                        buttonContainer.setPadding(activity.scaleWidth(4), activity.scaleWidth(4), activity.scaleWidth(4), activity.scaleWidth(4));
                    }
                }
            }
        });
    }

    /**
     * Gives every text in one breakdown view the same scaled size, 12 in compact mode or 13
     * otherwise. Labels and deductions get the regular font, and the final score row and its label
     * get bold. Fonts are applied only when the font set exists.
     */
    private void styleScoreViews(View v) {
        TextView a = (TextView) v.findViewById(R.id.label_player_score_without_deduction);
        TextView b = (TextView) v.findViewById(R.id.tv_player_score_without_deduction);
        TextView c = (TextView) v.findViewById(R.id.tv_player_tile_score);
        TextView d = (TextView) v.findViewById(R.id.tv_other_player_tile_score);
        TextView e = (TextView) v.findViewById(R.id.tv_player_score);

        TextView ta = (TextView) v.findViewById(R.id.label_player_tile_score);
        TextView tb = (TextView) v.findViewById(R.id.label_other_player_tile_score);
        TextView tc = (TextView) v.findViewById(R.id.label_player_score);

        int textSizeSmall = compact ? 12 : 13;
        a.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(textSizeSmall));
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(textSizeSmall));
        c.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(textSizeSmall));
        d.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(textSizeSmall));
        e.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(textSizeSmall));
        ta.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(textSizeSmall));
        tb.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(textSizeSmall));
        tc.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(textSizeSmall));

        if (activity.appStorage.getFonts() != null) {
            a.setTypeface(activity.appStorage.getFonts().regular);
            b.setTypeface(activity.appStorage.getFonts().regular);
            c.setTypeface(activity.appStorage.getFonts().regular);
            d.setTypeface(activity.appStorage.getFonts().regular);
            e.setTypeface(activity.appStorage.getFonts().bold);

            ta.setTypeface(activity.appStorage.getFonts().regular);
            tb.setTypeface(activity.appStorage.getFonts().regular);
            tc.setTypeface(activity.appStorage.getFonts().bold);
        }
    }

    /**
     * Counts down seconds * 1000 ms in one-second ticks. Each tick reads the rematchButton field,
     * so a replacement made in createView before this call is the button that gets updated. When
     * the count ends, the button is hidden.
     */
    private void startRematchTimer(int seconds) {
        try {
            countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
                @Override
                public void onFinish() {
                    if (rematchButton != null) {
                        rematchButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        if (rematchButton != null) {
                            if (isRematchRequest) {
                                // Shows only the seconds part of the remaining time as two digits,
                                // so 7500 ms left reads (07). CountDownTimer delivers the first
                                // tick right after start.
                                rematchButton.setText(activity.getString(R.string.ACCEPT) + "(" + String.format(Locale.getDefault(), "%02d", (int) (millisUntilFinished / 1000 % 60)) + ")");
                            } else {
                                rematchButton.setText("Cancel" + "(" + String.format(Locale.getDefault(), "%02d", (int) (millisUntilFinished / 1000 % 60)) + ")");
                                // In the Cancel case this listener replaces the class's own
                                // onClick. Clicks then send the cancel command and no longer play
                                // the touch sound or reach ButtonClickListener.
                                rematchButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        sendCancelMatch();
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {
                        MainActivity.logError(ex);
                    }
                }
            };
            countDownTimer.start();
        } catch (Exception ex) {
            MainActivity.logError(ex);
        }
    }

    /**
     * Inflates the panel, fills it from the stored live game and returns the root. Any exception
     * is logged, and the root is returned as far as it was built, or null if inflation failed.
     */
    public View createView() {
        try {
            rootView = View.inflate(activity, R.layout.gameover_live, null);
            rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            topContainer = rootView.findViewById(R.id.rlTopContainer);

            imgHolder1 = rootView.findViewById(R.id.rlImgHolder1);
            imgHolder2 = rootView.findViewById(R.id.rlImgHolder2);

            player1Container = rootView.findViewById(R.id.rlPlayer1);
            player2Container = rootView.findViewById(R.id.rlPlayer2);

            scoreContainer = rootView.findViewById(R.id.rlScore);
            buttonContainer = rootView.findViewById(R.id.llButtonContainer);
            rematchContainer = rootView.findViewById(R.id.llRematch);

            player1Image = rootView.findViewById(R.id.ivPlayer1);
            player2Image = rootView.findViewById(R.id.ivPlayer2);

            gameOverText = rootView.findViewById(R.id.tvGameOver);
            winMsgText = rootView.findViewById(R.id.tvWinMsg);

            player1Text = rootView.findViewById(R.id.tvPlayer1);
            player2Text = rootView.findViewById(R.id.tvPlayer2);

            scoringButton = rootView.findViewById(R.id.btnScoring);
            feedbackButton = rootView.findViewById(R.id.btnFeedback);
            rematchButton = rootView.findViewById(R.id.btnRematch);
            closeButton = rootView.findViewById(R.id.btnClose);

            // All four buttons route to onClick, which separates scoring from the rest by view id.
            scoringButton.setOnClickListener(this);
            closeButton.setOnClickListener(this);
            rematchButton.setOnClickListener(this);
            feedbackButton.setOnClickListener(this);

            // mutate() gives each button its own background drawable, so the white SRC filter does
            // not change other views that share the same drawable.
            scoringButton.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC));
            feedbackButton.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC));
            rematchButton.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC));
            closeButton.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC));

            // Keeps the text before the last exclamation mark and uppercases it, so a string like
            // Game Over! shows as GAME OVER. A string without one makes substring throw, which
            // ends the setup in the catch.
            String goverText = activity.getResources().getString(R.string.game_over);
            goverText = goverText.substring(0, goverText.lastIndexOf('!'));
            gameOverText.setText(goverText.toUpperCase());

            scoringButton.setText(activity.getResources().getString(R.string.scoring));
            // Hidden by default. Only the NORMAL and CONTINUOUSPASS reasons make it visible below.
            scoringButton.setVisibility(View.GONE);

            String msg = "";
            GameState gs = activity.appStorage.getLiveGame();
            playerScore = gs.players.get(gs.myPlayerId).getScore();
            opponentScore = gs.players.get(gs.opponentPid).getScore();

            // Reasons are matched case-insensitively against the enum names. A null or unmatched
            // reason, or a RESIGN game the player lost, leaves the message empty.
            if (gs.gameOverReason != null) {
                if (gs.gameOverReason.equalsIgnoreCase(GameState.GameOverReason.NORMAL.name())) {
                    scoringButton.setVisibility(View.VISIBLE);
                    if (gs.winner.equalsIgnoreCase(gs.myPlayerId)) {
                        // The winning margin fills the third placeholder; 320 against 280 gives
                        // 40.
                        int diff = Integer.parseInt(playerScore) - Integer.parseInt(opponentScore);
                        msg = activity.getString(R.string.Game_Over_msg, activity.getResources().getString(R.string.you),
                                gs.players.get(gs.opponentPid).getName(), diff + "");
                    } else {
                        msg = activity.getString(R.string.won_with_a_score_of, gs.players.get(gs.opponentPid).getName(), opponentScore, playerScore);
                    }
                } else if (gs.gameOverReason.equalsIgnoreCase(GameState.GameOverReason.RESIGN.name())) {
                    if (gs.winner.equalsIgnoreCase(gs.myPlayerId)) {
                        msg = activity.getString(R.string.live_game_over_resign);
                    }
                } else if (gs.gameOverReason.equalsIgnoreCase(GameState.GameOverReason.LIVETIMEOUTRESIGN.name())) {
                    if (gs.winner.equalsIgnoreCase(gs.myPlayerId)) {
                        msg = activity.getString(R.string.live_game_over_timeout_me);
                    } else {
                        msg = activity.getString(R.string.live_game_over_timeout_opp);
                    }
                } else if (gs.gameOverReason.equalsIgnoreCase(GameState.GameOverReason.OPPONENT_DISCONNECT.name())) {
                    if (gs.winner.equalsIgnoreCase(gs.myPlayerId)) {
                        msg = activity.getString(R.string.live_game_over_disconnect_me);
                    } else {
                        msg = activity.getString(R.string.live_game_over_disconnect_opp);
                    }
                } else if (gs.gameOverReason.equalsIgnoreCase(GameState.GameOverReason.MAX3PASS.name())) {
                    if (gs.winner.equalsIgnoreCase(gs.myPlayerId)) {
                        msg = activity.getString(R.string.live_game_over_max3pass_me);
                    } else {
                        msg = activity.getString(R.string.live_game_over_max3pass_opp);
                    }
                } else if (gs.gameOverReason.equalsIgnoreCase(GameState.GameOverReason.CONTINUOUSPASS.name())) {
                    scoringButton.setVisibility(View.VISIBLE);
                    if (gs.winner.equalsIgnoreCase(gs.myPlayerId)) {
                        msg = activity.getString(R.string.live_game_over_continuous_pass, activity.getResources().getString(R.string.you), playerScore, opponentScore);
                    } else {
                        // Here the winner's name is looked up by the winner id rather than the
                        // opponent id.
                        msg = activity.getString(R.string.live_game_over_continuous_pass, gs.players.get(gs.winner).getName(), opponentScore, playerScore);
                    }
                }
            }

            player1Text.setText(activity.getResources().getString(R.string.you));
            String other = gs.players.get(gs.opponentPid).getName();
            // Only the first word of the opponent's name goes on the label, so Blue Fox becomes
            // Blue.
            player2Text.setText(other.contains(" ") ? other.substring(0, other.indexOf(" ")) : other);

            // The avatar number indexes avatarDrawables. An out-of-range value throws, and the
            // catch below handles it.
            player1Image.setImageResource(GameSettings.avatarDrawables[gs.players.get(gs.myPlayerId).getAvatarIndex()]);
            player2Image.setImageResource(GameSettings.avatarDrawables[gs.players.get(gs.opponentPid).getAvatarIndex()]);

            winMsgText.setText(msg);

            applyResponsiveLayout();

            // A positive count starts the countdown. In the request case, the inflated button is
            // first swapped for a new themed one with the same size and id. The field then points
            // at the new button, so the timer and onClick treat it as the rematch button.
            if (rematchSeconds > 0) {
                if (isRematchRequest) {
                    int width = rematchButton.getLayoutParams().width;
                    int height = rematchButton.getLayoutParams().height;

                    rematchButton = new Button(new ContextThemeWrapper(activity, R.style.AppTheme_Button));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                    rematchButton.setLayoutParams(params);
                    // Keeping R.id.btnRematch means onClick forwards the same id for the
                    // replacement as for the inflated button.
                    rematchButton.setId(R.id.btnRematch);
                    rematchButton.setOnClickListener(this);
                    rematchButton.setTextColor(Color.parseColor("#FFFFFF"));
                    rematchButton.setTypeface(activity.appStorage.getFonts().bold);

                    if (rematchContainer != null) {
                        // The row is emptied first, so only the new button shows in it.
                        rematchContainer.removeAllViews();
                        rematchContainer.addView(rematchButton);
                    }
                }

                startRematchTimer(rematchSeconds);
            }

            // After a win, a review prompt is shown if the app has run fewer than 12 times and the
            // session is not rated. The prompt is created once on the live board activity and
            // reused; other activity types skip it.
            if (gs.winner.equalsIgnoreCase(gs.myPlayerId) && activity.session.getAppRunCount() < 12 && activity.session.isRated() == false) {
                if (activity instanceof GameBoardLiveActivity) {
                    if (((GameBoardLiveActivity) activity).gameSession == null) {
                        ((GameBoardLiveActivity) activity).gameSession = new ReviewPrompt(activity);
                    }
                    ((GameBoardLiveActivity) activity).gameSession.showReviewPrompt();
                }
            }
        } catch (Exception e) {
            MainActivity.logError(e);
        }
        return rootView;
    }

    /**
     * Replaces any earlier listener; with null, other button clicks only play the sound.
     */
    public void setButtonListener(ButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Every click plays the touch sound first. The scoring button toggles by comparing its
        // current label with the scoring string. A match shows the breakdown and relabels the
        // button to hide. Otherwise the container is emptied and the label restored, which also
        // lets the cached views be re-added next time.
        try {
            activity.session.playSound(GameSettings.soundButtonTouch);

            // Other ids go to the listener only when one is set.
            if (view.getId() != R.id.btnScoring) {
                if (listener != null) {
                    listener.onButtonClick(view.getId());
                }
            } else {
                if (scoringButton.getText().toString().equalsIgnoreCase(activity.getResources().getString(R.string.scoring))) {
                    showScoreDetails();
                    scoringButton.setText(activity.getResources().getString(R.string.hide));
                } else {
                    scoreContainer.removeAllViews();
                    scoringButton.setText(activity.getResources().getString(R.string.scoring));
                }
            }
        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }
}
