/*
 * Animation listener that ShowViewTask attaches to its slide-in: when the animation ends and the
 * task's fade flag is set, the container gets the fixed overlay background colour; start and
 * repeat do nothing.
 */
package com.garnera.dranenix;

import android.graphics.Color;
import android.view.animation.Animation;

class ShowViewListener implements Animation.AnimationListener {
    final ShowViewTask task;
    ShowViewListener(ShowViewTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation mTalks) {
        if (task.fade) {
            task.group.setBackgroundColor(Color.parseColor("#b5000000"));
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
