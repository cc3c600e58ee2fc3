package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

/**
 * Negative button of the delete-all prompt. It closes the dialog and leaves the text untouched.
 */
class CancelClickListener4 implements DialogInterface.OnClickListener {
    final DeleteConfirmClickListener2 deleteListener;

    CancelClickListener4(DeleteConfirmClickListener2 deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
