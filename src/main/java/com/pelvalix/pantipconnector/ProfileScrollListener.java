package com.pelvalix.pantipconnector;

import android.support.v7.widget.LinearLayoutManager;

// ดึงข้อมูลกระทู้เพิ่มเติม / Scroll to bring up more topics
class ProfileScrollListener extends EndlessRecyclerScrollListener {
    final Profile.ProfileTopicsFragment topicsTabFragment;

    ProfileScrollListener(Profile.ProfileTopicsFragment fragment, LinearLayoutManager lm) {
        super(lm);
        this.topicsTabFragment = fragment;
    }

    @Override
    public void onLoadMore(int page) {
        // Stops once hasMore is false; page numbers come from EndlessRecyclerScrollListener, and the
        // spinner shows only if refreshLayout exists.
        if (!topicsTabFragment.hasMore) return;

        // Start asynchronous load
        if (topicsTabFragment.refreshLayout != null)
            topicsTabFragment.refreshLayout.setRefreshing(true);

        topicsTabFragment.new TopicsLoadTask(page).execute(topicsTabFragment.topicsUrl);
    }
}
