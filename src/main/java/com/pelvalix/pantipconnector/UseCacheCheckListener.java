package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

/**
 * Saves "is_use_cache" at once. Unlike theme or font changes, no activity restart follows.
 */
class UseCacheCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment settings;

    UseCacheCheckListener(Settings.GeneralSettingsFragment this_) {
        this.settings = this_;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        MyApplication.settingsEditor.putBoolean("is_use_cache", b);
        MyApplication.settingsEditor.apply();
    }
}
