/*
 * Decides whether the profile view pager keeps a horizontal drag or leaves it to the swipe-back
 * gesture, using the pager position that Profile records during scrolling.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

class ProfileSwipeListener implements SwipeBack.OnInterceptMoveEventListener {
    final Profile profile;

    ProfileSwipeListener(Profile profile) {
        this.profile = profile;
    }

    @Override
    public boolean isViewDraggable(View candidateView, int dragDeltaX, int touchX, int touchY) {
        // Example: on page 0 with offset 0 and dragDeltaX 10 this returns false, so swipe-back
        // takes the drag. On the last page, any dragDeltaX of 0 or below also returns false,
        // whatever the offset is.
        if (candidateView == profile.viewPager)
            return (profile.scrolledPagePosition != 0 || profile.scrolledPageOffsetPixels != 0 || dragDeltaX < 0) && (profile.scrolledPagePosition != profile.pagerAdapter.getCount() - 1 || dragDeltaX > 0);
        // No other view ever claims the drag here.
        return false;
    }
}
