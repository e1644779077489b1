/*
 * Handles the play button of the opponent preview by picking the looked-up friend and closing the
 * panel. If the friend's guid is in the displayed list, it is picked with its index, so it leaves
 * that list. Otherwise a new entry with slot -1 is added. When the task has priority, an
 * add-friend request is sent first, unless that code is blocked or is already a friend.
 */
package com.garnera.dranenix;

import android.view.View;

import app.model.Friend;
import app.model.FriendManager;

class FriendClickListener implements View.OnClickListener {

final FriendAddTask task;
FriendClickListener(FriendAddTask mainObj) {
	task = mainObj;
}

public void onClick(View v) {
	Friend friend = null;
	int displayIndex = -1;
	for (int loop = 0; loop < task.host.friendAdapter.displayedFriends.size(); loop++) {
		if (task.details[0].equalsIgnoreCase(task.host.friendAdapter.displayedFriends.get(loop).getGuid())) {
			friend = task.host.friendAdapter.displayedFriends.get(loop);
			displayIndex = loop;
			break;
		}
	}
	if (friend != null && displayIndex != -1) {
		task.host.addFriendEntry(friend.getGuid(), friend, displayIndex, false);
	} else {
		if (task.priority == true) {
			FriendManager friendManager = new FriendManager(task.host);
			if (!friendManager.isBlocked(task.details[0]) && !friendManager.isFriend(task.details[0])) {
				friend = new Friend(task.details[0], task.details[1], false, null, task.details[2]);
				friendManager.runFriendAction(FriendManager.FriendAction.ADD_FRIEND, friend, null);
			}
		}
		task.host.addFriendEntry(task.details[0], new Friend(task.details[0], task.details[1], task.details[2]), -1, task.priority);
	}
	task.host.hideViewAnimated(task.host.contentLayout);
}

}
