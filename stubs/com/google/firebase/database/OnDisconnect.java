// Stand-in for Firebase Realtime Database's OnDisconnect (the SDK is not served by any registry here). Writes kept until the client disconnects (goOffline), then applied.
package com.google.firebase.database;

public class OnDisconnect {
    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) {
        this.ref = ref;
    }

    public void setValue(Object value, DatabaseReference.CompletionListener listener) {
        ref.database.onDisconnectSet(ref.path, value);
        if (listener != null) standin.InProcess.post(() -> listener.onComplete(null, ref));
    }
}
