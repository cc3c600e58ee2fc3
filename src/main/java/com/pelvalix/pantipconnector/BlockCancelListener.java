/*
 * Dialog button listener that only cancels its dialog; the owner passed in is stored but never
 * read here.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class BlockCancelListener implements DialogInterface.OnClickListener {
	
	final DisplayWebViewClient owner;
	
	BlockCancelListener (DisplayWebViewClient owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
    	dialog.cancel();
	}
}
