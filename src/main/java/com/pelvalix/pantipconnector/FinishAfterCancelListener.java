package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

/**
 * Cancels the dialog, then finishes report.outer, the activity that hosts the report task.
 */
class FinishAfterCancelListener implements DialogInterface.OnClickListener {
    final com.pelvalix.pantipconnector.report.ReportSubmitTask report;

    FinishAfterCancelListener(com.pelvalix.pantipconnector.report.ReportSubmitTask report) {
        this.report = report;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        report.outer.finish();
    }
}
