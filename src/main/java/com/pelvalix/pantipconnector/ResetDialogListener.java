/*
 * Dialog button listener that logs out through MainActivity.logout, then cancels the dialog.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

final class ResetDialogListener implements DialogInterface.OnClickListener {
    final View view;

    ResetDialogListener(View view) {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The held view's context must be an Activity, or the cast throws ClassCastException.
        MainActivity.logout((Activity) view.getContext());
        dialog.cancel();
    }
}
