/*
 * When run, turns on the hot-topic refresh spinner, but only while no topic ids have been loaded
 * yet.
 */
package com.pelvalix.pantipconnector;

class HotTopicLoadingRunnable implements Runnable {
    final HotTopic hotTopic;

    HotTopicLoadingRunnable(HotTopic hotTopic) {
        this.hotTopic = hotTopic;
    }

    @Override
    public void run() {
        if (hotTopic.topicIds.size() == 0)
            hotTopic.swipeRefresh.setRefreshing(true);
    }
}
