/*
 * Dialog button handler that passes the Display held by a PostCommentTask to
 * MyApplication.showRegisterDialog.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

/**
 * Shows the register dialog over the display activity that owns the comment task.
 */
class ShowRegisterClickListener implements DialogInterface.OnClickListener {
    final Display.PostCommentTask owner;

    ShowRegisterClickListener(Display.PostCommentTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The task's display is read at click time, so the dialog uses whichever Display the task
        // holds at that moment.
        MyApplication.showRegisterDialog(owner.display);
    }
}
