/*
 * Dialog button handler constructed with a MessageDisplay; any button press cancels the dialog,
 * which runs the dialog's cancel listener if one is set.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class MessageDialogCancelListener implements DialogInterface.OnClickListener {

    final MessageDisplay display;

    MessageDialogCancelListener(MessageDisplay display) {
        super();
        this.display = display;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
