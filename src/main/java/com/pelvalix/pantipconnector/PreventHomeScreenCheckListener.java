/*
 * Saves the switch state under "prevent_home_screen_show" as soon as it changes; no restart or
 * other action follows.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class PreventHomeScreenCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment settings;

    PreventHomeScreenCheckListener(Settings.GeneralSettingsFragment generalSettingsPage) {
        this.settings = generalSettingsPage;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean preventHomeScreen) {
        MyApplication.settingsEditor.putBoolean("prevent_home_screen_show", preventHomeScreen);
        // apply writes to disk in the background but updates the in-memory preferences
        // immediately.
        MyApplication.settingsEditor.apply();
    }
}
