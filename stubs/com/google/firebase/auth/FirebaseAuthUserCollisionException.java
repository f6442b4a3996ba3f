// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException (the SDK is not served by any registry here). Thrown for an account created twice.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(errorCode, message);
    }
}
