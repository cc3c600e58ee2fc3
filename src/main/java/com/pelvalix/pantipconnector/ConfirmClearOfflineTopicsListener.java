package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ConfirmClearOfflineTopicsListener implements DialogInterface.OnClickListener {
    final Settings.ClearImageCacheTask owner;

    ConfirmClearOfflineTopicsListener(Settings.ClearImageCacheTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Runs ClearOfflineTopicsTask on the shared thread pool with no arguments, then closes the dialog.
        owner.outer.new ClearOfflineTopicsTask().executeOnExecutor(MainActivity.threadPool);
        dialogInterface.cancel();
    }
}
