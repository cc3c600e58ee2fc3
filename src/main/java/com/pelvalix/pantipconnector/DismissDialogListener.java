/*
 * Dialog button listener that cancels its dialog; it holds no state and ignores which.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {

    DismissDialogListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
