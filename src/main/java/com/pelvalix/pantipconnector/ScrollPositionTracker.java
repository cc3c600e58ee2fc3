/*
 * Scroll listener that copies the layout manager's first visible item position into PantipTrend on
 * every scroll event. PantipTrend then holds the current top row without querying the list itself.
 */
package com.pelvalix.pantipconnector;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

class ScrollPositionTracker extends RecyclerView.OnScrollListener {
    final PantipTrend trend;
    /**
     * This must be the layout manager attached to the watched RecyclerView, or the position stored
     * belongs to another list.
     */
    final LinearLayoutManager layoutManager;

    ScrollPositionTracker(PantipTrend trend, LinearLayoutManager layoutManager) {
        this.trend = trend;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // showBars reads the latest first visible position to decide on the top button.
        trend.firstVisibleTrendRow = layoutManager.findFirstVisibleItemPosition();
    }
}
