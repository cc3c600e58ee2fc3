package com.pelvalix.pantipconnector;

import android.os.Build;
import android.view.View;

class DisplayDismissClickListener implements View.OnClickListener {
    final Display.CacheDownloadTask task;

    DisplayDismissClickListener(Display.CacheDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        // When the topic is unavailable, the whole Display finishes, animated on API 21+. Otherwise only the dialog
        // closes.
        if (this.task.topicUnavailable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                this.task.display.finishAfterTransition();
            else this.task.display.finish();
        } else this.task.dialog.dismiss();
    }

}
