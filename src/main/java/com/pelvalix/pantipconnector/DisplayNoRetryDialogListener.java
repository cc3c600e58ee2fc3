package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

import java.util.ArrayList;

class DisplayNoRetryDialogListener implements DialogInterface.OnClickListener {
    final Display.OfflineSaveTask owner;
    final ArrayList list;

    DisplayNoRetryDialogListener(Display.OfflineSaveTask owner, ArrayList list) {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Same as the retry path but passes false, then cancels the dialog.
        owner.display.new ImageDownloadTask(list, false, owner.display).executeOnExecutor(MainActivity.threadPool, new String[0]);
        dialog.cancel();
    }
}
