package com.pelvalix.pantipconnector;

import android.support.v4.widget.SwipeRefreshLayout;

import org.json.JSONArray;

// รีเฟรชข้อมูล / When to refresh data
class ProfileRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final Profile.ProfileTopicsFragment profile;

    ProfileRefreshListener(Profile.ProfileTopicsFragment profile) {
        this.profile = profile;
    }

    @Override
    public void onRefresh() {
        // Does nothing until both topicsUrl and memberId are set.
        if (profile.topicsUrl == null || profile.memberId == null)
            return;
        // Paging restarts at page 1 with hasMore reset, so scrolling can load the later pages
        // again.
        profile.hasMore = true;
        profile.page = 1;
        profile.scrollListener = new ProfileScrollListener(profile, profile.topicsLayoutManager);
        profile.topicsRecyclerView.setOnScrollListener(profile.scrollListener);
        profile.topicsJson = new JSONArray();
        profile.topicsJson.put(null);
        profile.topicsAdapterRef.notifyDataSetChanged();
        profile.new TopicsLoadTask(profile.page).execute(profile.topicsUrl);
    }
}
