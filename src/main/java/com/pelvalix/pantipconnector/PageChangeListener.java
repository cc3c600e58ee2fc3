package com.pelvalix.pantipconnector;

import android.support.v4.view.ViewPager;
import android.widget.ImageButton;

class PageChangeListener implements ViewPager.OnPageChangeListener {
    final TopicList topicList;

    PageChangeListener(TopicList topicList) {
        this.topicList = topicList;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Position and pixel offset are stored on every scroll frame for topicList to read later.
        topicList.currentPosition = position;
        topicList.currentOffset = positionOffsetPixels;
    }

    @Override
    public void a(int state) {
    }

    /**
     * On a page change an expanded header is collapsed. fab.a() is called only when a list
     * fragment and its fab exist and the fab is shown.
     */
    @Override
    public void b(int position) {
        if (topicList.isHeaderExpanded()) {
            topicList.collapseHeader();
        }
        if (topicList.listFragment != null) {
            ImageButton fab = topicList.listFragment.fab;
            if (fab != null) {
                if (fab.isShown()) {
                    topicList.listFragment.fab.a();
                }
            }
        }
    }
}
