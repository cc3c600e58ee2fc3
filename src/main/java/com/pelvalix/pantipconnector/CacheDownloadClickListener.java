/*
 * Click handler for the cache dialog's confirm button. It reads the checked radio button from
 * radio_group_cache and shows a toast if none is checked. If offlineDir/cacheId already exists, it
 * asks before overwriting; otherwise it starts a new CacheDownloadTask with the chosen button's
 * tag.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;

class CacheDownloadClickListener implements View.OnClickListener {
    final Display.CacheDownloadTask task;

    public CacheDownloadClickListener(Display.CacheDownloadTask cacheDownloadTask) {
        this.task = cacheDownloadTask;
    }

    public void onClick(View v) {
        boolean valid = true;
        RadioGroup group = this.task.dialog.findViewById(R.id.radio_group_cache);
        int selected = group.getCheckedRadioButtonId();
        RadioButton choice = group.findViewById(selected);
        // getCheckedRadioButtonId() is -1 when nothing is checked; choice is then null, so this
        // check must come before choice.getTag().
        if (selected < 0) {
            MyApplication.showShortToast(this.task.display.getString(R.string.txt_please_select_date_time));
            return;
        }
        // Despite its name, valid stays true only when an offline copy for this cacheId already
        // exists, and that case leads to the overwrite prompt instead of a direct download.
        if (!new File(MainActivity.offlineDir + "/" + this.task.cacheId).exists()) {
            valid = false;
        }
        if (valid) {
            // Once the activity is finishing, no prompt is built and the click does nothing.
            if (!this.task.display.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.task.display);
                builder.setMessage("ตรวจพบกระทู้เดิมอยู่ในกระทู้ออฟไลน์แล้ว ถ้าทำต่อกระทู้เดิมในออฟไลน์จะถูกเขียนทับ");
                builder.setCancelable(false);
                // The chosen RadioButton goes to the confirm handler, while cancel only dismisses
                // the prompt.
                builder.setPositiveButton(this.task.display.getString(R.string.txt_confirm), new OverwriteOfflineListener(this, choice));
                builder.setNegativeButton(this.task.display.getString(R.string.txt_cancel), new DismissClickListener(this));
                builder.show();
                return;
            }
            return;
        } else {
            // The fresh task reuses this task's dialog, id, topicUnavailable flag and progress
            // bar, takes the choice's tag as a string, and runs on MainActivity.threadPool.
            this.task.display.new CacheDownloadTask(this.task.dialog, this.task.cacheId, choice.getTag().toString(), this.task.topicUnavailable, this.task.progressBar).executeOnExecutor(MainActivity.threadPool);
            return;
        }
    }
}
