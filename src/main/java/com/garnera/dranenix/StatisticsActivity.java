/*
 * Shows game statistics, built either from offline counts stored in the session or by an online
 * StatsPanel. onCreate reads the playlive, offline_stats and show_self_stat_only extras. init
 * builds the header and content only when the activity has not been restarted, and it registers
 * game callbacks on every call. The back key, both back views and a right swipe all go through
 * goBack, which finishes through onSystemMessage during live play and otherwise hands the same
 * message to the interstitial manager.
 */
package com.garnera.dranenix;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ads.InterstitialManager;
import app.codec2.ScreenIds;
import app.model.GameStats;
import app.model.StatsPanel;
import app.ui.HeadToHeadGroup;

public class StatisticsActivity extends MainActivity {
    private RelativeLayout statsContainer = null;
    private RelativeLayout headerLayout = null;
    private StatsPanel statsView = null;
    /**
     * Cleared by onRestart, because a restarted activity keeps the views it already built, so init
     * does not add them again.
     */
    private boolean needsInit = true;
    private boolean playLive = false;
    private ImageView backButton = null;
    private TextView titleText = null;
    InterstitialManager navigator;
    private boolean selfStatsOnly = false;
    private boolean offlineStats = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newstat_info);
        updateScreenSize();
        statsContainer = (RelativeLayout) findViewById(R.id.rl_main_container);
        headerLayout = (RelativeLayout) findViewById(R.id.rlGamelistHeading);
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.ivDranenix);
        playLive = getIntent().getBooleanExtra("playlive", false);
        navigator = InterstitialManager.getInstance(this);
        offlineStats = getIntent().getBooleanExtra("offline_stats", false);
        // show_self_stat_only is read only for online stats, so with offline stats selfStatsOnly
        // stays false.
        if (!offlineStats) {
            selfStatsOnly = getIntent().getBooleanExtra("show_self_stat_only", false);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        needsInit = false;
    }

    private void loadStatsView() {
        runOnUiThread(new Thread() {
            public void run() {
                try {
                    // Offline counts are mapped onto GameStats fields: games to total, wins to
                    // single, losses to double and draws to triple, with the text Computer stored
                    // in the end-time field. HeadToHeadGroup then renders these as a versus view.
                    if (offlineStats) {
                        GameStats offlineGameStats = new GameStats();
                        offlineGameStats.setTotalCount(Integer.toString(session.getGameCount()));
                        offlineGameStats.setSingleCount(Integer.toString(session.getWinCount()));
                        offlineGameStats.setDoubleCount(Integer.toString(session.getLossCount()));
                        offlineGameStats.setTripleCount(Integer.toString(session.getDrawCount()));
                        offlineGameStats.setEndTime("Computer");
                        HeadToHeadGroup head2HeadGroup = new HeadToHeadGroup(StatisticsActivity.this, null);
                        statsContainer.addView(head2HeadGroup.buildVersusView(offlineGameStats));
                    } else {
                        statsView = new StatsPanel(StatisticsActivity.this, new StatsPanel.StatsListener() {
                            @Override
                            public void onLoaded(View view) {
                                // onLoaded posts back to the UI thread before replacing the
                                // container's children with the loaded view, and onFailure leaves
                                // the container unchanged.
                                runOnUiThread(new Thread() {
                                    public void run() {
                                        statsContainer.removeAllViews();
                                        statsContainer.addView(view);
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                            }
                        }, accountManager.getCallbackManager());
                        // Self-only stats use mode 0 with false. Otherwise a complete profile uses
                        // mode 0 with true and an incomplete one uses mode 2 with true. refresh
                        // then starts loading.
                        if (selfStatsOnly) {
                            statsView.setMode(0, false);
                        } else if (appStorage.getProfileInfo().isComplete()) {
                            statsView.setMode(0, true);
                        } else {
                            statsView.setMode(2, true);
                        }
                        statsView.refresh();
                    }
                } catch (Exception e) {
                    logError(e);
                }
            }
        });
    }

    /**
     * Scales the header and makes the border around the back arrow a 44 by 44 tap area that also
     * calls goBack. It titles the screen STATS or a string built from the profile description. It
     * also binds contentLayout, which onGameKey and onClick read, so those handlers depend on this
     * having run.
     */
    private void styleHeader() {
        runOnUiThread(new Thread() {
            public void run() {
                headerLayout.getLayoutParams().height = scaleHeight(44);
                headerLayout.setPadding(0, 0, scaleWidth(16), 0);
                LinearLayout backBorder = (LinearLayout) findViewById(R.id.backborder);
                backBorder.setPadding(scaleWidth(16), 0, 0, 0);
                backBorder.getLayoutParams().height = scaleWidth(44);
                backBorder.getLayoutParams().width = scaleWidth(44);
                backBorder.setOnClickListener(StatisticsActivity.this);
                backButton.getLayoutParams().width = scaleWidth(12);
                backButton.getLayoutParams().height = scaleWidth(20);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(18));
                titleText.setTypeface(appStorage.getFonts().primaryFont);
                if (offlineStats || selfStatsOnly) {
                    titleText.setText("STATS");
                } else {
                    titleText.setText(getString(R.string.stats_for, appStorage.getProfileInfo().getDescription()));
                }
                contentLayout = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
                contentLayout.setOnClickListener(StatisticsActivity.this);
            }
        });
    }

    @Override
    public void onGameKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A visible bottom dialog is hidden first; back leaves the screen only once the dialog
            // is hidden.
            if (contentLayout.getVisibility() == View.VISIBLE) {
                hideViewAnimated(contentLayout);
                return;
            }
            goBack();
        }
    }

    public void goBack() {
        // During live play the screen finishes directly; otherwise the same message goes to the
        // interstitial manager.
        if (playLive) {
            onSystemMessage("movetoPreviousScreen");
            return;
        }
        if (navigator != null) {
            navigator = InterstitialManager.getInstance(StatisticsActivity.this);
        }
        if (navigator != null) {
            navigator.showInterstitial("movetoPreviousScreen");
        }
    }

    @Override
    public void onSystemMessage(String message) {
        // Only movetoPreviousScreen is handled, and its slide-in-from-left transition mirrors the
        // slide-in-from-right used when screens open.
        switch (message) {
            case "movetoPreviousScreen":
                accountManager.removeActivityManager(getClass().getSimpleName());
                finish();
                overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSwipeRight() {
        goBack();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches reach the gesture detector first, and a touch it consumes never reaches the
        // views.
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void init() {
        if (needsInit) {
            styleHeader();
            loadStatsView();
            onAccountLinked(ScreenIds.STATS_SCREEN.name());
        }
        // Runs on every call, including after a restart when the build steps are skipped.
        registerGameCallbacks();
    }

    @Override
    public void onClick(View view) {
        // The back arrow and its border both lead to goBack, and tapping the dialog background
        // hides the dialog.
        switch (view.getId()) {
            case R.id.ivBack:
            case R.id.backborder:
                goBack();
                break;
            case R.id.rlBottomDialogView:
                hideViewAnimated(contentLayout);
                break;
        }
    }
}
