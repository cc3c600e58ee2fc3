// Stands in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging): the sender and
// the data of one push message.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    // Made by whoever hands a message to FirebaseMessagingService.onMessageReceived
    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
