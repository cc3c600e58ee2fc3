/*
 * Builds and shows the change-password dialog for the profile screen. The positive button starts
 * with a null listener. PasswordDialogShowListener runs when the dialog appears and swaps in
 * PasswordSubmitClickListener, so a failed check leaves the dialog open. The negative button only
 * dismisses.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;

class ChangePasswordClickListener implements View.OnClickListener {
    final ProfileSettings profileScreen;

    public ChangePasswordClickListener(ProfileSettings profileScreen) {
        this.profileScreen = profileScreen;
    }

    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.profileScreen);
        View passwordDialogView = this.profileScreen.getLayoutInflater().inflate(R.layout.dialog_change_pass, null);
        builder.setView(passwordDialogView);
        builder.setPositiveButton(this.profileScreen.getString(R.string.txt_change_password), null);
        builder.setNegativeButton(this.profileScreen.getString(R.string.txt_cancel), new DismissPasswordDialogListener(this));
        // The dialog comes from create() instead of the builder's show(), so the show listener is
        // attached before the dialog first appears.
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new PasswordDialogShowListener(this, dialog, passwordDialogView, (ProgressBar) passwordDialogView.findViewById(R.id.progress)));
        dialog.show();
    }
}
