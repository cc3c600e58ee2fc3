/*
 * On pull-to-refresh, reloads hot topics using the "hot_filter" setting, or "3" when it is unset,
 * through the task's plain execute().
 */
package com.pelvalix.pantipconnector;

import android.support.v4.widget.SwipeRefreshLayout;

class HotTopicRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final HotTopic topic;

    HotTopicRefreshListener(HotTopic topic) {
        this.topic = topic;
    }

    @Override
    public void onRefresh() {
        topic.new HotTopicTask().execute(MyApplication.settings.getString("hot_filter", "3"));
    }
}
