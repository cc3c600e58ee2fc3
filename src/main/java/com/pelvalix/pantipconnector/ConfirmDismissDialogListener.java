package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

/**
 * Only cancels the dialog it is attached to.
 */
class ConfirmDismissDialogListener implements DialogInterface.OnClickListener {
    final ChangeEmailClickListener builder;

    ConfirmDismissDialogListener(ChangeEmailClickListener this_) {
        this.builder = this_;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
