// Stand-in for Firebase Auth's FirebaseAuth (the SDK is not served by any registry here; sign-in
// itself is not rebuilt). In-process: accounts made with createUserWithEmailAndPassword live as
// long as the app, signInWithEmailAndPassword checks them, signInWithCustomToken accepts a token in
// the custom-token form (a JWT whose payload holds "uid" and optional "claims", as a backend mints
// it) and the signed-in user gets ID tokens carrying those claims. Listeners and task callbacks
// arrive on the main thread.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.InProcess;

/**
 * Keeps accounts in a map for the life of the process and hands back tasks that are already
 * complete; unlike the real service, nothing persists across restarts and no request leaves the
 * device.
 */
public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final class Account {
        final String uid;
        final String password;

        Account(String uid, String password) {
            this.uid = uid;
            this.password = password;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return InProcess.perApp(FirebaseAuth.class, FirebaseAuth::new);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        InProcess.post(() -> listener.onAuthStateChanged(this));
    }

    /**
     * Any password is accepted, including an empty one, where the real service rejects a password
     * shorter than six characters.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !email.contains("@")) {
            return failed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        if (accounts.containsKey(email)) {
            return failed(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
        }
        Account account = new Account(UUID.randomUUID().toString().replace("-", "").substring(0, 28), password);
        accounts.put(email, account);
        return signedIn(new FirebaseUser(this, account.uid, email, new HashMap<>()));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account = accounts.get(email);
        if (account == null) {
            return failed(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        }
        if (!account.password.equals(password)) {
            return failed(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid."));
        }
        return signedIn(new FirebaseUser(this, account.uid, email, new HashMap<>()));
    }

    @SuppressWarnings("unchecked")
    public synchronized Task<AuthResult> signInWithCustomToken(String token) {
        Map<String, Object> payload;
        try {
            String[] parts = token.split("\\.");
            String json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            payload = new Gson().fromJson(json, Map.class);
        } catch (RuntimeException e) {
            payload = null;
        }
        if (payload == null || !(payload.get("uid") instanceof String)) {
            return failed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CUSTOM_TOKEN", "The custom token format is incorrect."));
        }
        Object claims = payload.get("claims");
        String uid = (String) payload.get("uid");
        String email = null;
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            if (e.getValue().uid.equals(uid)) email = e.getKey();
        }
        return signedIn(new FirebaseUser(this, uid, email,
                claims instanceof Map ? new HashMap<>((Map<String, Object>) claims) : new HashMap<>()));
    }

    public synchronized void signOut() {
        if (currentUser == null) return;
        currentUser = null;
        InProcess.post(this::notifyListeners);
    }

    /** Checks an email credential against this user's account, as re-authentication does. */
    synchronized FirebaseAuthException check(FirebaseUser user, AuthCredential credential) {
        Account account = accounts.get(credential.email);
        if (account == null) {
            return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        if (!account.password.equals(credential.password)) {
            return new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid.");
        }
        if (!account.uid.equals(user.getUid())) {
            return new FirebaseAuthException("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the signed in user.");
        }
        return null;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        InProcess.post(this::notifyListeners);
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(() -> user);
        return source.getTask();
    }

    private void notifyListeners() {
        for (AuthStateListener l : listeners) l.onAuthStateChanged(this);
    }

    static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }
}
