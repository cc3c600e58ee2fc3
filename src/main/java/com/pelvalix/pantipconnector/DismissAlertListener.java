/*
 * Dialog button handler tied to a MyApplication.PreviewCommentTask. It dismisses the dialog
 * instead of cancelling it, so cancel listeners do not fire.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DismissAlertListener implements DialogInterface.OnClickListener {
    final MyApplication.PreviewCommentTask owner;

    public DismissAlertListener(MyApplication.PreviewCommentTask previewCommentTask) {
        this.owner = previewCommentTask;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
