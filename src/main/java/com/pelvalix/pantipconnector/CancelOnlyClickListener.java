/*
 * Dialog button handler that only cancels its dialog, so any cancel listener set on that dialog
 * also runs.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

final class CancelOnlyClickListener implements DialogInterface.OnClickListener {
    CancelOnlyClickListener() {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
