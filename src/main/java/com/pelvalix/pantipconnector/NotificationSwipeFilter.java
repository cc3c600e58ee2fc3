package com.pelvalix.pantipconnector;

import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

/**
 * For viewPager, returns false on tab 0 at zero offset unless direction < 0. It also returns false
 * on tab pagerAdapter.getCount() - 1 unless direction > 0. Any other view gives false.
 */
class NotificationSwipeFilter implements SwipeBack.OnInterceptMoveEventListener {
    final Notification activity;

    NotificationSwipeFilter(Notification activity) {
        this.activity = activity;
    }

    @Override
    public boolean isViewDraggable(View view, int direction, int x, int y) {
        if (view == activity.viewPager) {
            return (activity.selectedTab != 0 || activity.pageScrollOffset != 0 || direction < 0) &&
                    (activity.selectedTab != activity.pagerAdapter.getCount() - 1 || direction > 0);
        }
        return false;
    }
}
