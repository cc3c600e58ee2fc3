/*
 * Broadcast receiver for SMS delivery reports that reads the broadcast's result code and shows a
 * short toast via the host activity's base context: a Thai "sent, please wait for the reply SMS"
 * note on RESULT_OK, "SMS not delivered" on RESULT_CANCELED.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

final class SmsDeliveryReceiver extends BroadcastReceiver {
    final Activity activity;

    SmsDeliveryReceiver(Activity host) {
        super();
        this.activity = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other result code shows nothing.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                Toast.makeText(this.activity.getBaseContext(), "ส่ง SMS แล้ว, โปรดรอ SMS ตอบกลับ", Toast.LENGTH_SHORT).show();
                break;
            case Activity.RESULT_CANCELED:
                Toast.makeText(this.activity.getBaseContext(), "SMS not delivered", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
