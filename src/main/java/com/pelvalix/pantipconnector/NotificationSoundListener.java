/*
 * Copies a general-settings switch into the boolean preference "notification_sound" through
 * MyApplication.settingsEditor on every change, and applies the change at once so
 * MyApplication.settings reads the new value.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class NotificationSoundListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment generalSettingsPage;

    public NotificationSoundListener(Settings.GeneralSettingsFragment generalSettingsFragment) {
        this.generalSettingsPage = generalSettingsFragment;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("notification_sound", isChecked);
        MyApplication.settingsEditor.apply();
    }
}
