/*
 * Dialog button handler that cancels its dialog whichever button was pressed. It holds a
 * SaveProfileTask reference given at construction.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ProfileSettingsCancelListener implements DialogInterface.OnClickListener {
    final ProfileSettings.SaveProfileTask saveProfileTask;

    ProfileSettingsCancelListener(ProfileSettings.SaveProfileTask saveProfileTask) {
        this.saveProfileTask = saveProfileTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
