/*
 * Click listener that cancels its dialog whichever button was pressed, since the button index is
 * never read.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

final class CancelDialogListener2 implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
