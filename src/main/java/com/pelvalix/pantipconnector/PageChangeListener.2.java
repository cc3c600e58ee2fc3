package com.pelvalix.pantipconnector;

import android.support.v4.view.ViewPager;

/**
 * Stores position in lastScrollY and the pixel offset in lastTabIndex. FriendSwipeFilter reads
 * both to decide swipes at the edges.
 */
class PageChangeListener implements ViewPager.f {
    final Friend activity;

    PageChangeListener(Friend activity) {
        this.activity = activity;
    }

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) {
        activity.lastScrollY = position;
        activity.lastTabIndex = positionOffsetPixels;
    }

    @Override
    public void b(int position) {
        activity.showToolbar();
    }

    @Override
    public void a(int state) {

    }
}
