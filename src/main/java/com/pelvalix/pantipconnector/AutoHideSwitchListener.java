/*
 * Stores the auto-hide bar switch in shared settings and, if "auto_save_settings" is on, runs a
 * settings save task on the shared thread pool. It then updates the Display screen's bars and
 * hides its dialog.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.CompoundButton;

class AutoHideSwitchListener implements CompoundButton.OnCheckedChangeListener {

    final Display display;

    AutoHideSwitchListener(Display display) {
        this.display = display;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("auto_hide_bar", isChecked);
        MyApplication.settingsEditor.apply();
        if (MyApplication.settings.getBoolean("auto_save_settings", false))
            new MyApplication.SettingsSaveTask().executeOnExecutor(MainActivity.threadPool);
        // The bottom bar is brought back only when the switch is turned off while the app bar is
        // GONE; in every other case the bars are left alone.
        if (!isChecked && display.appBar.getVisibility() == View.GONE)
            display.showBottomBar();
        display.setDialogVisible(View.GONE);
    }
}
