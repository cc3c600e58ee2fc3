/*
 * Writes the toggle's checked state to the layout_corner_radius preference through the shared
 * settings editor and commits at once, so the value is stored before the callback returns.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class CornerRadiusToggleListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.LayoutSettingsFragment settings;

    CornerRadiusToggleListener(Settings.LayoutSettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("layout_corner_radius", isChecked);
        MyApplication.settingsEditor.commit();
    }
}
