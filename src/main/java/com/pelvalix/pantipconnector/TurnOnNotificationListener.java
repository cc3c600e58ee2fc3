/*
 * Copies a general-settings switch into the boolean preference "turn_on_notification_pantip"
 * through MyApplication.settingsEditor on every change, applying it right away so
 * MyApplication.settings reflects it.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class TurnOnNotificationListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment generalSettingsPage;

    public TurnOnNotificationListener(Settings.GeneralSettingsFragment generalSettingsFragment) {
        this.generalSettingsPage = generalSettingsFragment;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("turn_on_notification_pantip", isChecked);
        MyApplication.settingsEditor.apply();
    }
}
