/*
 * Handles a pick in the option dialog for its group. Position 0 in group 0 opens the friend list
 * when primary items plus friends exceed zero; with none, it logs in and opens the list only while
 * friends are not yet marked synced, marking them first. Position 1 in group 0 starts a random
 * game; other picks and groups do nothing.
 */
package com.garnera.dranenix;

import android.content.DialogInterface;

class OptionsClickListener implements DialogInterface.OnClickListener {
	final OptionsDialogThread dialogThread;

	OptionsClickListener(OptionsDialogThread dialogThread) {
		this.dialogThread = dialogThread;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0 : // play with friends
			// pick a facebook friend
			if (dialogThread.optionGroup == 0) { // Facebook options
				int facebookFriendCount = 0;
				// If counting throws, the count stays 0 and the no-friends branch runs.
				try {
					facebookFriendCount = dialogThread.activity.appStorage.getPrimaryItems().size()
							+ dialogThread.activity.appStorage.getFriends().size();
				} catch (Exception ex) {

				}
				if (facebookFriendCount > 0) {
					dialogThread.activity.goFriendListScreen(false);
				} else {
					//No friends on Facebook.
					
					if (!dialogThread.activity.session.isFriendsSynced()) {
						dialogThread.activity.session.setFriendsSynced(true);
						dialogThread.activity.openFriendListAfterLogin();
					}
				}
			}
			break;
		case 1 : // random opponent
			if (dialogThread.optionGroup == 0) { // Facebook options
				dialogThread.activity.startRandomGame();
			}
			break;
		case 2 : // cancel
			switch (dialogThread.optionGroup) {
			case 0 : // cancel Facebook options
				break;
			case 1 : // cancel Lexicon options
				break;
			}
			break;
		}
	}
}
