package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

/**
 * Cancel button. It closes the dialog, which also fires any cancel listener.
 */
class CancelDialogListener5 implements DialogInterface.OnClickListener {
    final Friend activity;

    CancelDialogListener5(Friend activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
