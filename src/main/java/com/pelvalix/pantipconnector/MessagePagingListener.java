/*
 * Loads further message pages as the list is scrolled. Each request from the endless-scroll base
 * class turns on the owning fragment's refresh spinner and starts a LoadMessagesTask with the page
 * number as a string.
 */
package com.pelvalix.pantipconnector;

import android.support.v4.widget.SwipeRefreshLayout;

class MessagePagingListener extends Message.MessageListFragment.EndlessScrollListener {

    final Message.MessageListFragment messageFragment;

    MessagePagingListener(final Message.MessageListFragment messageListFragment) {
        // EndlessScrollListener is an inner class of MessageListFragment, so its constructor must
        // be called on this enclosing fragment.
        messageListFragment.super();
        this.messageFragment = messageListFragment;
    }

    @Override
    public void loadMore(int page, int totalItemsCount) {
        // A request past maxPage starts nothing: with maxPage 4, a call for page 5 neither shows
        // the spinner nor loads.
        if (page <= messageFragment.maxPage) {
            SwipeRefreshLayout swipeRefresh = messageFragment.swipeRefresh;
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(true);
            messageFragment.new LoadMessagesTask()
                    .execute(String.valueOf(page));
        }
    }
}
