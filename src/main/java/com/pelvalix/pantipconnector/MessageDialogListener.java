/*
 * Dialog button listener that opens the Message activity from the held activity and then cancels
 * the dialog.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class MessageDialogListener implements DialogInterface.OnClickListener {
    final MainActivity.NotificationTask messageCheckTask;
    final Activity activity;

    MessageDialogListener(MainActivity.NotificationTask messageCheckTask, Activity activity) {
        this.messageCheckTask = messageCheckTask;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        // This handler does not use the stored NotificationTask.
        this.activity.startActivity(new Intent(this.activity, Message.class));
        dialog.cancel();
    }
}
