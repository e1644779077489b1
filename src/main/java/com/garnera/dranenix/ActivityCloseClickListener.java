/*
 * A click hides the activity's content layout with animation, reaching the activity through the
 * populate runnable that built this listener.
 */
package com.garnera.dranenix;

import android.view.View;

class ActivityCloseClickListener implements View.OnClickListener {
    final GamesListPopulateRunnable populate;

    ActivityCloseClickListener(GamesListPopulateRunnable populate) {
        this.populate = populate;
    }

    public void onClick(View view) {
        populate.activity.hideViewAnimated(populate.activity.contentLayout);
    }
}
