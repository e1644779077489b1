/*
 * Click handler for the rematch panel's dismiss button: it slides the activity's content layout
 * out through hideViewAnimated.
 */
package com.garnera.dranenix;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final GameLoadTask task;

    DismissClickListener(GameLoadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        task.mainActivity.hideViewAnimated(task.mainActivity.contentLayout);
    }
}
