/*
 * On a swipe-to-refresh gesture, resets the topic list fragment by calling resetWithTopicType with
 * a null topic type.
 */
package com.pelvalix.pantipconnector;

import android.support.v4.widget.SwipeRefreshLayout;

class TopicRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    final TopicListFragment fragment;

    TopicRefreshListener(TopicListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.resetWithTopicType(null);
    }
}
