/*
 * Dialog button handler tied to a MainActivity.ImageDialogTask. It only cancels the dialog, so any
 * cancel listener on that dialog runs too.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ConfirmCancelClickListener implements DialogInterface.OnClickListener {
    final MainActivity.ImageDialogTask imagePopupTask;

    public ConfirmCancelClickListener(MainActivity.ImageDialogTask imageDialogTask) {
        this.imagePopupTask = imageDialogTask;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
