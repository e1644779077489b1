/*
 * Play button handler for the rematch panel: with the facebook flag it sends a rematch acceptance,
 * otherwise it opens the live board, and either way it hides the panel.
 */
package com.garnera.dranenix;

import android.view.View;

class PlayClickListener implements View.OnClickListener {
    final GameLoadTask task;

    PlayClickListener(GameLoadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        if (task.facebook) {
            task.mainActivity.sendRematchAccept();
        } else {
            task.mainActivity.openLiveGame();
        }
        task.mainActivity.hideViewAnimated(task.mainActivity.contentLayout);
    }
}
