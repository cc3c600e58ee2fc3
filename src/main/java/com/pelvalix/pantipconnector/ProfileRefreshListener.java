/*
 * Swipe-to-refresh handler that restarts profile topic paging from page 1. It resets hasMore and
 * page, installs a fresh ProfileScrollListener on the recycler view, replaces topicsJson with a
 * new array holding one null entry, redraws the list, and starts a TopicsLoadTask for page 1 with
 * topicsUrl.
 */
package com.pelvalix.pantipconnector;

import android.support.v4.widget.SwipeRefreshLayout;

import org.json.JSONArray;

// รีเฟรชข้อมูล / When to refresh data
class ProfileRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final Profile.ProfileTopicsFragment topicsTabFragment;

    ProfileRefreshListener(Profile.ProfileTopicsFragment topicsTabFragment) {
        this.topicsTabFragment = topicsTabFragment;
    }

    @Override
    public void onRefresh() {
        // Without a topics URL or member id there is nothing to reload, so the gesture changes no
        // state.
        if (topicsTabFragment.topicsUrl == null || topicsTabFragment.memberId == null)
            return;
        topicsTabFragment.hasMore = true;
        topicsTabFragment.page = 1;
        topicsTabFragment.scrollListener = new ProfileScrollListener(topicsTabFragment, topicsTabFragment.topicsLayoutManager);
        topicsTabFragment.topicsRecyclerView.setOnScrollListener(topicsTabFragment.scrollListener);
        topicsTabFragment.topicsJson = new JSONArray();
        topicsTabFragment.topicsJson.put(null);
        topicsTabFragment.topicsAdapterRef.notifyDataSetChanged();
        topicsTabFragment.new TopicsLoadTask(topicsTabFragment.page).execute(topicsTabFragment.topicsUrl);
    }
}
