/*
 * Handles a dialog button by only cancelling the dialog, with no database change. The Friend
 * activity it stores is not read here.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class FriendRemoveCancelListener implements DialogInterface.OnClickListener {
    final Friend activity;

    FriendRemoveCancelListener(Friend activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
