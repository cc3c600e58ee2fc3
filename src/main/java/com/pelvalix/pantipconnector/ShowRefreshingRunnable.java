package com.pelvalix.pantipconnector;

// Show the refresh bar while the trend list is still empty
class ShowRefreshingRunnable implements Runnable {
    final TrendFragment fragment;

    ShowRefreshingRunnable(TrendFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Checked when the post runs, so a load that has already filled the list keeps the spinner
     * off.
     */
    @Override
    public void run() {
        // Do nothing if there is content on the screen
        if (fragment.topicTitles.size() == 0)
            fragment.refreshLayout.setRefreshing(true);
    }
}
