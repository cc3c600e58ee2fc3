/*
 * Handles the erase prompt's confirm button by clearing the text field held by the
 * NewMessageEraseClickListener, then cancelling the dialog.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ClearTextClickListener implements DialogInterface.OnClickListener {
    final NewMessageEraseClickListener deleteListener;

    ClearTextClickListener(NewMessageEraseClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // input is read through the listener at click time, so the field cleared is whichever one
        // that listener holds then.
        deleteListener.input.setText("");
        dialog.cancel();
    }
}
