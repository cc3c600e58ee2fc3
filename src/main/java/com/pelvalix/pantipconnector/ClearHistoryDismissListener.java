/*
 * Dialog click handler that closes the dialog whichever button is pressed.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ClearHistoryDismissListener implements DialogInterface.OnClickListener {
	
	final History history;
	
	ClearHistoryDismissListener (History history) {
		this.history = history;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Because which is ignored, positive, negative and neutral buttons all behave the same.
		dialog.dismiss();
	}
}
