/*
 * Starts a new TrendLoadTask on MainActivity's shared thread pool with the argument "1" each time
 * the trend list is pulled down to refresh.
 */
package com.pelvalix.pantipconnector;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Refresh the trend list on pulling down
 */
class PantipTrendRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final PantipTrend trend;
    PantipTrendRefreshListener(PantipTrend trend){
        this.trend = trend;
    }
    @Override
    public void onRefresh() {
        PantipTrend.TrendLoadTask task = trend.new TrendLoadTask();
        task.executeOnExecutor(MainActivity.threadPool, "1");
    }
}
