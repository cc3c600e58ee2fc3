/*
 * Saves the notification interval picked in a radio group as milliseconds under notify_freq, then
 * reschedules the notification alarm. Choosing push stores 0.
 */
package com.pelvalix.pantipconnector;

import android.widget.RadioGroup;

class NotifyFrequencyListener implements RadioGroup.OnCheckedChangeListener {

    final Notification.NotificationSettingsFragment notificationHost;

    NotifyFrequencyListener(Notification.NotificationSettingsFragment host) {
        notificationHost = host;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A checked id with no matching case leaves notify_freq unchanged, but the commit and the
        // rescheduling below still run.
        switch (checkedId) {
            case R.id.push:
                MyApplication.settingsEditor.putLong("notify_freq", 0);
                break;
            case R.id.fifthteenminutes:
                // Each interval is minutes times 60 * 1000 ms, so fifteen minutes is 15 * 60000 =
                // 900000. The largest, four hours, is 14400000, which fits in an int before it is
                // widened to long.
                MyApplication.settingsEditor.putLong("notify_freq", 15 * (60 * 1000));
                break;
            case R.id.fiveminutes:
                MyApplication.settingsEditor.putLong("notify_freq", 5 * (60 * 1000));
                break;
            case R.id.half_hour:
                MyApplication.settingsEditor.putLong("notify_freq", 30 * (60 * 1000));
                break;
            case R.id.hour:
                MyApplication.settingsEditor.putLong("notify_freq", 60 * (60 * 1000));
                break;
            case R.id.twohour:
                MyApplication.settingsEditor.putLong("notify_freq", 2 * (60 * (60 * 1000)));
                break;
            case R.id.fourhour:
                MyApplication.settingsEditor.putLong("notify_freq", 4 * (60 * (60 * 1000)));
                break;
        }
        // commit writes synchronously, so the new interval is stored before the alarm is
        // rescheduled.
        MyApplication.settingsEditor.commit();
        MyApplication.scheduleNotificationAlarm(notificationHost.getActivity().getApplicationContext());
    }
}
