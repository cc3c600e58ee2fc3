/*
 * Handles a dialog button by only dismissing the dialog it was pressed on. The stored owner is
 * never read here.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ChangePasswordDismissListener implements DialogInterface.OnClickListener {
    final SmsButtonClickListener owner;

    ChangePasswordDismissListener(SmsButtonClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
