/*
 * Negative-button handler of the delete confirmation dialog: it cancels the dialog and leaves
 * DeleteConfirmClickListener's EditText unchanged.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DeleteCancelDialogListener implements DialogInterface.OnClickListener {
    final DeleteConfirmClickListener deleteClickListener;

    DeleteCancelDialogListener(DeleteConfirmClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
    }
}
