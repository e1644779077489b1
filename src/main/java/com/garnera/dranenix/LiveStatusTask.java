/*
 * Runnable that connects the shared live socket client only when it is not yet connected, starting
 * the progress animation first; LiveStatusCallback stops it when the socket opens, and a failure
 * here stops it and logs.
 */
package com.garnera.dranenix;

import android.widget.ProgressBar;

import com.garnera.playlive.LiveSocketClient;

class LiveStatusTask implements Runnable {
    final MainActivity mainActivity;
    final ProgressBar bar;

    LiveStatusTask(MainActivity activity, ProgressBar bar) {
        this.mainActivity = activity;
        this.bar = bar;
    }

    @Override
    public void run() {
        try {
            if (!LiveSocketClient.getInstance(mainActivity)
                    .isConnected()) {
                mainActivity.startProgressTimer(bar);
                LiveSocketClient.getInstance(mainActivity)
                        .connect(new LiveStatusCallback(this));
            }
        } catch (Exception ex) {
            mainActivity.finishProgress(bar);
            MainActivity.logError(ex);
        }
    }
}
