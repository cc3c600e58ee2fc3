/*
 * Dialog button handler that cancels its dialog when clicked, and holds the RoomCheckTask it was
 * created for.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class CancelClickListener  implements DialogInterface.OnClickListener {

	final MainActivity.RoomCheckTask owner;

	CancelClickListener(MainActivity.RoomCheckTask roomCheckTask) {
		owner = roomCheckTask;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
