/*
 * Drives the panel where a player hosts a game table or stops hosting one. A single shared
 * instance from getInstance inflates its layout once, binds and styles the views, then checks
 * whether the player already hosts a table. It checks the locally stored tables first and
 * otherwise asks the server over HTTP, then shows either the host form or the stop panel. The
 * form's radio groups, rating range bar and note field keep dictCode, gameMode, speedCode, the
 * rating indexes and the note in fields. Hosting first searches the open tables for a matching
 * request to join and posts a new hosted game only when none matches; network work runs on
 * background threads, and most view updates are posted back through runOnUiThread.
 */
package app.model;

import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.Base64Codec;
import app.codec2.GameSettings;
import app.ui.GameRequest;

import com.garnera.playlive.LiveSocketClient;
import com.garnera.dranenix.GamesListActivity;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import java.util.Vector;

import me.bendik.simplerangeview.SimpleRangeView;

import org.json.JSONObject;

import app.net.HttpClient;

/**
 * Listens to its own two buttons, its three radio groups and the note field's editor actions;
 * bindViews registers this object for all of them.
 */
public class HostGameWindow  implements
        View.OnClickListener,
        RadioGroup.OnCheckedChangeListener,
        TextView.OnEditorActionListener {

    /**
     * Created lazily by getInstance and cleared by reset, so the next getInstance after a reset
     * builds a fresh window with no views.
     */
    public static HostGameWindow instance = null;

    /**
     * Overwritten on every getInstance call; resources, scaling, storage, session, dialogs and the
     * progress timer all go through it, so nothing here works before getInstance has set it.
     */
    static MainActivity activity;

    private LinearLayout headerLayout = null;
    private LinearLayout hostGameLayout = null;
    private LinearLayout stopHostGameLayout = null;
    private LinearLayout ratingMainLayout = null;
    private LinearLayout dictLayout = null;
    private LinearLayout speedLayout = null;
    private LinearLayout liveSpeedLimitLayout = null;
    private LinearLayout selectRatingLayout = null;
    private LinearLayout addNoteLayout = null;

    private TextView headerText = null;
    private TextView hostGameText = null;
    private TextView stopHostGameText = null;
    private TextView ratingValueText = null;
    private TextView noteTitleText = null;
    private TextView dictText = null;
    private TextView speedText = null;
    private TextView minPerPlayerText = null;

    private Button hostGameButton = null;
    private Button stopHostGameButton = null;

    private RadioButton usDictButton = null;
    private RadioButton ukDictButton = null;
    private RadioButton liveSpeedButton = null;
    private RadioButton slowSpeedButton = null;
    private RadioButton correspondenceButton = null;
    private RadioButton mediumSpeedButton = null;
    private RadioButton fastSpeedButton = null;
    private RadioButton speed5Button = null;
    private RadioButton speed10Button = null;
    private RadioButton speed15Button = null;

    private AlertDialog.Builder dialogBuilder = null;
    private Vector<String> strings = null;
    private AlertDialog dialog = null;

    private RadioGroup dictGroup = null;
    private RadioGroup speedGroup = null;
    private RadioGroup liveSpeedGroup = null;

    private View rootView = null;
    /**
     * Dictionary code for hosting and matching; findMatchingGame maps "twl" to the US variant and
     * "sow" to UK.
     */
    private String dictCode = "twl";
    /**
     * "l" means live; any other value is handled as correspondence by postHostGame,
     * onCheckedChanged and showHostState.
     */
    private String gameMode = "c";
    /**
     * In correspondence mode one of "s", "m", "f"; in live mode "300", "600" or "900", which the
     * speed buttons label 5, 10 and 15 next to the minutes-per-player text.
     */
    private String speedCode = "m";

    private RelativeLayout progressSection = null;
    private ProgressBar progressBar = null;
    private SimpleRangeView ratingSeekbar = null;
    /**
     * Rating values looked up from ratingSteps by the two indexes in updateRatingRange;
     * postHostGame sends these values, not the indexes.
     */
    private int fromRating = 0;
    private int toRating = 0;

    /**
     * Positions on the range bar and indexes into ratingSteps; the defaults 0 and 6 cover the
     * whole table, 0 to 5000, and hostFromInput passes these indexes to the session.
     */
    private int minRatingIndex = 0;
    private int maxRatingIndex = 6;
    /**
     * Seven steps, so valid indexes are 0 to 6 and the range bar's positions must stay in that
     * range.
     */
    private int[] ratingSteps = { 0, 500, 1000, 1500, 2000, 2500, 5000 };

    private EditText noteEdit = null;
    /**
     * An empty note is passed to session.hostGame as "X", and a restored "X" is shown as an empty
     * field again.
     */
    private String note = "";
    private ScrollView scrollView = null;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private HostGameWindow(){}

    /**
     * Pushes both indexes to the range bar and recomputes fromRating and toRating on the UI
     * thread. For example, minRatingIndex 1 and maxRatingIndex 4 give 500 and 2000, which are
     * formatted into rating_range_text. An index outside 0..6 throws inside the runnable, where it
     * is logged.
     */
    private void updateRatingRange() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ratingSeekbar.setStart(minRatingIndex);
                    ratingSeekbar.setEnd(maxRatingIndex);

                    fromRating = ratingSteps[minRatingIndex];
                    toRating = ratingSteps[maxRatingIndex];

                    String ratingText = activity.getResources().getString(
                            R.string.rating_range_text, Integer.toString(fromRating),
                            Integer.toString(toRating));

                    ratingValueText.setText(ratingText);
                } catch (Exception e) {
                    MainActivity.logError(e);
                }
            }
        });
    }

    /**
     * ratingBand is the player's index into ratingSteps and limits how far each end of the range
     * bar may move; searchIndex is the open-table position that findMatchingGame resumes from.
     */
    int playerRating = 0, ratingBand = 0, searchIndex = 0;
    /**
     * Runs on its own thread because loadOwnStats is called there before the stored profile under
     * "fb" is read. The score is mapped to the band i where ratingSteps[i] <= score <
     * ratingSteps[i+1]; for example, 1720 falls in 1500..1999 and gives band 3. A score outside
     * 0..4999 leaves the previous band in place. A non-numeric score throws NumberFormatException,
     * which is logged and skips the redraw.
     */
    private void fetchPlayerRating() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.loadOwnStats();

                    GameStats stats = (GameStats) activity.appStorage.getProfiles().get("fb");
                    if (stats != null) {
                        playerRating = Integer.parseInt(stats.gameScore);
                        if (playerRating < 500 && playerRating >= 0) {
                            ratingBand = 0;
                        } else if (playerRating < 1000 && playerRating >= 500) {
                            ratingBand = 1;
                        } else if (playerRating < 1500 && playerRating >= 1000) {
                            ratingBand = 2;
                        }  else if (playerRating < 2000 && playerRating >= 1500) {
                            ratingBand = 3;
                        }  else if (playerRating < 2500 && playerRating >= 2000) {
                            ratingBand = 4;
                        }  else if (playerRating < 5000 && playerRating >= 2500) {
                            ratingBand = 5;
                        }
                    }
                    // Runs even when no stats are stored, so the bar and label still show the
                    // current indexes.
                    updateRatingRange();
                } catch (Exception e) {
                    MainActivity.logError(e);
                }
            }
        }).start();
    }

    /**
     * Posts all styling to the UI thread and reads every field set by bindViews, so bindViews must
     * run first. Sizes are pixel values from scaleWidth, scaleHeight and scaleWidthFloat paired
     * with COMPLEX_UNIT_PX, so text and padding scale by the same screen factor.
     */
    private void styleViews() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // These three stay hidden; their text is only read by onCheckedChanged as labels
                // for the 5, 10 and 15 buttons in correspondence mode.
                slowSpeedButton.setVisibility(View.GONE);
                mediumSpeedButton.setVisibility(View.GONE);
                fastSpeedButton.setVisibility(View.GONE);


                headerLayout.getLayoutParams().height = activity.scaleWidth(36);
                headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));
                headerText.setTypeface(activity.appStorage.getFonts().typeface);

                hostGameLayout.setPadding(
                        activity.scaleWidth(20),
                        activity.scaleWidth(5),
                        activity.scaleWidth(20),
                        activity.scaleWidth(5));

                hostGameText.setPadding(0, 0, 0, activity.scaleWidth(20));

                dictText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));
                dictText.setTypeface(activity.appStorage.getFonts().typeface);
                dictText.setPadding(0, 0, 0, activity.scaleHeight(5));

                speedLayout.setPadding(activity.scaleWidth(0),
                        activity.scaleWidth(16),
                        activity.scaleWidth(0),
                        activity.scaleWidth(0));

                speedText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));
                speedText.setTypeface(activity.appStorage.getFonts().typeface);
                speedText.setPadding(0, 0, 0, activity.scaleHeight(5));

                selectRatingLayout.setPadding(activity.scaleWidth(0),
                        activity.scaleWidth(16),
                        activity.scaleWidth(0),
                        activity.scaleWidth(0));

                addNoteLayout.setPadding(activity.scaleWidth(0),
                        activity.scaleWidth(16),
                        activity.scaleWidth(0),
                        activity.scaleWidth(0));

                liveSpeedLimitLayout.setPadding(activity.scaleWidth(0),
                        activity.scaleWidth(16),
                        activity.scaleWidth(0),
                        activity.scaleWidth(0));

                usDictButton.setPadding(activity.scaleWidth(6),
                        activity.scaleWidth(6),
                        activity.scaleWidth(6),
                        activity.scaleWidth(6));

                usDictButton.setTypeface(activity.appStorage.getFonts().typeface);
                usDictButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));

                ukDictButton.setPadding(activity.scaleWidth(6),
                        activity.scaleWidth(6),
                        activity.scaleWidth(6),
                        activity.scaleWidth(6));

                ukDictButton.setTypeface(activity.appStorage.getFonts().typeface);
                ukDictButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));

                liveSpeedButton.setPadding(activity.scaleWidth(6),
                        activity.scaleWidth(6),
                        activity.scaleWidth(6),
                        activity.scaleWidth(6));

                liveSpeedButton.setTypeface(activity.appStorage.getFonts().typeface);
                liveSpeedButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));

                correspondenceButton.setPadding(activity.scaleWidth(6),
                        activity.scaleWidth(6),
                        activity.scaleWidth(6),
                        activity.scaleWidth(6));

                correspondenceButton.setTypeface(activity.appStorage.getFonts().typeface);
                correspondenceButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));

                mediumSpeedButton.setPadding(activity.scaleWidth(6),
                        activity.scaleWidth(6),
                        activity.scaleWidth(6),
                        activity.scaleWidth(6));

                mediumSpeedButton.setTypeface(activity.appStorage.getFonts().typeface);
                mediumSpeedButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));

                fastSpeedButton.setPadding(activity.scaleWidth(6),
                        activity.scaleWidth(6),
                        activity.scaleWidth(6),
                        activity.scaleWidth(6));

                fastSpeedButton.setTypeface(activity.appStorage.getFonts().typeface);
                fastSpeedButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));

                slowSpeedButton.setPadding(activity.scaleWidth(6),
                        activity.scaleWidth(6),
                        activity.scaleWidth(6),
                        activity.scaleWidth(6));

                slowSpeedButton.setTypeface(activity.appStorage.getFonts().typeface);
                slowSpeedButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));

                speed5Button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));

                speed10Button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));

                speed15Button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));

                hostGameButton.setPadding(activity.scaleWidth(10),
                        0,
                        activity.scaleWidth(10),
                        0);

                hostGameButton.setTypeface(activity.appStorage.getFonts().typeface);
                hostGameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));

                // New wrap-content params replace whatever the layout gave the button, so that the
                // 14-unit top margin can be set.
                ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                layoutParams.setMargins(0, activity.scaleWidth(14), 0, 0);
                hostGameButton.setLayoutParams(layoutParams);

                stopHostGameLayout.setPadding(activity.scaleWidth(20),
                        activity.scaleWidth(0),
                        activity.scaleWidth(20),
                        activity.scaleWidth(0));

                stopHostGameText.setPadding(0, 0, 0, activity.scaleWidth(32));

                stopHostGameButton.setPadding(activity.scaleWidth(20),
                        0,
                        activity.scaleWidth(20),
                        0);

                stopHostGameButton.setTypeface(activity.appStorage.getFonts().typeface);
                stopHostGameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));

                // The progress bar used by the network methods is created only here on the UI
                // thread and added to this layout's progress section.
                progressBar = activity.createProgressBar();
                progressSection.addView(progressBar);
                ratingValueText.setTypeface(activity.appStorage.getFonts().typeface);
                ratingValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));

                noteTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));

                noteEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        activity.scaleWidthFloat(14));
            }
        });
    }

    /**
     * Replaces the static activity with the caller on every call, even when the instance already
     * exists; an existing instance keeps the views it inflated earlier.
     */
    public static HostGameWindow getInstance(MainActivity a) {
        activity = a;

        if (instance == null) {
            instance = new HostGameWindow();
        }

        return instance;
    }

    /**
     * Only the first of the player's tables is checked: true when the list is non-empty and that
     * table reports isLive, false for an empty list. onClick uses it to choose the socket stop
     * path, and refreshHostStatus uses it to skip the HTTP query.
     */
    private boolean isHostedGame() {
        Vector<GameRequest> gameRequests =
                activity.appStorage.getGameHost().getMyTables();

        return gameRequests.size() > 0  && gameRequests.get(0).isLive();
    }

    /**
     * Looks up every view in the inflated tree and registers this object as the listener for the
     * two buttons, the three radio groups and the note field. All view fields stay null until this
     * has run.
     */
    private void bindViews(View parent) {
        ratingMainLayout = parent.findViewById(R.id.llRatingMain);
        noteEdit = parent.findViewById(R.id.etNote);
        noteEdit.setOnEditorActionListener(this);
        noteTitleText = parent.findViewById(R.id.tvNoteTitle);
        ratingValueText = parent.findViewById(R.id.tvRatingValue);
        headerLayout = parent.findViewById(R.id.ll_Header);
        hostGameLayout = parent.findViewById(R.id.ll_HostGame);
        dictLayout = parent.findViewById(R.id.ll_HostGame_Dict);
        speedLayout = parent.findViewById(R.id.ll_HostGame_Speed);
        liveSpeedLimitLayout = parent.findViewById(R.id.llLiveSpeedLimit);
        stopHostGameLayout = parent.findViewById(R.id.ll_StopHostGame);
        selectRatingLayout = parent.findViewById(R.id.ll_selectRating);
        addNoteLayout = parent.findViewById(R.id.ll_addNote);

        scrollView = parent.findViewById(R.id.svHostGame);
        dictGroup = parent.findViewById(R.id.rg_HostGame_Dict);
        speedGroup = parent.findViewById(R.id.rg_HostGame_Speed);
        liveSpeedGroup = parent.findViewById(R.id.rgSpeedLive);
        headerText = parent.findViewById(R.id.tv_Header);
        hostGameText = parent.findViewById(R.id.tv_HostGame);
        dictText = parent.findViewById(R.id.tv_HostGame_Dict);
        speedText = parent.findViewById(R.id.tv_HostGame_Speed);
        stopHostGameText = parent.findViewById(R.id.tv_StopHostGame);
        hostGameButton = parent.findViewById(R.id.btn_HostGame);
        hostGameButton.setOnClickListener(this);
        stopHostGameButton = parent.findViewById(R.id.btn_StopHostGame);
        stopHostGameButton.setOnClickListener(this);
        usDictButton = parent.findViewById(R.id.us_dict);
        ukDictButton = parent.findViewById(R.id.uk_dict);
        liveSpeedButton = parent.findViewById(R.id.live_speed);
        correspondenceButton = parent.findViewById(R.id.correspondence);
        slowSpeedButton = parent.findViewById(R.id.slow_speed);
        mediumSpeedButton = parent.findViewById(R.id.medium_speed);
        fastSpeedButton = parent.findViewById(R.id.fast_speed);
        speed5Button = parent.findViewById(R.id.rbSpeed5);
        speed10Button = parent.findViewById(R.id.rbSpeed10);
        speed15Button = parent.findViewById(R.id.rbSpeed15);

        dictGroup.setOnCheckedChangeListener(this);
        speedGroup.setOnCheckedChangeListener(this);
        liveSpeedGroup.setOnCheckedChangeListener(this);

        progressSection = parent.findViewById(R.id.rlProgressBarNewGameSection);
        minPerPlayerText = parent.findViewById(R.id.tvMinPerPlayer);

        ratingSeekbar = parent.findViewById(R.id.ratingSeekbar);
        // Clamps drags of either end of the bar around the player's ratingBand, so the chosen
        // range always keeps the player's own band inside it.
        ratingSeekbar.setOnTrackRangeListener(new SimpleRangeView.OnTrackRangeListener() {

            @Override
            public void onStartRangeChanged(SimpleRangeView seekBar, int startPosition) {
                // the lower bound may only move below the player's own rating band
                if (startPosition < ratingBand) {
                    minRatingIndex = startPosition;
                }

                // Runs even when the move was refused, so the bar snaps back to the stored index;
                // with ratingBand 3, a start dragged to 2 is kept, but a start dragged to 3 or 4
                // returns to the old index.
                updateRatingRange();
            }

            @Override
            public void onEndRangeChanged(SimpleRangeView seekBar, int endPosition) {
                // the upper bound may only move above the player's own rating band
                if (endPosition > ratingBand) {
                    maxRatingIndex = endPosition;
                }

                // With ratingBand 3, end positions 4 to 6 are kept, while 3 or lower snaps back to
                // the previous maxRatingIndex.
                updateRatingRange();
            }
        });

        // Keeps the indexes ordered: when min ends above max, min is pulled to one below max, so
        // max 2 with min 4 becomes min 1 and the label is redrawn.
        ratingSeekbar.setOnChangeRangeListener(new SimpleRangeView.OnChangeRangeListener() {
            @Override
            public void onRangeChanged(SimpleRangeView seekBar, int newStart, int newEnd) {
                if (minRatingIndex > maxRatingIndex) {
                    ratingSeekbar.setStart(maxRatingIndex - 1);
                    minRatingIndex = maxRatingIndex - 1;

                    updateRatingRange();
                }
            }
        });
    }

    /**
     * Shared by the host button and the keyboard's Done and Next actions. The trimmed note may
     * hold only letters, digits, periods, question marks and spaces, and an empty note also
     * passes. Any other character sets an error on the field, and nothing is sent. With a valid
     * note but no connected account, only the keyboard is hidden.
     */
    private void hostFromInput() {
        try {
            note = noteEdit.getText().toString().trim();

            if (note.matches("[a-zA-Z0-9.? ]*")) {
                activity.hideKeyboard(noteEdit);

                if (activity.accountManager.isConnected()) {
                    // Passes the rating indexes, not the rating values, together with the current
                    // codes.
                    activity.session.hostGame(dictCode, gameMode, speedCode, minRatingIndex,
                            maxRatingIndex, note.equalsIgnoreCase("") ? "X" : note);

                    // false resets searchIndex, so the search starts again from the first open
                    // table.
                    findMatchingGame(false);
                }
            } else {
                noteEdit.setError(
                        activity.getResources().getString(R.string.host_special_character));
            }
        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }

    /**
     * HTTP path for ending a table that is not live. The thread posts "deletehostedgame" until a
     * response arrives, at most three times. A "check" of Success switches to the host form and
     * logs STOP_HOSTING_TABLE. Any other check leaves the panel as it is. No response shows the
     * network error dialog, and the progress bar is finished in every case by the finally block.
     */
    private void stopHostedGame() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.startProgressTimer(progressBar);

                try {
                    JSONObject response;

                    int retryCount = 0;

                    JSONObject params = new JSONObject();
                    params.put("uuid", GameSettings.uuid);
                    params.put("guid", GameSettings.guid);
                    params.put("action", "deletehostedgame");
                    params.put("channel", "wdsr");

                    // The body runs at least once, and retryCount 1, 2, 3 caps it at three posts,
                    // stopping at the first non-null response.
                    do {
                        response = HttpClient.post(
                                GameSettings.serverUrl("https://api.gameserver.example/api/hostedgames"), params);

                        ++retryCount;
                    } while (retryCount < 3 && response == null);

                    if (response != null) {
                        String success = response.optString("check");

                        // optString returns an empty string when "check" is missing, and that
                        // counts as failure without any dialog.
                        if (success.equalsIgnoreCase("Success")) {
                            showHostState(true, false);
                            activity.logFirebaseEvent(
                                    AnalyticsSection.GAMELIST_SECTION.name(),
                                    AnalyticsEvent.STOP_HOSTING_TABLE.name());
                        }
                    } else {
                        activity.showErrorDialog(0,
                                activity.getString(R.string.network_err_msg));
                    }
                } catch (Exception e) {
                    MainActivity.logError(e);
                } finally {
                    activity.finishProgress(progressBar);
                }
            }
        }).start();
    }

    /**
     * Socket path for ending a live table: it sends the DELETE_HOST_GAME command and does not wait
     * for a reply or change the panel.
     */
    private void stopLiveGame() {
        try {
            JSONObject params = new JSONObject();
            params.put("uuid", GameSettings.uuid);
            params.put("guid", GameSettings.guid);
            params.put("channel", "wdsr");

            params.put("action", LiveSocketClient.LiveCommand.DELETE_HOST_GAME.getCommand());
            LiveSocketClient.getInstance(activity).send(params);
        } catch (Exception e) {}
    }

    /**
     * success false hides both panels, and success with isHosted shows the stop panel. Otherwise
     * the method shows the form and restores the session's comma-separated last settings. For
     * example, "twl,l,600,1,4,hello" gives US, live, the 10 button, range 1..4 and note "hello".
     * Checking the radio buttons fires onCheckedChanged, so with a connected account the fields
     * pass through its rules again. It ends by refreshing the rating band.
     */
    private void showHostState(boolean success, boolean isHosted) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (success == true) {
                        if (isHosted == true) {
                            hostGameLayout.setVisibility(View.GONE);
                            stopHostGameLayout.setVisibility(View.VISIBLE);
                        } else {
                            stopHostGameLayout.setVisibility(View.GONE);
                            hostGameLayout.setVisibility(View.VISIBLE);

                            String lastHostSettings = activity.session.getLastHostSettings();
                            if (lastHostSettings != null) {
                                // A string with fewer than three fields throws, which is caught
                                // below and leaves the form partly restored.
                                String[] settings = lastHostSettings.split(",");

                                dictCode = settings[0];
                                gameMode = settings[1];
                                speedCode = settings[2];

                                // Only strings with six or more fields carry ratings and a note;
                                // shorter ones keep the current indexes and note.
                                if (settings.length > 5) {
                                    minRatingIndex = Integer.parseInt(settings[3]);
                                    maxRatingIndex = Integer.parseInt(settings[4]);
                                    note = settings[5];
                                }
                            }

                            // Any code other than "twl" checks the UK button.
                            if (dictCode.equalsIgnoreCase("twl")) {
                                usDictButton.setChecked(true);
                            } else {
                                ukDictButton.setChecked(true);
                            }

                            // speedCode is already restored here, so checking the live button
                            // keeps a live code such as "600" instead of forcing "300".
                            if (gameMode.equalsIgnoreCase("l")) {
                                liveSpeedButton.setChecked(true);

                                // A speed code not listed for the mode checks no speed button.
                                switch (speedCode) {
                                    case "300":
                                        speed5Button.setChecked(true);
                                        break;

                                    case "600":
                                        speed10Button.setChecked(true);
                                        break;

                                    case "900":
                                        speed15Button.setChecked(true);
                                        break;
                                }
                            } else {
                                correspondenceButton.setChecked(true);

                                switch (speedCode) {
                                    case "s":
                                        speed5Button.setChecked(true);
                                        break;

                                    case "m":
                                        speed10Button.setChecked(true);
                                        break;

                                    case "f":
                                        speed15Button.setChecked(true);
                                        break;
                                }
                            }

                            if (note.equalsIgnoreCase("X"))
                                note = "";

                            noteEdit.setText(note);

                            // Refreshes the player's band and then redraws the bar from the
                            // restored indexes.
                            fetchPlayerRating();
                        }
                    } else {
                        hostGameLayout.setVisibility(View.GONE);
                        stopHostGameLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs when the view is first inflated. If the local tables show a live hosted game, the stop
     * panel is shown with no network call. Otherwise the thread posts "hashostedgame" at most
     * three times. A data value of "1" shows the stop panel and any other value shows the form. A
     * non-Success check hides both panels, and no response hides both and shows the network error.
     */
    public void refreshHostStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.startProgressTimer(progressBar);

                try {
                    if (isHostedGame() == false) {
                        JSONObject response;

                        int retryCount = 0;

                        JSONObject params = new JSONObject();
                        params.put("uid", GameSettings.guid);
                        params.put("uuid", GameSettings.uuid);
                        params.put("guid", GameSettings.guid);
                        params.put("action", "hashostedgame");
                        params.put("platform", "glbl");
                        params.put("channel", "wdsr");

                        do {
                            response = HttpClient.post(
                                    GameSettings.serverUrl("https://api.gameserver.example/api/hostedgames?"), params);

                            ++retryCount;
                        } while (retryCount < 3 && response == null);

                        if (response != null) {
                            String success = response.optString("check");

                            if (success.equalsIgnoreCase("Success")) {
                                String data = response.optString("data");

                                if (data.equalsIgnoreCase("1")) {
                                    showHostState(true, true);
                                } else {
                                    showHostState(true, false);
                                }
                            } else {
                                showHostState(false, false);
                            }
                        } else {
                            showHostState(false, false);
                            activity.showErrorDialog(0,
                                    activity.getString(R.string.network_err_msg));
                        }
                    } else {
                        showHostState(true, true);
                    }
                } catch (Exception e) {
                    MainActivity.logError(e);
                } finally {
                    activity.finishProgress(progressBar);
                }
            }
        }).start();
    }

    /**
     * Drops the view tree and the shared instance, so the next getInstance and inflateView build a
     * new object and inflate a new layout.
     */
    public void reset() {
        rootView = null;
        instance = null;
    }

    /**
     * Maps speedCode to a speed name and dictCode to a variant, then walks the open tables from
     * searchIndex. A table matches when its variant equals ours and either its speed equals the
     * name or its duration equals speedCode. In live mode the name stays empty, so matching relies
     * on duration. On a match inside a GamesListActivity it joins and returns; otherwise it falls
     * through to postHostGame.
     */
    public void findMatchingGame(boolean keepSearching) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startProgressTimer(progressBar);

                    String gameSpeed = "";
                    String variant = "";
                    String myVariant = "";

                    switch (speedCode) {

                        case "s":
                            gameSpeed = "Slow";
                            break;

                        case "m":
                            gameSpeed = "Medium";
                            break;

                        case "f":
                            gameSpeed = "Fast";
                            break;
                    }

                    switch (dictCode) {
                        case "twl":
                            myVariant = "US";
                            break;

                        case "sow":
                            myVariant = "UK";
                            break;
                    }

                    int count = activity.appStorage.getGameHost().getOpenTables().size();

                    // With keepSearching true the search moves past the table tried last; for
                    // example, if it stopped at index 1 of 4 tables, it resumes at 2. false
                    // restarts at 0.
                    if (count > 0) {
                        if (keepSearching == true) {
                            ++searchIndex;
                        } else {
                            searchIndex = 0;
                        }

                        while (searchIndex < count) {
                            GameRequest request = (GameRequest) activity.appStorage
                                    .getGameHost().getOpenTables().get(searchIndex);

                            // Null entries are skipped, and so is any table whose variant differs
                            // from ours.
                            if (request != null) {
                                variant = request.getVariant();
                                if (variant.equalsIgnoreCase(myVariant)) {
                                    boolean found;
                                    boolean matchedByDuration;
                                    String speed = request.getSpeed();

                                    if (speed.equalsIgnoreCase(gameSpeed)) {
                                        // matchedByDuration tells joinHostedGame whether the table
                                        // matched through its duration rather than its speed name.
                                        matchedByDuration = false;
                                        found = true;
                                    } else {
                                        String duration = request.getDuration();
                                        found = duration.equalsIgnoreCase(speedCode);
                                        matchedByDuration = found;
                                    }

                                    // Outside GamesListActivity a match is ignored and the loop
                                    // continues, so a new game gets posted instead.
                                    if (found == true && activity instanceof GamesListActivity) {
                                        ((GamesListActivity)activity).joinHostedGame(
                                                request.getGameReqId(), progressBar, matchedByDuration, true);

                                        // This path has no finally block, so the progress bar is
                                        // finished here before returning; searchIndex stays on the
                                        // joined table so a later keepSearching call starts after
                                        // it.
                                        activity.finishProgress(progressBar);
                                        return;
                                    }
                                }
                            }

                            ++searchIndex;
                        }
                    }

                    // Reached when the list is empty, nothing matched or the search ran past the
                    // end; postHostGame's own thread finishes the progress bar.
                    postHostGame();
                } catch (Exception e) {
                    activity.finishProgress(progressBar);
                    MainActivity.logError(e);
                }
            }
        }).start();
    }

    /**
     * Inflates at most once per instance and returns the same view afterwards. bindViews must come
     * before styleViews and refreshHostStatus, since both use the fields it sets.
     */
    public View inflateView(RelativeLayout container) {
        if (rootView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rootView = inflater.inflate(
                    R.layout.host_game_window_layout, container, false);

            bindViews(rootView);
            styleViews();
            refreshHostStatus();
        }

        return rootView;
    }

    /**
     * Builds the fields common to both modes, then branches on gameMode. Correspondence games are
     * posted over HTTP, with Success showing the stop panel and logging HOST_TABLE. Live games go
     * to the socket when it is connected, or to checkLiveDataAndLoad otherwise. The live branch
     * never changes the panel here. The finally block finishes the progress bar after either
     * branch.
     */
    public void postHostGame() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject response;

                    JSONObject params = new JSONObject();
                    params.put("uuid", GameSettings.uuid);
                    params.put("guid", GameSettings.guid);
                    // The note goes out as typed, Base64-encoded, without the "X" used for the
                    // session call.
                    params.put("brag", Base64Codec.encodeString(note));
                    params.put("maxrequest", "1");
                    params.put("dic", dictCode);

                    // Correspondence games are posted over HTTP. Live games go through LiveSocketClient
                    // with speed fixed to "f" and the real time in livegame.duration, for example
                    // "600".
                    if (gameMode.equalsIgnoreCase("l") == false) {
                        params.put("action", "hostagame");
                        params.put("speed", speedCode);
                        params.put("ver", "1.0.80");
                        params.put("device", "AP");
                        params.put("gametype", "ER");
                        params.put("channel", "wdsr");

                        // Rating values, not indexes, are sent, so indexes 1 and 4 go out as "500"
                        // and "2000".
                        params.put("fromrating", Integer.toString(fromRating));
                        params.put("torating", Integer.toString(toRating));
                        params.put("adult", "y");

                        params.put("boardtype", "N");

                        // Same bounded retry as the other requests: at most three posts, ending at
                        // the first non-null response.
                        int retryCount = 0;
                        do {
                            response = HttpClient.post(
                                    GameSettings.serverUrl("https://api.gameserver.example/api/hostedgames?"), params);

                            ++retryCount;
                        } while (retryCount < 3 && response == null);

                        if (response != null) {
                            String success = response.optString("check");

                            // Any check other than Success leaves the panel unchanged and shows no
                            // dialog.
                            if (success.equalsIgnoreCase("Success")) {
                                showHostState(true, true);
                                activity.logFirebaseEvent(
                                        AnalyticsSection.GAMELIST_SECTION.name(),
                                        AnalyticsEvent.HOST_TABLE.name());
                            }
                        } else {
                            activity.showErrorDialog(0,
                                    activity.getString(R.string.network_err_msg));
                        }
                    } else {
                        params.put("gametype", "LR");
                        params.put("speed", "f");

                        params.put("fromrating", Integer.toString(fromRating));
                        params.put("torating", Integer.toString(toRating));
                        params.put("adult", "y");
                        params.put("boardtype", "N");
                        params.put("channel", "wdsr");

                        params.put("action", LiveSocketClient.LiveCommand.HOST_GAME.getCommand());

                        JSONObject liveObject = new JSONObject();
                        // speedCode holds "300", "600" or "900" in live mode, set by
                        // onCheckedChanged or restored in showHostState.
                        liveObject.put("duration", speedCode);
                        liveObject.put("increament", "10");
                        liveObject.put("rated", "y");

                        params.put("livegame", liveObject);

                        // When the socket is down, the params built above are not sent here;
                        // checkLiveDataAndLoad receives only the progress bar.
                        if (LiveSocketClient.getInstance(activity).isConnected() == false) {
                            activity.checkLiveDataAndLoad(progressBar);
                        } else {
                            LiveSocketClient.getInstance(activity).send(params);
                        }
                    }
                } catch (Exception e) {
                    MainActivity.logError(e);
                } finally {
                    activity.finishProgress(progressBar);
                }
            }
        }).start();
    }

    // RadioGroup events
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Handles all three radio groups by the checked id. The 5, 10 and 15 buttons pick a code
        // for the current mode. The mode buttons switch gameMode, convert a speed code left from
        // the other mode and relabel the speed buttons. The dictionary buttons set "twl" or "sow".
        // Each change to the stored settings requires a connected account.
        switch(checkedId) {
            case R.id.rbSpeed5:
                if (activity.accountManager.isConnected()) {
                    if (gameMode.equalsIgnoreCase("l") == true) {
                        // In live mode the buttons give 300, 600 and 900, as in the later cases;
                        // in correspondence mode they give "s", "m" and "f".
                        speedCode = "300";
                    } else {
                        speedCode = "s";
                    }
                }
                break;

            case R.id.rbSpeed10:
                if (activity.accountManager.isConnected()) {
                    if (gameMode.equalsIgnoreCase("l") == true) {
                        speedCode = "600";
                    } else {
                        speedCode = "m";
                    }
                }
                break;

            case R.id.rbSpeed15:
                if (activity.accountManager.isConnected()) {
                    if (gameMode.equalsIgnoreCase("l") == true) {
                        speedCode = "900";
                    } else {
                        speedCode = "f";
                    }
                }
                break;

            case R.id.live_speed:
                // The speed row is shown for both modes, even without a connected account.
                liveSpeedLimitLayout.setVisibility(View.VISIBLE);

                if (activity.accountManager.isConnected()) {
                    minPerPlayerText.setVisibility(View.VISIBLE);

                    // gameMode is set before checking the 5 button, so the nested rbSpeed5 call
                    // stores "300" rather than "s". For example, a correspondence "m" becomes
                    // "300" with the 5 button checked.
                    gameMode = "l";
                    if (speedCode.equalsIgnoreCase("s") ||
                            speedCode.equalsIgnoreCase("m") ||
                            speedCode.equalsIgnoreCase("f")) {
                        speedCode = "300";
                        speed5Button.setChecked(true);
                    }

                    speed5Button.setText("5");
                    speed10Button.setText("10");
                    speed15Button.setText("15");
                }
                break;

            case R.id.correspondence:
                liveSpeedLimitLayout.setVisibility(View.VISIBLE);

                if (activity.accountManager.isConnected()) {
                    // Set before checking the 10 button, so the nested rbSpeed10 call stores "m";
                    // for example, a live "900" becomes "m" with the 10 button checked.
                    gameMode = "c";
                    if (speedCode.equalsIgnoreCase("300") ||
                            speedCode.equalsIgnoreCase("600") ||
                            speedCode.equalsIgnoreCase("900")) {
                        speedCode = "m";
                        speed10Button.setChecked(true);
                    }

                    minPerPlayerText.setVisibility(View.GONE);

                    // Correspondence labels are copied from the hidden slow, medium and fast
                    // buttons, so their text comes from the layout's resources.
                    speed5Button.setText(slowSpeedButton.getText());
                    speed10Button.setText(mediumSpeedButton.getText());
                    speed15Button.setText(fastSpeedButton.getText());
                }
                break;

            case R.id.us_dict:
                if (activity.accountManager.isConnected()) {
                    dictCode = "twl";
                }
                break;

            case R.id.uk_dict:
                if (activity.accountManager.isConnected()) {
                    dictCode = "sow";
                }
                break;
        }
    }

    // Buttons Click events
    @Override
    public void onClick(View view) {
        // The host button goes through note validation. The stop button, when the account is
        // connected, takes the socket path if the first table is live and the HTTP delete
        // otherwise.
        switch (view.getId()) {
            case R.id.btn_HostGame:
                hostFromInput();
                break;

            case R.id.btn_StopHostGame:
                if (activity.accountManager.isConnected()) {
                    if (isHostedGame()) {
                        stopLiveGame();
                    } else {
                        stopHostedGame();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done and Next on the note's keyboard host exactly like the button; both branches return
        // true, so every editor action is reported as handled.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            hostFromInput();
            return true;
        }
        return true;
    }
}
