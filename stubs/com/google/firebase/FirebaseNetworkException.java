// Stand-in for Firebase's FirebaseNetworkException (a Firebase call that could not reach its service): the real SDK is not served by any registry here.
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) {
        super(message);
    }
}
