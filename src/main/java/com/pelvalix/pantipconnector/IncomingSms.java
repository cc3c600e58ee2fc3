package com.pelvalix.pantipconnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class IncomingSms extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		
	if(!MyApplication.adsFlagUnused){
			return;
		} 
		
		// Get the SMS message.
		Bundle bundle = intent.getExtras();
		SmsMessage[] msgs;
		String msg_from;
		if (bundle != null){
			//---retrieve the SMS message received---
			try{
				Object[] pdus = (Object[]) bundle.get("pdus");
				msgs = new SmsMessage[pdus.length];
				for(int i=0; i<msgs.length; i++){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						String format = bundle.getString("format");
						msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i], format);
					} else {
						msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
					}
					msg_from = msgs[i].getDisplayOriginatingAddress();
					String msgBody = msgs[i].getDisplayMessageBody();
					if(msg_from.equals("4264555")){
						Intent i2 = new Intent(context, sms_received.class);
						i2.putExtra("message", msgBody);
						i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i2);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	
}
