/*
 * Posted from PantipTrend.onCreate, this turns on the refresh spinner only while the trend list is
 * still empty. A load that has already finished therefore keeps its spinner off.
 */
package com.pelvalix.pantipconnector;

class TrendRefreshRunnable implements Runnable {

    final PantipTrend trend;

    TrendRefreshRunnable(final PantipTrend activity) {
        this.trend = activity;
    }

    @Override
    public void run() {
        if (trend.trendItems.length() == 0)
            trend.refreshLayout.setRefreshing(true);
    }
}
