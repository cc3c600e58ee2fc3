package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

/**
 * Saves the tab_trend switch immediately and sets MainActivity.homeRebuildNeeded to true on every change,
 * including toggling back.
 */
class TabTrendCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.TabSettingsFragment settings;

    TabTrendCheckListener(Settings.TabSettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("tab_trend", isChecked);
        MyApplication.settingsEditor.apply();
        MainActivity.homeRebuildNeeded = true;
    }
}
