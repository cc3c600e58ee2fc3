package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DismissClickListener3 implements DialogInterface.OnClickListener {
	
	final History history;
	
	DismissClickListener3 (History history) {
		this.history = history;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
