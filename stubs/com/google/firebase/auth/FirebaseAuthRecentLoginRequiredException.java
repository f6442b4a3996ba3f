// Stand-in for Firebase Auth's FirebaseAuthRecentLoginRequiredException (the SDK is not served by any registry here). Thrown for an operation that needs a fresh sign-in.
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
