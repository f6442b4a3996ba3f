// Stand-in for Cloud Firestore's EventListener (the SDK is not served by any registry here). Called with a document's snapshot, or with the error that stopped it.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
