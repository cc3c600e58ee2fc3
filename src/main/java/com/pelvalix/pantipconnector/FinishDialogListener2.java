package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class FinishDialogListener2 implements DialogInterface.OnClickListener {
    final new2 activity;

    FinishDialogListener2(new2 this_) {
        activity = this_;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Closes the whole new2 activity, not only the dialog.
        activity.finish();
    }
}
