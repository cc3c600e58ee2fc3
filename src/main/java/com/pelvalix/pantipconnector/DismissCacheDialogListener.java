/*
 * Dialog button handler held by a Display.CacheDownloadTask. It only dismisses the dialog, which
 * does not trigger that dialog's cancel listener.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DismissCacheDialogListener implements DialogInterface.OnClickListener {
    final Display.CacheDownloadTask owner;

    public DismissCacheDialogListener(Display.CacheDownloadTask task) {
        this.owner = task;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
