package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

/**
 * Saves the tab_tag2 switch immediately and sets MainActivity.homeRebuildNeeded to true on every change,
 * including toggling back.
 */
class TabTag2CheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.TabSettingsFragment settings;

    TabTag2CheckListener(Settings.TabSettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("tab_tag2", isChecked);
        MyApplication.settingsEditor.apply();
        MainActivity.homeRebuildNeeded = true;
    }
}
