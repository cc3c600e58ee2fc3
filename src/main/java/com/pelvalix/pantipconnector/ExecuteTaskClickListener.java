package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.DialogInterface;

final class ExecuteTaskClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final String target;
    final String content;

    ExecuteTaskClickListener(Activity activity, String str, String str2) {
        this.activity = activity;
        this.target = str;
        this.content = str2;
    }

    /**
     * Starts DeletePictureTask with target and content as its two arguments, on AsyncTask's
     * default executor.
     */
    public void onClick(DialogInterface dialog, int which) {
        try {
            new MainActivity.DeletePictureTask(this.activity).execute(this.target, this.content);
        } catch (Exception e) {
        }
        // The dialog is cancelled even when starting the task threw.
        dialog.cancel();
    }
}
