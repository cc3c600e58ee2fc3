package com.pelvalix.pantipconnector;

class RecommendPagingListener extends Recommend.TopicFragment.EndlessScrollListener {
    final Recommend.TopicFragment recommend;

    RecommendPagingListener(final Recommend.TopicFragment parent) {
        // EndlessScrollListener is an inner class of TopicFragment, so it needs the parent
        // instance.
        parent.super();
        recommend = parent;
    }

    @Override
    public void onLoadMore(final int page, final int totalItemsCount) {
        // Each load-more advances weekOffset by one before starting the load.
        recommend.weekOffset += 1;
        recommend.new TopicLoadTask().execute();
    }
}
