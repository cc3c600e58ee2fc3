package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class NotificationVibrateListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment a;

    public NotificationVibrateListener(Settings.GeneralSettingsFragment generalSettingsFragment) {
        this.a = generalSettingsFragment;
    }

    /**
     * Saves the switch under notification_vibrate; apply() writes it in the background.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("notification_vibrate", isChecked);
        MyApplication.settingsEditor.apply();
    }
}
