/*
 * Closes the host activity's animated content panel when the bound view is clicked.
 */
package com.garnera.dranenix;

import android.view.View;

class BackClickListener implements View.OnClickListener {

	final FriendAddTask task;

	BackClickListener(FriendAddTask mainObj) {
		task = mainObj;
	}

	public void onClick(View v) {
		task.host.hideViewAnimated(task.host.contentLayout);
	}

}
