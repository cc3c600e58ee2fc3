package com.pelvalix.pantipconnector;

class HotTopicLoadingRunnable implements Runnable {
    final HotTopic hotTopic;

    HotTopicLoadingRunnable(HotTopic hotTopic) {
        this.hotTopic = hotTopic;
    }

    @Override
    public void run() {
        // Shows the spinner only while no topics have loaded yet.
        if (hotTopic.topics.size() == 0)
            hotTopic.refreshLayout.setRefreshing(true);
    }
}
