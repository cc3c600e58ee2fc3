/*
 * Dialog button handler that cancels its dialog. It keeps a reference to the new2 screen it was
 * created for.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class CancelTagListener implements DialogInterface.OnClickListener {
    final new2 newTopicScreen;

    public CancelTagListener(new2 newTopicScreen) {
        this.newTopicScreen = newTopicScreen;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
