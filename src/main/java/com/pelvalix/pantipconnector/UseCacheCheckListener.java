/*
 * Saves the switch state under "is_use_cache" as soon as it changes; no restart or task follows.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class UseCacheCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment settings;

    UseCacheCheckListener(Settings.GeneralSettingsFragment generalSettingsPage) {
        this.settings = generalSettingsPage;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean useImageCache) {
        MyApplication.settingsEditor.putBoolean("is_use_cache", useImageCache);
        MyApplication.settingsEditor.apply();
    }
}
