package com.pelvalix.pantipconnector;

import android.view.View;

// กลับไปด้านบน / Scroll the mailbox list to the top
class MailboxScrollTopListener implements View.OnClickListener {
    final Message.MessageListFragment fragment;

    MailboxScrollTopListener(Message.MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.fab.hide();

        if (fragment.listView.getFirstVisiblePosition() > 50) {
            fragment.listView.setSelection(0);
        } else {
            fragment.listView.smoothScrollToPosition(0);
        }
    }
}
