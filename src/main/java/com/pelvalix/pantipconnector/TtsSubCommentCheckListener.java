/*
 * Saves the "tts_read_sub_comment" switch state. It starts MyApplication.SaveSpoilSettingsTask
 * when "auto_save_settings" is true, then hides the Display's dialog.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.CompoundButton;

class TtsSubCommentCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Display display;

    TtsSubCommentCheckListener(Display display) {
        this.display = display;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("tts_read_sub_comment", isChecked);
        MyApplication.settingsEditor.apply();

        if (MyApplication.settings.getBoolean("auto_save_settings", false)) {
            new MyApplication.SaveSpoilSettingsTask().executeOnExecutor(MainActivity.threadPool);
        }
        // The dialog is hidden on every change, whether or not the save task started.
        this.display.setDialogVisible(View.GONE);
    }
}
