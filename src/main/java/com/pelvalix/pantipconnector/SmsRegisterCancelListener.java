/*
 * Dialog button handler whose click only cancels the dialog, which also runs any cancel listener
 * set on it.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class SmsRegisterCancelListener implements DialogInterface.OnClickListener {
    final MyApplication.SmsRegisterTask registerTask;

    SmsRegisterCancelListener(MyApplication.SmsRegisterTask registerTask) {
        this.registerTask = registerTask;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
