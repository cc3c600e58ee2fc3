package com.pelvalix.pantipconnector;

import android.support.v4.view.ViewPager;

// When the user switches pages
class MainPageChangeListener implements ViewPager.OnPageChangeListener {
    final MainActivity activity;

    MainPageChangeListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    // เปลี่ยน Title ตามหน้าที่เลือก / Change title depending on the screen position
    public void onPageSelected(int position) {
        // position must be a valid index into pagerAdapter.pageTitles.
        activity.toolbarTitle.setText(MainActivity.pagerAdapter.pageTitles.get(position));

        // updateTagSearchVisibility is skipped while tagMenuItem is still null.
        if (activity.tagMenuItem != null)
            activity.updateTagSearchVisibility(position);

        // The badge is refreshed on every page change.
        activity.updateNotificationBadge();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
}
