package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.DialogInterface;

class ActionClickListener implements DialogInterface.OnClickListener {
    final MyApplication.SmsRegisterTask holder;
    final String value;
    final Activity activity;

    ActionClickListener(MyApplication.SmsRegisterTask holder, String value, Activity activity) {
        this.holder = holder;
        this.value = value;
        this.activity = activity;
    }

    /**
     * The SMS is sent with the stored value and activity before the dialog is cancelled.
     */
    public void onClick(DialogInterface dialog, int item) {
        MyApplication.sendSms(value, activity);
        dialog.cancel();
    }
}
