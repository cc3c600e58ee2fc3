/*
 * Swipe-to-refresh listener that passes each pull gesture on the message list to the fragment's
 * reloadMessages. It keeps no state other than that fragment.
 */
package com.pelvalix.pantipconnector;

import android.support.v4.widget.SwipeRefreshLayout;

class MessageRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    final Message.MessageListFragment messageFragment;

    MessageRefreshListener(final Message.MessageListFragment messageListFragment) {
        this.messageFragment = messageListFragment;
    }

    @Override
    public void onRefresh() {
        messageFragment.reloadMessages();
    }
}
