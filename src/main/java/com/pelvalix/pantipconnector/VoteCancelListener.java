/*
 * Cancel button handler for the vote confirmation dialog; it only cancels the dialog and takes no
 * other action.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class VoteCancelListener implements DialogInterface.OnClickListener {
    final DisplayWebViewClient owner;

    VoteCancelListener(DisplayWebViewClient owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
    }
}
