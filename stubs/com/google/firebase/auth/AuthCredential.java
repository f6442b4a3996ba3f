// Stand-in for Firebase Auth's AuthCredential (the SDK is not served by any registry here). An email and password to re-authenticate with.
package com.google.firebase.auth;

public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
