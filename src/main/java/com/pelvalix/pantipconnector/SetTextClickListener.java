/*
 * Handles a dialog button by putting link into the Display activity's comment field, then
 * cancelling the dialog.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class SetTextClickListener implements DialogInterface.OnClickListener {
    final Display activity;
    final String link;

    SetTextClickListener(Display activity, String link) {
        this.activity = activity;
        this.link = link;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // setText replaces the field's whole content, so any draft already typed is lost.
        activity.commentEditText.setText(link);
        dialog.cancel();
    }
}
