package com.pelvalix.pantipconnector;

import android.view.View;

class HideSearchListener implements View.OnClickListener
{
	final new2 activity;
	
	HideSearchListener(new2 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View arg0)
	{
		if (activity.imageContainer.getVisibility() == View.VISIBLE)
		{
			activity.imageContainer.setVisibility(View.GONE);
		}
	}
}
