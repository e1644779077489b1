/*
 * Builds and shows the option dialog for one group when run on the UI thread through
 * showOptionsDialog. It clears canShowDialog first, so further requests are ignored until
 * OptionsDismissListener resets it, copies that group's labels into the activity's dialogItems,
 * and wires picks to OptionsClickListener.
 */
package com.garnera.dranenix;

import android.app.AlertDialog;
import android.app.Dialog;

import java.util.Vector;

class OptionsDialogThread extends Thread {
	final NewGameOptionsActivity activity;
	final int optionGroup;
	
	OptionsDialogThread(NewGameOptionsActivity activity, final int optionGroup) {
		this.activity = activity;
		this.optionGroup = optionGroup;
	}

	public void run() {
		if (activity.canShowDialog) {
			activity.canShowDialog = false;
			activity.dialogItems = new Vector<String>();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			for (int itemIndex = 0; itemIndex < activity.optionArrays[optionGroup].length; itemIndex++) {
				activity.dialogItems.addElement(activity.optionArrays[optionGroup][itemIndex].toString());
			}
			builder.setItems(activity.dialogItems.toArray(new CharSequence[activity.dialogItems.size()]), new OptionsClickListener(this));
			Dialog customDialog = builder.create();
			customDialog.setOnDismissListener(new OptionsDismissListener(this));
			customDialog.show();
		}
	}
}
