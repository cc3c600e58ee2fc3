/*
 * Dialog button handler constructed with a PurchaseFinishedListener; any button press cancels the
 * dialog, which also fires the dialog's cancel listener if one is set.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class FbCancelDialogListener implements DialogInterface.OnClickListener {
    final PurchaseFinishedListener host;

    FbCancelDialogListener(PurchaseFinishedListener host) {
        super();
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
