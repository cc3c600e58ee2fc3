/*
 * Broadcast receiver for SMS sent reports that turns the broadcast's result code into a short
 * toast on the host activity's base context.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Toast;

final class SmsSentReceiver extends BroadcastReceiver {
    final Activity activity;

    SmsSentReceiver(Activity host) {
        super();
        this.activity = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Success stays silent; only the four listed SmsManager error codes produce a toast, each
        // with its own short English message, and any other code is ignored without a toast.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                Toast.makeText(this.activity.getBaseContext(), "Generic failure", Toast.LENGTH_SHORT).show();
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                Toast.makeText(this.activity.getBaseContext(), "Radio off", Toast.LENGTH_SHORT).show();
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                Toast.makeText(this.activity.getBaseContext(), "Null PDU", Toast.LENGTH_SHORT).show();
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                Toast.makeText(this.activity.getBaseContext(), "No service", Toast.LENGTH_SHORT).show();
        }
    }
}
