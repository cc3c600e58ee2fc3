package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class CancelTagListener implements DialogInterface.OnClickListener {
    final new2 a;

    public CancelTagListener(new2 new2) {
        this.a = new2;
    }

    /**
     * Cancels the dialog and changes nothing on new2.
     */
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
