/*
 * Builds and drives an offline-game panel from one inflated layout by switching which of its
 * containers are visible. createView is the entry point: if the session holds a saved game it
 * shows a resume prompt, otherwise the mode choice. From the mode choice, solo and pass-and-play
 * start a game at once, while the robot option first opens a level choice whose buttons start a
 * robot game. Each new game then either reapplies the session's stored dictionary and hides the
 * activity's content layout, or opens the language choice, whose buttons set a dictionary and hide
 * it. Every handler catches exceptions and passes them to MainActivity.logError, so a failure
 * leaves the panel open.
 */
package app.ui;

import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.GameSettings;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

/**
 * One view is inflated per instance and kept for its lifetime; the show methods only change
 * container visibility and attach listeners, so moving between panels never re-inflates.
 */
public class OfflineGameDialog {
    private MainActivity activity;
    private View view;
    /**
     * The game option, language and level containers each get a height scaled from 200 in the
     * constructor, and the show methods swap them by setting VISIBLE or GONE.
     */
    private RelativeLayout mainContainer = null, gameOptionContainer = null, languageContainer = null, gameLevelContainer = null;
    private LinearLayout offlineGameContainer = null, existingRobotContainer = null, bottomContainer = null, gameLevelBottomContainer = null;
    private TextView dialogHead = null, head = null, display = null, dictionaryHead = null;
    /**
     * Only sizes are set in the constructor; listeners are attached by the show methods and
     * createView, so a button does nothing until the method for its panel has run.
     */
    private Button negativeButton = null, positiveButton = null, soloPlayButton = null, passNPlayButton = null, matchRobotButton = null, newbieButton = null, intermediateButton = null, championButton = null, usEnglishButton = null, ukEnglishButton = null;

    public OfflineGameDialog(MainActivity activity) {
        this.activity = activity;

        // Inflated with no parent; createView hands the view to its caller to be placed.
        view = View.inflate(activity, R.layout.offline_game_bottom_view_dialog, null);

        mainContainer = (RelativeLayout) view.findViewById(R.id.rl_MainContainer);
        existingRobotContainer = (LinearLayout) view.findViewById(R.id.ll_ExistingRobotGameDialogContainer);
        offlineGameContainer = (LinearLayout) view.findViewById(R.id.ll_OfflineGameDialogContainer);
        languageContainer = (RelativeLayout) view.findViewById(R.id.rl_LanguageContainer);
        mainContainer = (RelativeLayout) view.findViewById(R.id.rl_MainContainer);
        gameOptionContainer = (RelativeLayout) view.findViewById(R.id.rl_GameOptionContainer);
        gameLevelContainer = (RelativeLayout) view.findViewById(R.id.rl_gameLevelContainer);
        bottomContainer = (LinearLayout) view.findViewById(R.id.ll_bottonContainer);
        gameLevelBottomContainer = (LinearLayout) view.findViewById(R.id.ll_bottonContainerGameLavel);
        dialogHead = (TextView) view.findViewById(R.id.tv_DialogHead);
        display = (TextView) view.findViewById(R.id.tv_display);
        head = (TextView) view.findViewById(R.id.tv_head);
        dictionaryHead = (TextView) view.findViewById(R.id.tv_DictionaryDialogHead);
        negativeButton = (Button) view.findViewById(R.id.btn_negative);
        positiveButton = (Button) view.findViewById(R.id.btn_positive);
        soloPlayButton = (Button) view.findViewById(R.id.btn_soloPlay);
        passNPlayButton = (Button) view.findViewById(R.id.btn_passNPlay);
        matchRobotButton = (Button) view.findViewById(R.id.btn_matchTheRobot);
        newbieButton = (Button) view.findViewById(R.id.btn_newbie);
        intermediateButton = (Button) view.findViewById(R.id.btn_intermediate);
        championButton = (Button) view.findViewById(R.id.btn_champion);
        usEnglishButton = (Button) view.findViewById(R.id.btn_USEnglish);
        ukEnglishButton = (Button) view.findViewById(R.id.btn_UKEnglish);

        // scaleTextSize's result is applied as raw pixels (COMPLEX_UNIT_PX), and every button
        // starts from the same base size of 14.
        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
        soloPlayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
        passNPlayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
        matchRobotButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
        usEnglishButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
        ukEnglishButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
        newbieButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
        intermediateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
        championButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
        // Heights are computed with scaleWidth as well as widths, so a button's height follows the
        // width scaling rather than the screen height.
        soloPlayButton.getLayoutParams().width = activity.scaleWidth(130);
        soloPlayButton.getLayoutParams().height = activity.scaleWidth(48);
        passNPlayButton.getLayoutParams().width = activity.scaleWidth(130);
        passNPlayButton.getLayoutParams().height = activity.scaleWidth(48);
        matchRobotButton.getLayoutParams().width = activity.scaleWidth(130);
        matchRobotButton.getLayoutParams().height = activity.scaleWidth(48);
        newbieButton.getLayoutParams().width = activity.scaleWidth(105);
        newbieButton.getLayoutParams().height = activity.scaleWidth(48);
        intermediateButton.getLayoutParams().width = activity.scaleWidth(105);
        intermediateButton.getLayoutParams().height = activity.scaleWidth(48);
        championButton.getLayoutParams().width = activity.scaleWidth(105);
        championButton.getLayoutParams().height = activity.scaleWidth(48);
        usEnglishButton.getLayoutParams().width = activity.scaleWidth(105);
        usEnglishButton.getLayoutParams().height = activity.scaleWidth(48);
        ukEnglishButton.getLayoutParams().width = activity.scaleWidth(105);
        ukEnglishButton.getLayoutParams().height = activity.scaleWidth(48);
        positiveButton.getLayoutParams().height = activity.scaleWidth(48);
        negativeButton.getLayoutParams().height = activity.scaleWidth(48);
        // The three panel containers use scaleHeight instead, so their height tracks screen
        // height.
        gameOptionContainer.getLayoutParams().height = activity.scaleHeight(200);
        languageContainer.getLayoutParams().height = activity.scaleHeight(200);
        gameLevelContainer.getLayoutParams().height = activity.scaleHeight(200);
        dialogHead.setPadding(0, activity.scaleHeight(10), 0, 0);
        dictionaryHead.setPadding(0, activity.scaleHeight(10), 0, 0);
        head.setPadding(0, activity.scaleHeight(10), 0, 0);
    }

    /**
     * Shows the mode panel and hides the resume prompt and language panel. Calling it again is
     * harmless for the listeners, because setOnClickListener replaces the previous one instead of
     * adding another.
     */
    public void showGameOptions() {
        try {
            existingRobotContainer.setVisibility(View.GONE);
            languageContainer.setVisibility(View.GONE);
            gameOptionContainer.setVisibility(View.VISIBLE);
            dialogHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(18));
            soloPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The flag is raised only on paths that start a game; opening the panel
                        // and both resume-prompt buttons lower it.
                        activity.canStartNewGame = true;
                        activity.startRobotGame("SOLITAIRE", GameSettings.RobotLevel.ROBOT_NULL);
                        // If the session already has a dictionary it is reapplied by its stored
                        // index and the panel closes; otherwise the language panel opens, and its
                        // buttons close the panel once a choice is made.
                        if(activity.session.isDictionarySet()) {
                            activity.setDictionaryByIndex(activity.getDictionaryIndex());
                            activity.hideViewAnimated(activity.contentLayout);
                        } else {
                            showLanguageOptions();
                        }                    } catch (Exception e1) {
                        MainActivity.logError(e1);
                    }
                }
            });
            // Same flow as solo play, differing only in the "PASS_N_PLAY" mode string passed to
            // startRobotGame.
            passNPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        activity.canStartNewGame = true;
                        activity.startRobotGame("PASS_N_PLAY", GameSettings.RobotLevel.ROBOT_NULL);
                        if(activity.session.isDictionarySet()) {
                            activity.setDictionaryByIndex(activity.getDictionaryIndex());
                            activity.hideViewAnimated(activity.contentLayout);
                        } else {
                            showLanguageOptions();
                        }                    } catch (Exception e1) {
                        MainActivity.logError(e1);
                    }
                }
            });
            // Starts no game and leaves canStartNewGame unchanged; the level buttons start the
            // game once a level is picked.
            matchRobotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        showLevelOptions();
                    } catch (Exception e1) {
                        MainActivity.logError(e1);
                    }
                }
            });

        } catch (Exception e1) {
            MainActivity.logError(e1);
        }
    }
    /**
     * Reached from any mode or level button when the session has no dictionary, so both the mode
     * and the level panels are hidden here.
     */
    public void showLanguageOptions() {
        try {

            languageContainer.setVisibility(View.VISIBLE);
            dictionaryHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(18));
            gameOptionContainer.setVisibility(View.GONE);
            gameLevelContainer.setVisibility(View.GONE);
            usEnglishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The index given to setDictionaryByIndex is paired with the name stored
                        // in the session ("twl" here, index 1 with "sow" on the other button); a
                        // new button would need both values kept consistent.
                        activity.setDictionaryByIndex(0);
                        activity.session.resetDictionary();
                        activity.session.setDictionaryName("twl");
                        activity.hideViewAnimated(activity.contentLayout);
                    } catch (Exception e1) {
                        MainActivity.logError(e1);
                    }
                }
            });
            ukEnglishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The dictionary index is set first; the session is then reset and given
                        // the matching name before the panel closes.
                        activity.setDictionaryByIndex(1);
                        activity.session.resetDictionary();
                        activity.session.setDictionaryName("sow");
                        activity.hideViewAnimated(activity.contentLayout);
                    } catch (Exception e1) {
                        MainActivity.logError(e1);
                    }
                }
            });

        } catch (Exception e1) {
            MainActivity.logError(e1);
        }
    }
    /**
     * Picks the first panel from the session: a resume prompt when a saved game exists, otherwise
     * the mode choice. Returns the same view even when an exception was caught partway through.
     */
    public View createView() {
        try {
            if (activity.session.getSavedGame() != null) {
                gameOptionContainer.setVisibility(View.GONE);
                existingRobotContainer.setVisibility(View.VISIBLE);
                display.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(14));
                display.setPadding(0, activity.scaleHeight(14), 0, activity.scaleHeight(14));
                // Declining the saved game leads to the mode choice with the flag lowered, so no
                // new game starts until a mode or level button raises it.
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            activity.canStartNewGame = false;
                            showGameOptions();
                        } catch (Exception e1) {
                            MainActivity.logError(e1);
                        }
                    }
                });
                // Continuing the saved game calls applyDictionaryChange with FALSE and closes the
                // panel without starting a new game.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            activity.canStartNewGame = false;
                            activity.applyDictionaryChange(Boolean.FALSE);
                            activity.hideViewAnimated(activity.contentLayout);
                        } catch (Exception e1) {
                            MainActivity.logError(e1);
                        }
                    }
                });
            } else {
                activity.canStartNewGame = false;
                showGameOptions();
            }
            // The tag is the enum constant's name String, not the enum value itself, so any check
            // against it must compare strings.
            view.setTag(GameSettings.DialogType.OFFLINE_GAME_DIALOG.name());

        } catch (Exception e1) {
            MainActivity.logError(e1);
        }
        return view;
    }
    /**
     * Shows the level panel and hides the mode panel. The three level buttons share one flow and
     * differ only in the RobotLevel passed with the "LEX Robot" mode string, followed by the same
     * dictionary step as the other game modes.
     */
    public void showLevelOptions() {

        try {
            gameLevelContainer.setVisibility(View.VISIBLE);
            gameOptionContainer.setVisibility(View.GONE);
            head.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleTextSize(18));
            newbieButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        activity.canStartNewGame = true;
                        activity.startRobotGame("LEX Robot", GameSettings.RobotLevel.ROBOT_NEWBIE);
                        if(activity.session.isDictionarySet()) {
                            activity.setDictionaryByIndex(activity.getDictionaryIndex());
                            activity.hideViewAnimated(activity.contentLayout);
                        } else {
                            showLanguageOptions();
                        }                    } catch (Exception e1) {
                        MainActivity.logError(e1);
                    }
                }
            });
            intermediateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        activity.canStartNewGame = true;
                        activity.startRobotGame("LEX Robot", GameSettings.RobotLevel.ROBOT_INTERMEDIATE);
                        if(activity.session.isDictionarySet()) {
                            activity.setDictionaryByIndex(activity.getDictionaryIndex());
                            activity.hideViewAnimated(activity.contentLayout);
                        } else {
                            showLanguageOptions();
                        }                    } catch (Exception e1) {
                        MainActivity.logError(e1);
                    }
                }
            });
            championButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        activity.canStartNewGame = true;
                        activity.startRobotGame("LEX Robot", GameSettings.RobotLevel.ROBOT_CHAMPION);
                        if(activity.session.isDictionarySet()) {
                            activity.setDictionaryByIndex(activity.getDictionaryIndex());
                            activity.hideViewAnimated(activity.contentLayout);
                        } else {
                            showLanguageOptions();
                        }                    } catch (Exception e1) {
                        MainActivity.logError(e1);
                    }
                }
            });
        } catch (Exception e1) {
            MainActivity.logError(e1);
        }

    }
}
