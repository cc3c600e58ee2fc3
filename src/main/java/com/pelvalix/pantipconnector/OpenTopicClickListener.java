package com.pelvalix.pantipconnector;

import android.content.DialogInterface;
import android.content.Intent;

class OpenTopicClickListener implements DialogInterface.OnClickListener {
    final Display.CacheDownloadTask a;

    public OpenTopicClickListener(Display.CacheDownloadTask cacheDownloadTask) {
        this.a = cacheDownloadTask;
    }

    /**
     * Opens the saved topic in a new Display with the offline extra and the current title, then
     * closes the dialog.
     */
    public void onClick(DialogInterface dialog, int id) {
        Intent i = new Intent(this.a.display.getApplication(), Display.class);
        i.putExtra("topic_id", this.a.cacheId);
        i.putExtra("offline", "");
        i.putExtra("title", this.a.display.topicName);
        MyApplication.launchActivity(this.a.display, i, null);
        dialog.dismiss();
    }
}
