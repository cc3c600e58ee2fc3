package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class RetryListener implements DialogInterface.OnClickListener
{
	final ConfirmClickListener2 owner;
	
	RetryListener(ConfirmClickListener2 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1)
	{
		owner.activity.new NicknameCancelTask().executeOnExecutor(MainActivity.threadPool);
	}
}
