package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;

class ChangePasswordClickListener implements View.OnClickListener {
    final ProfileSettings a;

    public ChangePasswordClickListener(ProfileSettings profileSettings2) {
        this.a = profileSettings2;
    }

    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.a);
        View inflater = this.a.getLayoutInflater().inflate(R.layout.dialog_change_pass, null);
        builder.setView(inflater);
        // The listener is null here; PasswordDialogShowListener sets the real click handler once
        // the dialog shows.
        builder.setPositiveButton(this.a.getString(R.string.txt_change_password), null);
        builder.setNegativeButton(this.a.getString(R.string.txt_cancel), new DismissPasswordDialogListener(this));
        AlertDialog dialog = builder.create();
        // This must be set before show(), or onShow never runs and validation is skipped.
        dialog.setOnShowListener(new PasswordDialogShowListener(this, dialog, inflater, (ProgressBar) inflater.findViewById(R.id.progress)));
        dialog.show();
    }
}
