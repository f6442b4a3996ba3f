// Stand-in for Firebase Auth's EmailAuthProvider (the SDK is not served by any registry here). Makes the credential that FirebaseUser.reauthenticate checks.
package com.google.firebase.auth;

public class EmailAuthProvider {
    private EmailAuthProvider() {}

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
