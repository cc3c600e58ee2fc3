/*
 * On the confirm button, starts the settings screen's image-cache clearing task on the shared
 * thread pool, then cancels the dialog without waiting for the task.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ClearCacheConfirmListener implements DialogInterface.OnClickListener {

    final Settings settings;

    ClearCacheConfirmListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        settings.new ClearImageCacheTask().executeOnExecutor(MainActivity.threadPool);
        dialog.cancel();
    }
}
