/*
 * Tells SwipeBack whether TopicList's pager may take a drag. Views other than the pager always get
 * false. On the first tab scrolled to the top with direction of zero or more, the answer is false.
 * On the last tab, only a positive direction gets true, and middle tabs always get true.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

class TopicListSwipeBackListener implements SwipeBack.OnInterceptMoveEventListener {
    final TopicList topicList;

    TopicListSwipeBackListener(TopicList topicList) {
        this.topicList = topicList;
    }

    @Override
    public boolean isViewDraggable(View view, int direction, int x, int y) {
        if (view == topicList.viewPager) {
            if (topicList.currentTab == 0 && topicList.scrollOffset == 0 && direction >= 0)
                return false;
            else return topicList.currentTab != topicList.pagerAdapter.getCount() - 1 || direction > 0;
        }
        return false;
    }
}
