// Stand-in for Cloud Firestore's ListenerRegistration (the SDK is not served by any registry here). Removes a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
