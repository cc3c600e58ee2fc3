/*
 * Starts the owner activity's NicknameCancelTask on MainActivity.threadPool when the dialog button
 * is pressed; the dialog and button values passed in are not read.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class NicknameCancelConfirmListener implements DialogInterface.OnClickListener
{
	final CancelNicknameClickListener owner;
	
	NicknameCancelConfirmListener(CancelNicknameClickListener owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		owner.activity.new NicknameCancelTask().executeOnExecutor(MainActivity.threadPool);
	}
}
