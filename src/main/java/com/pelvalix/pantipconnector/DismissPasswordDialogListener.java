/*
 * Cancel-button handler of the change-password dialog built by ChangePasswordClickListener. It
 * dismisses the dialog, drops whatever was typed, and starts no password task.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DismissPasswordDialogListener implements DialogInterface.OnClickListener {
    final ChangePasswordClickListener passwordButtonListener;

    public DismissPasswordDialogListener(ChangePasswordClickListener changePasswordClickListener) {
        this.passwordButtonListener = changePasswordClickListener;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
