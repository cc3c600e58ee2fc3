package com.pelvalix.pantipconnector;

import android.support.v4.view.ViewPager;
import android.widget.ImageButton;

/**
 * Follows the pages of a TopicList or of a Friend. For a Friend:
 * Stores position in pagerPosition and the pixel offset in pagerOffsetPixels. FriendSwipeFilter reads
 * both to decide swipes at the edges.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener {
    final TopicList topicList;
    final Friend activity;

    PageChangeListener(TopicList topicList) {
        this.topicList = topicList;
        this.activity = null;
    }

    PageChangeListener(Friend activity) {
        this.topicList = null;
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (topicList == null) {
            activity.pagerPosition = position;
            activity.pagerOffsetPixels = positionOffsetPixels;
            return;
        }
        // Position and pixel offset are stored on every scroll frame for topicList to read later.
        topicList.currentTab = position;
        topicList.scrollOffset = positionOffsetPixels;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * On a page change a hidden top bar is shown again. fab.hide() is called only when a list
     * fragment and its fab exist and the fab is shown.
     */
    @Override
    public void onPageSelected(int position) {
        if (topicList == null) {
            activity.showToolbar();
            return;
        }
        if (topicList.isTopBarHidden()) {
            topicList.showTopBar();
        }
        if (topicList.topicListFragment != null) {
            ImageButton fab = topicList.topicListFragment.fab;
            if (fab != null) {
                if (fab.isShown()) {
                    topicList.topicListFragment.fab.hide();
                }
            }
        }
    }
}
