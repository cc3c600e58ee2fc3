/*
 * Dialog button handler that opens the downloaded topic. It starts a new Display with the task's
 * cacheId as topic_id, an "offline" extra and the current topic name, then dismisses the dialog.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;
import android.content.Intent;

class OpenTopicClickListener implements DialogInterface.OnClickListener {
    final Display.CacheDownloadTask task;

    public OpenTopicClickListener(Display.CacheDownloadTask task) {
        this.task = task;
    }

    public void onClick(DialogInterface dialog, int id) {
        // The intent is built on the application context, while launchActivity receives the
        // Display activity itself.
        Intent i = new Intent(this.task.display.getApplication(), Display.class);
        i.putExtra("topic_id", this.task.cacheId);
        i.putExtra("offline", "");
        i.putExtra("title", this.task.display.topicName);
        MyApplication.launchActivity(this.task.display, i, null);
        dialog.dismiss();
    }
}
