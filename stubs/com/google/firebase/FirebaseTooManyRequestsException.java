// Stand-in for Firebase's FirebaseTooManyRequestsException (a Firebase call refused for too many requests): the real SDK is not served by any registry here.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
