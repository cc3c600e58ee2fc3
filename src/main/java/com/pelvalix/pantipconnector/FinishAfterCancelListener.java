package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

/**
 * Cancels the dialog, then finishes submitTask.outer, the activity that hosts the report task.
 */
class FinishAfterCancelListener implements DialogInterface.OnClickListener {
    final com.pelvalix.pantipconnector.report.ReportSubmitTask submitTask;

    FinishAfterCancelListener(com.pelvalix.pantipconnector.report.ReportSubmitTask submitTask) {
        this.submitTask = submitTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        submitTask.outer.finish();
    }
}
