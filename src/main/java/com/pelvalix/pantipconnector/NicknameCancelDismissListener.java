/*
 * Pairs with NicknameCancelConfirmListener on the same prompt: that one starts NicknameCancelTask,
 * while this one closes the prompt so nothing is sent.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

/**
 * Negative button of the "Please confirm" prompt. It only dismisses the dialog.
 */
class NicknameCancelDismissListener implements DialogInterface.OnClickListener {
    final CancelNicknameClickListener dialogOwner;

    NicknameCancelDismissListener(CancelNicknameClickListener dialogOwner) {
        this.dialogOwner = dialogOwner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
