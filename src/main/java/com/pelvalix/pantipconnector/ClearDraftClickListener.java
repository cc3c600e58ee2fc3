/*
 * Handles a dialog button by setting the Display activity's log message to an empty string through
 * updateLogMessage, then cancelling the dialog.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ClearDraftClickListener implements DialogInterface.OnClickListener {
    final Display activity;

    ClearDraftClickListener(Display activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.updateLogMessage("");
        dialog.cancel();
    }
}
