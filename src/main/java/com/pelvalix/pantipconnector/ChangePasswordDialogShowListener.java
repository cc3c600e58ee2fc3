/*
 * Once the dialog is shown, this replaces its positive button's click handler with one whose body
 * is empty. Because of that, tapping the button no longer closes the dialog. getButton returns the
 * button only after the dialog exists, which is why this runs in onShow.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ChangePasswordDialogShowListener implements DialogInterface.OnShowListener {
    final SmsButtonClickListener owner;
    final AlertDialog dialog;

    ChangePasswordDialogShowListener(SmsButtonClickListener owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface shownDialog) {
        // The stored dialog is used here, and the shownDialog argument is ignored.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new EmptyClickListener(this));
    }
}
