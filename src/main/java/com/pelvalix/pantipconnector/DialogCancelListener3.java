package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DialogCancelListener3 implements DialogInterface.OnClickListener {
    final MyApplication.SmsRegisterTask dialog;

    DialogCancelListener3(MyApplication.SmsRegisterTask dialog) {
        this.dialog = dialog;
    }

    /**
     * The parameter hides the field of the same name, so the dialog is what gets cancelled.
     */
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
