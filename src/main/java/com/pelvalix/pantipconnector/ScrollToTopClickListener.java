/*
 * Click handler for a hot-topic screen that brings its RecyclerView back to the first item.
 */
package com.pelvalix.pantipconnector;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

/**
 * Sends the hot-topic list to position 0, picking one of two list calls by whether
 * layoutManager.findFirstVisibleItemPosition() exceeds 50.
 */
class ScrollToTopClickListener implements View.OnClickListener {
    final HotTopic hotTopicScreen;
    final LinearLayoutManager layoutManager;

    ScrollToTopClickListener(HotTopic hotTopicScreen, LinearLayoutManager layoutManager) {
        this.hotTopicScreen = hotTopicScreen;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onClick(View v) {
        // With the first visible item at 120 it hides the fab and jumps instantly. At 30 it
        // animates the scroll and leaves the fab alone.
        if (layoutManager.findFirstVisibleItemPosition() > 50) {
            hotTopicScreen.fab.hide();
            hotTopicScreen.recyclerView.scrollToPosition(0);
        } else {
            hotTopicScreen.recyclerView.smoothScrollToPosition(0);
        }
    }
}
