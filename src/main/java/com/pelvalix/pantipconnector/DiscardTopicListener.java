/*
 * Dialog button listener that finishes the held new2 activity without cancelling the dialog
 * itself.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DiscardTopicListener implements DialogInterface.OnClickListener {
    final new2 activity;

    DiscardTopicListener(new2 newTopicScreen) {
        activity = newTopicScreen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
