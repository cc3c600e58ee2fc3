/*
 * Waits for the change-email AlertDialog to appear. It then gives the positive button a
 * ChangeEmailSubmitClickListener, which reads the fields of the held view and uses the held
 * progress bar.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

class ChangeEmailDialogShowListener implements DialogInterface.OnShowListener {
    final ChangeEmailClickListener owner;
    final AlertDialog dialog;
    final View view;
    final ProgressBar progressBar;

    ChangeEmailDialogShowListener(ChangeEmailClickListener emailClickListener, AlertDialog dialog, View view, ProgressBar progressBar) {
        this.owner = emailClickListener;
        this.dialog = dialog;
        this.view = view;
        this.progressBar = progressBar;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // getButton returns null until the dialog is shown, so the handler is attached here. A
        // listener set directly on the button replaces the default one, so a click no longer
        // closes the dialog.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ChangeEmailSubmitClickListener(this));
    }
}
