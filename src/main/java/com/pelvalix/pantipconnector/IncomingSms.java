/*
 * Handles incoming SMS only while MyApplication.smsVerificationArmed is set, and does nothing
 * otherwise. Each message is rebuilt from the raw PDUs in the broadcast extras, using the format
 * extra on Android M and later. For every message from one fixed sender, it opens the sms_received
 * screen with the message body.
 */
package com.pelvalix.pantipconnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class IncomingSms extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		
	if(!MyApplication.smsVerificationArmed){
			return;
		} 
		
		// Get the SMS message.
		Bundle bundle = intent.getExtras();
		SmsMessage[] smsMessages;
		String msg_from;
		if (bundle != null){
			//---retrieve the SMS message received---
			try{
				Object[] pdus = (Object[]) bundle.get("pdus");
				smsMessages = new SmsMessage[pdus.length];
				for(int i=0; i<smsMessages.length; i++){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						String format = bundle.getString("format");
						smsMessages[i] = SmsMessage.createFromPdu((byte[])pdus[i], format);
					} else {
						smsMessages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
					}
					msg_from = smsMessages[i].getDisplayOriginatingAddress();
					String msgBody = smsMessages[i].getDisplayMessageBody();
					// The sender is compared as an exact string, and every matching PDU starts its
					// own screen.
					if(msg_from.equals("4264555")){
						Intent smsScreenIntent = new Intent(context, sms_received.class);
						smsScreenIntent.putExtra("message", msgBody);
						// NEW_TASK is needed because a receiver's context is not an activity. Any
						// failure while reading the extras is only printed.
						smsScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(smsScreenIntent);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	
}
