package com.pelvalix.pantipconnector;

import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

/**
 * For viewPager, returns false on the first page at zero offset unless direction < 0. It also
 * returns false when pagerPosition == pagerAdapter.getCount() - 1 unless direction > 0. Any other view
 * gives false.
 */
class FriendSwipeFilter implements SwipeBack.OnInterceptMoveEventListener {
    final Friend activity;

    FriendSwipeFilter(Friend activity) {
        this.activity = activity;
    }

    @Override
    public boolean isViewDraggable(View view, int direction, int x, int y) {
        if (view == activity.viewPager) {
            return (activity.pagerPosition != 0 || activity.pagerOffsetPixels != 0 || direction < 0) &&
                    (activity.pagerPosition != activity.pagerAdapter.getCount() - 1 || direction > 0);
        }
        return false;
    }
}
