/*
 * Click handler on ProfileSettings that builds and shows a change-password dialog from
 * dialog_change_pass. The cancel button gets a ChangePasswordDismissListener and the show event
 * gets a ChangePasswordDialogShowListener, and both receive this listener and through it the
 * activity.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.view.View;

class SmsButtonClickListener implements View.OnClickListener {
    final ProfileSettings profileSettings;

    SmsButtonClickListener(ProfileSettings profileSettingsActivity) {
        this.profileSettings = profileSettingsActivity;
    }

    @Override
    public void onClick(View v) {
        // The activity is the dialog's context, so the dialog takes that activity's theme and
        // window.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.profileSettings);
        // The layout is inflated with a null parent, so its root's layout params are not applied;
        // setView supplies the container instead.
        final View view = this.profileSettings.getLayoutInflater().inflate(R.layout.dialog_change_pass, null);
        builder.setView(view);
        // No listener here: a click only closes the dialog unless the button gets one once the
        // dialog is shown.
        builder.setPositiveButton(this.profileSettings.getString(R.string.txt_change_password), null);
        // The title and both button labels come from string resources and are looked up on every
        // click.
        builder.setNegativeButton(this.profileSettings.getString(R.string.txt_cancel), new ChangePasswordDismissListener(this));
        builder.setTitle(this.profileSettings.getString(R.string.txt_change_password));
        AlertDialog changePasswordDialog = builder.create();
        // The show listener needs the created dialog and must be set before show() to fire this
        // time.
        changePasswordDialog.setOnShowListener(new ChangePasswordDialogShowListener(this, changePasswordDialog));
        changePasswordDialog.show();
    }
}
