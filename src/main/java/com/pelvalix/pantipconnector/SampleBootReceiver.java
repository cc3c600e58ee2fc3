/*
 * Broadcast receiver that, once boot completes, asks a new AlarmReceiver to schedule the polling
 * alarm again.
 */
package com.pelvalix.pantipconnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot, so the polling alarm is set again once the device has booted.
 * AlarmReceiver enables this receiver with the alarm and disables it when the alarm is cancelled.
 */
public class SampleBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored, so only the boot broadcast
        // reschedules.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new AlarmReceiver().scheduleAlarm(context);
        }
    }
}
