/*
 * Undoes the setup of OptionsDialogThread when its dialog closes: allows the next option dialog
 * and drops the shared dialogItems list.
 */
package com.garnera.dranenix;

import android.content.DialogInterface;

class OptionsDismissListener implements DialogInterface.OnDismissListener {
		final OptionsDialogThread dialogThread;

		OptionsDismissListener(OptionsDialogThread dialogThread) {
			this.dialogThread = dialogThread;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			dialogThread.activity.canShowDialog = true;
			dialogThread.activity.dialogItems.removeAllElements();
			dialogThread.activity.dialogItems = null;
		}
	}
