/*
 * Receives the outcome of the games-list sync and updates the activity's sync flags, pending game
 * and views from it.
 */
package com.garnera.dranenix;

import app.model.GameSyncTask;

class LoaderCallback implements GameSyncTask.Callback {
    final GamesListLoaderThread loaderThread;

    LoaderCallback(GamesListLoaderThread loaderThread) {
        this.loaderThread = loaderThread;
    }

    public void onLoaded(boolean success) {
        if (success) {
            // On success a game waiting to open takes priority over reloading the list, and
            // syncing is left unchanged on that path.
            if (loaderThread.activity.pendingGame != null) {
                loaderThread.activity.openGame(loaderThread.activity.pendingGame, null);
            } else {
                loaderThread.activity.syncing = false;

                loaderThread.activity.loadGamesList(loaderThread.gameListManager);
            }
        } else {
            // On failure the pending game is dropped and both loaded flags are set before
            // onGamesLoaded runs with whatever the manager holds.
            loaderThread.activity.syncing = false;
            if (loaderThread.activity.pendingGame != null) {
                loaderThread.activity.pendingGame = null;
            }
            loaderThread.activity.gamesDataLoaded = true;
            loaderThread.activity.friendsDataLoaded = true;
            loaderThread.activity.onGamesLoaded(loaderThread.gameListManager);
        }
    }

    /**
     * Called by the sync task to refresh the friends-playing count.
     */
    public void onRefreshNeeded() {
        loaderThread.activity.updateFriendsPlayingCount();
    }
}
