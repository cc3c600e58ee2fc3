/*
 * Dialog button handler that sends a prepared SMS text through MyApplication.sendSms, with the
 * given activity, and then closes the dialog.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.DialogInterface;

class SendSmsClickListener implements DialogInterface.OnClickListener {
    final MyApplication.SmsRegisterTask registerTask;
    final String smsMessage;
    final Activity activity;

    SendSmsClickListener(MyApplication.SmsRegisterTask registerTask, String smsMessage, Activity activity) {
        this.registerTask = registerTask;
        this.smsMessage = smsMessage;
        this.activity = activity;
    }

    /**
     * The SMS is sent with the stored smsMessage and activity before the dialog is cancelled.
     */
    public void onClick(DialogInterface dialog, int which) {
        MyApplication.sendSms(smsMessage, activity);
        // cancel() also runs any cancel listener set on the dialog before it is dismissed, which
        // dismiss() alone would skip.
        dialog.cancel();
    }
}
