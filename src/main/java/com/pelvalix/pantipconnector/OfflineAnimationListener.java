/*
 * Applies each frame of the toolbar slide animation to Offline's toolbar, list and root view.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

/**
 * The toolbar can hide when scrolling. Animate toolbar if needed
 */
class OfflineAnimationListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener
{
	final Offline offline;

	OfflineAnimationListener(Offline offline)
	{
		this.offline = offline;
	}

	@Override
	public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation)
	{
		// Root height is measured once, on the first frame, with 0 meaning not yet known.
		if (offline.offlineRootHeight == 0)
		{
			offline.offlineRootHeight = offline.findViewById(R.id.root_view).getHeight();
		}

		float ty = (Float) animation.getAnimatedValue();
		com.nineoldandroids.view.ViewHelper.setTranslationY(offline.toolbar, ty);
		View listView = offline.findViewById(R.id.lv_offline);
		com.nineoldandroids.view.ViewHelper.setTranslationY(listView, ty);

		// Also update our UI's height...
		View rootView = offline.findViewById(R.id.root_view);
		// Subtracting the negative offset grows the root as the toolbar hides: root 1000 and ty
		// -56 give height 1056.
		rootView.getLayoutParams().height = offline.offlineRootHeight - (int)ty;

		listView.requestLayout();
	}
}
