/*
 * Stores the turn_on_notification_pantip setting with a synchronous commit, then reschedules the
 * notification alarm through MyApplication using the application context. Each change of the
 * toggle triggers a reschedule.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class PantipNotificationToggleListener implements CompoundButton.OnCheckedChangeListener {
    final Notification.NotificationSettingsFragment owner;

    PantipNotificationToggleListener(Notification.NotificationSettingsFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("turn_on_notification_pantip", isChecked);
        MyApplication.settingsEditor.commit();
        MyApplication.scheduleNotificationAlarm(this.owner.getActivity().getApplicationContext());
    }
}
