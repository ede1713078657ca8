package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase's push message: carries its data map, read through getData().
 */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
