/*
 * Dialog button handler that finishes the sms_received activity and then cancels the dialog,
 * whichever button was pressed.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class SmsDismissListener2 implements DialogInterface.OnClickListener {
    final sms_received smsActivity;

    SmsDismissListener2(sms_received smsReceivedActivity) {
        this.smsActivity = smsReceivedActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.smsActivity.finish();
        dialog.cancel();
    }
}
