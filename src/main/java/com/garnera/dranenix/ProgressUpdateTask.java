/*
 * UI-thread step of the progress animation: it shows the bar and advances the activity's shared
 * progressValue by one, wrapping 100 back to 0, so the bar runs 1 to 99 and then 0, a cycle of 100
 * ticks; a null bar leaves the value untouched.
 */
package com.garnera.dranenix;

import android.view.View;

class ProgressUpdateTask implements Runnable {
    final ProgressTimerTask task;
    ProgressUpdateTask(ProgressTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            if (task.bar != null) {
                task.bar.setVisibility(View.VISIBLE);
                task.activity.progressValue++;
                if (task.activity.progressValue == 100) {
                    task.activity.progressValue = 0;
                }
                task.bar.setProgress(task.activity.progressValue);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
