/*
 * A click joins the game shown in the panel, taking its id, progress bar and live flag from the
 * populate runnable that built this listener.
 */
package com.garnera.dranenix;

import android.view.View;

class GameStartClickListener implements View.OnClickListener {
    final GamesListPopulateRunnable populate;

    GameStartClickListener(GamesListPopulateRunnable populate) {
        this.populate = populate;
    }

    public void onClick(View view) {
        // The join call is made before the panel is hidden, and its final argument is always false
        // here.
        populate.activity.joinHostedGame(populate.game.gameId, populate.progressBar, populate.request.isLive(), false);
        populate.activity.hideViewAnimated(populate.activity.contentLayout);
    }
}
