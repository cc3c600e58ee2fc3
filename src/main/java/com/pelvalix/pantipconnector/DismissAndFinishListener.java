/*
 * Dialog button handler that cancels its dialog, then finishes the Display activity given at
 * construction.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DismissAndFinishListener implements DialogInterface.OnClickListener {
	final Display display;
	DismissAndFinishListener(Display display) {
		this.display = display;
	}
	@Override
	public void onClick(DialogInterface dialog, int i) {
		dialog.cancel();
		display.finish();
	}
}
