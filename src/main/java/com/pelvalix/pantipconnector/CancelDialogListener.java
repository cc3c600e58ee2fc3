package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

/**
 * Only cancels the dialog. cancel also fires the dialog's cancel listener, if one is set.
 */
class CancelDialogListener implements DialogInterface.OnClickListener {

    final Settings.ClearOfflineCacheTask settingsHost;

    CancelDialogListener(Settings.ClearOfflineCacheTask host) {
        settingsHost = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
