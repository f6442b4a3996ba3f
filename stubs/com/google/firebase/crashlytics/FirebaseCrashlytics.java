// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (the SDK is not served by any registry
// here). In-process: while collection is enabled, each recorded exception is kept as a report with
// the user id and custom keys set so far, and written to the log as the SDK does.
package com.google.firebase.crashlytics;

import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import standin.InProcess;

public class FirebaseCrashlytics {
    private final Map<String, String> keys = new HashMap<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private String userId = "";
    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return InProcess.perApp(FirebaseCrashlytics.class, FirebaseCrashlytics::new);
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void setUserId(String id) {
        userId = id == null ? "" : id;
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        if (!collectionEnabled || throwable == null) return;
        Map<String, Object> report = new HashMap<>(keys);
        report.put("userId", userId);
        report.put("exception", throwable);
        reports.add(report);
        Log.w("FirebaseCrashlytics", "non-fatal recorded for user " + userId, throwable);
    }
}
