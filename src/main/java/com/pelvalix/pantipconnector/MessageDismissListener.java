/*
 * Dialog button handler that cancels the dialog and then finishes the message screen, so
 * dismissing the prompt also leaves that screen.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class MessageDismissListener implements DialogInterface.OnClickListener {
    final MessageDisplay display;

    MessageDismissListener(MessageDisplay display) {
        this.display = display;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        display.finish();
    }
}
