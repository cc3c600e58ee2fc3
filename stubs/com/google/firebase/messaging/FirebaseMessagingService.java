// Stands in for Firebase Cloud Messaging's service (com.google.firebase.messaging), which needs Google Play
// services: no push arrives by itself; a message reaches the app only when something calls onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
