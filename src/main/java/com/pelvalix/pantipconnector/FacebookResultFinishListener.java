/*
 * Dismisses the dialog on any button press, then closes the activity held by the given login task.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;
import android.os.Build;

class FacebookResultFinishListener implements DialogInterface.OnClickListener
{
	final FacebookPage.FacebookLoginTask owner;
	
	FacebookResultFinishListener(FacebookPage.FacebookLoginTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		// finishAfterTransition needs API 21 (Lollipop); older releases use plain finish.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			owner.activity.finishAfterTransition();
		}
		else
		{
			owner.activity.finish();
		}
	}
}
