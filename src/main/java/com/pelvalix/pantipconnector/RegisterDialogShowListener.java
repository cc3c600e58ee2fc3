package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

class RegisterDialogShowListener implements DialogInterface.OnShowListener {
    final ChangeEmailClickListener owner;
    final AlertDialog dialog;
    final View view;
    final ProgressBar progressBar;

    RegisterDialogShowListener(ChangeEmailClickListener this_, AlertDialog _dialog, View _view, ProgressBar _progressBar) {
        this.owner = this_;
        this.dialog = _dialog;
        this.view = _view;
        this.progressBar = _progressBar;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Set in onShow because getButton returns null before show. Replacing the listener stops
        // the default auto-dismiss, so invalid input keeps the dialog open.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new RegisterSubmitClickListener(this));
    }
}
