/*
 * Opens the change-email dialog from the profile screen, but only when the static
 * ProfileSettings.email is not empty. The dialog is built with create() so that
 * ChangeEmailDialogShowListener can be attached first. That listener receives the dialog, its
 * inflated view and the view's progress bar when the dialog appears.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;

class ChangeEmailClickListener implements View.OnClickListener {
    final ProfileSettings profileScreen;

    public ChangeEmailClickListener(ProfileSettings profileScreen) {
        this.profileScreen = profileScreen;
    }

    public void onClick(View v) {
        // An empty email stops the flow with a toast before any dialog is inflated.
        if (ProfileSettings.email.equals("")) {
            MyApplication.showShortToast("error email not found");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.profileScreen);
        View emailDialogView = this.profileScreen.getLayoutInflater().inflate(R.layout.dialog_change_email, null);
        builder.setView(emailDialogView);
        // With a null listener, this button would just close the dialog unless its click handler
        // is replaced after the dialog is shown.
        builder.setPositiveButton(R.string.txt_change_email, null);
        builder.setNegativeButton(this.profileScreen.getString(R.string.txt_cancel), new ConfirmDismissDialogListener(this));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new ChangeEmailDialogShowListener(this, dialog, emailDialogView, (ProgressBar) emailDialogView.findViewById(R.id.progress)));
        dialog.show();
    }
}
