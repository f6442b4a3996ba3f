// Stand-in for Cloud Firestore's FirebaseFirestoreException (the SDK is not served by any registry here). Carries the code of a failed listen.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public enum Code {
        PERMISSION_DENIED
    }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
