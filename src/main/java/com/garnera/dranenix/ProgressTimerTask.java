/*
 * Tick of the progress animation, scheduled every 10 ms by startProgressTimer: it posts a
 * ProgressUpdateTask to the UI thread while holding the activity's progressLock.
 */
package com.garnera.dranenix;

import android.widget.ProgressBar;

import java.util.TimerTask;

class ProgressTimerTask extends TimerTask {
    final MainActivity activity;
    final ProgressBar bar;
    ProgressTimerTask(MainActivity activity, ProgressBar bar) {
        this.activity = activity;
        this.bar = bar;
    }

    @Override
    public void run() {
        synchronized (activity.progressLock) {
            activity.runOnUiThread(new ProgressUpdateTask(this));
        }
    }
}
