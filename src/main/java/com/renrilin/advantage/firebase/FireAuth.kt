/*
 * Keeps a Firebase session alive and publishes what comes out of it. A combined stream of app
 * state, connectivity and the remote-enabled flag decides whether logins may run. Every login
 * attempt goes through scheduleLogin, which replaces any pending delayed attempt. That attempt
 * signs in with the stored email and password, reauthenticates an existing user, or creates a user
 * with fresh random credentials. Success refreshes the ID token (or requests a custom token from
 * the backend) and schedules the next login 55 minutes later, while failures go through
 * handleAuthError by exception type; results go out on BehaviorSubjects, and two volatile flags
 * are shared between the auth-state listener and the login chain.
 */
package com.renrilin.advantage.firebase

import doorbell.backend.CameraBackendApi
import doorbell.backend.TspList
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.StoredSystems
import com.renrilin.advantage.connectivity.ConnectionStatus
import com.renrilin.advantage.connectivity.InternetMonitor
import com.renrilin.advantage.di.LogHistory
import com.renrilin.advantage.di.TaggedLogger
import com.renrilin.advantage.di.subscribeIoLogged
import com.renrilin.advantage.di.subscribeMaybeIo
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.libraryairconlightjson.EventLogger
import com.renrilin.advantage.services.AppLifeCycle
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import java.util.UUID
import java.util.concurrent.TimeUnit
import lifecycle.AppState

/**
 * Keeps the app signed in to Firebase while the app is awake, connected and remote access is enabled,
 * and publishes the resulting user state, tokens and the TSP ids we are allowed to access.
 */
class FireAuth(
    private val sharedPreferencesStore: SharedPreferencesStore,
    internetConnectivityMonitor: InternetMonitor,
    appLifeCycle: AppLifeCycle,
    private val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val localLogs: LogHistory,
    private val hardwareDetector: HardwareDetector,
    private val storedSystems: StoredSystems
) {

    /**
     * The backend client is given this instance and is called only from signInWithCustomToken, to
     * exchange a bearer token and a list of rids for a custom token.
     */
    private val stateHolder =
        CameraBackendApi(okhttp3.OkHttpClient(), this)

    /**
     * Being a BehaviorSubject, late subscribers get the latest AuthState at once; LoggedIn is
     * emitted only by fetchNewToken and LoggedOut only by emitLoggedOut.
     */
    val userSubject = BehaviorSubject.create<AuthState>()
    /**
     * Holds the ID token as returned, while bearerTokenSubject carries the same token with the
     * "Bearer " prefix.
     */
    val rawTokenSubject: BehaviorSubject<String> = BehaviorSubject.create<String>()
    val bearerTokenSubject: BehaviorSubject<String> = BehaviorSubject.create<String>()
    /**
     * Receives codes only from handleAuthError, for the too-many-requests case and for other
     * FirebaseAuthException types.
     */
    val errorCodeSubject: BehaviorSubject<String> = BehaviorSubject.create<String>()
    // tells us what Systems (TSPs) we are allowed to access
    val allowedTspIdsSubject: BehaviorSubject<List<String>> =
        BehaviorSubject.create<List<String>>()

    /** The subjects under the call forms their readers use. */
    @JvmName("bearerTokenSubjectOf")
    fun getBearerTokenSubject(): BehaviorSubject<String> = bearerTokenSubject

    /**
     * The JvmName keeps this function's JVM signature apart from the getter generated for the
     * errorCodeSubject property, which would otherwise have the same name.
     */
    @JvmName("errorCodeSubjectOf")
    fun getErrorCodeSubject(): BehaviorSubject<String> = errorCodeSubject

    /**
     * Seeded in init through setFireEnabled, so combineLatest has a value from this source from
     * the start.
     */
    private val fireEnabledSubject: BehaviorSubject<Boolean> = BehaviorSubject.create<Boolean>()
    /**
     * Holds the single pending delayed login; disposing it cancels that attempt before
     * startLoginProcess runs.
     */
    private var loginDelayDisposable: Disposable? = null
    /**
     * Mirrors the combined gate; it is written on the io subscription and read in the Firebase
     * auth-state callback, hence volatile.
     */
    @Volatile private var loginAllowed = false
    /**
     * True from the createUserWithEmailAndPassword call until its completion, so the auth-state
     * listener does not start a competing login while an account is being created.
     */
    @Volatile private var creatingUser = false

    /**
     * Returns null when nothing is stored, which makes startLoginProcess generate new credentials.
     */
    private fun getStoredPassword(): String? {
        return sharedPreferencesStore.getRemotePassword()
    }

    private fun getStoredEmail(): String? {
        return sharedPreferencesStore.getRemoteUserName()
    }
    /**
     * setFireEnabled runs first so fireEnabledSubject already has a value; combineLatest emits
     * only after all three sources have emitted at least once.
     */
    init {
        // initial login setup
        setFireEnabled(sharedPreferencesStore.isRemoteEnabled())

        // Determine if the App State enables or disables a firestore login attempt
        val connectivityListener = Observable.combineLatest(
            appLifeCycle.appState.distinctUntilChanged(), // Handles if app is in background or asleep
            internetConnectivityMonitor.connectionState.distinctUntilChanged(), // Handles if we lose internet connectivity
            fireEnabledSubject.distinctUntilChanged(),// Handles the user selection of "Disabling firestore"
            { appState,
              connectionState,
              fireEnabled ->
                when (appState == AppState.AWAKE && connectionState == ConnectionStatus.Connected&& fireEnabled) {
                    // FallbackCategory means all three conditions hold; the outer
                    // distinctUntilChanged passes only transitions, so repeated identical
                    // combinations do not restart logins.
                    true -> EventCategory.FallbackCategory
                    else -> EventCategory.DefaultCategory
                }
            }).distinctUntilChanged()

        // When the gate opens, a login is scheduled 1 ms later. When it closes, logged out is
        // published and any pending delayed login is cancelled, without signing out of Firebase.
        connectivityListener.subscribeObservableIo {
            when (it) {
                is EventCategory.FallbackCategory -> {
                    loginAllowed = true
                    scheduleLogin(1, TimeUnit.MILLISECONDS)
                }
                else -> {
                    loginAllowed = false
                    logDebug("Setting Offline")
                    emitLoggedOut() // sends an unauthorised state to the rest of the app
                    // Only the pending delay is cancelled; Firebase task callbacks already in
                    // flight still run their completion handlers.
                    loginDelayDisposable?.dispose() // stops the ability to even try to login

                }
            }
        }

        // Only the signed-out transition is acted on in onAuthStateChanged; signed-in results are
        // handled by the login chain itself.
        firebaseAuth.addAuthStateListener { auth ->
            onAuthStateChanged(auth)
        }
    }

    private fun refreshTokenIfSignedIn() {
        val user = firebaseAuth.currentUser
        if (user != null) {
            // ensure firebase token is available
            fetchNewToken(user)
        }
    }

    /**
     * Forces a fresh ID token, sends it with the rids of the stored systems to the backend, and
     * signs in with the custom token it returns. After that, fetchNewToken reads the new user's
     * claims, which is where tspIds come from.
     */
    private fun signInWithCustomToken(user: FirebaseUser) {
        user.getIdToken( true).addOnSuccessListener { result ->
            logDebug("doSignInWithCustomToken - new token received")
            val firebaseToken = result.token
            firebaseToken?.let {
                // Systems with a null value or null rid map to null and are dropped by
                // filterNotNull; with three stored systems where one lacks a rid, the TspList
                // holds two ids.
                val tspsWeWantToAccess = storedSystems.getSystemsCopy().map { it.value?.rid }
                logDebug("Tsps we want to access = $tspsWeWantToAccess")

                val tspIds = tspsWeWantToAccess.filterNotNull()
                stateHolder.generateCustomToken(
                    "Bearer $firebaseToken",
                    TspList(tspIds)
                ).subscribeIoLogged(
                    {
                        // A reply of "OK" carries no custom token, so it is handled the same way
                        // as a failed custom-token login.
                        if (it == "OK") {
                            logDebug("No valid claims so not using custom token")
                            onCustomTokenLoginFailed()
                        } else {
                            firebaseAuth.signInWithCustomToken(it)
                                .addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        logDebug("Custom token login successful")
                                        refreshTokenIfSignedIn()
                                    } else {
                                        onCustomTokenLoginFailed()
                                    }
                                }
                        }
                    },
                    {
                        // Errors from the backend call fall back to the current user's token and
                        // an empty allowed list.
                        logError(it)
                        onCustomTokenLoginFailed()
                    }
                )
            }
        }.addOnFailureListener { exception: Exception ->
            onCustomTokenSignInFailed(exception)
        }
    }

    /**
     * No retry is scheduled here; the next attempt comes from the 55-minute login scheduled in
     * onSignInSuccessful.
     */
    private fun onCustomTokenSignInFailed(exception: Exception) {
        logDebug(exception)
        logDebug("doSignInWithCustomToken -  failed - no need to reAuthentication")
    }

    /**
     * Publishes only when the tspIds claim is a list, dropping non-string elements: ["a", 5, "b"]
     * gives ["a", "b"]. A missing claim leaves the previously published list in place.
     */
    private fun handleClaims(claims: Map<String, Any>) {
        // if you login using a custom token rather than an email / password - then claims are used.
        // Otherwise you just get the standard claims
        val test = claims["tspIds"]
        if (test is List<*>) {
            val tsps = test.filterIsInstance<String>()
            logDebug("Tsps we are allowed to access are - $tsps")
            allowedTspIdsSubject.onNext(tsps)
        }
    }

    private fun fetchNewToken(user: FirebaseUser) {
        // forceRefresh true fetches a new token from the server instead of reusing a cached one.
        user.getIdToken( true)
            .addOnSuccessListener { newToken: GetTokenResult ->
                val firebaseToken = newToken.token
                firebaseToken?.let {
                    logDebug("grabNewTokenAndUpdateSubject - new token received")
                    // The tokens are published before LoggedIn, so a subscriber reacting to
                    // LoggedIn already finds a token in the token subjects.
                    rawTokenSubject.onNext(it)
                    bearerTokenSubject.onNext("Bearer $it")
                    val uid = user.uid
                    userSubject.onNext(AuthState.LoggedIn(uid))
                    val claims = newToken.claims
                    handleClaims(claims)
                }
            }.addOnFailureListener { exception ->
                onNewTokenFailed(exception)
            }
    }

    /**
     * A failed refresh first reports logged out, then tries to reauthenticate with the stored
     * credentials.
     */
    private fun onNewTokenFailed(exception: Exception) {
        logDebug(exception)
        emitLoggedOut()
        logDebug("getNewToken - new token failed - try reAuthentication")
        reAuthenticate()
    }

    /**
     * Exceptions that are not FirebaseException are only logged and get no retry. The order of
     * branches matters: the PASSWORD_LOGIN_DISABLED text check comes before the type checks, and
     * the general FirebaseAuthException branch sits after its subclasses, so it catches only the
     * remaining auth errors.
     */
    private fun handleAuthError(tag: String, exception: java.lang.Exception) {
        if (exception !is FirebaseException) {
            logDebug(exception)
            return
        }
        EventLogger.getInstance().logEvent("firebase", "$tag - $exception")
        logDebug(exception)

        val exceptionString = exception.toString()
        when {
            exception is FirebaseNetworkException -> {
                scheduleLogin(6, TimeUnit.SECONDS)
                logDebug("$tag - No connection to the server")
            }
            // Matched against the exception's text, since it is recognised by message rather than
            // by type.
            exceptionString.contains("PASSWORD_LOGIN_DISABLED") -> {
                logDebug("$tag - Server is badly configured")
                scheduleLogin(1, TimeUnit.MINUTES)
            }
            exception is FirebaseAuthInvalidCredentialsException -> {
                logDebug("$tag - Invalid username + password combo - recreating both")
                // Signing out before replacing the credentials ends the old session, so the new
                // account is created from a signed-out state.
                signOut()
                createRandomCredentials()
                createFirebaseUser()
            }
            exception is FirebaseAuthInvalidUserException -> {
                logDebug("$tag - No valid user found need to create one")
                createFirebaseUser()
            }
            exception is FirebaseAuthRecentLoginRequiredException -> {
                logDebug("$tag - need to re-authenticate.")
                scheduleLogin(6, TimeUnit.SECONDS)
            }
            exception is FirebaseAuthUserCollisionException -> {
                logDebug("$tag - user collision - need to recreate user and password.")
                signOut()
                createRandomCredentials()
                createFirebaseUser()
            }
            exception is FirebaseTooManyRequestsException -> {
                logDebug("$tag - accused of spamming server - stopping for 1 minute")
                scheduleLogin(1, TimeUnit.MINUTES)
                errorCodeSubject.onNext("AA21")
            }
            // This branch schedules no retry; it only publishes the error code.
            exception is FirebaseAuthException -> {
                logDebug("$tag " + exception.errorCode)
                errorCodeSubject.onNext("AA24-" + exception.errorCode)
            }
            else -> {
                logDebug("$tag - other exception - $exception")
                signOut()
                scheduleLogin(6, TimeUnit.SECONDS)
            }
        }
    }

    /**
     * A new TaggedLogger is created on every call.
     */
    private fun logDebug(message: Any) {
        TaggedLogger("FireAuth").logInfo(message.toString())
    }

    private fun logError(message: Any) {
        TaggedLogger("FireAuth").logError(message.toString())
    }

    /**
     * Disposing first keeps at most one pending login. For example, a 55-minute login followed by
     * a 6-second one leaves only the 6-second login.
     */
    private fun scheduleLogin(delay: Long, timeUnit: TimeUnit) {
        logDebug("loginUser called delay: $delay, timeUnit: $timeUnit")
        loginDelayDisposable?.dispose()
        loginDelayDisposable = Single.just(true).delay(delay, timeUnit).subscribeMaybeIo {
            startLoginProcess()
        }
    }

    /**
     * With no current user, a full login is scheduled in 2 minutes. With missing stored
     * credentials, it returns without scheduling anything.
     */
    private fun reAuthenticate() {
        logDebug("reAuthenticate")
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            scheduleLogin(2, TimeUnit.MINUTES)
            return
        }
        val email = getStoredEmail() ?: return
        val password = getStoredPassword() ?: return

        val credential = EmailAuthProvider.getCredential(email, password)
        logDebug("running reauthenticate")
        user.reauthenticate(credential).addOnCompleteListener { task ->
            onReAuthenticateComplete(task)
        }
    }

    /**
     * A failed task without an exception is ignored.
     */
    private fun onReAuthenticateComplete(task: Task<*>) {
        if (task.isSuccessful) {
            onSignInSuccessful()
        } else {
            val exception = task.exception
            if (exception != null) {
                handleAuthError("reAuthenticate", exception)
            }
        }
    }

    private fun emitLoggedOut() {
        userSubject.onNext(AuthState.LoggedOut)
    }

    /**
     * Returns before scheduling anything if there is no current user. Otherwise the next login
     * runs in 55 minutes; with a user present, that goes through tryLogin into reAuthenticate,
     * which refreshes the session periodically.
     */
    private fun onSignInSuccessful() {
        logDebug("signInSuccessful")
        localLogs.log("Signed in")
        val user = firebaseAuth.currentUser
        if (user == null) {
            return
        }
        if (hardwareDetector.isAaServiceFound()) {
            fetchNewToken(user)
        } else {
            // we will have to sit and trust that the rids stored locally are the valid ones.
            signInWithCustomToken(user)
        }
        scheduleLogin(55, TimeUnit.MINUTES)
    }

    private fun signOut() {
        localLogs.log("FireAuth - Signing out")
        firebaseAuth.signOut()
    }

    /**
     * Only when both values are stored does it sign in. If either is missing, both are replaced by
     * a new random pair and a new account is created.
     */
    private fun startLoginProcess() {
        logDebug("startLoginProcess")
        val email = getStoredEmail()
        val password = getStoredPassword()

        if ((email != null) && (password != null)) {
            tryLogin(email, password)
        } else {
            createRandomCredentials()
            createFirebaseUser()
        }
    }

    /**
     * An existing Firebase user is reauthenticated rather than signed in again.
     */
    private fun tryLogin(email: String, password: String) {
        logDebug("tryLogin")
        try {
            if (firebaseAuth.currentUser != null) {
                logDebug("tryLogin - already logged in.")
                reAuthenticate()
                return
            }
            firebaseAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener { task ->
                    onTryLoginComplete(task)
                }
        } catch (exception: NullPointerException) {
            logError("RunnableTryLogin - gms crash")
            emitLoggedOut()
            scheduleLogin(1, TimeUnit.MINUTES)
            AppUtils.logFatalErrorMessage(exception, "Runnable try login gms error")
        }
    }

    /**
     * On failure, logged out is published before the error is handled, so subscribers stop using
     * the old state at once.
     */
    private fun onTryLoginComplete(task: Task<*>) {
        if (task.isSuccessful) {
            onSignInSuccessful()
        } else {
            emitLoggedOut()
            val exception = task.exception
            if (exception != null) {
                handleAuthError("signInWithEmailAndPassword", exception)
            }
        }
    }

    /**
     * Each value comes from its own random UUID with the four dashes removed: 36 characters become
     * 32 hex characters. The email adds a fixed domain suffix.
     */
    private fun createRandomCredentials() {
        val email = UUID.randomUUID().toString().replace("-", "") + "@users.example"
        sharedPreferencesStore.saveRemoteUserName(email)

        val password = UUID.randomUUID().toString().replace("-", "")
        sharedPreferencesStore.saveRemotePassword(password)
    }

    /**
     * Only a null user is handled here.
     */
    private fun onAuthStateChanged(auth: FirebaseAuth) {
        val user = auth.currentUser

        if (user == null) {
            // FirebaseUser is signed out
            emitLoggedOut()
            // A signed-out state is published at once. When login is allowed and no user is being
            // created, a login is started almost immediately.
            if (loginAllowed && !creatingUser) {
                scheduleLogin(1L, TimeUnit.MILLISECONDS)
            }
        }
    }

    /**
     * Returns without creating anything if either stored value is missing.
     */
    private fun createFirebaseUser() {
        logDebug("createFirebaseUser")
        val email = getStoredEmail() ?: return
        val password = getStoredPassword() ?: return
        logDebug("running createUserWithEmailAndPassword")
        creatingUser = true
        firebaseAuth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                onCreateUserComplete(task)
            }
    }

    /**
     * The flag is cleared before handling the result, so sign-outs triggered in handleAuthError
     * can again schedule logins through the auth-state listener.
     */
    private fun onCreateUserComplete(task: Task<*>) {
        creatingUser = false
        if (task.isSuccessful) {
            onSignInSuccessful()
        } else {
            val exception = task.exception
            if (exception != null) {
                handleAuthError("createFirebaseUser", exception)
            }
        }
    }

    /**
     * Falls back to the current user's own token and publishes an empty allowed list. Because
     * fetchNewToken completes asynchronously, its handleClaims may later publish a list that
     * replaces this empty one.
     */
    private fun onCustomTokenLoginFailed() {
        val user = firebaseAuth.currentUser
        if (user != null) {
            fetchNewToken(user)
        }
        logDebug("Custom token login NOT successful")
        // This is like losing access to all systems
        allowedTspIdsSubject.onNext(emptyList())

    }

    /**
     * Persisting the flag lets init restore it after a restart; pushing it to the subject makes
     * the login gate react right away.
     */
    fun setFireEnabled(enabled: Boolean) {
        sharedPreferencesStore.setRemoteEnabled(enabled)
        fireEnabledSubject.onNext(enabled)
    }
}
