/*
 * Handles a dialog button click by cancelling the dialog, and holds the Message passed to its
 * constructor.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {

    final Message message;

    DialogCancelListener(Message message) {
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }
}
