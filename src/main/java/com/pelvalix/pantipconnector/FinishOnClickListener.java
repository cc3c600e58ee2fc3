/*
 * Dialog button handler that cancels the dialog and then finishes the activity it was built with,
 * which closes that screen.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    final Activity activity;

    FinishOnClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        activity.finish();
    }
}
