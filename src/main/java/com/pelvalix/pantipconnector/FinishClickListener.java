package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
	final Message message;

	FinishClickListener(Message message) {
		this.message = message;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// Whichever dialog button uses this listener closes the Message screen.
		message.finish();
	}
}
