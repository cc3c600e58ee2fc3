package com.pelvalix.pantipconnector;

import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

/**
 * Swipe-back gate for a Display screen; it reads that activity's web view and emoticon panel on
 * every check.
 */
class SwipeBackGate implements SwipeBack.OnInterceptMoveEventListener {
	final Display activity;

	SwipeBackGate(Display activity) {
		this.activity = activity;
	}

	// Swipe-back is blocked while the content view handles the touch or the emoticon panel is shown.
	@Override
	public boolean isViewDraggable(View v, int x, int y, int orientation) {
		return activity.webView.canScrollHorizontally(-x) || activity.emoticonPanel.getVisibility() == View.VISIBLE;
	}
}
