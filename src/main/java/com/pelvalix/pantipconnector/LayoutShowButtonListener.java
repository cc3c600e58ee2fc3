/*
 * Writes the toggle's checked state to the layout_show_button preference through the shared
 * settings editor and commits at once, one write for each change.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class LayoutShowButtonListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.LayoutSettingsFragment settings;

    LayoutShowButtonListener(Settings.LayoutSettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("layout_show_button", isChecked);
        MyApplication.settingsEditor.commit();
    }
}
