package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

import java.util.ArrayList;

class DownloadImageLimitListener implements DialogInterface.OnClickListener {
    final Display.OfflineSaveTask owner;
    final ArrayList list;

    DownloadImageLimitListener(Display.OfflineSaveTask owner, ArrayList list) {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Same as DownloadAllImagesListener but passes false, so at most maxImages come down.
        owner.display.new ImageDownloadTask(list, false, owner.display).executeOnExecutor(MainActivity.threadPool);
        dialog.cancel();
    }
}
