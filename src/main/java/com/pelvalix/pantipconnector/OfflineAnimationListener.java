package com.pelvalix.pantipconnector;

import android.view.View;

/**
 * The toolbar can hide when scrolling. Animate toolbar if needed
 */
class OfflineAnimationListener implements b.d.a.H.b_2
{
	final Offline offline;

	OfflineAnimationListener(Offline offline)
	{
		this.offline = offline;
	}

	@Override
	public void a(b.d.a.H animation)
	{
		// Zero means not measured yet; the root height is cached once and reused for later frames.
		if (offline.pendingIndex == 0)
		{
			offline.pendingIndex = offline.findViewById(R.id.root_view).getHeight();
		}

		float ty = ((Float)animation.p()).floatValue();
		b.d.c.a_2.a(offline.toolbar, ty);
		View listView = offline.findViewById(R.id.lv_offline);
		b.d.c.a_2.a(listView, ty);

		// Also update our UI's height...
		View rootView = offline.findViewById(R.id.root_view);
		// Root height is the cached height minus ty, e.g. 1000 - 56 = 944.
		rootView.getLayoutParams().height = offline.pendingIndex - (int)ty;

		listView.requestLayout();
	}
}
