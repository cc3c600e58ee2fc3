/*
 * Dialog button listener that cancels the dialog it belongs to and does nothing else.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

final class CancelDialogListener4 implements DialogInterface.OnClickListener {

    CancelDialogListener4() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
