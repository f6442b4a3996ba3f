// Stand-in for Firebase Realtime Database's GenericTypeIndicator (the SDK is not served by any registry here). Subclassed to name a generic type for DataSnapshot.getValue.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
