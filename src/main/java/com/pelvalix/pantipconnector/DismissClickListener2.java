package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

/**
 * Negative button of the "Please confirm" prompt. It only dismisses the dialog.
 */
class DismissClickListener2 implements DialogInterface.OnClickListener {
    final ConfirmClickListener2 dialogOwner;

    DismissClickListener2(ConfirmClickListener2 dialogOwner) {
        this.dialogOwner = dialogOwner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
