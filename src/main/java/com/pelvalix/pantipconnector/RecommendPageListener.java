package com.pelvalix.pantipconnector;

import android.support.v4.view.ViewPager;
import android.view.MenuItem;

class RecommendPageListener extends ViewPager.SimpleOnPageChangeListener {
    final Recommend recommend;

    RecommendPageListener(Recommend recommend) {
        this.recommend = recommend;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Updated on every scroll frame with the current page and its pixel offset.
        recommend.selectedPage = position;
        recommend.pageOffsetPixels = positionOffsetPixels;
    }

    @Override
    public void onPageSelected(int newPageIndex) {
        // Hides the room menu item on page 0 and shows it on any other page. Nothing happens
        // until the menu item exists.
        MenuItem roomMenuItem = recommend.roomMenuItem;
        if (roomMenuItem != null) {
            if (newPageIndex == 0) {
                roomMenuItem.setVisible(false);
            }
            else {
                roomMenuItem.setVisible(true);
            }
        }
    }
}
