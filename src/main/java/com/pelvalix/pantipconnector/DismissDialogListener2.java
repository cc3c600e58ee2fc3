/*
 * Handles a dialog button by only dismissing the dialog. The Display activity is stored but not
 * used.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DismissDialogListener2 implements DialogInterface.OnClickListener {
    final Display activity;

    DismissDialogListener2(Display activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
