/*
 * Dialog button listener that only cancels its dialog; onClick does not read the
 * ChangeEmailClickListener it stores.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ConfirmDismissDialogListener implements DialogInterface.OnClickListener {
    final ChangeEmailClickListener emailClickListener;

    ConfirmDismissDialogListener(ChangeEmailClickListener emailClickListener) {
        this.emailClickListener = emailClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
