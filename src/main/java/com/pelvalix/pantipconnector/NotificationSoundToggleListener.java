/*
 * Saves a switch's checked state under the notification_sound key of the shared settings on every
 * change; the settings fragment passed in is only stored.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class NotificationSoundToggleListener implements CompoundButton.OnCheckedChangeListener {
    final Notification.NotificationSettingsFragment owner;

    NotificationSoundToggleListener(Notification.NotificationSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
        // commit writes synchronously, so the new value is stored before the callback returns.
        MyApplication.settingsEditor.putBoolean("notification_sound", value);
        MyApplication.settingsEditor.commit();
    }
}
