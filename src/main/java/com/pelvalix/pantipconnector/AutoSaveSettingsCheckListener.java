package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

/**
 * Saves "auto_save_settings" at once. While it is on, leaving a settings screen sends the backup.
 */
class AutoSaveSettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment settings;

    AutoSaveSettingsCheckListener(Settings.GeneralSettingsFragment generalSettingsPage) {
        this.settings = generalSettingsPage;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean autoSaveOn) {
        MyApplication.settingsEditor.putBoolean("auto_save_settings", autoSaveOn);
        MyApplication.settingsEditor.apply();
    }
}
