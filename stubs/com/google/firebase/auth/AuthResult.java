// Stand-in for Firebase Auth's AuthResult (the SDK is not served by any registry here). What a sign-in task yields.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
