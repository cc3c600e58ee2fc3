/*
 * Dialog button handler that cancels its dialog whichever button was pressed. It holds a
 * ReportSubmitTask reference given at construction.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ReportCancelListener implements DialogInterface.OnClickListener {
    final com.pelvalix.pantipconnector.report.ReportSubmitTask submitTask;

    ReportCancelListener(com.pelvalix.pantipconnector.report.ReportSubmitTask reportSubmitTask) {
        this.submitTask = reportSubmitTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
