/*
 * Dialog button handler built with MainActivity that dismisses the dialog on any button, without
 * firing a cancel listener as cancel would.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class MainDismissDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainDismissDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
