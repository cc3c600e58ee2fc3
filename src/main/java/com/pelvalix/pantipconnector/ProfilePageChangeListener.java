/*
 * Records the profile pager's latest scroll position on the profile screen. When a page is
 * selected, it shows the header again and hides the topics fragment's floating button if it is
 * showing.
 */
package com.pelvalix.pantipconnector;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

class ProfilePageChangeListener implements ViewPager.OnPageChangeListener {
    final Profile profile;

    ProfilePageChangeListener(Profile profile) {
        this.profile = profile;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The position and pixel offset are overwritten on every scroll callback, so the profile
        // holds only the most recent values.
        profile.scrolledPagePosition = position;
        profile.scrolledPageOffsetPixels = positionOffsetPixels;
    }

    @Override
    public void onPageScrollStateChanged(int pagerScrollState) {

    }

    @Override
    public void onPageSelected(int position) {
        profile.showHeader();
        Fragment fragment = profile.currentFragment();
        // Only a topics fragment gets its floating button hidden; other page types are left as
        // they are.
        if (fragment != null && fragment instanceof Profile.ProfileTopicsFragment) {
            Profile.ProfileTopicsFragment topicsFragment = (Profile.ProfileTopicsFragment) fragment;
            if (topicsFragment.fab != null && topicsFragment.fab.isShown()) {
                topicsFragment.fab.hide();
            }
        }
    }
}
