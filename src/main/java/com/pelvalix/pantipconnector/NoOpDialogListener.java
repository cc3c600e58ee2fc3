/*
 * Dialog button listener whose onClick does nothing; the held new2 activity is never read.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    final new2 activity;

    NoOpDialogListener(new2 newTopicScreen) {
        activity = newTopicScreen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
