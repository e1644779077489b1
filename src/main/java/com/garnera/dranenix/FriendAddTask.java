/*
 * Builds and shows the opponent preview panel for a friend that has been looked up. The activity
 * runs it on a worker thread. It refreshes the host's own stats, friend stats and, for timed
 * profiles, matchup stats, with the profile info seeded from details {code, name, avatar index}.
 * It then binds those stats, the rating change and the play and back listeners into the join view.
 * Any exception stops the progress bar and is logged.
 */
package com.garnera.dranenix;

import android.view.View;
import android.widget.ProgressBar;

import app.codec2.GameSettings;
import app.model.GameStats;
import app.ui.HostGameJoinView;

class FriendAddTask implements Runnable {

	final MyFriendsActivity host;
	final String[] details;
	final boolean priority;
	final ProgressBar bar;

	FriendAddTask(MyFriendsActivity mainObj, String[] info, boolean alwaysShow, ProgressBar progressBar) {
		host = mainObj;
		details = info;
		priority = alwaysShow;
		bar = progressBar;
	}

	@Override
	public void run() {
		try {
			if (host.liveGame == null)
				host.liveGame = new HostGameJoinView(host, false, true);
			View.OnClickListener playListener = new FriendClickListener(this);
			View.OnClickListener backListener = new BackClickListener(this);
			host.loadOwnStats();

			GameStats liveDifferenceStats = (GameStats)host.appStorage.getProfiles().get("fb");
			GameStats liveStats = host.appStorage.getProfileInfo();
			// The stored profile is reset and reused, or created when absent, so only the fields
			// set below carry values.
			if (liveStats != null)
				liveStats.reset();
			else
				liveStats = new GameStats();
			if (details != null) {
				liveStats.setEndTime(details[1]);
				liveStats.setDescription(details[1]);
				// details[2] must parse as an index into avatarDrawables.
				liveStats.setBoardSize(GameSettings.avatarDrawables[Integer.parseInt(details[2])]);
				liveStats.setTitle(details[0]);
				liveStats.setStartTime(details[0]);
			}
			host.appStorage.setProfileInfo(liveStats);
			host.loadFriendStats();
			GameStats playerStats = host.appStorage.getProfileInfo();
			if (playerStats.isTimed()) {
				host.loadMatchupStats();
			}
			GameStats headToHeadStats = (GameStats)host.appStorage.getProfiles().get("h2h");
			// The bar stops before binding, and both listeners close over this task.
			host.finishProgress(bar);
			View itemView = host.liveGame.bindNewGameWithOpponent(liveDifferenceStats, playerStats, headToHeadStats, host.fetchRatingChange(details[1]), playListener, backListener, false);
			host.showViewAnimated(host.contentLayout, itemView, false);
		} catch(Exception error) {
			host.finishProgress(bar);
			MainActivity.logError(error);
		}
	}
}
