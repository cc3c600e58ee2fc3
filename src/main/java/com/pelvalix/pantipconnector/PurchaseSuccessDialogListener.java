/*
 * OK-button handler of the purchase success dialog: it cancels the dialog and does not use the
 * stored PurchaseFinishedListener.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class PurchaseSuccessDialogListener implements DialogInterface.OnClickListener {
    final PurchaseFinishedListener purchaseFinishedListener;

    PurchaseSuccessDialogListener(PurchaseFinishedListener this_) {
        this.purchaseFinishedListener = this_;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
    }
}
