/*
 * Saves the "tts_auto_read_display" switch state. It starts MyApplication.SaveSpoilSettingsTask
 * when "auto_save_settings" is true, then hides the Display's dialog.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.CompoundButton;

class TtsAutoReadCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Display display;

    TtsAutoReadCheckListener(Display display) {
        this.display = display;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("tts_auto_read_display", isChecked);
        MyApplication.settingsEditor.apply();

        // This is the same task that the spoiler and sub-comment switches start. A missing
        // "auto_save_settings" key counts as false.
        if (MyApplication.settings.getBoolean("auto_save_settings", false)) {
            new MyApplication.SaveSpoilSettingsTask().executeOnExecutor(MainActivity.threadPool);
        }
        this.display.setDialogVisible(View.GONE);
    }
}
