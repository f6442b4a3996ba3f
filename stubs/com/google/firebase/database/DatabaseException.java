// Stand-in for Firebase Realtime Database's DatabaseException (the SDK is not served by any registry here). Thrown for a misuse the real SDK refuses, or a value that does not fit the type asked for.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
