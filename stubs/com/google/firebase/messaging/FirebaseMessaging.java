// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the SDK is not served by any registry
// here). In-process: this app gets one registration token for its life; the in-process backend
// (cloud.CloudFunctions) delivers data messages to the tokens this messaging issued and keeps them
// as that device's received messages; any other token is unknown, as an expired one is to FCM.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import standin.InProcess;

public class FirebaseMessaging {
    private final String token = "fcm-" + UUID.randomUUID().toString().replace("-", "");
    private final List<RemoteMessage> received = new ArrayList<>();

    public static FirebaseMessaging getInstance() {
        return InProcess.perApp(FirebaseMessaging.class, FirebaseMessaging::new);
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    /** Backend side (not an SDK member): delivers data to a token; false when no device holds it. */
    public synchronized boolean deliver(String to, Map<String, String> data) {
        if (!token.equals(to)) return false;
        received.add(new RemoteMessage(data));
        return true;
    }
}
