/*
 * Dialog button handler that cancels the dialog, then finishes the NewMessage activity it was
 * given.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class NewMessageCancelListener implements DialogInterface.OnClickListener {
	final NewMessage activity;

	NewMessageCancelListener(NewMessage activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		activity.finish();
	}
}
