/*
 * Handles a dialog button by finishing the report activity, then cancelling the dialog, in that
 * order.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class FinishReportClickListener implements DialogInterface.OnClickListener {
    final report activity;

    FinishReportClickListener(report activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.finish();
        dialog.cancel();
    }
}
