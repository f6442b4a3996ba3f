// Stand-in for Cloud Firestore's FirebaseFirestoreSettings (the SDK is not served by any registry here). Holds the one setting the app makes (local persistence).
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    private final boolean persistenceEnabled;

    private FirebaseFirestoreSettings(Builder builder) {
        persistenceEnabled = builder.persistenceEnabled;
    }

    public static final class Builder {
        private boolean persistenceEnabled = true;

        public Builder setPersistenceEnabled(boolean enabled) {
            persistenceEnabled = enabled;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
