package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Keeps the dialog, its view and its progress bar for the submit handler.
 */
class PasswordDialogShowListener implements DialogInterface.OnShowListener {
    final AlertDialog dialog;
    final ChangePasswordClickListener owner;
    final ProgressBar progressBar;
    final View view;

    public PasswordDialogShowListener(ChangePasswordClickListener changePasswordClickListener, AlertDialog alertDialog, View view2, ProgressBar progressBar2) {
        this.owner = changePasswordClickListener;
        this.dialog = alertDialog;
        this.view = view2;
        this.progressBar = progressBar2;
    }

    /**
     * getButton(-1) is the positive button, which exists only once the dialog is shown, so the
     * swap happens here.
     */
    public void onShow(DialogInterface dialogInterface) {
        // Replaces the default positive-button handler so the dialog stays open on validation errors.
        this.dialog.getButton(-1).setOnClickListener(new PasswordSubmitClickListener(this));
    }
}
