/*
 * Lets swipe-back decide drags over the message pager: the pager counts as draggable except on the
 * first page with no offset and a rightward or zero dx, or on the last page with a leftward or
 * zero dx. Any other view returns false.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

class InterceptMoveListener implements SwipeBack.OnInterceptMoveEventListener {
	
	final Message message;
	
	InterceptMoveListener (Message message) {
		this.message = message;
	}
	
	@Override
	public boolean isViewDraggable(View v, int dx, int dy, int downX) {
		if (v == message.viewPager) {
			return (!(message.pagerScrollPage == 0 && message.pagerScrollOffsetPixels == 0 && dx >= 0) && 
					!(message.pagerScrollPage == message.pagerAdapter.getCount() - 1 && dx <= 0));
		}
		return false;
	}
}
