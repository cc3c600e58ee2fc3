package com.pelvalix.pantipconnector;

import android.content.DialogInterface;
import android.widget.RadioButton;

class ReportDialogListener implements DialogInterface.OnClickListener {
    final CacheDownloadClickListener dialogState;
    final RadioButton button;

    ReportDialogListener(CacheDownloadClickListener this_, RadioButton _button) {
        this.dialogState = this_;
        this.button = _button;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Display.CacheDownloadTask task = this.dialogState.a;
        // Restarts the download with the old task's fields and the chosen button's tag. That
        // button must have a tag set.
        task.display.new CacheDownloadTask(task.dialog, task.cacheId, this.button.getTag().toString(), task.dated, task.progressBar).executeOnExecutor(MainActivity.threadPool);
    }
}
