/*
 * Dialog button handler holding a PurchaseFinishedListener; whichever button is pressed, it
 * cancels the dialog, so any cancel listener on that dialog runs too.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class FbDialogCancelListener implements DialogInterface.OnClickListener {
    final PurchaseFinishedListener host;

    FbDialogCancelListener(PurchaseFinishedListener host) {
        super();
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
