package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

/**
 * Saves the tab_tag switch immediately and sets MainActivity.homeRebuildNeeded to true on every change,
 * including toggling back.
 */
class TabTagCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.TabSettingsFragment settings;

    TabTagCheckListener(Settings.TabSettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("tab_tag", isChecked);
        MyApplication.settingsEditor.apply();
        MainActivity.homeRebuildNeeded = true;
    }
}
