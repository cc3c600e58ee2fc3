/*
 * Handles taps on the trend screen's floating button by returning the trend list to its first
 * item. The layout manager's first visible position decides whether to jump there at once or
 * scroll smoothly.
 */
package com.pelvalix.pantipconnector;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

class FabScrollTopListener implements View.OnClickListener {

    final PantipTrend trend;
    final LinearLayoutManager layoutManager;

    FabScrollTopListener(final PantipTrend trend, final LinearLayoutManager layoutManager) {
        this.trend = trend;
        this.layoutManager = layoutManager;
    }

    /**
     * The cut-off is strict: with position 101 first on screen the list jumps to 0, while at
     * position 100 it still animates.
     */
    @Override
    public void onClick(View v) {
        // jump when far down the list, otherwise scroll smoothly
        if (layoutManager.findFirstVisibleItemPosition() > 100)
            trend.recyclerView.scrollToPosition(0);
        else
            trend.recyclerView.smoothScrollToPosition(0);
    }
}
