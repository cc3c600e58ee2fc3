/*
 * Dialog button handler on the settings screen that only cancels the dialog.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class SettingsCancelListener implements DialogInterface.OnClickListener {

    final Settings settings;

    SettingsCancelListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
