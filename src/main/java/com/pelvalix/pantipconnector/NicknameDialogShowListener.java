/*
 * Hooks the nickname dialog's submit button once the dialog appears. It keeps the values that
 * NicknameSubmitClickListener reads through its owner field: the ChangeNameClickListener, the
 * dialog, its content view and the progress bar.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

class NicknameDialogShowListener implements DialogInterface.OnShowListener {
    final ChangeNameClickListener owner;
    final AlertDialog dialog;
    /**
     * Content view of the dialog; the new_name and password fields are looked up in it.
     */
    final View view;
    final ProgressBar progress;

    NicknameDialogShowListener(ChangeNameClickListener owner, AlertDialog dialog, View view, ProgressBar progress) {
        this.owner = owner;
        this.dialog = dialog;
        this.view = view;
        this.progress = progress;
    }

    /**
     * The positive button exists only after the dialog is shown. Replacing its listener here keeps
     * the dialog open when a field is empty.
     */
    public void onShow(DialogInterface dialogInterface) {
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new NicknameSubmitClickListener(this));
    }
}
