package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

/**
 * Starts the CacheDownloadTask for topicId only after the dialog is on screen. It passes
 * the dialog, topicUnavailable and progressBar along, on the shared threadPool.
 */
class DialogShowTaskListener implements DialogInterface.OnShowListener {
    final Display activity;
    final AlertDialog dialog;
    final boolean topicUnavailable;
    final ProgressBar progressBar;

    DialogShowTaskListener(Display activity, AlertDialog dialog, boolean topicUnavailable, ProgressBar progressBar) {
        this.activity = activity;
        this.dialog = dialog;
        this.topicUnavailable = topicUnavailable;
        this.progressBar = progressBar;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        activity.new CacheDownloadTask(dialog, activity.topicId, "", topicUnavailable, progressBar).executeOnExecutor(MainActivity.threadPool);
    }
}
