/*
 * Posted to the UI thread by showViewAnimated, it replaces the container's children with the one
 * view and makes the container visible. The slide-in plays only the first time a view tag is seen,
 * as recorded in the activity's enteredViewTags. Later shows of that tag appear at once and, with
 * fade set, get the overlay colour immediately rather than through ShowViewListener.
 */
package com.garnera.dranenix;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class ShowViewTask implements Runnable {
    final MainActivity activity;
    final ViewGroup group;
    final View view;
    final boolean fade;
    ShowViewTask(MainActivity activity, ViewGroup group, View view, boolean fade) {
        this.activity = activity;
        this.group = group;
        this.view = view;
        this.fade = fade;
    }

    @Override
    public void run() {
        try {
            Animation slideInAnimation;
            String tag;

            group.removeAllViews();
            group.addView(view);
            slideInAnimation =
                    AnimationUtils.loadAnimation(activity.getApplicationContext(),
                            R.anim.slideinfrombottom);
            slideInAnimation.setAnimationListener(new ShowViewListener(this));
            group.setVisibility(View.VISIBLE);
            // A view without a tag throws here, after it was already added and shown; the
            // exception is logged.
            tag = view.getTag().toString();
            if (!activity.enteredViewTags.contains(tag)) {
                activity.enteredViewTags.add(tag);
                group.startAnimation(slideInAnimation);
            } else if (fade) {
                group.setBackgroundColor(Color.parseColor("#b5000000"));
            }
        } catch (Exception ex) {
            MainActivity.logError(ex);
        }
    }
}
