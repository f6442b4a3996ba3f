// Stand-in for Firebase's FirebaseException (any Firebase call's failure): the real SDK is not served by any registry here.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
