/*
 * Copies a general-settings switch into the boolean preference "notification_vibrate" through
 * MyApplication.settingsEditor on every change, and applies it at once so later reads of
 * MyApplication.settings see the new value.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class NotificationVibrateListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment generalSettingsPage;

    public NotificationVibrateListener(Settings.GeneralSettingsFragment generalSettingsFragment) {
        this.generalSettingsPage = generalSettingsFragment;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("notification_vibrate", isChecked);
        MyApplication.settingsEditor.apply();
    }
}
