/*
 * Hides the new2 activity's imageContainer on click.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

class HideEmoticonPanelListener implements View.OnClickListener
{
	final new2 activity;
	
	HideEmoticonPanelListener(new2 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View clickedView)
	{
		// Only a visible container changes; GONE also releases its layout space.
		if (activity.imageContainer.getVisibility() == View.VISIBLE)
		{
			activity.imageContainer.setVisibility(View.GONE);
		}
	}
}
