// Stand-in for Cloud Firestore's DocumentReference (the SDK is not served by any registry here):
// a document in the in-process store. Snapshot listeners get the document at once and after every
// write to it, on the main thread; get() and set() are how
// the stand-in backends (the data's writers) read and store it.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(firestore, path + "/" + name);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(this, listener);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.snapshot(this));
    }

    public Task<Void> set(Object data) {
        firestore.store(this, data);
        return Tasks.forResult(null);
    }
}
