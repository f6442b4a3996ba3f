// Stand-in for Cloud Firestore's FirebaseFirestore (the SDK is not served by any registry here).
// In-process: documents are stored by path as plain field maps for the life of the app; each
// write reaches that document's snapshot listeners on the main thread. Settings may only be set
// before first use, as with the real SDK.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import standin.InProcess;

public class FirebaseFirestore {
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final List<Object[]> listeners = new ArrayList<>();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
    private boolean used;

    public static FirebaseFirestore getInstance() {
        return InProcess.perApp(FirebaseFirestore.class, FirebaseFirestore::new);
    }

    public synchronized FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    public synchronized void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        if (used) {
            throw new IllegalStateException("FirebaseFirestore has already been started and its settings can no longer be changed.");
        }
        // Kept and handed back by getFirestoreSettings but never applied: there is no local cache,
        // whatever the persistence flag says.
        this.settings = settings;
    }

    public synchronized CollectionReference collection(String path) {
        used = true;
        return new CollectionReference(this, path);
    }

    @SuppressWarnings("unchecked")
    void store(DocumentReference doc, Object data) {
        Object tree = InProcess.toTree(data);
        List<Object[]> hear = new ArrayList<>();
        synchronized (this) {
            documents.put(doc.path, tree instanceof Map ? (Map<String, Object>) tree : new HashMap<>());
            for (Object[] l : listeners) if (l[0].equals(doc.path)) hear.add(l);
        }
        for (Object[] l : hear) deliver(doc, l);
    }

    ListenerRegistration listen(DocumentReference doc, EventListener<DocumentSnapshot> listener) {
        Object[] entry = {doc.path, listener};
        synchronized (this) {
            listeners.add(entry);
        }
        deliver(doc, entry);
        return () -> {
            synchronized (this) {
                listeners.remove(entry);
            }
        };
    }

    @SuppressWarnings("unchecked")
    synchronized DocumentSnapshot snapshot(DocumentReference doc) {
        Map<String, Object> data = documents.get(doc.path);
        return new DocumentSnapshot(data == null ? null : (Map<String, Object>) InProcess.copy(data));
    }

    @SuppressWarnings("unchecked")
    private void deliver(DocumentReference doc, Object[] entry) {
        DocumentSnapshot snapshot = snapshot(doc);
        InProcess.post(() -> {
            boolean live;
            synchronized (this) {
                live = listeners.contains(entry);
            }
            // The error argument is always null here; no security rules are checked, so the
            // PERMISSION_DENIED failure the real SDK can report never arrives.
            if (live) ((EventListener<DocumentSnapshot>) entry[1]).onEvent(snapshot, null);
        });
    }
}
