package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

import java.util.ArrayList;

class DownloadAllImagesListener implements DialogInterface.OnClickListener {
    final Display.OfflineSaveTask owner;
    final ArrayList list;

    DownloadAllImagesListener(Display.OfflineSaveTask owner, ArrayList list) {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Starts a fresh ImageDownloadTask on threadPool with downloadAll true, then cancels the
        // dialog.
        owner.display.new ImageDownloadTask(list, true, owner.display).executeOnExecutor(MainActivity.threadPool);
        dialog.cancel();
    }
}
