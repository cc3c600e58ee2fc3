package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class CancelRefreshClickListener implements DialogInterface.OnClickListener {
    final new2 a;

    public CancelRefreshClickListener(new2 new2) {
        this.a = new2;
    }

    /**
     * This button submits the topic first and only then cancels the dialog.
     */
    public void onClick(DialogInterface dialog, int id) {
        this.a.submitTopic();
        dialog.cancel();
    }
}
