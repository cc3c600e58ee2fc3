/*
 * Has an empty click handler. Set on the change-password dialog's positive button, it keeps that
 * button from closing the dialog.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

class EmptyClickListener implements View.OnClickListener {
    final ChangePasswordDialogShowListener owner;

    EmptyClickListener(ChangePasswordDialogShowListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
    }
}
