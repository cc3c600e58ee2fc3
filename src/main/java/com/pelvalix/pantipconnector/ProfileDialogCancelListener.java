/*
 * Dialog button handler that only cancels the dialog. Cancelling runs any cancel listener set on
 * that dialog before it is dismissed.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ProfileDialogCancelListener implements DialogInterface.OnClickListener {
    final ProfileSettings.SaveProfileTask owner;

    ProfileDialogCancelListener(final ProfileSettings.SaveProfileTask taskInstance) {
        this.owner = taskInstance;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int index) {
        dialogInterface.cancel();
    }
}
