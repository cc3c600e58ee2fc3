/*
 * Dialog button handler that finishes the activity held by the SMS activation task and then
 * cancels the dialog, whichever button it is attached to.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class FinishDialogListener implements DialogInterface.OnClickListener {

    final com.pelvalix.pantipconnector.sms_received.ActivationTask smsHost;

    FinishDialogListener(com.pelvalix.pantipconnector.sms_received.ActivationTask smsHost) {
        this.smsHost = smsHost;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        smsHost.activity.finish();
        dialog.cancel();
    }
}
