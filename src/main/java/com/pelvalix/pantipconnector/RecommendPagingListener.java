/*
 * Pages the Recommend topic list while scrolling: each load-more request moves the fragment's week
 * offset forward by one and starts a new topic load.
 */
package com.pelvalix.pantipconnector;

class RecommendPagingListener extends Recommend.TopicFragment.EndlessScrollListener {
    final Recommend.TopicFragment pagedTopicFragment;

    RecommendPagingListener(final Recommend.TopicFragment parent) {
        // The superclass is an inner class, so it needs this enclosing fragment instance.
        parent.super();
        pagedTopicFragment = parent;
    }

    @Override
    public void onLoadMore(final int page, final int totalItemsCount) {
        pagedTopicFragment.weekOffset += 1;
        pagedTopicFragment.new TopicLoadTask().execute();
    }
}
