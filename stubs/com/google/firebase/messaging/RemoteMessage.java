// Stand-in for Firebase Cloud Messaging's RemoteMessage (the SDK is not served by any registry
// here): a message's data payload as delivered to a device token.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
