/*
 * Background job, started on a new thread by MainActivity.loadLiveGame, that decides what follows
 * a live game. While rematchAvailable is true it shows a HostGameJoinView in the content layout.
 * With the facebook flag it first gathers own stats, the opponent's stats taken from the live game
 * state, matchup stats when the profile is timed, and the rating change. These are blocking HTTP
 * calls made in that order. Without the flag it binds no stats. While rematchAvailable is false it
 * resets the flag and opens the live board.
 */
package com.garnera.dranenix;

import android.view.View;

import com.garnera.playlive.GameState;

import app.codec2.GameSettings;

import app.model.GameStats;

import app.ui.HostGameJoinView;

class GameLoadTask implements Runnable {
    final MainActivity mainActivity;
    final boolean facebook;
    GameLoadTask(MainActivity mainActivity, boolean facebook) {
        this.mainActivity = mainActivity;
        this.facebook = facebook;
    }

    @Override
    public void run() {
        try {
            GameStats profile;
            GameStats ownrcs;
            GameStats ratingData;
            GameStats fbStats;

            // Passing false sets the static h2hStatsLoaded flag through setStatsLoaded; it does
            // not clear fbStatsLoaded.
            mainActivity.setStatsLoaded(false);

            if (mainActivity.rematchAvailable) {
                mainActivity.liveGame =
                        new HostGameJoinView(mainActivity, facebook, false);

                View.OnClickListener playListener = new PlayClickListener(this);

                View.OnClickListener dismissListener = new DismissClickListener(this);

                if (facebook) {
                    mainActivity.loadOwnStats();
                    // Read before loadFriendStats runs, because that call overwrites the "fb"
                    // entry with the opponent's stats.
                    fbStats = (GameStats) mainActivity.appStorage.getProfiles().get("fb");
                    ownrcs = mainActivity.appStorage.getProfileInfo();
                    if (ownrcs != null) {
                        ownrcs.reset();
                    } else {
                        ownrcs = new GameStats();
                    }

                    // The profile is reused for the opponent; senderAvatar must parse to an index
                    // within avatarDrawables.
                    GameState state = mainActivity.appStorage.getLiveGame();

                    // The sender's guid goes into both fields because loadFriendStats sends
                    // getTitle as the account id and loadMatchupStats parses getStartTime as a
                    // long.
                    ownrcs.setStartTime(state.senderGuid);
                    ownrcs.setTitle(state.senderGuid);
                    ownrcs.setBoardSize(
                            GameSettings.avatarDrawables[Integer.parseInt(state.senderAvatar)]);

                    ownrcs.setEndTime(state.senderName);
                    ownrcs.setDescription(
                            state.senderName);
                    mainActivity.appStorage.setProfileInfo(ownrcs);

                    mainActivity.loadFriendStats();

                    // Read again after loadFriendStats, which filled this same stored profile with
                    // the opponent's figures.
                    ownrcs = mainActivity.appStorage.getProfileInfo();

                    if (ownrcs.isTimed()) {
                        mainActivity.loadMatchupStats();
                    }

                    // When the profile is not timed no matchup request ran, so this is whatever an
                    // earlier load stored under "h2h".
                    profile = (GameStats) mainActivity.appStorage.getProfiles().get("h2h");
                    ratingData = mainActivity.fetchRatingChange(state.senderGuid);

                    mainActivity.showViewAnimated(mainActivity.contentLayout,
                            mainActivity.liveGame.bindNewGameWithOpponent(
                                    fbStats,
                                    ownrcs,
                                    profile,
                                    ratingData,
                                    playListener,
                                    dismissListener,
                                    false),
                            false);
                } else {
                    mainActivity.showViewAnimated(mainActivity.contentLayout,
                            mainActivity.liveGame.bindNewGameWithOpponent(
                                    null,
                                    null,
                                    null,
                                    null,
                                    playListener,
                                    dismissListener,
                                    true),
                            false);
                }
            } else {
                // Resetting the flag makes the next run show the rematch panel again.
                mainActivity.rematchAvailable = true;

                mainActivity.openLiveGame();
            }
        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }
}
