/*
 * Dialog button handler that cancels the dialog it is attached to when clicked, and keeps a
 * reference to the image-cache clearing task it was built with.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

    final Settings.ClearImageCacheTask clearCacheTask;

    CancelDialogListener(Settings.ClearImageCacheTask host) {
        clearCacheTask = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
