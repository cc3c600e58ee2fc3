/*
 * Dialog button handler that cancels its dialog for any button, which also fires the dialog's
 * cancel listener if one is set.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

final class CancelDialogListener3 implements DialogInterface.OnClickListener {
    CancelDialogListener3() {
        super();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
