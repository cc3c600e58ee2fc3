/*
 * A dialog button handler that keeps the MainActivity.NotificationTask it was built with and, on a
 * click, cancels the dialog instead of only dismissing it.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class MessageCountCancelListener implements DialogInterface.OnClickListener {
    final MainActivity.NotificationTask messageCountTask;

    public MessageCountCancelListener(MainActivity.NotificationTask notificationTask) {
        this.messageCountTask = notificationTask;
    }

    /**
     * cancel() fires the dialog's OnCancelListener, if one is set, and then dismisses it.
     */
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
