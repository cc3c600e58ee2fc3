package com.pelvalix.pantipconnector;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

/**
 * Sends the hot-topic list to position 0, picking one of two list calls by whether
 * layoutManager.G() exceeds 50.
 */
class ScrollToTopClickListener implements View.OnClickListener {
    final HotTopic topic;
    final LinearLayoutManager layoutManager;

    ScrollToTopClickListener(HotTopic topic, LinearLayoutManager layoutManager) {
        this.topic = topic;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onClick(View v) {
        if (layoutManager.findFirstVisibleItemPosition() > 50) {
            topic.fab.hide();
            topic.recyclerView.scrollToPosition(0);
        } else {
            topic.recyclerView.smoothScrollToPosition(0);
        }
    }
}
