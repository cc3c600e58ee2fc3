package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class RefreshClickListener implements DialogInterface.OnClickListener {
    final Settings.ClearOfflineCacheTask owner;

    RefreshClickListener(Settings.ClearOfflineCacheTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Runs ClearSdCardCacheTask on the shared thread pool with no arguments, then closes the dialog.
        owner.outer.new ClearSdCardCacheTask().executeOnExecutor(MainActivity.threadPool, new String[0]);
        dialogInterface.cancel();
    }
}
