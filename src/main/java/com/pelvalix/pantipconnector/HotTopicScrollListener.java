/*
 * Tracks how far a HotTopic list has scrolled by copying the layout manager's first visible item
 * position into HotTopic.firstVisibleHotRow after each scroll event.
 */
package com.pelvalix.pantipconnector;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

class HotTopicScrollListener extends RecyclerView.OnScrollListener {
    final HotTopic topic;
    final LinearLayoutManager layoutManager;

    HotTopicScrollListener(HotTopic hotTopic, LinearLayoutManager linearLayoutManager) {
        topic = hotTopic;
        layoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Overwritten on every callback, so the field holds the latest position, or -1
        // (NO_POSITION) while the list shows no items.
        topic.firstVisibleHotRow = layoutManager.findFirstVisibleItemPosition();
    }
}
