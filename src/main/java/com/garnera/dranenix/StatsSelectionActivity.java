/*
 * Builds the player stats screen. setupView fills one row per player, taken from either the
 * current match or saved stats depending on showSaved, then adds an unseen-tiles heading and a
 * tile bag view. Rows are built by StatRowBuilder, which receives this object. Selecting a row
 * lands in selectStat, which records the chosen player in the shared game data and opens the stat
 * details screen.
 */
package com.garnera.dranenix;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenix.models.MatchStats;
import com.dranenix.models.PlayerStat;
import com.dranenix.models.StatSelection;
import com.dranenix.part.StatRowBuilder;
import com.dranenix.part.TileBagView;

import app.core.constants.AppConstants;

public class StatsSelectionActivity {
    /**
     * Chooses between saved stats and the live match for both row building and selection handling;
     * fixed at construction.
     */
    private boolean showSaved = false;
    private MainActivity mainActivity = null;
    View statsView = null;

    StatsSelectionActivity(MainActivity mainActivity, boolean showSaved) {
        this.showSaved = showSaved;
        this.mainActivity = mainActivity;
        setupView();
    }

    /**
     * Any exception while building is logged, leaving the view partly filled but still returned by
     * getView.
     */
    private void setupView() {
        try {
            statsView = View.inflate(mainActivity, R.layout.statselection, null);
            RelativeLayout container = (RelativeLayout) statsView.findViewById(R.id.rlStatSelectionContainer);
            container.setPadding(mainActivity.scaleSize(5), mainActivity.scaleSize(120), mainActivity.scaleSize(5), 0);
            LinearLayout body = (LinearLayout) statsView.findViewById(R.id.ll_body);
            StatRowBuilder rowBuilder = new StatRowBuilder(StatsSelectionActivity.this, mainActivity);
            if (!showSaved) {
                for (int i = 0; i < mainActivity.gameData.getMatch().stats.players.size(); i++) {
                    body.addView(rowBuilder.buildRow(mainActivity.gameData.getMatch().stats.players.get(i)));
                }
            } else {
                // With no saved stats the body simply stays empty.
                if (mainActivity.gameData.getSavedStats() != null) {
                    for (int i = 0; i < mainActivity.gameData.getSavedStats().players.size(); i++) {
                        body.addView(rowBuilder.buildRow(mainActivity.gameData.getSavedStats().players.get(i)));
                    }
                }
            }
            statsView.findViewById(R.id.rlstatheading).getLayoutParams().height = mainActivity.scaleHeight(44);
            TextView headingView = (TextView) statsView.findViewById(R.id.ivstatheading);
            headingView.setTypeface(mainActivity.gameData.getFonts().bold);
            headingView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.scaleTextSize(16));
            // The second format argument is the total tile count for the language, compared
            // case-insensitively: 102 for FR, 120 for IT and 89 for every other code.
            String languageCode = mainActivity.gameData.getGame().getLanguage();
            // total tile count depends on the game language
            if (languageCode.equalsIgnoreCase("FR")) {
                headingView.setText(mainActivity.getString(R.string.unseen_tiles, mainActivity.gameData.getGame().unseenTileCount, 102));
            } else if (languageCode.equalsIgnoreCase("IT")) {
                headingView.setText(mainActivity.getString(R.string.unseen_tiles, mainActivity.gameData.getGame().unseenTileCount, 120));
            } else {
                headingView.setText(mainActivity.getString(R.string.unseen_tiles, mainActivity.gameData.getGame().unseenTileCount, 89));
            }
            RelativeLayout tileBagBody = (RelativeLayout) statsView.findViewById(R.id.rlTileBagBodyTag2);
            tileBagBody.setPadding(mainActivity.scaleSize(16), mainActivity.scaleSize(10), mainActivity.scaleSize(16), mainActivity.scaleSize(16));
            TileBagView tileBagUi = new TileBagView(mainActivity, languageCode);
            tileBagBody.addView(tileBagUi.build());
        } catch (Exception e) {
            MainActivity.logException(e);
        }
    }

    /**
     * Live mode ignores taps while either of the two listed robot types is active, and when no
     * stat is given. The StatSelection held in game data is reset and reused, or created when
     * absent, then stored back before the details screen opens.
     */
    public void selectStat(PlayerStat statApiData) {
        if (!showSaved) {
            if (mainActivity.gameData.getRobotType() == AppConstants.RobotType.STC_ROBOT_MAIN || mainActivity.gameData.getRobotType() == AppConstants.RobotType.STC_ROBOT_LIST || statApiData == null) return;
            mainActivity.soundPlayer.play(AppConstants.ACTION_TAP);
            StatSelection mvStatSynInfo = mainActivity.gameData.getStatSelection();
            if (mvStatSynInfo != null) mvStatSynInfo.reset();
            else mvStatSynInfo = new StatSelection();
            MatchStats tsData = mainActivity.gameData.getMatch().stats;
            // Tapping one's own row targets the opponent; tapping another player targets that
            // player. Either way, the selected id and name are the tapped player's.
            if (tsData.getPlayerId().equalsIgnoreCase(statApiData.getId())) {
                mvStatSynInfo.setSelf(true);
                mvStatSynInfo.setTargetId(tsData.getOpponent().getId());
                mvStatSynInfo.setTargetName(tsData.getOpponent().getName());
            } else {
                mvStatSynInfo.setSelf(false);
                mvStatSynInfo.setTargetId(statApiData.getId());
                mvStatSynInfo.setTargetName(statApiData.getName());
            }
            mvStatSynInfo.setSelectedId(statApiData.getId());
            mvStatSynInfo.setSelectedName(statApiData.getName());
            mainActivity.gameData.setStatSelection(mvStatSynInfo);
            mainActivity.showStatDetails();
        } else {
            // Saved mode skips the robot check and the target fields, recording only the selected
            // player.
            mainActivity.soundPlayer.play(AppConstants.ACTION_TAP);
            StatSelection mvStatSynInfo = mainActivity.gameData.getStatSelection();
            if (mvStatSynInfo != null) mvStatSynInfo.reset();
            else mvStatSynInfo = new StatSelection();
            mvStatSynInfo.setSelectedId(statApiData.getId());
            mvStatSynInfo.setSelectedName(statApiData.getName());
            mainActivity.gameData.setStatSelection(mvStatSynInfo);
            mainActivity.showStatDetails();
        }
    }

    /**
     * Tags the view with the stats screen name; the view itself is built once in the constructor.
     */
    public View getView() {
        statsView.setTag(AppConstants.Screen.STATS.name());
        return statsView;
    }
}
