package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

/**
 * Starts the CacheDownloadTask for topicId only after the dialog is on screen. It passes
 * the dialog, cancelable and progressBar along, on the shared threadPool.
 */
class DialogShowTaskListener implements DialogInterface.OnShowListener {
    final Display activity;
    final AlertDialog dialog;
    final boolean cancelable;
    final ProgressBar progressBar;

    DialogShowTaskListener(Display activity, AlertDialog dialog, boolean cancelable, ProgressBar progressBar) {
        this.activity = activity;
        this.dialog = dialog;
        this.cancelable = cancelable;
        this.progressBar = progressBar;
    }

    @Override
    public void onShow(DialogInterface arg0) {
        activity.new CacheDownloadTask(dialog, activity.topicId, "", cancelable, progressBar).executeOnExecutor(MainActivity.threadPool);
    }
}
