/*
 * Posted by GamesListLoaderThread to its Handler; running it starts the prepared sync task on that
 * Handler's thread.
 */
package com.garnera.dranenix;

import app.model.GameSyncTask;

class LoaderPostRunnable implements Runnable {
    final GamesListLoaderThread loaderThread;
    final GameSyncTask loader;

    LoaderPostRunnable(GamesListLoaderThread loaderThread, GameSyncTask loader) {
        this.loaderThread = loaderThread;
        this.loader = loader;
    }

    public void run() {
        loader.execute();
    }
}
