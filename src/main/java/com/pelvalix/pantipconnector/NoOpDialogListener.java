package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    final new2 activity;

    NoOpDialogListener(new2 this_) {
        activity = this_;
    }

    /**
     * Does nothing. AlertDialog still closes itself after a button click.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
