package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

/**
 * Saves "auto_save_settings" at once. While it is on, leaving a settings screen sends the backup.
 */
class AutoSaveSettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment settings;

    AutoSaveSettingsCheckListener(Settings.GeneralSettingsFragment this_) {
        this.settings = this_;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        MyApplication.settingsEditor.putBoolean("auto_save_settings", b);
        MyApplication.settingsEditor.apply();
    }
}
