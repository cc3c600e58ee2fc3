/*
 * Dialog button handler built with a Display.PostCommentTask; pressing any button cancels the
 * dialog, firing its cancel listener if set.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DisplayCancelListener implements DialogInterface.OnClickListener {
    final Display.PostCommentTask owner;

    DisplayCancelListener(Display.PostCommentTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
