/*
 * Forwards each ViewPager page selection to the gallery activity so it refreshes its title, while
 * scroll progress and scroll-state changes are ignored.
 */
package com.pelvalix.pantipconnector.library.activities;

import android.support.v4.view.ViewPager;

/**
 * Keeps the "n/total" title on the page shown.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener {
    final FullScreenImageGalleryActivity activity;

    PageChangeListener(FullScreenImageGalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The position is the newly selected page's zero-based index, passed on unchanged.
        activity.updateTitle(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
