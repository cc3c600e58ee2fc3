/*
 * Hides the floating button and returns the topic list to its first item.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

class ScrollToTopClickListener3 implements View.OnClickListener {
    final TopicListFragment fragment;

    ScrollToTopClickListener3(TopicListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.fab.hide();

        // When the first visible row is past index 50, the list jumps straight to the top;
        // otherwise it animates. For example, index 80 jumps and index 50 animates.
        if (fragment.layoutManager.findFirstVisibleItemPosition() > 50) {
            fragment.topicList.scrollToPosition(0);
        } else {
            fragment.topicList.smoothScrollToPosition(0);
        }
    }
}
