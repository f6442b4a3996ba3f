// Stand-in for Cloud Firestore's DocumentSnapshot (the SDK is not served by any registry here). A document's fields at one moment, read as the app's classes through Gson.
package com.google.firebase.firestore;

import java.util.Map;
import standin.InProcess;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public <T> T toObject(Class<T> type) {
        return InProcess.fromTree(data, type);
    }
}
