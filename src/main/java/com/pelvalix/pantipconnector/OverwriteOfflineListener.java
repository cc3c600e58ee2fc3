/*
 * Starts a new Display.CacheDownloadTask when its dialog button is clicked. The display, dialog,
 * cache id, topicUnavailable flag and progress bar are copied from the task held by the
 * CacheDownloadClickListener owner.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;
import android.widget.RadioButton;

class OverwriteOfflineListener implements DialogInterface.OnClickListener {
    final CacheDownloadClickListener owner;
    /**
     * Radio button whose tag becomes the third constructor argument of the new task.
     */
    final RadioButton button;

    OverwriteOfflineListener(CacheDownloadClickListener owner, RadioButton button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Display.CacheDownloadTask task = this.owner.task;
        // Restarts the download with the old task's fields and the chosen button's tag. That
        // button must have a tag set.
        task.display.new CacheDownloadTask(task.dialog, task.cacheId, this.button.getTag().toString(), task.topicUnavailable, task.progressBar).executeOnExecutor(MainActivity.threadPool);
    }
}
