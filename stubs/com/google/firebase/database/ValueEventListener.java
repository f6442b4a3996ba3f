// Stand-in for Firebase Realtime Database's ValueEventListener (the SDK is not served by any registry here). Called with the data at a location, at once and on each change.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
