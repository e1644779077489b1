/*
 * Builds and shows the join panel for one game. It starts a progress timer and gathers stats into
 * app storage: the player's own, then friends', then matchup stats for timed games only. It then
 * binds them into a view with two click listeners and animates that view into the content layout.
 * Both listeners keep this runnable, so they read its game, request and progress bar when clicked.
 */
package com.garnera.dranenix;

import android.view.View;
import android.widget.ProgressBar;

import app.model.Game;
import app.model.GameStats;
import app.ui.GameRequest;
import app.ui.HostGameJoinView;

class GamesListPopulateRunnable implements Runnable {
    final ProgressBar progressBar;
    final Game game;
    final GameRequest request;
    final GamesListActivity activity;

    GamesListPopulateRunnable(GamesListActivity activity, ProgressBar progressBar, Game game, GameRequest request) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.game = game;
        this.request = request;
    }

    public void run() {
        try {
            activity.startProgressTimer(progressBar);

            // The helper is made once and kept on the activity, so later runs reuse it.
            if (activity.gameDataHelper == null) {
                activity.gameDataHelper = new HostGameJoinView(activity, false, false);
            }

            GameStartClickListener gameListener = new GameStartClickListener(this);
            ActivityCloseClickListener activityCloseListener = new ActivityCloseClickListener(this);

            activity.loadOwnStats();
            // Read after loadOwnStats so the "fb" profile reflects that load.
            GameStats ownFbStats = (GameStats) activity.appStorage.getProfiles().get("fb");

            GameStats gameInfo = activity.appStorage.getProfileInfo();
            // An existing stored profile object is reset and refilled rather than replaced.
            if (gameInfo != null) {
                gameInfo.reset();
            } else {
                gameInfo = new GameStats();
            }

            gameInfo.setTitle(game.getMyGuid());
            // elementAt(0) throws on an empty player list, and the catch below then ends the
            // progress bar and logs.
            gameInfo.setDescription(game.players.elementAt(0).getName());
            gameInfo.setStartTime(game.getMyGuid());
            gameInfo.setEndTime(game.players.elementAt(0).getName());
            gameInfo.setBoardSize(game.players.elementAt(0).getScoreIndex());

            activity.appStorage.setProfileInfo(gameInfo);
            activity.loadFriendStats();
            // Read back so the binding gets whatever loadFriendStats left stored.
            gameInfo = activity.appStorage.getProfileInfo();

            if (gameInfo.isTimed()) {
                activity.loadMatchupStats();
            }

            GameStats h2hFbStats = (GameStats) activity.appStorage.getProfiles().get("h2h");
            // Progress ends before binding, and the catch ends it too, so the bar is closed on
            // both paths.
            activity.finishProgress(progressBar);

            View ratedGameEntry = activity.gameDataHelper.bindJoinHostGame(
                    request,
                    ownFbStats,
                    gameInfo,
                    h2hFbStats,
                    activity.fetchRatingChange(game.getMyGuid()),
                    gameListener, activityCloseListener);
            activity.showViewAnimated(activity.contentLayout, ratedGameEntry, false);
        } catch (Exception e) {
            activity.finishProgress(progressBar);
            MainActivity.logError(e);
        }
    }
}
