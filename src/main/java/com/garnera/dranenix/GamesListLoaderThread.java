/*
 * Background thread that prepares a silent game sync for the current account and posts it to the
 * given Handler, so the sync starts on that Handler's thread and reports back through
 * LoaderCallback.
 */
package com.garnera.dranenix;

import android.os.Handler;

import app.model.GameListManager;
import app.model.GameSyncTask;
import app.model.PreferenceLoader;

class GamesListLoaderThread extends Thread {
    final Handler handler;
    final GameListManager gameListManager;
    final GamesListActivity activity;

    GamesListLoaderThread(GamesListActivity activity, GameListManager gameListManager, Handler handler) {
        this.activity = activity;
        this.gameListManager = gameListManager;
        this.handler = handler;
    }

    public void run() {
        PreferenceLoader preferenceLoader = new PreferenceLoader(activity);
        GameSyncTask gameSync = new GameSyncTask(activity, activity.appStorage.getAccount());
        // Silent and the callback are set before the task is posted, so both are in place when it
        // starts.
        gameSync.silent = true;
        gameSync.setCallback(new LoaderCallback(this));
        handler.post(new LoaderPostRunnable(this, gameSync));
    }
}
