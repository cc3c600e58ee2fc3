/*
 * Saves the "show_spoil" switch state, starts MyApplication.SaveSpoilSettingsTask when enabled,
 * and then hides the Display's dialog.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.CompoundButton;

class ShowSpoilCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Display display;

    ShowSpoilCheckListener(Display display) {
        this.display = display;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("show_spoil", isChecked);
        MyApplication.settingsEditor.apply();

        // The task runs only when "auto_save_settings" is true, and a missing key counts as false.
        if (MyApplication.settings.getBoolean("auto_save_settings", false)) {
            new MyApplication.SaveSpoilSettingsTask().executeOnExecutor(MainActivity.threadPool);
        }
        // The dialog is hidden whether or not the task started.
        this.display.setDialogVisible(View.GONE);
    }
}
