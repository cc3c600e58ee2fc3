package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class TabClubCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.TabSettingsFragment settingsFragment;

    TabClubCheckedListener(Settings.TabSettingsFragment tabSettingsFragment) {
        this.settingsFragment = tabSettingsFragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean showClubTab) {
        // apply() updates in-memory preferences at once and saves in the background, before
        // MainActivity.homeRebuildNeeded is raised.
        MyApplication.settingsEditor.putBoolean("tab_club", showClubTab);
        MyApplication.settingsEditor.apply();
        MainActivity.homeRebuildNeeded = true;
    }
}
