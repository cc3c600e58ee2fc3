package com.pelvalix.pantipconnector;

import android.os.Build;
import android.view.View;

class GoogleCacheClickListener implements View.OnClickListener {
    final Display.CacheDownloadTask task;

    GoogleCacheClickListener(Display.CacheDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        // Opens the Google cache page before closing anything.
        MyApplication.openInGoogleCache(task.display, task.cacheId);
        // When the topic is unavailable, the whole Display finishes; otherwise only the dialog closes.
        // finishAfterTransition needs API 21.
        if (this.task.topicUnavailable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                this.task.display.finishAfterTransition();
            else this.task.display.finish();
        } else this.task.dialog.dismiss();
    }
}
