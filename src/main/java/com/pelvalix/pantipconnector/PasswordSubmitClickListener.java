/*
 * Handles the change-password dialog's positive button. It reads the current, new and confirm
 * fields from the dialog view and stops at the first empty one with a toast naming that field.
 * Otherwise it starts ProfileSettings.ChangePasswordTask on MainActivity.threadPool with the
 * dialog, the three values and the progress bar. Because this listener replaces the default button
 * handler, the dialog stays open both when a check fails and when the task starts.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.EditText;

class PasswordSubmitClickListener implements View.OnClickListener {
    final PasswordDialogShowListener passwordShowListener;

    public PasswordSubmitClickListener(PasswordDialogShowListener passwordDialogShowListener) {
        this.passwordShowListener = passwordDialogShowListener;
    }

    public void onClick(View v) {
        String typedCurrentPassword = ((EditText) this.passwordShowListener.passwordDialogView.findViewById(R.id.password_current)).getText().toString();
        // Only emptiness is checked here; new and confirm are not compared before the task
        // receives all three.
        if (typedCurrentPassword.length() < 1) {
            MyApplication.showShortToast("โปรดใส่" + this.passwordShowListener.owner.profileScreen.getString(R.string.txt_current_password));
            return;
        }
        String typedNewPassword = ((EditText) this.passwordShowListener.passwordDialogView.findViewById(R.id.password_new)).getText().toString();
        if (typedNewPassword.length() < 1) {
            MyApplication.showShortToast("โปรดใส่" + this.passwordShowListener.owner.profileScreen.getString(R.string.txt_new_password));
            return;
        }
        String typedConfirmPassword = ((EditText) this.passwordShowListener.passwordDialogView.findViewById(R.id.password_confirm)).getText().toString();
        if (typedConfirmPassword.length() < 1) {
            MyApplication.showShortToast("โปรดใส่" + this.passwordShowListener.owner.profileScreen.getString(R.string.txt_confirm_password));
            return;
        }
        // The dialog and progress bar go to the task because nothing in this handler closes the
        // dialog or shows progress.
        this.passwordShowListener.owner.profileScreen.new ChangePasswordTask(this.passwordShowListener.dialog, typedCurrentPassword, typedNewPassword, typedConfirmPassword, this.passwordShowListener.progressBar).executeOnExecutor(MainActivity.threadPool);
    }
}
