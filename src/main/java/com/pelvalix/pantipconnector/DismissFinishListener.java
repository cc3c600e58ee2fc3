/*
 * Dialog button handler that cancels the clicked dialog and then calls finish on the
 * MessageDisplay it was built with, whichever button was pressed.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DismissFinishListener implements DialogInterface.OnClickListener {
    final MessageDisplay messageDisplay;

    DismissFinishListener(MessageDisplay messageDisplay) {
        this.messageDisplay = messageDisplay;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        messageDisplay.finish();
    }
}
