/*
 * Passes view pager events into Settings. Each scroll step records the page index and pixel offset
 * in the settings object, and selecting a page shows the tab bar again. Scroll-state changes are
 * ignored.
 */
package com.pelvalix.pantipconnector;

import android.support.v4.view.ViewPager;

class SettingsPageListener implements ViewPager.OnPageChangeListener {
    final Settings settings;

    SettingsPageListener(Settings settings) {
        this.settings = settings;
    }

    // Page scrolled
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        settings.lastScrolledPage = position;
        settings.lastScrollOffsetPx = positionOffsetPixels;
    }

    // Page selected
    @Override
    public void onPageSelected(int position) {
        settings.showTabBar();
    }

    // Scroll state changed
    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
