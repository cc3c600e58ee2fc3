/*
 * Each change of the vibration switch is written straight away to notification_vibrate with a
 * synchronous commit.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class VibrateToggleListener implements CompoundButton.OnCheckedChangeListener {

    final Notification.NotificationSettingsFragment notificationHost;

    VibrateToggleListener(Notification.NotificationSettingsFragment host) {
        notificationHost = host;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("notification_vibrate", isChecked);
        MyApplication.settingsEditor.commit();
    }
}
