package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

/**
 * Saves the tab_member switch immediately and sets MainActivity.homeRebuildNeeded to true on every change,
 * including toggling back.
 */
class TabMemberCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.TabSettingsFragment settings;

    TabMemberCheckListener(Settings.TabSettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("tab_member", isChecked);
        MyApplication.settingsEditor.apply();
        MainActivity.homeRebuildNeeded = true;
    }
}
