package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

/**
 * Positive button of the delete confirmation. It empties the same input field that
 * DeleteConfirmClickListener checked.
 */
class ClearTextDialogListener implements DialogInterface.OnClickListener {
    final DeleteConfirmClickListener dccl;

    ClearTextDialogListener(DeleteConfirmClickListener this_) {
        this.dccl = this_;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        this.dccl.input.setText("");
        dialog.cancel();
    }
}
