// Stand-in for Cloud Firestore's DocumentSnapshot (the SDK is not served by any registry here). A document's fields at one moment, read as the app's classes through Gson.
package com.google.firebase.firestore;

import java.util.Map;
import standin.InProcess;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public <T> T toObject(Class<T> type) {
        return InProcess.fromTree(data, type);
    }
}
