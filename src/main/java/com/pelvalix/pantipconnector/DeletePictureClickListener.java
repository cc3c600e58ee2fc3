package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.DialogInterface;

final class DeletePictureClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final String pictureId;
    final String pictureUrl;

    DeletePictureClickListener(Activity activity, String pictureId, String pictureUrl) {
        this.activity = activity;
        this.pictureId = pictureId;
        this.pictureUrl = pictureUrl;
    }

    /**
     * Starts DeletePictureTask with pictureId and pictureUrl as its two arguments, on AsyncTask's
     * default executor.
     */
    public void onClick(DialogInterface dialog, int which) {
        try {
            new MainActivity.DeletePictureTask(this.activity).execute(this.pictureId, this.pictureUrl);
        } catch (Exception e) {
        }
        // The dialog is cancelled even when starting the task threw.
        dialog.cancel();
    }
}
