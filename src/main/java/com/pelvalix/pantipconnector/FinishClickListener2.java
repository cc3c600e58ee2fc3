/*
 * Dialog button handler that finishes the activity held by the given ActivationTask, then cancels
 * the dialog.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class FinishClickListener2 implements DialogInterface.OnClickListener {
    final com.pelvalix.pantipconnector.sms_received.ActivationTask owner;

    FinishClickListener2(com.pelvalix.pantipconnector.sms_received.ActivationTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.finish();
        dialog.cancel();
    }
}
