// Stand-in for Firebase Analytics' FirebaseAnalytics (the SDK is not served by any registry here;
// analytics is write-only for the app). In-process: each logged event is kept with its parameters
// for the life of the app; names the real service refuses (not 1-40 letters, digits or
// underscores starting with a letter) are dropped as it drops them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;
import standin.InProcess;

public class FirebaseAnalytics {
    private final List<Bundle> events = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return InProcess.perApp(FirebaseAnalytics.class, FirebaseAnalytics::new);
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{0,39}")) return;
        Bundle event = params == null ? new Bundle() : new Bundle(params);
        event.putString("event_name", name);
        events.add(event);
    }
}
