/*
 * Clears both parallel topic lists, redraws the now empty list, then starts a new trend load whose
 * results are appended.
 */
package com.pelvalix.pantipconnector;

import android.support.v4.widget.SwipeRefreshLayout;

// รีเฟรชข้อมูล / When to refresh data
class TrendRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final TrendFragment fragment;

    TrendRefreshListener(TrendFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.topicTitles.clear();
        fragment.topicIds.clear();
        // adapter must exist, which holds only after onCreateView has run.
        fragment.adapter.notifyDataSetChanged();
        fragment.loadTrend();
    }
}
