/*
 * Stores the turn_on_notification setting and writes it synchronously with commit. It then calls
 * scheduleNotificationAlarm with the application context, so the alarm is rescheduled after every
 * toggle, whether it was switched on or off.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class NotificationToggleListener implements CompoundButton.OnCheckedChangeListener {
    final Notification.NotificationSettingsFragment owner;

    NotificationToggleListener(Notification.NotificationSettingsFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("turn_on_notification", isChecked);
        MyApplication.settingsEditor.commit();

        MyApplication.scheduleNotificationAlarm(owner.getActivity().getApplicationContext());
    }
}
