package com.pelvalix.pantipconnector;

import android.content.DialogInterface;
import android.os.Build;

class DismissFinishListener2 implements DialogInterface.OnClickListener
{
	final FacebookPage.FacebookLoginTask owner;
	
	DismissFinishListener2(FacebookPage.FacebookLoginTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1)
	{
		arg0.dismiss();
		if (Build.VERSION.SDK_INT >= 21)
		{
			owner.activity.finishAfterTransition();
		}
		else
		{
			owner.activity.finish();
		}
	}
}
