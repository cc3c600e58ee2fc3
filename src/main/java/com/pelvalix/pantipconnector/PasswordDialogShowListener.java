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
    final View passwordDialogView;

    public PasswordDialogShowListener(ChangePasswordClickListener changePasswordClickListener, AlertDialog alertDialog, View dialogContentView, ProgressBar dialogProgressBar) {
        this.owner = changePasswordClickListener;
        this.dialog = alertDialog;
        this.passwordDialogView = dialogContentView;
        this.progressBar = dialogProgressBar;
    }

    /**
     * getButton(DialogInterface.BUTTON_POSITIVE) is the positive button, which exists only once
     * the dialog is shown, so the swap happens here.
     */
    public void onShow(DialogInterface dialogInterface) {
        // Replaces the default positive-button handler so the dialog stays open on validation errors.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PasswordSubmitClickListener(this));
    }
}
