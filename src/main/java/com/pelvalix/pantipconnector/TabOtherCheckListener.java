package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

/**
 * Saves the tab_other switch immediately and sets MainActivity.homeRebuildNeeded to true on every change,
 * including toggling back.
 */
class TabOtherCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.TabSettingsFragment settings;

    TabOtherCheckListener(Settings.TabSettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("tab_other", isChecked);
        MyApplication.settingsEditor.apply();
        MainActivity.homeRebuildNeeded = true;
    }
}
