package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class CancelClickListener3 implements DialogInterface.OnClickListener {
    final MainActivity.NotificationTask a;

    public CancelClickListener3(MainActivity.NotificationTask notificationTask) {
        this.a = notificationTask;
    }

    /**
     * cancel() fires the dialog's OnCancelListener, if one is set, and then dismisses it.
     */
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
