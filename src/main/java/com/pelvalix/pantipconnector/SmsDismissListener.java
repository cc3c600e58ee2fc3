/*
 * Dialog button handler that finishes the owning sms_received activity and then cancels the
 * dialog.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class SmsDismissListener implements DialogInterface.OnClickListener {
    final sms_received owner;

    SmsDismissListener(sms_received smsReceived) {
        this.owner = smsReceived;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.finish();
        dialog.cancel();
    }
}
