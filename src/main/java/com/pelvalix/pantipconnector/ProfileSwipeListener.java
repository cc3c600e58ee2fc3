package com.pelvalix.pantipconnector;

import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

class ProfileSwipeListener implements SwipeBack.OnInterceptMoveEventListener {
    final Profile profile;

    ProfileSwipeListener(Profile profile) {
        this.profile = profile;
    }

    @Override
    public boolean isViewDraggable(View pager, int page, int positionOffset, int positionOffsetPixels) {
        // Only the profile's own viewPager is checked; every other view returns false.
        if (pager == profile.viewPager)
            return (profile.tabHeight != 0 || profile.tabPadding != 0 || page < 0) && (profile.tabHeight != profile.pagerAdapter.getCount() - 1 || page > 0);
        return false;
    }
}
