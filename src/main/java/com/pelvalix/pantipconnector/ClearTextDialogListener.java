/*
 * Positive-button handler of the delete confirmation dialog: it empties the EditText held by
 * DeleteConfirmClickListener, then closes the dialog.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ClearTextDialogListener implements DialogInterface.OnClickListener {
    final DeleteConfirmClickListener deleteClickListener;

    ClearTextDialogListener(DeleteConfirmClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        this.deleteClickListener.input.setText("");
        dialog.cancel();
    }
}
