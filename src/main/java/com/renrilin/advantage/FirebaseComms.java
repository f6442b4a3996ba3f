package com.renrilin.advantage;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.aircon.AirconViewUpdater;
import com.renrilin.advantage.cloud.CloudUserManager;
import com.renrilin.advantage.datamodel.AirModel;
import com.renrilin.advantage.datamodel.AppUpdateInfo;
import com.renrilin.advantage.ezone.R;
import com.renrilin.advantage.jsondata.AirconData;
import com.renrilin.advantage.jsondata.FirebaseUpdates;
import com.renrilin.advantage.jsondata.MasterData;
import com.renrilin.advantage.jsondata.NotificationMessage;
import com.renrilin.advantage.jsondata.PhoneData;
import com.renrilin.advantage.jsondata.RemoteData;
import com.renrilin.advantage.jsondata.SnapshotData;
import com.renrilin.advantage.jsondata.ZoneData;
import com.renrilin.advantage.logging.ErrorReporter;
import com.renrilin.advantage.logging.EventLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Only one service object is live at a time: onCreate shuts down any earlier instance and points
 * instanceRef at the new one, and every static callback below finds the service through
 * getInstance and does nothing when it is gone.
 */
public class FirebaseComms extends Service {

    /**
     * Weak, so static callbacks holding it do not keep a destroyed service alive; onDestroy clears
     * it.
     */
    private static WeakReference<FirebaseComms> instanceRef = null;
    /**
     * Recent log lines, appended by log() under a lock on this list and capped near 400 entries; a
     * repeated line is collapsed into one line with trailing '+' marks.
     */
    public static final ArrayList<String> logLines = new ArrayList<>();
    /**
     * Firebase uid of the signed-in account, empty until sign-in; every path helper builds on it,
     * and shutDown clears it only in role 1.
     */
    public static final AtomicReference<String> currentUserId = new AtomicReference<>("");
    public static final AtomicReference<String> fcmToken = new AtomicReference<>("");
    /**
     * Last status code passed to broadcastStatus; the broadcast intent carries no status of its
     * own, and onUserSignedIn sends this value again after an account change.
     */
    final AtomicReference<String> lastStatus = new AtomicReference<>("AA25");
    public static final AtomicBoolean serviceStarted = new AtomicBoolean(false);
    /**
     * Type token that lets getValue decode one command child into a String-to-String map; a child
     * of any other shape throws and is skipped.
     */
    private static final GenericTypeIndicator<HashMap<String, String>> hashMapType = new GenericTypeIndicator<HashMap<String, String>>() {
    };
    /**
     * Uid whose data path role 2 listens to, taken from PhoneStore; also the target account of
     * sendCommand and the log owner in role 2.
     */
    static AtomicReference<String> remoteUserId = new AtomicReference<>("");
    private HandlerThread handlerThread;
    private Handler handler;
    private ValueEventListenerData valueEventListenerData;
    private String userName;
    private String password;

    /**
     * One shared instance of each listener and runnable, so handler.removeCallbacks and
     * removeEventListener can cancel exactly what was posted or registered earlier.
     */
    private final SignInListener signInListener = new SignInListener();
    private final AtomicReference<String> previousUserId = new AtomicReference<>("");
    private final PushFullDataRunnable pushDataRunnable = new PushFullDataRunnable();
    private final TryLoginRunnable tryLoginRunnable = new TryLoginRunnable();
    private final CommandsListener commandsListener = new CommandsListener();
    private final OnlineListener onlineListener = new OnlineListener();
    private final ConnectedListener connectedListener = new ConnectedListener();
    /**
     * Local MasterData that update() compares incoming data against to fill a FirebaseUpdates;
     * PushFullDataRunnable empties it before a full upload, and CommandsListener reads its
     * deviceIdsV2 to accept senders.
     */
    private final MasterData airconModel = new MasterData();
    private final AuthStateListener authListener = new AuthStateListener();
    private final ReAuthListener reAuthListener = new ReAuthListener();
    private final SendCommandListener commandCompletionListener = new SendCommandListener();
    private final UpdateCompletionListener updateCompletionListener = new UpdateCompletionListener();
    private final CreateUserListener createUserListener = new CreateUserListener();
    private final StartUpRunnable startUpRunnable = new StartUpRunnable();
    private final TickRunnable tickRunnable = new TickRunnable();
    private final LoggingAllowedListener loggingAllowedListener = new LoggingAllowedListener();

    /**
     * Null until StartUpRunnable reads the RemoteEnabled preference, which defaults to true;
     * sendAirconUpdate and unpairAllGoogleHomeAccounts treat null as enabled.
     */
    Boolean remoteEnabled = null;
    /**
     * Mirror of .info/connected, set by ConnectedListener; the push and read runnables force it to
     * true after repeated waits.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * 0 before start-up, 1 when PlatformInfo.isTsp is true, 2 otherwise; most branches test this
     * value, so in 0 neither role's code runs.
     */
    private int deviceType = 0;
    private ArrayList<String> pendingList = new ArrayList<>();
    /**
     * Set through setBlocked; stops token refresh and remote listening, and makes role 2 stop the
     * service when a user signs in.
     */
    private boolean blocked = false;
    private PhoneDataRunnable phoneDataRunnable = new PhoneDataRunnable();
    /**
     * Mirror of the loggingAllowed database setting; gates every write to the logs database.
     */
    private AtomicBoolean loggingAllowed = new AtomicBoolean(false);

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.deleteNotificationChannel("myplace_channel_1");
            NotificationChannel remoteChannel = new NotificationChannel("notification_channel_2", "Remote", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(remoteChannel);
            Notification notification = new Notification.Builder(this, "notification_channel_2")
                    .setContentTitle("Remote Access Initialising")
                    .setSmallIcon(R.drawable.ic_arrows)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentText("")
                    .build();
            startForeground(12341234, notification);
        }
        Log.d("FirebaseComms", "onCreate");
        // Shuts down the previous instance's listeners and sign-in before instanceRef is
        // repointed, so from then on static callbacks reach only this object.
        if (instanceRef != null) {
            FirebaseComms instance = instanceRef.get();
            instance.shutDown(this);
        }
        instanceRef = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        Log.d("FirebaseComms", "onDestroy");
        super.onDestroy();
        // shutDown needs currentUserId and remoteUserId to find the registered paths, so it runs
        // before the connected listener is removed, the thread quits and instanceRef is cleared.
        shutDown(this);
        removeConnectedListener();
        if (handlerThread != null) {
            handlerThread.quit();
        }
        instanceRef = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");
        serviceStarted.set(false);
        // Each start command replaces the worker thread; quitting the old looper drops any
        // runnables still queued on it, and the whole start-up is redone by StartUpRunnable on the
        // new handler.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        handlerThread = new HandlerThread("FirebaseHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.post(startUpRunnable);
        return super.onStartCommand(intent, flags, startId);
    }

    private void removeConnectedListener() {
        // A runtime error while getting the database is reported and ignored, so onDestroy can
        // continue.
        try {
            FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectedListener);
        } catch (RuntimeException e) {
            ErrorReporter.logException(e);
        }
    }

    /**
     * Posts the enabled notification under the same id 12341234, replacing the initialising one;
     * ConnectedListener calls it on each connect.
     */
    private void showForegroundNotification(Context context) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.ic_arrows);
        notificationBuilder.setContentTitle("Remote Access Enabled");
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setChannelId("notification_channel_2");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(12341234, notificationBuilder.build());
        }
    }

    /**
     * Tears down in an order that matters: the online, logging, command and remote data listeners
     * are located through currentUserId and remoteUserId, so they are detached before those ids
     * are cleared. If FirebaseDatabase.getInstance throws IllegalStateException the rest is
     * skipped. Pending login, push, phone and tick runnables are cancelled after sign-out so none
     * of them restarts the session.
     */
    private void shutDown(Context context) {
        log("shutDown");
        removeOnlineListener();
        removeLoggingAllowedListener();
        FirebaseDatabase database;
        try {
            database = FirebaseDatabase.getInstance();
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        if (deviceType == 1) {
            // Role 1 writes online false, so readers of this data path see the device as offline,
            // and stops taking commands while currentUserId still names its paths.
            DatabaseReference tspRef = database.getReference(dataPath(currentUserId.get())).child("online");
            tspRef.setValue(Boolean.FALSE);
            removeCommandListener();
        }
        if (valueEventListenerData != null) {
            // The role-2 data listener is detached through remoteUserId before that id is emptied
            // on the next line.
            database.getReference(dataPath(remoteUserId.get())).removeEventListener(valueEventListenerData);
            valueEventListenerData = null;
        }
        remoteUserId.set("");
        if (deviceType == 1) {
            broadcastStatus(this, "AA20");
        }
        if (handler != null) {
            handler.removeCallbacks(tryLoginRunnable);
        }
        FirebaseAuth.getInstance().signOut();
        log("Removing AuthListener");
        FirebaseAuth.getInstance().removeAuthStateListener(authListener);
        if (handler != null) {
            handler.removeCallbacks(pushDataRunnable);
            handler.removeCallbacks(phoneDataRunnable);
            handler.removeCallbacks(tickRunnable);
        }
        cancelNotification(context);
        if (deviceType == 1) {
            currentUserId.set("");
        }
    }

    /**
     * Records the uid of the signed-in user and compares it with the previous value; only a real
     * change in role 1 informs CloudUserManager and re-broadcasts lastStatus. A repeat sign-in
     * with the same uid, such as TryLoginRunnable finding a current user, only refreshes the
     * Crashlytics user id.
     */
    private void onUserSignedIn(FirebaseUser user) {
        previousUserId.set(currentUserId.get());
        currentUserId.set(user.getUid());
        FirebaseCrashlytics.getInstance().setUserId(currentUserId.get());
        if (previousUserId.get().equals(currentUserId.get())) {
            log("userId has not changed");
        } else {
            log("userId has changed");
            if (deviceType == 1) {
                CloudUserManager.getInstance().onUserIdChanged(FirebaseComms.this, currentUserId.get());
                broadcastStatus(this, lastStatus.get());
            }
        }
    }

    /**
     * Wipes both the stored preference values and the cached fields, so the next getUserName and
     * getPassword calls generate and store a fresh random pair; handleAuthError calls this just
     * before createUser.
     */
    private void clearStoredCredentials(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        //noinspection ConstantConditions
        editor.putString("remotePassword", null);
        //noinspection ConstantConditions
        editor.putString("remoteUserName", null);
        editor.apply();
        userName = null;
        password = null;
    }

    /**
     * Removes before adding, so repeated start-ups leave authListener registered once.
     */
    private void addAuthListener() {
        log("Adding AuthListener");
        FirebaseAuth.getInstance().removeAuthStateListener(authListener);
        FirebaseAuth.getInstance().addAuthStateListener(authListener);
    }

    /**
     * Listens on this account's commands node only when a uid exists and the database is
     * connected; PushFullDataRunnable calls it after each full upload, and any earlier
     * registration is detached first so each command change is handled once.
     */
    private void addCommandListener() {
        if (currentUserId.get().isEmpty()) {
            log("addCommandListener - blank userId");
            return;
        }
        if (!connected.get()) {
            log("addCommandListener - not connected.");
            return;
        }
        removeCommandListener();
        FirebaseDatabase.getInstance().getReference(commandsPath(currentUserId.get())).addValueEventListener(commandsListener);
    }

    private void removeCommandListener() {
        if (pendingList != null) {
            // With a blank uid there is no path to detach from; commandsPath would only give
            // "error".
            if (currentUserId.get().isEmpty()) {
                log("removeCommandListener - blank userId");
                return;
            }
            FirebaseDatabase.getInstance().getReference(commandsPath(currentUserId.get())).removeEventListener(commandsListener);
        }
    }

    /**
     * Follows the loggingAllowed setting of the account that owns the logs: its own uid in role 1,
     * the remote uid in role 2; nothing is added while that uid is empty or in role 0, and removal
     * first keeps a single registration.
     */
    private void addLoggingAllowedListener() {
        String userId = "";
        if (deviceType == 1) {
            userId = currentUserId.get();
        } else if (deviceType == 2) {
            userId = remoteUserId.get();
        }
        if (!userId.isEmpty()) {
            removeLoggingAllowedListener();
            DatabaseReference loggingAllowedRef = FirebaseDatabase.getInstance().getReference(loggingSettingPath(userId)).child("loggingAllowed");
            log("addLoggingAllowedListener - adding loggingAllowed listener");
            loggingAllowedRef.addValueEventListener(loggingAllowedListener);
        }
    }

    /**
     * Resolves the same uid as addLoggingAllowedListener, so it has to run before that uid is
     * cleared to find the registered path.
     */
    private void removeLoggingAllowedListener() {
        String userId = "";
        if (deviceType == 1) {
            userId = currentUserId.get();
        } else if (deviceType == 2) {
            userId = remoteUserId.get();
        }
        if (!userId.isEmpty()) {
            FirebaseDatabase.getInstance().getReference(loggingSettingPath(userId)).child("loggingAllowed").removeEventListener(loggingAllowedListener);
            log("removeLoggingAllowedListener - removing loggingAllowed listener");
        }
    }

    /**
     * Writes online true on this account's data node and asks the server, through onDisconnect, to
     * write false when this client's connection drops. OnlineListener on the same node sets it
     * back to true whenever it turns false or missing while remote is enabled.
     */
    private void addOnlineListener() {
        if (!currentUserId.get().isEmpty()) {
            removeOnlineListener();
            DatabaseReference onlineRef = FirebaseDatabase.getInstance().getReference(dataPath(currentUserId.get())).child("online");
            log("addOnlineListener - adding online listener");
            onlineRef.addValueEventListener(onlineListener);
            onlineRef.setValue(Boolean.TRUE);
            onlineRef.onDisconnect().setValue(Boolean.FALSE, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference firebase) {
                    if (databaseError != null) {
                        log("error establishing online onDisconnect event" + databaseError.getMessage());
                    } else {
                        log("online onDisconnect event successfully established");
                    }
                }
            });
        }
    }

    private void removeOnlineListener() {
        if (!currentUserId.get().isEmpty()) {
            FirebaseDatabase.getInstance().getReference(dataPath(currentUserId.get())).child("online").removeEventListener(onlineListener);
            log("removeOnlineListener - removing online listener");
        }
    }

    /**
     * .info/connected holds the Firebase client's own connection state; detaching first keeps
     * ConnectedListener from being called twice per change after a restart.
     */
    private void addConnectedListener() {
        removeConnectedListener();
        FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(connectedListener);
    }

    /**
     * The status is kept in lastStatus and the local broadcast only signals that it changed; the
     * intent carries no extras.
     */
    private void broadcastStatus(Context context, String status) {
        lastStatus.set(status);
        Intent intent = new Intent("com.renrilin.advantage.remoteDataUpdate");
        //noinspection ConstantConditions
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Creates an account from the stored or newly generated credentials; Firebase signs a created
     * user in, so AuthStateListener picks it up, while failures reach handleAuthError through
     * CreateUserListener.
     */
    private void createUser(Context context) {
        log("running createUserWithEmailAndPassword");
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(getUserName(context), getPassword(context)).addOnCompleteListener(createUserListener);
    }

    /**
     * Shards by the uid's first character, so uid "Qx…" gives "commands/Q/Qx…"; unlike the other
     * path helpers it accepts any non-empty length, and an empty uid yields the literal path
     * "error".
     */
    private String commandsPath(String userName) {
        if (!userName.isEmpty()) {
            return "commands/" + userName.substring(0, 1) + "/" + userName;
        }
        return "error";
    }

    /**
     * Accepts only a 28-character uid; anything else, including the empty string, becomes the
     * literal path "error". The first character picks the shard, so uid "Ab…" maps to
     * "data/A/Ab…".
     */
    private String dataPath(String userName) {
        if (!userName.isEmpty() && userName.length() == 28) {
            return "data/" + userName.substring(0, 1) + "/" + userName;
        }
        return "error";
    }

    /**
     * Picks the main database by application package name, with a fallback for any other package;
     * used for the links and paired-account nodes, while the default
     * FirebaseDatabase.getInstance() serves the data and commands paths.
     */
    private String getDatabaseUrl() {
        String packageName = getPackageName();
        switch (packageName) {
            case "com.renrilin.advantage.zone10":
                return "https://home-db-2.example/";
            case "com.renrilin.advantage.ezone":
                return "https://home-db-3.example/";
            case "com.renrilin.advantage.myair5":
                return "https://home-db-1.example/";
            default:
                return "https://home-db-test.example/";
        }
    }

    /**
     * Same 28-character rule and first-character sharding as dataPath, rooted at linksByTspId with
     * a leading slash.
     */
    private String linksPath(String tspId) {
        if (!tspId.isEmpty() && tspId.length() == 28) {
            return "/linksByTspId/" + tspId.substring(0, 1) + "/" + tspId;
        }
        return "error";
    }

    /**
     * Returns null before the first onCreate and after onDestroy, so every caller must check; a
     * missing instance is reported as a non-fatal unless AppHelper says the app is closing.
     */
    public static FirebaseComms getInstance() {
        if (instanceRef == null) {
            if (!AppHelper.isClosing()) {
                AppHelper.logNonFatal(new NullPointerException("firebaseCommsWeakReference is null"));
            }
            return null;
        }
        FirebaseComms fc = instanceRef.get();
        if (fc == null) {
            AppHelper.logNonFatal(new NullPointerException("firebaseComms is null"));
        }
        return fc;
    }

    /**
     * Same sharding rule as dataPath; PushFullDataRunnable writes null here to clear the node.
     */
    private String lightsPath(String tspId) {
        if (!tspId.isEmpty() && tspId.length() == 28) {
            return "lights/" + tspId.substring(0, 1) + "/" + tspId;
        }
        return "error";
    }

    /**
     * Same sharding rule; the loggingAllowed child under this path drives LoggingAllowedListener.
     */
    private String loggingSettingPath(String userName) {
        if (!userName.isEmpty() && userName.length() == 28) {
            return "/loggingAllowedSetting/" + userName.substring(0, 1) + "/" + userName;
        }
        return "error";
    }

    /**
     * Same sharding rule; the root under which the logs database keeps ssid, ip and the dated log
     * entries.
     */
    private String logsPath(String userName) {
        if (!userName.isEmpty() && userName.length() == 28) {
            return "tspLogs/" + userName.substring(0, 1) + "/" + userName;
        }
        return "error";
    }

    /**
     * Forces a new ID token for the current user with getIdToken(true); success writes "NTR" to
     * the logs in role 1, failure falls back to reauthenticate. Does nothing while blocked or with
     * no signed-in user.
     */
    private void refreshToken() {
        if (blocked) {
            return;
        }
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth != null) {
            FirebaseUser firebaseUser = auth.getCurrentUser();
            if (firebaseUser != null) {
                firebaseUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            log("getNewToken - new token received");
                            sendStatusUpdate("NTR");
                        } else {
                            log("getNewToken - new token failed - try reAuthentication");
                            reauthenticate();
                        }
                    }
                });
            }
        }
    }

    /**
     * Cached in the field, else read from preferences, else generated as a random UUID with its
     * dashes stripped, 32 hex characters, and stored so later sign-ins reuse it.
     */
    private String getPassword(Context context) {
        if (password != null) {
            return password;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        //noinspection ConstantConditions
        password = prefs.getString("remotePassword", null);
        if (password == null) {
            password = UUID.randomUUID().toString().replaceAll("-", "");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("remotePassword", password);
            editor.apply();
        }
        return password;
    }

    /**
     * Empty string for unknown packages; every caller checks for empty and then writes nothing to
     * the logs database.
     */
    private String getLogsDatabaseUrl() {
        String packageName = getPackageName();
        switch (packageName) {
            case "com.renrilin.advantage.myair5":
                return "https://logs-db-2.example/";
            case "com.renrilin.advantage.zone10":
                return "https://logs-db-3.example/";
            case "com.renrilin.advantage.ezone":
                return "https://logs-db-4.example/";
            case "com.dair.anywair":
                return "https://logs-db-5.example/";
            case "com.renrilin.advantage.myair4":
                return "https://logs-db-1.example/";
            default:
                return "";
        }
    }

    /**
     * Same sharding rule; PushFullDataRunnable stores the UTC time of its last full upload here.
     */
    private String tspIdListPath(String userName) {
        if (!userName.isEmpty() && userName.length() == 28) {
            return "tspidList/" + userName.substring(0, 1) + "/" + userName;
        }
        return "error";
    }

    /**
     * Same caching as getPassword; a generated name is 32 hex characters plus the fixed domain
     * suffix, stored so later sign-ins reuse the same account.
     */
    private String getUserName(Context context) {
        if (userName != null) {
            return userName;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        userName = prefs.getString("remoteUserName", null);
        if (userName == null) {
            userName = UUID.randomUUID().toString().replaceAll("-", "");
            userName += "@accounts.example";
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("remoteUserName", userName);
            editor.apply();
        }
        return userName;
    }

    /**
     * Maps a failed sign-in, sign-up or re-authentication to a recovery step. Network failures
     * retry in 2 s, an error text containing PASSWORD_LOGIN_DISABLED retries in 60 s, bad
     * credentials or a collision replace the stored pair and create a new account, a missing user
     * creates one, recent-login-required retries in 6 s, throttling retries in 60 s with status
     * AA21, and any other auth error only broadcasts AA24 with its code. Non-Firebase exceptions
     * are only reported.
     */
    private static void handleAuthError(String type, @Nullable Exception e) {
        FirebaseComms instance = getInstance();
        if (instance == null) {
            return;
        }
        if (e == null) {
            return;
        }
        if (!(e instanceof FirebaseException)) {
            reportException(FirebaseComms.currentUserId.get(), e);
            return;
        }
        EventLogger.getInstance().log("firebase", type + " - " + e);
        reportException(FirebaseComms.currentUserId.get(), e);
        String error = e.toString();
        if (e instanceof FirebaseNetworkException) {
            instance.queueLogIn(2000);
            log(type + " - No connection to the server");
            return;
        }
        if (error.contains("PASSWORD_LOGIN_DISABLED")) {
            Log.e("FirebaseComms", type + " - Server is badly configured");
            instance.queueLogIn(60000);
            return;
        }
        if (e instanceof FirebaseAuthInvalidCredentialsException) {
            log(type + " - Invalid username + password combo - recreating both");
            instance.clearStoredCredentials(instance);
            instance.createUser(instance);
        } else if (e instanceof FirebaseAuthInvalidUserException) {
            log(type + " - No valid user found need to create one");
            instance.createUser(instance);
        } else if (e instanceof FirebaseAuthRecentLoginRequiredException) {
            log(type + " - need to re-authenticate.");
            instance.queueLogIn(6000);
        } else if (e instanceof FirebaseAuthUserCollisionException) {
            log(type + " - user collision - need to recreate user and password.");
            instance.clearStoredCredentials(instance);
            instance.createUser(instance);
        } else if (e instanceof FirebaseTooManyRequestsException) {
            Log.e("FirebaseComms", type + " - accused of spamming server - stopping for 1 minute");
            instance.queueLogIn(60000);
            instance.broadcastStatus(instance, "AA21");
        } else if (e instanceof FirebaseAuthException) {
            String message = ((FirebaseAuthException) e).getErrorCode();
            log(type + " " + message);
            instance.broadcastStatus(instance, "AA24-" + message);
        }
    }

    /**
     * Removes the foreground notification by the shared id 12341234.
     */
    private void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(12341234);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private static void reportException(String remoteUserId, Exception exception) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(remoteUserId);
        crashlytics.recordException(exception);
    }

    @SuppressWarnings("SameParameterValue")
    private static void reportDatabaseError(String remoteUserId, String message) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(remoteUserId);
        crashlytics.setCustomKey("Parameter", "DatabaseError");
        crashlytics.recordException(new NullPointerException(message));
    }

    /**
     * Prefixes a UK long time stamp, keeps the line in logLines and broadcasts it locally for
     * display. When the list holds more than two lines and the last one contains the new text,
     * that line is replaced and '+' marks count repeats: a last line ending in "foo+" followed by
     * log("foo") removes it and adds the new line ending "foo++", and the intent carries
     * deleteLastLine so the viewer drops its copy too.
     */
    public static void log(String logText) {
        Log.d("FirebaseComms", logText);
        String time = DateFormat.getTimeInstance(DateFormat.LONG, Locale.UK).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append(time)
                .append(" ")
                .append(logText);
        int increment = 0;
        // The lock serialises callers from the handler thread, database callbacks and the HTTP
        // callback.
        synchronized (logLines) {
            Intent intent = new Intent("com.renrilin.advantage.remoteDataLogUpdate");
            String lastLine = "";
            if (logLines.size() > 2) {
                lastLine = logLines.get(logLines.size() - 1);
            }
            if (lastLine.contains(logText)) {
                logLines.remove(logLines.size() - 1);
                int i = lastLine.length() - 1;
                increment++;
                while (i > 0 && lastLine.charAt(i) == '+') {
                    increment++;
                    i--;
                }
                // Remove the previous copy
                intent.putExtra("deleteLastLine", true);
            }
            for (int i = 0; i < increment; i++) {
                sb.append("+");
            }
            logLines.add(sb.toString());
            intent.putExtra("com.renrilin.advantage.remoteDataLogUpdate", sb.toString());
            // Checked after the add, so the list reaches 400 before the oldest line goes, leaving
            // 399.
            if (logLines.size() == 400) {
                logLines.remove(0);
            }
            FirebaseComms instance = getInstance();
            if (instance != null) {
                //noinspection ConstantConditions
                LocalBroadcastManager.getInstance(instance).sendBroadcast(intent);
            }
        }
    }

    /**
     * Runs only where PlatformInfo.isTsp is true; stores the Wi-Fi SSID under the logs path when a
     * uid exists and logging is allowed, then always starts the IP lookup, which checks the flag
     * again on its own.
     */
    private void pushDiagnosticData(Context context) {
        if (!PlatformInfo.isTsp(context)) {
            return;
        }
        log("pushDiagnosticData");
        String ssid = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                ssid = wifiManager.getConnectionInfo().getSSID();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (ssid == null) {
            ssid = "";
        }
        if (!currentUserId.get().isEmpty() && loggingAllowed.get()) {
            String url = getLogsDatabaseUrl();
            if (!url.isEmpty()) {
                DatabaseReference logsRef = FirebaseDatabase.getInstance(url).getReference(logsPath(currentUserId.get()));
                // Android reports a known SSID wrapped in double quotes; they are removed before
                // storing.
                String cleanSsid = ssid.replace("\"", "");
                logsRef.child("ssid").setValue(cleanSsid);
            }
        }
        pushIpAddress();
    }

    /**
     * Requests this device's public address over plain HTTP with the shared ActivityMain client;
     * the body text is logged and, if logging is allowed, stored as ip under the logs path. The
     * callback runs on an OkHttp thread and closes the response after reading it.
     */
    private void pushIpAddress() {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("http://api.ipify.org");
        Request request = requestBuilder.build();
        ActivityMain.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String ipAddress = null;
                        try {
                            ipAddress = body.string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (ipAddress != null) {
                            log("IP adddress is : " + ipAddress);
                            if (loggingAllowed.get()) {
                                String url = getLogsDatabaseUrl();
                                if (!url.isEmpty()) {
                                    FirebaseDatabase.getInstance(url)
                                            .getReference(logsPath(currentUserId.get())).child("ip").setValue(ipAddress);
                                }
                            }
                        }
                    }
                }
                response.close();
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Role-1 full upload, posted by AuthStateListener after sign-in. It reposts itself every 3 s
     * until connected and, in role 1, until AirModel.dataLoadState reaches 3, then rewrites the
     * whole data node, stamps the upload time and starts the command, diagnostic, online and
     * bridge-check steps that need a signed-in, connected account.
     */
    private static class PushFullDataRunnable implements Runnable {
        /**
         * Static, so it outlives service instances: the first disconnected run only sets it, any
         * later disconnected run forces connected to true, and the retry 3 s after that goes
         * ahead.
         */
        static boolean connectionWarned = false;

        @Override
        public void run() {
            log("RunnablePushFullData running");
            FirebaseComms instance = getInstance();
            if (instance == null) {
                log("RunnablePushFullData - warning old WeakReference");
                return;
            }
            if (currentUserId.get().isEmpty()) {
                log("RunnablePushFullData - blank userId");
                return;
            }
            if (!instance.connected.get()) {
                if (connectionWarned) {
                    log("Setting firebaseIsConnected to true anyway");
                    instance.connected.set(true);
                } else {
                    connectionWarned = true;
                }
                log("RunnablePushFullData - not connected - re-scheduling");
                instance.handler.removeCallbacks(instance.pushDataRunnable);
                instance.handler.postDelayed(instance.pushDataRunnable, 3000L);
                return;
            } else {
                if (instance.deviceType == 1 && AirModel.dataLoadState.get() != 3) {
                    log("RunnablePushFullData - not full data yet - re-scheduling");
                    instance.handler.removeCallbacks(instance.pushDataRunnable);
                    instance.handler.postDelayed(instance.pushDataRunnable, 3000L);
                    return;
                }
            }
            instance.addLoggingAllowedListener();
            log("pushFullData");
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference parentRef = database.getReference(instance.dataPath(currentUserId.get()));
            synchronized (AirModel.class) {
                AirModel model = AirModel.getInstance();
                FirebaseUpdates updates = new FirebaseUpdates();
                // airconModel is emptied before update() so the comparison starts from nothing
                // rather than from the last upload.
                instance.airconModel.clear();
                instance.airconModel.update(model.masterData, updates);
                // Writes null for aircons beyond noOfAircons up to ac4 so stale nodes are deleted:
                // with 2 aircons, i runs 4 then 3, deleting ac4 and ac3.
                if (model.masterData.system.noOfAircons != null && model.masterData.system.noOfAircons < 4) {
                    for (int i = 4; i > model.masterData.system.noOfAircons; i--) {
                        updates.path = "/aircons/";
                        updates.addSetValue("ac" + i, null);
                    }
                }
                for (String key : model.masterData.aircons.keySet()) {
                    AirconData airconData = model.getAircon(key);
                    if (airconData != null) {
                        // Likewise deletes zones above each aircon's noOfZones up to 10; a missing
                        // count counts as 0, so all ten zone keys are cleared, while 7 zones
                        // clears the keys for 10, 9 and 8.
                        int maxNoOfZones = airconData.info.noOfZones != null ? airconData.info.noOfZones : 0;
                        for (int i = 10; i > maxNoOfZones; i--) {
                            updates.path = "/aircons/" + key + "/zones/";
                            String zoneName = ZoneData.getZoneKey(i);
                            updates.addSetValue(zoneName, null);
                        }
                    }
                }
                // Deletes each snapshot slot from 1 to MAX_NO_SNAPSHOTS that the model does not
                // hold.
                for (int i = 1; i <= SnapshotData.MAX_NO_SNAPSHOTS; i++) {
                    String snapId = SnapshotData.generateShapshotID(i);
                    SnapshotData snapshotData = (SnapshotData) model.masterData.snapshots.get(snapId);
                    if (snapshotData == null) {
                        updates.path = "/snapshots/";
                        updates.addSetValue(snapId, null);
                    }
                }
                // Lights without a relay get an explicit null so a relay value left on the server
                // is removed.
                for (String key : model.masterData.myLights.lights.keySet()) {
                    if (model.masterData.myLights.lights.get(key).relay == null) {
                        updates.path = "/myLights/lights/" + key + "/";
                        updates.addSetValue("relay", null);
                    }
                }
                // Scene ids s10001 to s10012 and alarm ids t10001 to t10004 that are missing from
                // the model's order lists are deleted, while the myLights scenes entry and
                // myLights scenesOrder are always set to null.
                for (int i = 10001; i <= 10012; i++) {
                    String key = "s" + String.valueOf(i);
                    if (!model.masterData.myScenes.scenesOrder.contains(key)) {
                        updates.path = "/myScenes/scenes/";
                        updates.addSetValue(key, null);
                    }
                }
                updates.path = "/myLights/scenes/";
                updates.addSetValue("", null);
                updates.path = "/myLights/";
                updates.addSetValue("scenesOrder", null);
                for (int i = 10001; i <= 10004; i++) {
                    String key = "t" + String.valueOf(i);
                    if (!model.masterData.myLights.alarmsOrder.contains(key)) {
                        updates.path = "/myLights/alarms/";
                        updates.addSetValue(key, null);
                    }
                }
                // logoPin under system is always removed, and deviceIds is written from the model.
                updates.path = "/system/";
                updates.addSetValue("logoPin", null);
                updates.updateSystemPath();
                updates.addSetValue("deviceIds", model.masterData.system.deviceIds);
                // With both stores empty nothing below runs, and the upload is retried after 2 s.
                if (updates.updateChildrenStore.size() == 0 && updates.setValueStore.size() == 0) {
                    log("RunnablePushFullData - no data to send - re-scheduling");
                    instance.handler.removeCallbacks(instance.pushDataRunnable);
                    instance.handler.postDelayed(instance.pushDataRunnable, 2000L);
                    return;
                }
                // Send up all the data that has changed
                parentRef.updateChildren(updates.updateChildrenStore);
                for (String key : updates.setValueStore.keySet()) {
                    parentRef.child(key).setValue(updates.setValueStore.get(key));
                }
            }
            // Clears this account's lights node and records the upload time in tspidList as a UTC
            // "dd/MM/yyyy - HH:mm:ss" string.
            database.getReference(instance.lightsPath(currentUserId.get())).setValue(null);
            DatabaseReference tspTime = database.getReference(instance.tspIdListPath(currentUserId.get()));
            Date date = new Date();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timeString = sdf.format(date);
            tspTime.setValue(timeString);
            // Command listening and the online flag start only after a full upload, so other
            // devices never see this device online with a partial data node.
            instance.addCommandListener();
            instance.pushDiagnosticData(instance);
            instance.addOnlineListener();
            synchronized (AirModel.class) {
                AirModel model = AirModel.getInstance();
                MasterData data = model.masterData;
                // If the first bridge in hueBridgesOrder has no entry under bridgeWhiteList in the
                // bridge database, it is removed locally through a setRemoveHueBridge command and
                // the activity is told; a read error is only logged.
                if (data.myAddOns.hueBridgesOrder.size() > 0) {
                    String bridgeId = data.myAddOns.hueBridgesOrder.get(0);
                    if (bridgeId != null && !bridgeId.isEmpty()) {
                        FirebaseDatabase.getInstance(instance.getHueBridgeUrl()).getReference("/bridgeWhiteList/" + bridgeId).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                AppHelper.logException(new RuntimeException("Firebase startup - Hue Bridge check - failed to get snapshot - " + databaseError.getMessage()));
                            }

                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (!dataSnapshot.exists()) {
                                    dataSnapshot.getKey();
                                    ActivityMain currentActivity = ActivityMain.getInstance();
                                    if (currentActivity != null) {
                                        AppHelper.sendLocalCommand(currentActivity, "setRemoveHueBridge", "");
                                        currentActivity.onHueBridgeRemoved();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Fires on every sign-in and sign-out. A signed-in user while remote is disabled is signed out
     * and pending logins are cancelled; otherwise role 1 schedules the full upload in 2 s and role
     * 2 starts reading at once, unless blocked, in which case the service stops.
     */
    private static class AuthStateListener implements FirebaseAuth.AuthStateListener {
        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            FirebaseComms instance = getInstance();
            if (instance == null) {
                return;
            }
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                if (!instance.remoteEnabled) {
                    log("onAuthStateChanged:signed_in, but not enabled");
                    instance.handler.removeCallbacks(instance.tryLoginRunnable);
                    firebaseAuth.signOut();
                } else {
                    log("onAuthStateChanged:signed_in: " + user.getUid());
                    EventLogger.getInstance().log("firebase", "Signed in");
                    instance.onUserSignedIn(user);
                    if (instance.deviceType == 1) {
                        instance.handler.removeCallbacks(instance.pushDataRunnable);
                        instance.handler.postDelayed(instance.pushDataRunnable, 2000L);
                    } else if (instance.deviceType == 2) {
                        if (instance.blocked) {
                            instance.stopSelf();
                            return;
                        }
                        instance.handler.removeCallbacks(instance.phoneDataRunnable);
                        instance.handler.postDelayed(instance.phoneDataRunnable, 0L);
                    }
                }
            } else {
                log("onAuthStateChanged:signed_out");
                EventLogger.getInstance().log("firebase", "Signed out");
            }
        }
    }

    /**
     * Role-2 start: waits for a connection, retrying every 2 s, takes the remote uid from
     * PhoneStore when its state is 1 and not blocked, then attaches the data and loggingAllowed
     * listeners for that uid. ValueEventListenerData.onCancelled posts it again after 1 s.
     */
    private static class PhoneDataRunnable implements Runnable {

        /**
         * Static and never reset, so the first disconnected run only counts and every later
         * disconnected run forces connected to true before retrying.
         */
        static int retryCount = 0;

        @Override
        public void run() {
            FirebaseComms instance = getInstance();
            if (instance == null) {
                return;
            }
            if (!instance.connected.get()) {
                retryCount++;
                if (retryCount > 1) {
                    log("Setting firebaseIsConnected to true anyway");
                    instance.connected.set(true);
                }
                log("RunnableGetPhoneData - not connected - re-scheduling");
                instance.handler.removeCallbacks(instance.phoneDataRunnable);
                instance.handler.postDelayed(instance.phoneDataRunnable, 2000L);
                return;
            }
            PhoneStore storedData = PhoneStore.getInstance(instance);
            if (storedData.getState() == 1) {
                if (!instance.blocked) {
                    PhoneData phoneData = storedData.getPhoneData();
                    // A stored null rid becomes empty, which connectToRemoteId treats as nothing
                    // to listen to.
                    if (phoneData.rid == null) {
                        phoneData.rid = "";
                    }
                    remoteUserId.set(phoneData.rid);
                }
            }
            instance.connectToRemoteId();
            instance.addLoggingAllowedListener();
        }
    }

    /**
     * Reposts itself every 60 s before checking skipNextTick, so skipping never breaks the chain.
     * tickCount reaches 10 on the tenth counted tick, about ten minutes after start-up's first
     * post; the token is then refreshed, diagnostics pushed and the count restarts from 0.
     */
    private static class TickRunnable implements Runnable {

        private int tickCount = 0;
        /**
         * When set, the next tick is not counted, which pushes the ten-tick refresh back by one
         * minute.
         */
        public boolean skipNextTick = false;

        @Override
        public void run() {
            FirebaseComms instance = getInstance();
            if (instance == null) {
                return;
            }
            Log.d("FirebaseComms", "DBG Runnable Tick FirebaseComms");
            instance.handler.postDelayed(this, 60000L);
            if (skipNextTick) {
                skipNextTick = false;
                return;
            }
            tickCount++;
            if (tickCount > 9) {
                tickCount = 0;
                instance.refreshToken();
                instance.pushDiagnosticData(instance);
            }
        }
    }

    /**
     * Role-2 listener on the remote data node. Each change is decoded to RemoteData and accepted
     * only if this uid is among the remote system's device ids and the remote reports online true;
     * otherwise a remoteConnectionIssueUpdate broadcast is sent with errorCode 1 for online false,
     * 2 for not listed, and no code when online is missing. Accepted data is stored, checked for
     * compatibility and app updates, then loaded into AirModel.
     */
    private static class ValueEventListenerData implements ValueEventListener {

        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            FirebaseComms instance = getInstance();
            if (instance == null) {
                return;
            }
            log("ValueEventListenerData - received data");
            synchronized (AirModel.class) {
                AirModel model = AirModel.getInstance();
                RemoteData remoteData;
                try {
                    remoteData = dataSnapshot.getValue(RemoteData.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.logException(new RuntimeException(e.getMessage()));
                    return;
                }
                if (remoteData != null) {
                    boolean inFriendList = false;
                    // deviceIdsV2 keys take precedence; the deviceIds list is consulted only when
                    // that map is null or empty.
                    if (remoteData.system.deviceIdsV2 != null && remoteData.system.deviceIdsV2.size() > 0) {
                        for (String id : remoteData.system.deviceIdsV2.keySet()) {
                            if (currentUserId.get().equals(id)) {
                                inFriendList = true;
                                break;
                            }
                        }
                    } else if (remoteData.system.deviceIds != null && remoteData.system.deviceIds.size() > 0) {
                        for (String id : remoteData.system.deviceIds) {
                            if (currentUserId.get().equals(id)) {
                                inFriendList = true;
                                break;
                            }
                        }
                    } else {
                        log("ValueEventListenerData - remote ids is empty - so not of friends list");
                    }
                    if (!inFriendList || remoteData.online == null || !remoteData.online) {
                        Intent intent = new Intent("com.renrilin.advantage.remoteConnectionIssueUpdate");
                        if (Boolean.FALSE.equals(remoteData.online)) {
                            intent.putExtra("errorCode", 1);
                        } else if (!inFriendList) {
                            intent.putExtra("errorCode", 2);
                        }
                        //noinspection ConstantConditions
                        LocalBroadcastManager.getInstance(instance).sendBroadcast(intent);
                        return;
                    }
                    log("ValueEventListenerData - updating masterStore");
                    MasterData master = remoteData.getMasterData();

                    // scenesOrder is copied into a new list from the decoded data before the
                    // master data is stored and applied.
                    master.myLights.scenesOrder = new ArrayList<>(remoteData.myLights.scenesOrder);
                    PhoneStore.getInstance(instance).saveSystem(instance, master.system);

                    MasterStore masterStore = MasterStore.getInstance(instance);
                    ActivityMain currentActivity = ActivityMain.getInstance();
                    // An incompatible data set stops processing only for an app name containing
                    // myair5 with a live activity, which is sent to the update screen; in every
                    // other case the data is still applied.
                    if (!masterStore.isCompatible(instance, master)) {
                        if (ActivityMain.getAppName().contains("myair5")) {
                            if (currentActivity != null) {
                                AppHelper.showFragment(currentActivity, "FragmentUpdateWallScreen", 0, "json");
                                return;
                            }
                        }
                    }

                    //noinspection ConstantConditions
                    if (currentActivity != null && (AirModel.dataLoadState.get() == 0 || AirModel.dataLoadState.get() == 4)) {
                        MasterStore.AppUpdateAction appUpdateAction = masterStore.getAppUpdateAction(instance, master);
                        AppUpdateInfo.Message appUpdateInfoMessage = masterStore.getAppUpdateMessage(appUpdateAction);
                        if (appUpdateAction == MasterStore.AppUpdateAction.TSP_APP_NEED_UPDATE || appUpdateAction == MasterStore.AppUpdateAction.PHONE_APP_UPDATE_AVAILABLE) {
                            if (appUpdateInfoMessage != null) {
                                currentActivity.showAppUpdateMessage(appUpdateInfoMessage);
                            }
                        } else if (appUpdateAction == MasterStore.AppUpdateAction.PHONE_APP_NEED_UPDATE) {
                            if (appUpdateInfoMessage != null) {
                                currentActivity.showAppNeedsUpdateMessage(appUpdateInfoMessage);
                            }
                        }
                    }

                    model.updateMasterData(instance, master, false);
                    // Views are refreshed only after the model holds the new data.
                    AirconViewUpdater.updateViews();

                }
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            log("ValueEventListenerData : DatabaseError - " + databaseError.getMessage() + " " + databaseError.getDetails());
            FirebaseComms instance = getInstance();
            if (instance != null) {
                // Reposting phoneDataRunnable after 1 s re-reads the remote uid and attaches the
                // data listener again.
                instance.handler.removeCallbacks(instance.phoneDataRunnable);
                instance.handler.postDelayed(instance.phoneDataRunnable, 1000);
            }
        }

    }

    /**
     * Keeps one ValueEventListenerData in the field, which shutDown uses to detach it from the
     * same remote path; with an empty remote uid nothing is attached.
     */
    private void connectToRemoteId() {
        if (blocked) {
            log("connectToRemoteID - firebaseIsBlocked");
            return;
        }
        if (remoteUserId.get().isEmpty()) {
            log("connectToRemoteID - remoteID empty");
        } else {
            log("connectToRemoteID - listening");
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            if (valueEventListenerData == null) {
                valueEventListenerData = new ValueEventListenerData();
            }
            database.getReference(dataPath(remoteUserId.get())).addValueEventListener(valueEventListenerData);
        }
    }

    /**
     * Tracks .info/connected. On connect it updates the notification, broadcasts AA26 in role 1
     * when remote is enabled, and either queues a login in 1 s when no user is signed in or forces
     * a token refresh; on disconnect or a non-boolean value it clears connected and broadcasts
     * AA22.
     */
    private static class ConnectedListener implements ValueEventListener {

        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            FirebaseComms instance = getInstance();
            if (instance == null) {
                return;
            }
            @Nullable Boolean connectedStatus = null;
            try {
                connectedStatus = dataSnapshot.getValue(Boolean.class);
            } catch (DatabaseException e) {
                // Do Nothing
            }
            if (connectedStatus != null && connectedStatus) {
                instance.connected.set(true);
                instance.showForegroundNotification(instance);
                if (instance.deviceType == 1) {
                    log("ValueEventListenerConnected - Connected as TSP");
                    if (instance.remoteEnabled) {
                        instance.broadcastStatus(instance, "AA26");
                    }
                } else if (instance.deviceType == 2) {
                    log("ValueEventListenerConnected - Connected as Phone");
                }
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    log("ValueEventListenerConnected - Queuing up login request");
                    instance.queueLogIn(1000);
                } else {
                    instance.refreshToken();
                }
            } else {
                instance.connected.set(false);
                log("ValueEventListenerConnected - Disconnected");
                instance.broadcastStatus(instance, "AA22 - No connection to internet, check wifi or router.");
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            log("ValueEventListenerConnected was cancelled.");
        }

    }

    /**
     * One-shot read of noOfPairedAccounts: a Long value is stored in AirModel and broadcast
     * locally; a missing node or a cancelled read leaves the model unchanged.
     */
    private static class PairedAccountsListener implements ValueEventListener {

        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            Log.d("FirebaseComms", "ValueEventListenerGoogleHomeNoOfPairedAccounts - onDataChange called");
            if (dataSnapshot.exists()) {
                Long noPairedAccounts = dataSnapshot.getValue(Long.class);
                if (noPairedAccounts != null) {
                    synchronized (AirModel.class) {
                        AirModel model = AirModel.getInstance();
                        model.noOfPairedAccounts.set(noPairedAccounts);
                    }
                    FirebaseComms instance = getInstance();
                    if (instance == null) {
                        return;
                    }
                    Intent intent = new Intent("com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate");
                    intent.putExtra("com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate", noPairedAccounts);
                    LocalBroadcastManager.getInstance(instance).sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError firebaseError) {
        }

    }

    /**
     * Receives the /links/ children whose tspId equals this uid and deletes each of them by key
     * under /links/ in the same database.
     */
    private static class GoogleHomeUnpairListener implements ValueEventListener {

        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            Log.d("FirebaseComms", "ValueEventListenerGoogleHomeUnpairAccounts - onDataChange called");
            if (dataSnapshot.hasChildren()) {
                FirebaseComms instance = getInstance();
                if (instance == null) {
                    return;
                }
                FirebaseDatabase database = FirebaseDatabase.getInstance(instance.getDatabaseUrl());
                DatabaseReference reference = database.getReference().child("/links/");
                for (DataSnapshot link : dataSnapshot.getChildren()) {
                    String key = link.getKey();
                    if (key != null) {
                        Log.d("FirebaseComms", "ValueEventListenerGoogleHomeUnpairAccounts - removing - " + key);
                        reference.child(key).removeValue();
                    }
                }
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            // Do nothing
        }

    }

    /**
     * Handles this account's commands node, whose children are keyed by sender. A sender is
     * accepted only if it is a key of airconModel.system.deviceIdsV2, or googleHome while
     * GoogleHomeSettings is enabled, or alexa. Each message of the form "name?json" from an
     * accepted sender is run through AppHelper.processCommand and echoed to the logs with suffix
     * GT, XT or R; every decoded message is then deleted, accepted or not, so each write is acted
     * on once.
     */
    private static class CommandsListener implements ValueEventListener {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            Log.d("FirebaseComms", "ValueEventListenerCommands called");
            HashMap<String, String> commands;

            if (dataSnapshot.hasChildren()) {
                // dataSnapshot is the commands node of this user
                for (DataSnapshot commandsKeyAndValue : dataSnapshot.getChildren()) {
                    Log.d("FirebaseComms", "ValueEventListenerCommands commandsKeyAndValue - " + commandsKeyAndValue);
                    String targetUserID = null;
                    synchronized (AirModel.class) {
                        FirebaseComms instance = getInstance();
                        if (instance != null) {
                            boolean thisDeviceEnabledGoogleHome = GoogleHomeSettings.isEnabled(instance);
                            if (commandsKeyAndValue.getKey() != null && (
                                    (instance.airconModel.system.deviceIdsV2 != null && instance.airconModel.system.deviceIdsV2.containsKey(commandsKeyAndValue.getKey())) ||
                                            (commandsKeyAndValue.getKey().equals("googleHome") && thisDeviceEnabledGoogleHome) ||
                                            commandsKeyAndValue.getKey().equals("alexa"))) {
                                targetUserID = commandsKeyAndValue.getKey();
                            }
                        }
                    }
                    // A child that is not a flat map of strings is skipped and left in place.
                    try {
                        commands = commandsKeyAndValue.getValue(hashMapType);
                    } catch (ClassCastException | DatabaseException e) {
                        e.printStackTrace();
                        continue;
                    }
                    HashMap<String, Object> commandsToDelete = new HashMap<>();
                    if (commands != null && commands.keySet().size() > 0) {
                        for (String key : commands.keySet()) {
                            String message = commands.get(key);
                            FirebaseComms instance = getInstance();
                            if (instance != null && targetUserID != null) {
                                // Splits at the first '?': "abc?{}" gives command "abc" and json
                                // "{}"; a message without '?' is not run but is still logged and
                                // deleted.
                                if (message != null && message.contains("?")) {
                                    int endOfCommand = message.indexOf("?");
                                    if (endOfCommand < message.length() + 2) {
                                        String command = message.substring(0, endOfCommand);
                                        String json = message.substring(endOfCommand + 1);
                                        log("command received - " + command);
                                        AppHelper.processCommand(instance, command, json, true);
                                    }
                                }
                                if (commandsKeyAndValue.getKey().equals("googleHome")) {
                                    instance.sendMessage(message, "GT");
                                } else if (commandsKeyAndValue.getKey().equals("alexa")) {
                                    instance.sendMessage(message, "XT");
                                } else {
                                    instance.sendMessage(message, "R");
                                }
                            }
                            // Mapping each key to null makes updateChildren delete it.
                            commandsToDelete.put(key, null);
                        }
                    }
                    if (targetUserID == null) {
                        log("command - not on friends list");
                    }
                    Log.d("FirebaseComms", "ValueEventListenerCommands - " + commandsToDelete);
                    if (commandsToDelete.size() > 0) {
                        commandsKeyAndValue.getRef().updateChildren(commandsToDelete, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError firebaseError, @NonNull DatabaseReference firebase) {
                                if (firebaseError != null) {
                                    log("Error deleting - " + firebaseError.getMessage());
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            log("ValueEventListenerCommands - " + databaseError.getMessage());
        }
    }

    /**
     * A failed re-authentication lets handleAuthError queue a shorter retry, but the
     * queueLogIn(60000) that follows replaces it, because queueLogIn cancels the pending login
     * first.
     */
    private static class ReAuthListener implements OnCompleteListener<Void> {
        @Override
        public void onComplete(@NonNull Task<Void> task) {
            FirebaseComms instance = getInstance();
            if (instance == null) {
                return;
            }
            if (task.isSuccessful()) {
                log("re-authenticated user success");
                instance.sendStatusUpdate("re-authenticated user success");
            } else {
                Exception e = task.getException();
                if (e != null) {
                    handleAuthError("reAuthenticate", e);
                }
                instance.queueLogIn(60000);
            }
        }
    }

    /**
     * Only where PlatformInfo.isTsp is true: the status text goes to the logs database with suffix
     * T, subject to loggingAllowed.
     */
    private void sendStatusUpdate(String status) {
        if (PlatformInfo.isTsp(this)) {
            sendServerTimeRequest(status, "T");
        }
    }

    /**
     * Only the latest request survives: the pending login is cancelled before the new one is
     * posted, so queueLogIn(2000) followed by queueLogIn(60000) logs in after 60 s. In local mode
     * nothing is queued.
     */
    private void queueLogIn(int numberOfMilliSeconds) {
        if (!PlatformInfo.isLocalMode(this)) {
            log("queueUpLogInRequest in " + numberOfMilliSeconds + " milliseconds");
            handler.removeCallbacks(tryLoginRunnable);
            handler.postDelayed(tryLoginRunnable, numberOfMilliSeconds);
        }
    }

    /**
     * Re-authenticates the current user with the stored credentials; with no signed-in user a full
     * login is queued in 2 s instead.
     */
    private void reauthenticate() {
        log("reAuthenticate");
        AuthCredential credential = EmailAuthProvider.getCredential(getUserName(this), getPassword(this));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            queueLogIn(2000);
            return;
        }
        user.reauthenticate(credential).addOnCompleteListener(reAuthListener);
    }

    /**
     * Result of signInWithEmailAndPassword: failures go to handleAuthError; success records the
     * user, logs and broadcasts AA26, and reads the paired-account count for app names containing
     * myair5 or ezone.
     */
    private static class SignInListener implements OnCompleteListener<AuthResult> {
        @Override
        public void onComplete(@NonNull Task<AuthResult> task) {
            boolean successful = task.isSuccessful();

            log("signInWithEmailAndPassword:onComplete:" +
                    successful);

            FirebaseComms instance = getInstance();
            if (instance == null) {
                log("Login - Comms is null");
                return;
            }
            if (!successful) {
                Exception e = task.getException();
                if (e != null) {
                    handleAuthError("signInWithEmailAndPassword", e);
                }
            } else {
                EventLogger.getInstance().log("firebase", "Login in is true");
                //noinspection ConstantConditions
                FirebaseUser user = task.getResult().getUser();
                if (user != null) {
                    log("Login successful.");
                    instance.onUserSignedIn(user);
                    instance.sendStatusUpdate("Login successful.");
                    instance.broadcastStatus(instance, "AA26");
                    if (ActivityMain.getAppName().contains("myair5") || ActivityMain.getAppName().contains("ezone")) {
                        instance.readPairedAccountsCount();
                    }
                }
            }
        }

    }

    /**
     * Signs in with the stored or generated credentials unless a user is already signed in, in
     * which case that user is recorded directly. A NullPointerException from the sign-in call
     * tears the session down and reruns start-up after 2 s on the same handler.
     */
    private static class TryLoginRunnable implements Runnable {
        @Override
        public void run() {
            log("RunnableTryLogin running");
            FirebaseComms instance = getInstance();
            if (instance == null) {
                return;
            }
            instance.handler.removeCallbacks(instance.tryLoginRunnable);

            FirebaseAuth auth = FirebaseAuth.getInstance();
            if (auth == null) {
                log("Login - Auth is null");
                return;
            }
            if (auth.getCurrentUser() != null) {
                log("Login - already logged in.");
                instance.onUserSignedIn(auth.getCurrentUser());
                instance.sendStatusUpdate("Login - already logged in.");
                return;
            }
            String uName = instance.getUserName(instance);
            String uPassword = instance.getPassword(instance);
            try {
                OnCompleteListener<AuthResult> listener = instance.signInListener;
                auth.signInWithEmailAndPassword(uName, uPassword).addOnCompleteListener(listener);
            } catch (NullPointerException ne) {
                Log.e("FirebaseComms", "RunnableTryLogin - gms crash");
                instance.shutDown(instance);
                instance.handler.postDelayed(instance.startUpRunnable, 2000L);
                AppHelper.logExceptionWithMessage(ne, "Runnable try login gms error");
            }
        }
    }

    /**
     * Only failures are handled here; a created account is signed in and picked up by
     * AuthStateListener.
     */
    private static class CreateUserListener implements OnCompleteListener<AuthResult> {
        @Override
        public void onComplete(@NonNull Task<AuthResult> task) {
            log("createUserWithEmail:onComplete:" + task.isSuccessful());
            if (!task.isSuccessful()) {
                Exception e = task.getException();
                if (e != null) {
                    handleAuthError("createUserWithEmail", e);
                }
            }
        }
    }

    /**
     * Completion of sendAirconUpdate writes. Errors are logged and reported, and codes -6 and -7,
     * DatabaseError.EXPIRED_TOKEN and INVALID_TOKEN, force a token refresh; success broadcasts
     * AA26.
     */
    private static class UpdateCompletionListener implements DatabaseReference.CompletionListener {
        @Override
        public void onComplete(@Nullable DatabaseError firebaseError, @NonNull DatabaseReference firebase) {
            FirebaseComms instance = getInstance();
            if (instance == null) {
                return;
            }
            if (firebaseError != null) {
                String error = firebaseError.toString();
                EventLogger.getInstance().log("FirebaseComms", "sendUpdateJSON DatabaseError " + firebase.getKey().toString() + " " + error);
                reportDatabaseError(FirebaseComms.currentUserId.get(), error);
                int errorCode = firebaseError.getCode();
                if (errorCode == -7) {
                    FirebaseComms.log("sendAirconUpdate - " + error);
                    instance.refreshToken();
                } else if (errorCode == -6) {
                    FirebaseComms.log("sendAirconUpdate - " + error);
                    instance.refreshToken();
                }
            } else {
                instance.broadcastStatus(instance, "AA26");
                EventLogger.getInstance().log("firebase", "Sent " + firebase.getKey().toString());
            }
        }
    }

    /**
     * First step on a new handler thread. It fetches the FCM token into fcmToken, turns off disk
     * persistence, reads RemoteEnabled with a default of true, attaches the connected listener and
     * signs out. Outside local mode it fixes deviceType and, with remote enabled, starts the tick,
     * the auth listener and a login 2 s later; otherwise the service stops.
     */
    private static class StartUpRunnable implements Runnable {
        @Override
        public void run() {
            FirebaseComms instance = getInstance();
            if (instance == null) {
                log("startUpRunnable - null context");
                return;
            }
            log("startUpRunnable");
            FirebaseDatabase database = FirebaseDatabase.getInstance();

            FirebaseInstanceId.getInstance(FirebaseApp.getInstance()).getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.d("FirebaseComms", "FCM - getInstanceId failed", task.getException());
                                return;
                            }

                            //noinspection ConstantConditions
                            String token = task.getResult().getToken();
                            fcmToken.set(token);

                            Log.d("FirebaseComms", "FCM - token: " + token);
                        }
                    });
            // setPersistenceEnabled throws DatabaseException once the database has already been
            // used in this process, as on a second start, so the error is only reported and
            // goOffline is skipped.
            try {
                database.setPersistenceEnabled(false);
                database.goOffline();
            } catch (DatabaseException e) {
                ErrorReporter.logException(e);
            }
            instance.remoteEnabled = (PreferenceManager.getDefaultSharedPreferences(instance)).getBoolean("RemoteEnabled", true);
            instance.addConnectedListener();
            // Starts each run signed out, so TryLoginRunnable performs a fresh sign-in with the
            // stored credentials.
            FirebaseAuth.getInstance().signOut();
            if (!PlatformInfo.isLocalMode(instance)) {
                instance.blocked = false;
                if (PlatformInfo.isTsp(instance)) {
                    log("Running on tsp");
                    instance.deviceType = 1;
                } else {
                    log("Running on phone");
                    instance.deviceType = 2;
                }
                if (instance.remoteEnabled) {
                    log("Remote is enabled");
                    instance.handler.postDelayed(instance.tickRunnable, 60000L);
                    instance.addAuthListener();
                    instance.queueLogIn(2000);
                } else {
                    log("Remote is disabled");
                    instance.stopSelf();
                }
            }
        }
    }

    /**
     * Only logs the outcome of sendCommand's write.
     */
    private static class SendCommandListener implements DatabaseReference.CompletionListener {
        @Override
        public void onComplete(@Nullable DatabaseError firebaseError, @NonNull DatabaseReference firebase) {
            if (firebaseError != null) {
                String error = firebaseError.getMessage();
                log("sendCommand Error " + error);
            } else {
                log("sendCommand Success");
            }
        }
    }

    /**
     * A missing or non-boolean value counts as false, so logging stays off unless the setting is
     * explicitly true.
     */
    private static class LoggingAllowedListener implements ValueEventListener {

        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            FirebaseComms instance = getInstance();
            if (instance == null) {
                return;
            }
            @Nullable Boolean loggingSetting = null;
            try {
                loggingSetting = dataSnapshot.getValue(Boolean.class);
            } catch (DatabaseException e) {
                // Do Nothing
            }
            log("ListenerLoggingAllowedChanged called - loggingAllowed is " + loggingSetting);
            if (loggingSetting != null) {
                instance.loggingAllowed.set(loggingSetting);
            } else {
                instance.loggingAllowed.set(false);
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            log("ListenerLoggingAllowedChanged - " + databaseError.getMessage());
        }

    }

    /**
     * If the online node reads false or missing while remote is enabled, as after the server has
     * run the onDisconnect write of an earlier connection, the flag is set true again and a new
     * onDisconnect is registered, since each onDisconnect write runs only once.
     */
    private static class OnlineListener implements ValueEventListener {

        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            FirebaseComms instance = getInstance();
            if (instance == null) {
                return;
            }
            @Nullable Boolean onlineStatus = null;
            try {
                onlineStatus = dataSnapshot.getValue(Boolean.class);
            } catch (DatabaseException e) {
                // Do Nothing
            }

            log("ListenerOnlineChanged called - online is " + onlineStatus);
            if (instance.remoteEnabled) {
                if (onlineStatus == null || !onlineStatus) {
                    // Mark this device online again and re-register the onDisconnect event
                    log("old onDisconnect - set online true");
                    dataSnapshot.getRef().setValue(Boolean.TRUE);
                    dataSnapshot.getRef().onDisconnect().setValue(Boolean.FALSE, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference firebase) {
                            if (databaseError != null) {
                                log("error establishing online onDisconnect event" + databaseError.getMessage());
                            } else {
                                log("online onDisconnect event successfully established");
                            }

                        }
                    });
                }
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            log("ListenerOnlineChanged - " + databaseError.getMessage());
        }
    }

    /**
     * Incremental role-1 upload, done only with a uid, a connection and remote not disabled, where
     * null counts as enabled. airconModel.update fills the update stores; multi-path values go
     * through one updateChildren call and set values one by one, both reporting to
     * UpdateCompletionListener. With logUpdate, changes are also written to the logs as S entries.
     */
    public void sendAirconUpdate(MasterData master, Boolean logUpdate) {
        if (deviceType != 1) {
            log("sendAirconUpdate - not on TSP.");
            return;
        }
        if (currentUserId.get().isEmpty()) {
            log("sendAirconUpdate - blank userId.");
            return;
        }
        if (!connected.get()) {
            log("sendAirconUpdate - not connected.");
            return;
        }
        if (remoteEnabled != null && !remoteEnabled) {
            log("sendAirconUpdate - remote not enabled.");
            return;
        }
        FirebaseUpdates updates = new FirebaseUpdates();
        synchronized (AirModel.class) {
            airconModel.update(master, updates);
            if (updates.updateChildrenStore.size() == 0 && updates.setValueStore.size() == 0) {
                log("sendAirconUpdate - no changes to send.");
            } else {
                DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference(dataPath(currentUserId.get()));
                if (rootRef != null) {
                    log("sendAirconUpdate - changes to send.");
                    Log.d("FirebaseComms", "sendAirconUpdate sending update - " + updates.updateChildrenStore.keySet() + " " + updates.updateChildrenStore.values());
                    EventLogger.getInstance().log("firebase", "sendUpdateJSON " + updates.updateChildrenStore.keySet());
                    if (updates.updateChildrenStore.size() > 0) {
                        rootRef.updateChildren(updates.updateChildrenStore, updateCompletionListener);
                        if (logUpdate) {
                            boolean firstItem = true;
                            StringBuilder sb = new StringBuilder();
                            for (String key : updates.updateChildrenStore.keySet()) {
                                // Keys containing rssi, measuredTemp or sensors and null values
                                // are left out of the log line, so keys a and b with values 1 and
                                // on give "a=1, b=on".
                                if (!key.contains("rssi") && !key.contains("measuredTemp") && !key.contains("sensors") && updates.updateChildrenStore.get(key) != null) {
                                    if (!firstItem) {
                                        sb.append(", ");
                                    }
                                    sb
                                            .append(key)
                                            .append("=")
                                            .append(updates.updateChildrenStore.get(key).toString());
                                    firstItem = false;
                                }
                            }
                            if (!sb.toString().isEmpty()) {
                                sendMessage(sb.toString(), "S");
                            }
                        }
                    }
                    if (updates.setValueStore.size() > 0) {
                        for (String key : updates.setValueStore.keySet()) {
                            rootRef.child(key).setValue(updates.setValueStore.get(key), updateCompletionListener);
                            if (logUpdate) {
                                sendMessage(key + "=" + updates.setValueStore.get(key).toString(), "S");
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Role-2 command: pushes "command?p" under the remote account's commands node in a child named
     * by this uid, the layout that CommandsListener on the other device reads, runs and deletes.
     */
    void sendCommand(String command, String p) {
        log("sending command - " + command);
        FirebaseDatabase.getInstance().getReference(commandsPath(remoteUserId.get()) + "/" + currentUserId.get()).push().setValue(command + "?" + p, commandCompletionListener);
    }

    /**
     * Only where PlatformInfo.isTsp is true: gathers the non-empty registration tokens stored as
     * values of deviceIdsV2 and, if there is at least one, calls the notificationSenderV2 HTTPS
     * callable with the built message and logs it as a T entry.
     */
    public void sendNotification(MasterData masterData, NotificationMessage notificationData) {
        if (PlatformInfo.isTsp(this)) {
            FirebaseFunctions functions = FirebaseFunctions.getInstance();
            ArrayList<String> targetDeviceIds = new ArrayList<>();
            HashMap<String, String> deviceIdsV2 = masterData.system.deviceIdsV2;
            if (deviceIdsV2 != null) {
                for (String userId : deviceIdsV2.keySet()) {
                    final String registrationToken = masterData.system.deviceIdsV2.get(userId);
                    if (registrationToken != null && !registrationToken.isEmpty()) {
                        targetDeviceIds.add(registrationToken);
                    }
                }
            }
            if (targetDeviceIds.size() > 0) {
                notificationData.setTokens(targetDeviceIds);
                functions.getHttpsCallable("notificationSenderV2").call(notificationData.build());
                sendMessage("Sending Notification - message: " + notificationData.getMessage() + ", tokens: " + targetDeviceIds.toString(), "T");
            }
        }
    }

    /**
     * Shortens text for the logs by dropping /aircons/, /myLights/, double quotes and ?json=, so
     * "/aircons/ac1/info" becomes "ac1/info"; tspToTspCmd becomes the key suffix.
     */
    public void sendMessage(String message, String tspToTspCmd) {
        if (message.contains("/aircons/")) {
            message = message.replace("/aircons/", "");
        }
        if (message.contains("/myLights/")) {
            message = message.replace("/myLights/", "");
        }
        // Remove any double quotes
        if (message.contains("\"")) {
            message = message.replace("\"", "");
        }
        if (message.contains("?json=")) {
            message = message.replace("?json=", "");
        }

        sendServerTimeRequest(message, tspToTspCmd);
    }

    /**
     * Reads the server clock offset once and lets ServerTimeListener store the message under a
     * server-time key; nothing happens unless logging is allowed and a logs URL exists.
     */
    void sendServerTimeRequest(String message, String keySuffix) {
        if (loggingAllowed.get()) {
            String url = getLogsDatabaseUrl();
            if (!url.isEmpty()) {
                FirebaseDatabase database = FirebaseDatabase.getInstance(url);
                if (database != null) {
                    database.getReference("/.info/serverTimeOffset").addListenerForSingleValueEvent(new ServerTimeListener(message, keySuffix));
                }
            }
        }
    }

    /**
     * Deletes the /links/ entries whose tspId is this uid, found by a one-shot query handled by
     * GoogleHomeUnpairListener, and removes this uid's linksByTspId node; needs a uid, a
     * connection and remote not disabled.
     */
    void unpairAllGoogleHomeAccounts() {
        if (currentUserId.get().isEmpty()) {
            log("unpairAllGoogleHomeAccounts - blank userId.");
            return;
        }
        if (!connected.get()) {
            log("unpairAllGoogleHomeAccounts - not connected.");
            return;
        }
        if (remoteEnabled != null && !remoteEnabled) {
            log("unpairAllGoogleHomeAccounts - remote not enabled.");
            return;
        }
        log("unpairAllGoogleHomeAccounts - Start un-pairing");
        FirebaseDatabase rootdatabase = FirebaseDatabase.getInstance(getDatabaseUrl());
        DatabaseReference linksRef = rootdatabase.getReference();
        linksRef.child("/links/")
                .orderByChild("tspId")
                .equalTo(currentUserId.get())
                .addListenerForSingleValueEvent(new GoogleHomeUnpairListener());
        DatabaseReference tspidLinkRef = linksRef.child(linksPath(currentUserId.get()));
        tspidLinkRef.removeValue();
    }

    /**
     * Read at the next check by refreshToken, connectToRemoteId, PhoneDataRunnable and
     * AuthStateListener; listeners already attached stay attached.
     */
    void setBlocked(boolean blockFirebase) {
        log("BlockedFirebase - " + blockFirebase);
        blocked = blockFirebase;
    }

    /**
     * Only the myair5 package has a bridge database; every other package gets an empty string.
     */
    String getHueBridgeUrl() {
        String packageName = getPackageName();
        if (packageName.equals("com.renrilin.advantage.myair5")) {
            return "https://hue-db.example/";
        } else {
            return "";
        }
    }

    public boolean isConnected() {
        return connected.get();
    }

    /**
     * Adds the server offset to the local clock to estimate server time, formats it in UTC as
     * "yyyy MM dd HH:mm:ss:SSS" and splits on spaces into year, month, day and time-of-day. The
     * message is stored at year/month/day/time plus suffix under the logs path, so an offset of
     * 1500 places the key 1.5 s after the local time. Role 1 logs under its own uid, role 2 under
     * the remote uid, and an empty uid or URL writes nothing.
     */
    private static class ServerTimeListener implements ValueEventListener {

        private String valueToSend;
        private String keySuffix;

        ServerTimeListener(String value, String suffix) {
            valueToSend = value;
            keySuffix = suffix;
        }

        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            FirebaseComms instance = getInstance();
            if (instance == null) {
                return;
            }
            Log.d("FirebaseComms", dataSnapshot.toString());
            Long time = dataSnapshot.getValue(Long.class);
            if (time != null) {
                Date date = new Date();
                long timeMilliseconds = date.getTime();
                timeMilliseconds = timeMilliseconds + time;
                date.setTime(timeMilliseconds);
                Log.d("FirebaseComms", date.toString());
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss:SSS", Locale.ENGLISH);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String timeString = sdf.format(date);
                String[] timeParts = timeString.split(" ");
                String logUserId;
                if (PlatformInfo.isTsp(instance)) {
                    logUserId = currentUserId.get();
                } else {
                    logUserId = remoteUserId.get();
                }
                String url = instance.getLogsDatabaseUrl();
                if (logUserId.isEmpty() || url.isEmpty()) {
                    return;
                }
                FirebaseDatabase database = FirebaseDatabase.getInstance(url);
                DatabaseReference parentRef = database.getReference(instance.logsPath(logUserId));
                parentRef
                        .child(timeParts[0])
                        .child(timeParts[1])
                        .child(timeParts[2])
                        .child(timeParts[3] + keySuffix)
                        .setValue(valueToSend);
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            Log.d("FirebaseComms", databaseError.toString());
        }

    }

    /**
     * One-shot read of this uid's noOfPairedAccounts under linksByTspId in the main database; a
     * uid that is not 28 characters long reads the "error" path.
     */
    void readPairedAccountsCount() {
        FirebaseDatabase rootDatabase = FirebaseDatabase.getInstance(getDatabaseUrl());
        DatabaseReference tspidLinkRef = rootDatabase.getReference(linksPath(currentUserId.get()));
        DatabaseReference noOfPairedAccountsRef = tspidLinkRef.child("noOfPairedAccounts");
        noOfPairedAccountsRef.addListenerForSingleValueEvent(new PairedAccountsListener());
    }
}
