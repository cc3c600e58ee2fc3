/*
 * Handles the erase prompt's other button by cancelling the dialog and leaving the input text
 * untouched. deleteListener is stored but not read here.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ClearTextCancelListener implements DialogInterface.OnClickListener {
    final NewMessageEraseClickListener deleteListener;

    ClearTextCancelListener(NewMessageEraseClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
