/*
 * Wraps one call that turns on the MessageListFragment's swipeRefresh spinner, holding the
 * fragment until run() is called.
 */
package com.pelvalix.pantipconnector;

// Show the refresh bar while the first page of the mailbox is loading
class RefreshStarter implements Runnable {
    final Message.MessageListFragment fragment;

    RefreshStarter(Message.MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.swipeRefresh.setRefreshing(true);
    }
}
