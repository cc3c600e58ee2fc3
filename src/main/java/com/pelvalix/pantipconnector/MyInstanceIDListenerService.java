/*
 * Keeps MyApplication.firebaseToken in step with Firebase: each refresh callback overwrites that
 * static field with the current instance ID token.
 */
package com.pelvalix.pantipconnector;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        MyApplication.firebaseToken = FirebaseInstanceId.getInstance().getToken();
    }
}
