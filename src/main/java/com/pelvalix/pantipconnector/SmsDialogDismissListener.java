/*
 * Dialog button handler that finishes the activity held by the owning activation task and then
 * cancels the dialog. The task must have a non-null activity.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class SmsDialogDismissListener implements DialogInterface.OnClickListener {
    final com.pelvalix.pantipconnector.sms_received.ActivationTask owner;

    SmsDialogDismissListener(com.pelvalix.pantipconnector.sms_received.ActivationTask activationTask) {
        this.owner = activationTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.activity.finish();
        dialog.cancel();
    }
}
