// Stand-in for Firebase Realtime Database's DatabaseError (the SDK is not served by any registry here). A listener's or write's failure, as handed to the app's callbacks.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;
    private final String details;

    DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
