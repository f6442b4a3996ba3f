// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException (the SDK is not served by any registry here). Thrown for a wrong password or a malformed token.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
