// Stand-in for Firebase Auth's FirebaseUser (the SDK is not served by any registry here): the
// signed-in user. Each getIdToken gives a fresh token in JWT form (unsigned: payload with the uid,
// times and the custom claims) that a stand-in backend can read back.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user, known by uid and email.
 */
public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    private final Map<String, Object> customClaims;

    FirebaseUser(FirebaseAuth auth, String uid, String email, Map<String, Object> customClaims) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.customClaims = customClaims;
    }

    public String getUid() {
        return uid;
    }

    /**
     * forceRefresh is ignored and each call mints a new unsigned token, while the real SDK returns
     * a Google-signed token it caches until near expiry.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (auth.getCurrentUser() != this) {
            return FirebaseAuth.failed(new FirebaseAuthInvalidUserException("ERROR_USER_TOKEN_EXPIRED", "The user is no longer signed in."));
        }
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new HashMap<>(customClaims);
        claims.put("user_id", uid);
        claims.put("sub", uid);
        claims.put("iat", now);
        claims.put("exp", now + 3600);
        if (email != null) claims.put("email", email);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String token = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(new Gson().toJson(claims).getBytes(StandardCharsets.UTF_8)) + ".";
        TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<>();
        source.setResult(new GetTokenResult(token, claims));
        return source.getTask();
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        FirebaseAuthException error = auth.check(this, credential);
        if (error != null) return FirebaseAuth.failed(error);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
