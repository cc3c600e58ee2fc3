/*
 * Dialog button handler that only cancels the dialog it is attached to and does nothing else on
 * click.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class OfflineDialogCancelListener implements DialogInterface.OnClickListener {
    final Offline offline;

    OfflineDialogCancelListener(Offline offline) {
        this.offline = offline;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
    }
}
