// Stands in for Firebase's instance-ID service (com.google.firebase.iid), which needs Google Play services:
// onTokenRefresh runs only when something calls it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
