// Stands in for Firebase's instance ID (com.google.firebase.iid), which needs Google's servers: the token
// is made on the device, once per process.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
