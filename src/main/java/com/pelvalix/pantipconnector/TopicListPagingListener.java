/*
 * Endless-scroll hook for TopicListFragment. When the base listener asks for a page, it shows the
 * refresh spinner and calls loadTopics with that page, unless the fragment's hasMore flag is
 * false.
 */
package com.pelvalix.pantipconnector;

import android.support.v7.widget.LinearLayoutManager;

class TopicListPagingListener extends EndlessRecyclerScrollListener {
    final TopicListFragment fragment;

    TopicListPagingListener(TopicListFragment fragment, LinearLayoutManager layoutManager) {
        super(layoutManager);
        this.fragment = fragment;
    }

    @Override
    public void onLoadMore(int page) {
        if (!fragment.hasMore) {
            return;
        }
        // A null swipeRefresh only skips the spinner; loading still goes ahead.
        if (fragment.swipeRefresh != null) {
            fragment.swipeRefresh.setRefreshing(true);
        }
        // load more data when reach bottom
        fragment.loadTopics(page);
    }
}
