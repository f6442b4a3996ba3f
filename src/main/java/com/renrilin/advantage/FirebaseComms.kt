/*
 * Connects the app to the Firebase Realtime Database in one of two roles, chosen by whether a TSP
 * is attached. On the TSP it pushes the full system data, sends later changes, runs queued
 * commands, keeps an online flag and writes diagnostic logs. On a phone it listens to a remote
 * system's data and queues commands for that system. The auth-state subscription in init drives
 * both roles: a synced state rebuilds the database paths from the remote id, records the user id
 * and posts StartUpRunnable to a private background HandlerThread, while an idle state detaches
 * everything through shutDown. Most listeners and runnables do their work under a lock on the
 * MasterStore class object, and most send, connect and push methods log and return until that
 * synced step has set the paths, the handler and the user id.
 */
package com.renrilin.advantage

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.data.DataSnapshotModel
import com.renrilin.advantage.data.Light
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.data.UpdateBatch
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.di.LogHistory
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.di.subscribeObservableMain
import com.renrilin.advantage.firebase.AuthState
import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.firebase.SyncState
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger
import com.renrilin.advantage.libraryairconlightjson.EventLogger
import com.renrilin.advantage.services.AppLifeCycle
import com.renrilin.advantage.uart.HandlerAircon
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.subjects.BehaviorSubject
import lifecycle.ActivityState
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Handles communication with the Firebase Realtime Database:
 * remote access data of a system, commands sent to the TSP, diagnostic logs
 * and the Google Home account links.
 */
class FirebaseComms(
    private val context: Context,
    private val okHttpClient: OkHttpClient,
    fireAuthManager: FireAuthManager,
    localLogs: LogHistory,
    appLifeCycle: AppLifeCycle,
    hardwareDetector: HardwareDetector,
    fireAuth: FireAuth,
    sharedPreferencesStore: SharedPreferencesStore
) {
    /**
     * Remote system id from the last synced auth state, or null after logout. sendCommand and the
     * log writer build their paths from it, and publishRemoteId emits it.
     */
    private var remoteRemoteId: String? = null
    /**
     * These four paths are derived from remoteRemoteId by updateUrls. Each is null unless the id
     * is exactly 28 characters, and callers treat null as not ready yet.
     */
    private var dataUrl: String? = null
    private var lightsUrl: String? = null
    private var tspIdListUrl: String? = null
    private var loggingAllowedUrl: String? = null

    /**
     * Read from the RemoteEnabled preference, default true, by StartUpRunnable, and null before
     * that. Every check compares it with true, so null counts as disabled.
     */
    @JvmField
    var remoteEnabled: Boolean? = null
    /**
     * Handler on handlerThread, created by startUp on each synced state. Until then, every
     * handler?.post and removeCallbacks call is skipped.
     */
    private var handler: Handler? = null
    /**
     * Kept only so the matching listener can be detached again: remoteDataRef for dataListener,
     * commandsRef for commandsListener.
     */
    private var remoteDataRef: DatabaseReference? = null
    private var commandsRef: DatabaseReference? = null

    /**
     * Set by the add listener methods and cleared by the remove listener methods, which also
     * detach the listener from the stored reference.
     */
    private var onlineRef: DatabaseReference? = null
    private var loggingAllowedRef: DatabaseReference? = null

    /**
     * Set through setFirebaseBlocked and reset to false when the app lifecycle reports ASLEEP.
     * While it is true, the phone branch of start-up and both connect methods do nothing.
     */
    private var firebaseBlocked: Boolean = false

    private val logs: LogHistory = localLogs
    private val tabletInfo: HardwareDetector = hardwareDetector
    // Created with the cloud link, so the release rules are fetched before the first remote document.
    private val notifier = VersionCheckThread.getInstance(context)

    /**
     * Holds the user id seen before the latest onUserIdChanged call, so that method can tell
     * whether the id really changed.
     */
    private val previousUserId: AtomicReference<String> = AtomicReference("")

    //references to local classes
    private val pushFullDataRunnable = PushFullDataRunnable()

    /**
     * The listeners and runnables are created once and reused. This lets removeEventListener and
     * removeCallbacks match them by identity when a listener is re-added or a task is re-posted.
     */
    private val commandsListener = CommandsValueListener(sharedPreferencesStore)

    private val onlineListener = OnlineListener()

    /**
     * This class's own cached copy of the data last sent to the database. PushFullDataRunnable
     * clears and refills it, sendAirconUpdate diffs new data against it, and CommandsValueListener
     * reads the friends list from it.
     */
    private val masterStore = MasterData()
    private val commandSendListener = CommandCompletionListener(this)
    private val updateListener = UpdateCompletionListener(this)

    private val startUpRunnable = StartUpRunnable(this)

    private val loggingAllowedListener = LoggingAllowedListener()

    /**
     * True from a synced auth state until the next idle one. ConnectTspRunnable,
     * addCommandListener, observeServerTimeOffset, sendAirconUpdate and
     * unpairAllGoogleHomeAccounts return early while it is false.
     */
    private val connected = AtomicBoolean(false)

    /**
     * Background thread whose looper backs handler. It is started in init, before any handler is
     * built on it.
     */
    private val handlerThread = HandlerThread("FirebaseHandlerThread", Process.THREAD_PRIORITY_BACKGROUND)

    private val dataListener = DataValueListener()
    private val tspDataListener = TspDataListener()

    private val connectRunnable = ConnectRunnable()

    private val connectTspRunnable = ConnectTspRunnable()

    /**
     * Set only by LoggingAllowedListener from the remote loggingAllowed flag. It gates every write
     * to the diagnostic log database: log entries, the SSID and the public IP.
     */
    private val diagnosticsEnabled = AtomicBoolean(false)
    /**
     * Server clock minus local clock in milliseconds, read from .info/serverTimeOffset. It is
     * added to the local time when stamping sent commands and when judging received commands
     * stale, so both sides compare server time. It stays 0 until first read.
     */
    private val serverTimeOffset = AtomicLong(0)

    /**
     * Internal login state. The second subscription in init turns its distinct changes into status
     * messages and role logs.
     */
    private val connectionStateSubject: BehaviorSubject<LoginState> = BehaviorSubject.create()

    /**
     * A BehaviorSubject keeps the latest status, so a new subscriber gets the current status at
     * once. init seeds it before any auth event arrives.
     */
    val statusSubject: BehaviorSubject<String> = BehaviorSubject.create()

    @JvmName("statusSubjectOf")
    fun getStatusSubject(): BehaviorSubject<String> = statusSubject

    /**
     * Emits each FCM token fetched by registerFcmToken. The latest token is replayed to new
     * subscribers and is also copied into the static fcmToken.
     */
    private val fcmTokenSubject: BehaviorSubject<String> = BehaviorSubject.create()

    fun getFcmTokenSubject(): BehaviorSubject<String> {
        return fcmTokenSubject
    }

    init {
        // The thread must be running before startUp asks for its looper.
        handlerThread.start()
        statusSubject.onNext("AA25")

        // Persistence must be configured before the default database instance is used for anything
        // else, or the SDK throws DatabaseException; here that exception is only logged. Going
        // offline keeps the client idle until StartUpRunnable brings it online after sign-in.
        val database = FirebaseDatabase.getInstance()
        try {
            database.setPersistenceEnabled(false)
            database.goOffline()
        } catch (ex: DatabaseException) {
            ErrorLogger.logException(ex)
        }
        // distinctUntilChanged stops repeated identical auth states from tearing down or
        // restarting the link.
        subscribeObservableMain(fireAuthManager.authStateSubject.distinctUntilChanged()) { r ->
            when (r) {
                is SyncState.Idle -> {
                    // Idle clears connected first, so tasks that check it stop. It then signals
                    // logout, detaches all listeners and nulls every path.
                    connected.set(false)
                    connectionStateSubject.onNext(LoginState.LoggedOut)
                    shutDown()
                    updateUrls(null)
                }

                is SyncState.Synced -> {
                    // Order matters here. The paths and remoteRemoteId must be set before
                    // onUserIdChanged, which on a TSP publishes the remote id, and before startUp,
                    // whose runnables read dataUrl.
                    updateUrls(r.remoteId)

                    onUserIdChanged(r.userId)

                    // The user id is persisted in preferences as well as kept in the static
                    // userId.
                    sharedPreferencesStore.saveJson(
                        context,
                        SharedPreferencesStore.userIdKey(),
                        r.userId
                    )
                    logs.log("Uid changes event - uid = $userId")
                    // connected must be true before startUp, because the listeners and runnables
                    // reached from it return early without it.
                    connected.set(true)
                    startUp()

                    // The token fetch completes asynchronously and does not wait for start-up to
                    // finish.
                    registerFcmToken()
                }

                else -> {}
            }
        }
        // Maps login changes to status messages and logs which role connected. States other than
        // the two handled are ignored.
        subscribeObservableMain(connectionStateSubject.distinctUntilChanged()) { r ->
            when (r) {
                is LoginState.LoggedInWithTSPId -> {
                    statusSubject.onNext("AA26")
                    if (tabletInfo.isTspConnected()) {
                        logs.log("Connected as TSP")
                    } else {
                        logs.log("Connected as Phone")
                    }
                }

                is LoginState.LoggedOut -> {
                    statusSubject.onNext("AA22 - No connection to internet, check wifi or router.")
                }

                else -> {}
            }
        }
        // Runs on the IO scheduler. When the app goes to sleep, any block is lifted and the remote
        // access notification is removed, so the next start-up can connect again.
        subscribeObservableIo(appLifeCycle.state.distinctUntilChanged()) { r ->
            if (r == ActivityState.ASLEEP) {
                firebaseBlocked = false
                cancelNotificationInternal()
            }
        }
        // Refreshes the server time offset on each logged-in user event. observeServerTimeOffset
        // itself returns while connected is false.
        subscribeObservableIo(fireAuth.userSubject) { n ->
            if (n is AuthState.LoggedIn) {
                observeServerTimeOffset()
            }
        }
    }

    /**
     * Emits LoggedInWithTSPId only when a remote id is known. A null or empty id emits nothing,
     * and the login state stays as it was.
     */
    private fun publishRemoteId() {
        val remoteId = remoteRemoteId
        if (!remoteId.isNullOrEmpty()) {
            connectionStateSubject.onNext(LoginState.LoggedInWithTSPId(remoteId))
        }
    }

    /**
     * Keeps the TSP's online flag true while remote access is enabled. When the value reads false,
     * null or non-boolean, it writes true again and re-arms the server-side write of false for a
     * dropped connection. The rewrite fires this listener again with true, which does nothing, so
     * the loop ends there.
     */
    inner class OnlineListener : ValueEventListener {

        override fun onCancelled(databaseError: DatabaseError) {
            logs.log("ListenerOnlineChanged - ${databaseError.message}")
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            var online: Boolean? = null
            try {
                // A non-boolean value throws DatabaseException. The exception is swallowed and
                // online stays null, which the check below handles like false.
                online = dataSnapshot.getValue(Boolean::class.java)
            } catch (ex: DatabaseException) {
            }
            logs.log("ListenerOnlineChanged called - online is $online")
            if (remoteEnabled == true) {

                if (online == null || !online) {
                    //legacy system with old android onDisconnect
                    logs.log("old onDisconnect - set online true")
                    dataSnapshot.ref.setValue(true)
                    dataSnapshot.ref.onDisconnect().setValue(false) { error, _ ->
                        if (error != null) {
                            logs.log("error establishing online onDisconnect event" + error.message)
                        } else {
                            logs.log("online onDisconnect event successfully established")
                        }
                    }
                }
            }
        }
    }

    /**
     * Only logs the outcome of a command write made by sendCommand; a failure is not retried.
     */
    private class CommandCompletionListener(val firebaseComms: FirebaseComms) :
        DatabaseReference.CompletionListener {

        override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
            if (error != null) {
                firebaseComms.logs.log("sendCommand Error " + error.message)
            } else {
                firebaseComms.logs.log("sendCommand Success")
            }
        }
    }

    /**
     * Completion callback shared by the updates and sets made by sendAirconUpdate and
     * TspDataListener. A failure is written to the event log and recorded in Crashlytics under the
     * current user id.
     */
    private class UpdateCompletionListener(val firebaseComms: FirebaseComms) :
        DatabaseReference.CompletionListener {

        override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {

            if (error != null) {
                EventLogger.getInstance().logEvent(
                    "FirebaseComms",
                    "sendUpdateJSON DatabaseError " + ref.key + " " + error
                )
                // userId here is the static companion field, read at the moment the error arrives.
                logDatabaseError(userId.get(), error.toString())
                // invalid or expired token
                if (error.code == -7 || error.code == -6) {
                    firebaseComms.logs.log("sendAirconUpdate - $error")
                }
            } else {
                EventLogger.getInstance().logEvent("firebase", "Sent " + ref.key)
            }
        }

    }

    /**
     * Posted by startUp onto handlerThread, so the connection work runs off the main thread.
     */
    private class StartUpRunnable(val firebaseComms: FirebaseComms) : Runnable {

        override fun run() {

            firebaseComms.logs.log("startUpRunnable - processing on thread " + Thread.currentThread().name)
            val database = FirebaseDatabase.getInstance()
            try {
                // Going offline and then online makes the client drop and reopen its connection,
                // even if it was already online.
                database.goOffline()
                database.goOnline()
            } catch (ex: DatabaseException) {
                ErrorLogger.logException(ex)
            }
            // Read from the default shared preferences at each start-up, so a changed setting
            // takes effect at the next synced state.
            firebaseComms.remoteEnabled =
                PreferenceManager.getDefaultSharedPreferences(firebaseComms.context)
                    .getBoolean("RemoteEnabled", true)
            // Demo builds never connect. A TSP with remote access enabled pushes its full data
            // after 2 s. A phone listens to the remote system's data, unless firebaseBlocked is set.
            if (!firebaseComms.tabletInfo.isDemoBuild()) {
                if (firebaseComms.tabletInfo.isTspConnected()) {
                    if (firebaseComms.remoteEnabled == true) {
                        firebaseComms.showRemoteAccessNotification()
                        // Removing before posting keeps at most one push pending. A start-up
                        // repeated within 2 s restarts the delay instead of queuing a second push.
                        firebaseComms.handler?.removeCallbacks(firebaseComms.pushFullDataRunnable)
                        firebaseComms.handler?.postDelayed(firebaseComms.pushFullDataRunnable, 2000)
                    }
                } else if (!firebaseComms.firebaseBlocked) {
                    firebaseComms.showRemoteAccessNotification()
                    firebaseComms.handler?.removeCallbacks(firebaseComms.connectRunnable)
                    firebaseComms.handler?.postDelayed(firebaseComms.connectRunnable, 0)
                }
            }
        }
    }

    /**
     * Runs on the TSP for the node commands/<first char>/<own id>, whose children are keyed by
     * sender and hold timestamp-keyed strings written by sendCommand. Accepted commands are run
     * through AppUtils and logged. Afterwards every entry of each parsed sender node is deleted,
     * whether it was run, stale or rejected.
     */
    inner class CommandsValueListener(private val sharedPreferencesStore: SharedPreferencesStore) : ValueEventListener {

        override fun onCancelled(databaseError: DatabaseError) {
            logs.log("ValueEventListenerCommands - ${databaseError.message}")
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {

            Timber.d("ValueEventListenerCommands called")
            if (dataSnapshot.hasChildren()) {

                for (commandsKeyAndValue in dataSnapshot.children) {
                    Timber.tag("FirebaseComms").d("ValueEventListenerCommands commandsKeyAndValue - $commandsKeyAndValue")
                    val map = HashMap<String, String?>()
                    var systemKey: String? = null

                    // The friends list is read from the cached masterStore under the shared lock,
                    // so it cannot interleave with PushFullDataRunnable refilling that cache.
                    synchronized(MasterStore::class.java) {

                        // When a voice assistant is linked, the googleHome and alexa sender keys
                        // are accepted as well as any remote id on the friends list. Any other key
                        // leaves systemKey null.
                        val hasStoredEvenWhenFalse = sharedPreferencesStore.isVoiceAssistantLinked()

                        val remoteIds =
                            this@FirebaseComms.masterStore.system.deviceIdsV2 ?: HashMap()

                        //only process command if key is a remote id from the friends list
                        val childKey = commandsKeyAndValue.key
                        systemKey =
                            if (childKey != null &&
                                (
                                        remoteIds.containsKey(childKey)
                                                || (childKey == "googleHome" && hasStoredEvenWhenFalse)
                                                || (childKey == "alexa" && hasStoredEvenWhenFalse)

                                        )
                            )
                                childKey
                            else
                                null
                    }
                    val offsetCommandsCopy: HashMap<String, String>?
                    try {
                        // MAP_TYPE_REF carries the generic map type, which erasure would lose. A
                        // node that is not a string-to-string map throws; that sender is then
                        // skipped, and its entries stay in the database.
                        @Suppress("UNCHECKED_CAST")
                        offsetCommandsCopy = commandsKeyAndValue.getValue(MAP_TYPE_REF) as HashMap<String, String>?

                    } catch (ex: ClassCastException) {
                        ex.printStackTrace()
                        continue
                    } catch (ex: DatabaseException) {
                        ex.printStackTrace()
                        continue
                    }
                    if (offsetCommandsCopy != null && offsetCommandsCopy.keys.size > 0) {
                        for (key in offsetCommandsCopy.keys) {
                            var isCommandStale = false
                            // Only keys shaped like formatTimestamp output are age-checked: a
                            // colon plus 15 digits is 16 characters. For example, key
                            // :000000001000000 parses to 1000000. With a server-adjusted now of
                            // 1200000 the age is 200000 ms, above the 180000 threshold, so the
                            // command is stale. A key that fails to parse counts as fresh.
                            if (key.startsWith(":") && key.length > 15) {
                                try {
                                    val keyTime = parseTimestamp(key)
                                    isCommandStale =
                                        (System.currentTimeMillis() + serverTimeOffset.get() - keyTime > STALE_THRESHOLD_MS)
                                } catch (ex: Exception) {
                                    isCommandStale = false
                                }
                            }
                            val commandValue = offsetCommandsCopy[key]

                            if (systemKey != null && !isCommandStale) {
                                // A value of the form command?json, as written by sendCommand, is
                                // split at the first question mark and run. A value without one is
                                // not run but is still logged below.
                                if ((commandValue?.contains("?") == true)) {
                                    val q = commandValue.indexOf("?")
                                    if (q < commandValue.length + 2) {
                                        val commandOnly = commandValue.substring(0, q)
                                        val json = commandValue.substring(q + 1)
                                        logs.log("command received - $commandOnly")
                                        AppUtils.sendJsonMessageWithSanitising(context, commandOnly, json, true)
                                    }
                                }

                                // The origin code in the diagnostic log depends on the sender key:
                                // XT for alexa, GT for googleHome, R for any remote id.
                                commandValue?.let {
                                    when (commandsKeyAndValue.key) {
                                        "alexa" -> sendLogEntry(it, "XT")
                                        "googleHome" -> sendLogEntry(it, "GT")
                                        else -> sendLogEntry(it, "R")
                                    }
                                }
                            }
                            // Every key read is queued for deletion, including stale commands and
                            // commands from senders not on the list.
                            map[key] = null
                        }
                    }
                    if (systemKey == null) {
                        logs.log("command - not on friends list")
                    }

                    Timber.d("ValueEventListenerCommands - $map")
                    if (map.size > 0) {
                        // Writing null for each read key removes them all in one multi-path
                        // update. Commands added after this read are not in the map, so they
                        // survive for the next event.
                        commandsKeyAndValue.ref.updateChildren(map) { databaseError, _ ->
                            if (databaseError != null) {
                                logs.log("Error deleting - " + databaseError.message)
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Retries the one-shot TSP data comparison. It is skipped once connected has gone false.
     */
    private inner class ConnectTspRunnable : Runnable {

        override fun run() {
            if (!connected.get()) return
            connectToRemoteTspData()
        }
    }

    /**
     * Phone-side listener on the remote system's data node, attached by connectToRemoteId. The
     * data is applied only when this user is on the system's friends list and the system reports
     * online. Otherwise a local broadcast reports the connection issue with an error code.
     */
    private inner class DataValueListener : ValueEventListener {

        override fun onCancelled(databaseError: DatabaseError) {
            logs.log("ValueEventListenerData : DatabaseError - " + databaseError.message + " " + databaseError.details)
            handler?.removeCallbacks(connectRunnable)
            // After onCancelled the listener gets no more events, so connectRunnable re-attaches
            // it 1 s later.
            handler?.postDelayed(connectRunnable, 1000)
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            logs.log("ValueEventListenerData - received data")

            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                val snapshotModel: DataSnapshotModel?
                try {
                    // A parse failure is recorded as an error and that snapshot is dropped. The
                    // listener stays attached for the next change.
                    snapshotModel = dataSnapshot.getValue(
                        DataSnapshotModel::class.java
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppUtils.recordError(RuntimeException(e.message))
                    return
                }

                if (snapshotModel != null) {
                    var isOnFriendsList = false
                    val deviceIdsV2 = snapshotModel.system.deviceIdsV2
                    val deviceIds = snapshotModel.system.deviceIds
                    // The keyed deviceIdsV2 map is preferred, and the deviceIds list is used only
                    // when the map is null or empty. With both empty, the user counts as not on
                    // the list.
                    if (deviceIdsV2 != null && deviceIdsV2.size > 0) {
                        isOnFriendsList = deviceIdsV2.keys.any {
                            it == userId.get()
                        }

                    } else if (deviceIds != null && deviceIds.size > 0) {
                        isOnFriendsList = deviceIds.any {
                            it == userId.get()
                        }
                    } else {
                        logs.log("ValueEventListenerData - remote ids is empty - so not of friends list")
                    }

                    if (isOnFriendsList && snapshotModel.online != null && snapshotModel.online!!) {
                        logs.log("ValueEventListenerData - updating masterStore")
                        val remoteMasterData = snapshotModel.masterData
                        // The scene order comes from the snapshot's myLights and is copied into a
                        // new list before the data is applied.
                        remoteMasterData.myLights.scenesOrder =
                            ArrayList(snapshotModel.myLights.scenesOrder)
                        StoredSystems.getInstance(context).updateSystem(context, remoteMasterData.system)
                        val mainActivity = ActivityMain.instance
                        // An unsupported remote version stops the update only when the current
                        // class name matches and the main activity exists. In that case the update
                        // wall screen is shown and the remote data is not applied; otherwise
                        // processing continues.
                        if (!notifier.isVersionSupported(this@FirebaseComms.context, remoteMasterData)) {
                            val className = ActivityMain.currentClassName()
                            if (className != null && className.contains("myair5") && mainActivity != null) {
                                AppUtils.dispatchActivityActionWithExtra(
                                    mainActivity, "FragmentUpdateWallScreen",
                                    0, "json"
                                )
                                return
                            }
                        }
                        // Update prompts are shown only when the main activity exists and
                        // dataState is 0 or 4. Other states skip the prompt but still apply the
                        // data.
                        if (mainActivity != null && (MasterStore.dataState.get() == 0 || MasterStore.dataState.get() == 4)) {
                            val checkResults = notifier.checkVersionStatus(this@FirebaseComms.context, remoteMasterData)
                            val appUpdateData = notifier.getUpdateInfo(checkResults)
                            when (checkResults) {
                                VersionCheckThread.VersionCheckResult.TSP_APP_NEED_UPDATE, VersionCheckThread.VersionCheckResult.PHONE_APP_UPDATE_AVAILABLE -> if (appUpdateData != null) mainActivity.showAppUpdateDialog(
                                    appUpdateData
                                )

                                VersionCheckThread.VersionCheckResult.PHONE_APP_NEED_UPDATE -> if (appUpdateData != null) mainActivity.showPhoneAppUpdateRequired(
                                    appUpdateData
                                )

                                else -> {}
                            }
                        }
                        masterStore.applyRemoteData(this@FirebaseComms.context, remoteMasterData, false)
                        // A remote connect (SYNCING) is ready once its system's data is in: commands go through the cloud.
                        MasterStore.updateState.compareAndSet(MasterStore.STATE_SYNCING, MasterStore.STATE_READY)
                        AirconFunctions.refreshAirconData()
                        return
                    }

                    // Reached when the system is offline or this user is not on the list. online
                    // false gives code 1; a user found in deletedDevices gives 5; a pairing flag
                    // of false gives 4; a pairing flag of true, or no flag, gives 2. If online is
                    // null while the user is on the list, the broadcast is sent with no errorCode
                    // extra.
                    val statusBroadcast = Intent("com.renrilin.advantage.remoteConnectionIssueUpdate")
                    if (snapshotModel.online == false) {
                        statusBroadcast.putExtra("errorCode", 1)
                    } else if (!isOnFriendsList) {
                        val deletedDevices = snapshotModel.system.deletedDevices
                        val remoteAccessPairingEnabled = snapshotModel.system.remoteAccessPairingEnabled
                        if (deletedDevices != null && deletedDevices.containsKey(userId.get())) {
                            statusBroadcast.putExtra("errorCode", 5)
                        } else if (remoteAccessPairingEnabled != null) {
                            if (!remoteAccessPairingEnabled) {
                                statusBroadcast.putExtra("errorCode", 4)
                            } else {
                                statusBroadcast.putExtra("errorCode", 2)
                            }
                        } else {
                            statusBroadcast.putExtra("errorCode", 2)
                        }
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(statusBroadcast)
                }
            }
        }

    }

    /**
     * TSP-side one-shot reader attached by connectToRemoteTspData. It compares the database copy
     * of this system with the local master data and writes back what the comparison collects.
     * Nothing is written when the remote copy is not marked online or the comparison reports no
     * match.
     */
    private inner class TspDataListener : ValueEventListener {

        override fun onCancelled(databaseError: DatabaseError) {
            logs.log("ValueEventListenerTSPData : DatabaseError - " + databaseError.message + " " + databaseError.details)
            handler?.removeCallbacks(connectTspRunnable)
            handler?.postDelayed(connectTspRunnable, 1000)
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            logs.log("ValueEventListenerTSPData - received data")
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                val snapshotModel: DataSnapshotModel?
                try {
                    snapshotModel = dataSnapshot.getValue(
                        DataSnapshotModel::class.java
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppUtils.recordError(RuntimeException(e.message))
                    return
                }
                if (snapshotModel != null) {

                    if (snapshotModel.online != null && snapshotModel.online!!) {
                        logs.log("ValueEventListenerTSPData - updating/comparing with local masterStore")
                        val remoteMasterData = snapshotModel.masterData
                        remoteMasterData.myLights.scenesOrder =
                            ArrayList(snapshotModel.myLights.scenesOrder)

                        // copy of the local master data to compare the remote data with
                        val freshOnStartData = MasterData()
                        val masterStoreCopy = masterStore.masterData
                        freshOnStartData.update(masterStoreCopy, null)
                        val firebaseUpdateBatch = UpdateBatch()
                        // The boolean result gates any write. The entries the call places in the
                        // batch's two stores are exactly what gets written below.
                        val isMatch = remoteMasterData.update(freshOnStartData, firebaseUpdateBatch, true)

                        if (isMatch) {
                            // With both stores empty the two copies already agree, and nothing is
                            // sent.
                            if (firebaseUpdateBatch.updateChildrenStore.isEmpty() && firebaseUpdateBatch.getSetValueStore().isEmpty()) return

                            var databaseReference: DatabaseReference? = null
                            val url = dataUrl
                            // An empty or null dataUrl leaves databaseReference null, and the
                            // differences are dropped without a retry.
                            if (!url.isNullOrEmpty()) {
                                val database = FirebaseDatabase.getInstance()
                                databaseReference = database.getReference(url)
                            }
                            if (databaseReference != null) {
                                logs.log("FirebaseSyncing - changes to send.")
                                if (firebaseUpdateBatch.updateChildrenStore.isNotEmpty()) {
                                    databaseReference.updateChildren(
                                        firebaseUpdateBatch.updateChildrenStore,
                                        updateListener
                                    )
                                }
                                if (firebaseUpdateBatch.getSetValueStore().isNotEmpty()) {
                                    for (key in firebaseUpdateBatch.getSetValueStore().keys) {
                                        databaseReference.child(key).setValue(
                                            firebaseUpdateBatch.getSetValueStore()[key],
                                            updateListener
                                        )
                                    }
                                }
                            }
                        }
                        return
                    }
                }
            }

        }

    }

    /**
     * Reads the linked-account count once. A missing node or null value changes nothing. Otherwise
     * the count is stored in MasterStore and broadcast locally as a long extra whose name matches
     * the action.
     */
    inner class PairedAccountsListener : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {}

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            Timber.d("ValueEventListenerGoogleHomeNoOfPairedAccounts - onDataChange called")
            if (dataSnapshot.exists()) {
                val noOfPairedAccounts = dataSnapshot.getValue(Long::class.java)
                if (noOfPairedAccounts != null) {
                    // The count is set under the shared MasterStore lock, like the other master
                    // data writes in this class.
                    synchronized(MasterStore::class.java) {
                        val masterStore = MasterStore.getInstance()
                        masterStore.noOfPairedAccounts.set(noOfPairedAccounts)
                    }

                    val intent = Intent("com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate")
                    intent.putExtra(
                        "com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate",
                        noOfPairedAccounts
                    )
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }
            }
        }
    }

    /**
     * Handles the query result from unpairAllGoogleHomeAccounts. Each child is a link whose tspId
     * equals this user id, and each is removed by its key from the links node of the package's
     * remote database.
     */
    inner class UnpairAccountsListener : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {}

        override fun onDataChange(dataSnapshot: DataSnapshot) {

            Timber.d("ValueEventListenerGoogleHomeUnpairAccounts - onDataChange called")
            if (dataSnapshot.hasChildren()) {
                val database = FirebaseDatabase.getInstance(remoteUrlForPackage)
                val linksRef = database.reference.child(LINKS_PATH)
                for (linkDsp in dataSnapshot.children) {
                    val id = linkDsp.key
                    if (id != null) {
                        Timber.tag("FirebaseComms").d(
                            "ValueEventListenerGoogleHomeUnpairAccounts - removing - $id"
                        )
                        linksRef.child(id).removeValue()
                    }
                }
            }
        }
    }

    /**
     * Clears startPending, builds a new Handler on the running handlerThread and posts
     * StartUpRunnable to it. The connection work therefore runs on handlerThread, not on the
     * caller's thread.
     */
    private fun startUp() {
        logs.log("onStartCommand - processing on thread " + Thread.currentThread().name)
        startPending.set(false)
        handler = Handler(handlerThread.looper)
        handler?.post(startUpRunnable)
    }

    fun isConnected() = connected.get()

    /**
     * Writes a log entry to the diagnostic logs of this system, if logging is allowed.
     */
    fun sendLogMessage(
        message: String,
        originLetterCode: String
    ) {
        // Logging stays off until LoggingAllowedListener has read a true flag. An empty logs path,
        // for an unlisted package, also disables it.
        if (!diagnosticsEnabled.get()) return
        val path = logsUrlForPackage
        if (path.isNotEmpty()) {
            val firebasePhoneApp = FirebaseDatabase.getInstance(path)
            // The entry is written only after a one-shot read of the logs database's server time
            // offset, so the date parts of the log path use server time.
            val ref = firebasePhoneApp.getReference("/.info/serverTimeOffset")
            ref.addListenerForSingleValueEvent(LogValueListener(message, originLetterCode))
        }
    }

    companion object {
        private const val LOG_TAG = "FirebaseComms"
        private const val COMMANDS_PATH = "commands/"
        private const val DATA_PATH = "data/"
        private const val TSP_LOGS_PATH = "tspLogs/"
        private const val LIGHTS_PATH = "lights/"

        private const val TSP_ID_LIST_PATH = "tspidList/"
        private const val LINKS_PATH = "/links/"
        private const val LINKS_BY_TSP_ID_PATH = "/linksByTspId/"
        private const val LOGGING_ALLOWED_PATH = "/loggingAllowedSetting/"

        // Firebase - Remote

        private const val ZONE10_REMOTE_URL = "https://remote-one.example/"
        private const val EZONE_REMOTE_URL = "https://remote-two.example/"
        private const val MYPLACE_REMOTE_URL = "https://remote-three.example/"

        private const val BETA_REMOTE_URL = "https://remote-beta.example/"

        // Firebase - Logs

        private const val ZONE10_LOGS_URL = "https://logs-one.example/"
        private const val EZONE_LOGS_URL = "https://logs-two.example/"
        private const val MYPLACE_LOGS_URL = "https://logs-three.example/"
        private const val MYAIR4_LOGS_URL = "https://logs-four.example/"
        private const val ANYWAIR_LOGS_URL = "https://logs-five.example/"

        /**
         * 180000 ms is 3 minutes. A received command older than this in server time is deleted
         * without being run.
         */
        private const val STALE_THRESHOLD_MS = 180000L

        /**
         * Static state shared with other classes: the signed-in user id, the latest FCM token and
         * a pending start-up flag that startUp clears. userId starts empty, and an empty string
         * means no user throughout this class.
         */
        @JvmField
        val userId: AtomicReference<String> = AtomicReference("")

        @JvmField
        val fcmToken: AtomicReference<String> = AtomicReference("")

        @JvmField
        val startPending: AtomicBoolean = AtomicBoolean(false)

        /**
         * The notification id is shared by showRemoteAccessNotification and
         * cancelNotificationInternal. A new notification replaces the old one, and a cancel
         * removes it.
         */
        private const val NOTIFICATION_CHANNEL_ID = "notification_channel_2"
        private const val NOTIFICATION_ID = 12341234
        private const val PUSH_ID_ALPHABET = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        /**
         * Type token for reading a command node as HashMap<String, String>.
         */
        private val MAP_TYPE_REF = object : GenericTypeIndicator<HashMap<String, String>>() {}

        /**
         * Inverse of formatTimestamp: :000000000123456 becomes 123456. A non-numeric remainder
         * throws NumberFormatException, which the command listener treats as a fresh command.
         */
        private fun parseTimestamp(ts: String): Long {
            return ts.replace(":", "").toLong()
        }

        private fun decodePushKey(pushKey: String): Long {
            var time: Long = 0
            val prefix = pushKey.substring(0, 8)

            for (i in prefix.indices) {
                val index = PUSH_ID_ALPHABET.indexOf(prefix[i])

                time = time * 64 + index
            }
            return time
        }

        /**
         * Wraps the database error text in an exception so Crashlytics records it as a non-fatal
         * report, tagged with the user id and a DatabaseError key.
         */
        private fun logDatabaseError(uid: String, error: String) {
            val exception = NullPointerException(error)
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setUserId(uid)
            crashlytics.setCustomKey("Parameter", "DatabaseError")
            crashlytics.recordException(exception)
        }
    }

    /**
     * Builds a sharded path: the head, the id's first character, a slash, then the id. For head
     * data/ and an id starting with k, the result is data/k/ followed by the id. Only ids of
     * exactly 28 characters are accepted; anything else, including null, gives null.
     */
    private fun buildPath(head: String, remoteId: String?): String? {
        return if (remoteId != null && remoteId.length == 28) head + remoteId[0] + "/" + remoteId else null
    }

    /**
     * Zero-pads to 15 digits after a colon, so the keys sort by time as strings. For example,
     * 123456 gives :000000000123456, which is 16 characters and passes the command listener's
     * length check.
     */
    private fun formatTimestamp(ts: Long): String {
        return ":" + "%015d".format(ts)
    }

    /**
     * Same sharding as buildPath but with no length check; only a null or empty id gives null. An
     * id starting with k gives commands/k/ followed by the id.
     */
    private fun commandsPath(userId: String?): String? {
        if (userId.isNullOrEmpty()) return null
        val sub = userId.substring(0, 1)
        return "$COMMANDS_PATH$sub/$userId"
    }

    /**
     * A failed task or a null token is logged and dropped, leaving fcmToken and the subject
     * unchanged.
     */
    private fun registerFcmToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Timber.d("FCM - getInstance failed", task.exception)
                return@addOnCompleteListener
            }
            val token = task.result
            if (token == null) {
                Timber.d("FCM - getInstance failed token is null")
                return@addOnCompleteListener
            }
            fcmToken.set(token)
            fcmTokenSubject.onNext(token)
            Timber.d("FCM - token: $token")
        }
    }

    /**
     * Chooses the remote database from the running package name. Any unlisted package uses the
     * beta database.
     */
    private val remoteUrlForPackage: String
        get() = when (context.packageName) {
            "com.renrilin.advantage.myair5" -> MYPLACE_REMOTE_URL
            "com.renrilin.advantage.zone10" -> ZONE10_REMOTE_URL
            "com.renrilin.advantage.ezone" -> EZONE_REMOTE_URL
            else -> BETA_REMOTE_URL //beta
        }

    /**
     * Sharded like buildPath. An id that is not 28 characters yields the literal path error, so
     * reads and deletes built on it address that node.
     */
    private fun linksByTspIdPath(userId: String): String {
        return if (userId.isNotEmpty() && userId.length == 28) {
            val sub = userId.substring(0, 1)
            LINKS_BY_TSP_ID_PATH + sub + "/" + userId
        } else "error"
    }

    /**
     * Root of the diagnostic log for a system id. It is sharded like buildPath and has the same
     * error fallback for ids that are not 28 characters.
     */
    private fun tspLogsPath(userId: String): String {
        return if (userId.isNotEmpty() && userId.length == 28) {
            val sub = userId.substring(0, 1)
            TSP_LOGS_PATH + sub + "/" + userId
        } else "error"
    }

    /**
     * Receives the server time offset for one log entry and writes the message under year, month
     * and day children. The last key is the time of day plus the origin code: time part
     * 13:05:09:123 with code R gives 13:05:09:123R. Nothing is written without a remote id or when
     * the package has no logs database.
     */
    inner class LogValueListener(
        private val message: String?,
        private val originLetterCode: String
    ) :
        ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
            Timber.d(databaseError.toString())
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            Timber.d(dataSnapshot.toString())

            // A missing offset drops the entry. Otherwise the offset is added to the local clock
            // to get server time.
            val offset = dataSnapshot.getValue(Long::class.java) ?: return
            val now = Date()
            now.time = now.time + offset
            Timber.d(now.toString())

            // Spaces in the pattern make split produce exactly four parts. Two entries with the
            // same millisecond and origin code share a key, and the later one overwrites the
            // earlier.
            val simpleDate = SimpleDateFormat("yyyy MM dd HH:mm:ss:SSS", Locale.ENGLISH).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

            val auxDate = simpleDate.format(now)

            val timepath = auxDate.split(" ").toTypedArray()
            val ridSavedForLog = remoteRemoteId

            if (!ridSavedForLog.isNullOrEmpty()) {
                val path = logsUrlForPackage
                if (path.isNotEmpty()) {
                    val firebasePhoneApp = FirebaseDatabase.getInstance(path)
                    val diagLogs = firebasePhoneApp.getReference(tspLogsPath(ridSavedForLog))
                    val child = diagLogs.child(timepath[0]).child(timepath[1]).child(timepath[2])
                        .child(timepath[3] + originLetterCode)
                    child.setValue(message)
                }
            }
        }

    }

    /**
     * Logs database for the running package. An unlisted package gets an empty string, which every
     * caller checks before use, so logging does nothing there.
     */
    private val logsUrlForPackage: String
        get() = when (context.packageName) {
            "com.renrilin.advantage.myair5" -> MYPLACE_LOGS_URL
            "com.renrilin.advantage.zone10" -> ZONE10_LOGS_URL
            "com.renrilin.advantage.ezone" -> EZONE_LOGS_URL
            "com.renrilin.advantage.myair4" -> MYAIR4_LOGS_URL
            "com.dair.anywair" -> ANYWAIR_LOGS_URL
            else -> ""
        }

    private fun cancelNotificationInternal() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID)
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////  TSP Methods

    inner class PushFullDataRunnable : Runnable {
        /**
         * Runs on the TSP after start-up. It sends the complete local system, deletes leftovers
         * beyond the current configuration, then attaches the command and online listeners. A
         * blank user id ends it, while an incomplete dataState or a missing dataUrl re-posts it
         * after 3 s.
         */
        override fun run() {
            logs.log("RunnablePushFullData running")
            if (userId.get().isEmpty()) {
                logs.log("RunnablePushFullData - blank userId")
                return
            }
            if (MasterStore.dataState.get() != 3) {
                // data not complete yet, try again later
                logs.log("RunnablePushFullData - not full data yet - re-scheduling")
                handler?.removeCallbacks(pushFullDataRunnable)
                handler?.postDelayed(pushFullDataRunnable, 3000)
                return
            }
            // The loggingAllowed listener is attached before the dataUrl check, so the diagnostics
            // flag can arrive while the push is still waiting.
            addLoggingAllowedListener()
            val dataUrl = dataUrl

            if (dataUrl.isNullOrEmpty()) {
                logs.log("RunnablePushFullData - dataUrl is null - re-scheduling")
                handler?.removeCallbacks(pushFullDataRunnable)
                handler?.postDelayed(pushFullDataRunnable, 3000)
                return
            }
            logs.log("pushFullData")
            val database = FirebaseDatabase.getInstance()
            val currentDataReference = database.getReference(dataUrl)

            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                val firebaseUpdateBatch = UpdateBatch()

                // update master data store
                this@FirebaseComms.masterStore.clear()
                // Clearing the cache first makes every local value count as a change, so the batch
                // holds the full data rather than a diff.
                this@FirebaseComms.masterStore.update(masterStore.masterData, firebaseUpdateBatch)

                // delete aircons and zones beyond the configured numbers, missing snapshots,
                // scenes and timers, and relay values of lights that have no relay
                val noOfAircons = masterStore.masterData.system.noOfAircons
                // With 2 aircons the loop runs 4 downTo 3 and deletes ac4 and ac3. With 4 or more,
                // or no count, nothing is deleted.
                if (noOfAircons != null && noOfAircons < 4) {
                    for (i in 4 downTo noOfAircons + 1) {
                        firebaseUpdateBatch.setPath("/aircons/")
                        firebaseUpdateBatch.addSetValue("ac$i", null)
                    }
                }

                for (x in masterStore.masterData.aircons.keys) {
                    val aircon = masterStore.getAircon(x)
                    if (aircon != null) {
                        // Zones above noOfZones, up to 10, are deleted remotely. noOfZones 6
                        // deletes zones 7 to 10, and a null count deletes zones 1 to 10.
                        for (j in 10 downTo (aircon.info.noOfZones ?: 0) + 1) {
                            firebaseUpdateBatch.setPath("/aircons/$x/zones/")
                            firebaseUpdateBatch.addSetValue(Zone.getZoneKey(j), null)
                        }
                    }
                }
                // Snapshot slots from 1 to MAX_NO_SNAPSHOTS that are absent locally are deleted
                // remotely.
                for (i in 1..SnapshotData.MAX_NO_SNAPSHOTS) {
                    val snapshotId = SnapshotData.generateShapshotID(i)
                    if (masterStore.masterData.snapshots[snapshotId] == null) {
                        firebaseUpdateBatch.setPath("/snapshots/")
                        firebaseUpdateBatch.addSetValue(snapshotId, null)
                    }
                }
                // Only lights that exist and have no relay value get their remote relay field
                // deleted. A null key or null light is skipped.
                for ((key, light) in masterStore.masterData.myLights.lights ?: TreeMap<String, Light>()) {
                    if (key == null) {
                        continue
                    }
                    if (light == null || light.relay != null) {
                        continue
                    }
                    firebaseUpdateBatch.setPath("/myLights/lights/$key/")
                    firebaseUpdateBatch.addSetValue("relay", null)
                }

                // Scene ids s10001 to s10012 that are not in the local scenes order are deleted.
                for (x in 10001 until 10013) {
                    val scene = "s$x"
                    if (!masterStore.masterData.myScenes.scenesOrder!!.contains(scene)) {
                        firebaseUpdateBatch.setPath("/myScenes/scenes/")
                        firebaseUpdateBatch.addSetValue(scene, null)
                    }
                }

                firebaseUpdateBatch.setPath("/myLights/scenes/")
                firebaseUpdateBatch.addSetValue("", null)

                firebaseUpdateBatch.setPath("/myLights/")
                firebaseUpdateBatch.addSetValue("scenesOrder", null)

                // Timer ids t10001 to t10004 that are missing from the local alarms order are
                // deleted.
                for (x in 10001 until 10005) {
                    val timer = "t$x"
                    if (!masterStore.masterData.myLights.alarmsOrder!!.contains(timer)) {
                        firebaseUpdateBatch.setPath("/myLights/alarms/")
                        firebaseUpdateBatch.addSetValue(timer, null)
                    }
                }

                firebaseUpdateBatch.setPath("/system/")
                firebaseUpdateBatch.addSetValue("logoPin", null)

                firebaseUpdateBatch.updateSystemPath()
                firebaseUpdateBatch.addSetValue(
                    "deviceIds",
                    masterStore.masterData.system.deviceIds
                )

                // An empty batch sends nothing. The task retries after 2 s instead of attaching
                // the listeners.
                if (firebaseUpdateBatch.updateChildrenStore.isEmpty() && firebaseUpdateBatch.getSetValueStore().isEmpty()) {
                    logs.log("RunnablePushFullData - no data to send - re-scheduling")
                    handler?.removeCallbacks(pushFullDataRunnable)
                    handler?.postDelayed(pushFullDataRunnable, 2000)
                    return
                }
                // The multi-path update goes first. Each set-value key is then written with
                // setValue, which replaces that node, so a null entry removes it.
                currentDataReference.updateChildren(firebaseUpdateBatch.updateChildrenStore)
                for (key in firebaseUpdateBatch.getSetValueStore().keys) {
                    currentDataReference.child(key).setValue(firebaseUpdateBatch.getSetValueStore()[key])
                }
            }
            // Outside the lock, the lights node is cleared and the push time is stored as UTC text
            // in the form dd/MM/yyyy - HH:mm:ss under the tspidList path.
            val lightsPath = lightsUrl
            if (lightsPath != null) {
                val dataRef = database.getReference(lightsPath)
                dataRef.setValue(null)
            }
            val tspIdList = tspIdListUrl
            if (tspIdList != null) {
                val dataRef = database.getReference(tspIdList)
                val date = Date()
                val simpleDate = SimpleDateFormat("dd/MM/yyyy - HH:mm:ss", Locale.ENGLISH)
                simpleDate.timeZone = TimeZone.getTimeZone("UTC")
                dataRef.setValue(simpleDate.format(date))
            }

            // The listeners are attached only after a full push has been issued. Each add method
            // first removes any copy it attached earlier.
            observeServerTimeOffset()
            addCommandListener()
            pushDiagnosticData()
            addOnlineListener()
        }
    }

    /**
     * TSP only. When diagnostics are enabled it records the Wi-Fi SSID with double quotes
     * stripped, since Android reports the SSID wrapped in quotes. It then starts the public IP
     * lookup, which checks diagnostics again itself.
     */
    private fun pushDiagnosticData() {
        if (!tabletInfo.isTspConnected()) return
        logs.log("pushDiagnosticData")
        var ssidName: String? = null
        try {
            val mWifiManager = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // A missing service, disabled Wi-Fi or any exception leaves ssidName empty, and the
            // empty name is still written when diagnostics are on.
            if (mWifiManager != null && mWifiManager.isWifiEnabled) {
                val wifiInfo = mWifiManager.connectionInfo
                ssidName = wifiInfo.ssid
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        if (ssidName == null) {
            ssidName = ""
        }
        // The user id is read again for the path, so an id cleared between these two reads leads
        // to the error log path.
        val uid = userId.get()
        if (uid.isNotEmpty() && diagnosticsEnabled.get()) {
            val path = logsUrlForPackage
            if (path.isNotEmpty()) {
                val firebasePhoneApp = FirebaseDatabase.getInstance(path)
                val diagLogs = firebasePhoneApp.getReference(tspLogsPath(userId.get()))
                val ssidNameSanitised = ssidName.replace("\"", "")
                diagLogs.child("ssid").setValue(ssidNameSanitised)
            }
        }
        fetchPublicIp()
    }

    /**
     * Asynchronous request to a public IP lookup service, answered on OkHttp's threads. The
     * plain-text body is stored under ip in the diagnostic log only when diagnostics are enabled
     * at the time of the response. Failures are only printed.
     */
    private fun fetchPublicIp() {
        val request = Request.Builder()
            .url(OutgoingAddress.url("http://api.ipify.org"))
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val body = response.body
                    if (body != null) {
                        val myResponse = try {
                            body.string()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            null
                        }
                        if (myResponse != null) {
                            logs.log("IP adddress is : $myResponse")
                            if (diagnosticsEnabled.get()) {
                                val path = logsUrlForPackage
                                if (path.isNotEmpty()) {
                                    val firebasePhoneApp = FirebaseDatabase.getInstance(path)
                                    val diagLogs = firebasePhoneApp.getReference(tspLogsPath(userId.get()))
                                    diagLogs.child("ip").setValue(myResponse)
                                }
                            }
                        }
                    }
                }
                // Closing the response releases its connection. It runs on every onResponse path,
                // successful or not.
                response.close()
            }
        })
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////  Methods called from Local Class

    private fun removeCommandListener() {
        // Detaching uses the same listener instance that was added. Nulling the reference makes a
        // second call a no-op.
        commandsRef?.removeEventListener(commandsListener)
        commandsRef = null
    }

    /**
     * Attaches the command listener at commands/<first char>/<own user id>. It needs a non-empty
     * user id and the connected flag.
     */
    private fun addCommandListener() {
        val uid = userId.get()
        if (uid.isEmpty()) {
            logs.log("addCommandListener - blank userId")
            return
        } else if (!connected.get()) {
            logs.log("addCommandListener - not connected.")
            return
        }
        // removed first to prevent multiple listeners
        removeCommandListener()
        val path = commandsPath(userId.get())
        if (path != null) {
            val database = FirebaseDatabase.getInstance()
            val currentDataReference = database.getReference(path)
            currentDataReference.addValueEventListener(commandsListener)
            commandsRef = currentDataReference
        }
    }

    private fun removeLoggingAllowedListener() {
        loggingAllowedRef?.let {
            it.removeEventListener(loggingAllowedListener)
            logs.log("removeLoggingAllowedListener - removing loggingAllowed listener")
            loggingAllowedRef = null
        }
    }

    private fun removeOnlineListener() {
        onlineRef?.let {
            it.removeEventListener(onlineListener)
            logs.log("removeOnlineListener - removing online listener")
            onlineRef = null
        }
    }

    private fun addLoggingAllowedListener() {
        // removed first to prevent multiple listeners
        removeLoggingAllowedListener()
        // Without a loggingAllowed path the listener stays detached, and diagnosticsEnabled keeps
        // its last value.
        val url = loggingAllowedUrl ?: return
        val database = FirebaseDatabase.getInstance()
        val currentDataReference = database.getReference(url).child("loggingAllowed")
        logs.log("addLoggingAllowedListener - adding loggingAllowed listener")
        currentDataReference.addValueEventListener(loggingAllowedListener)
        loggingAllowedRef = currentDataReference
    }

    /**
     * Marks this system online and arms a server-side write of false for when the connection
     * drops. Phones then see it go offline without any client code running at that moment.
     */
    private fun addOnlineListener() {
        // removed first to prevent multiple listeners
        removeOnlineListener()
        val url = dataUrl
        if (url.isNullOrEmpty()) return

        val database = FirebaseDatabase.getInstance()
        val currentDataReference = database.getReference(url).child("online")
        logs.log("addOnlineListener - adding online listener")
        currentDataReference.addValueEventListener(onlineListener)
        currentDataReference.setValue(true)

        currentDataReference.onDisconnect().setValue(false) { error, _ ->
            if (error != null) {
                logs.log("error establishing online onDisconnect event" + error.message)
            } else {
                logs.log("online onDisconnect event successfully established")
            }
        }
        onlineRef = currentDataReference

    }

    /**
     * Phone-side connect step, posted by StartUpRunnable and, after a cancel, by
     * DataValueListener. It also starts listening for the logging flag.
     */
    private inner class ConnectRunnable : Runnable {
        override fun run() {
            connectToRemoteId()
            addLoggingAllowedListener()
        }
    }

    /**
     * Detaches everything set up during start-up and takes the client offline. It is called when
     * the auth state becomes idle.
     */
    private fun shutDown() {
        logs.log("shutDown")

        // The online listener is removed before false is written. Otherwise OnlineListener would
        // see false and write true back.
        onlineRef?.let {
            removeOnlineListener()
            it.setValue(false)
        }
        this.removeCommandListener()
        this.removeLoggingAllowedListener()
        val database: FirebaseDatabase
        try {
            // If the default app is not initialised, getInstance throws IllegalStateException. The
            // exception is recorded, and the rest of the teardown is skipped.
            database = FirebaseDatabase.getInstance()
        } catch (ex: IllegalStateException) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            return
        }
        this.remoteDataRef?.let {
            it.removeEventListener(dataListener)
            this.remoteDataRef = null
        }
        this.handler?.removeCallbacks(pushFullDataRunnable)
        this.handler?.removeCallbacks(connectRunnable)
        // Only a TSP clears the static user id here; a phone keeps it.
        if (tabletInfo.isTspConnected()) {
            userId.set("")
        }
        try {
            // purgeOutstandingWrites drops writes still queued locally, so they are not sent on a
            // later reconnect.
            database.goOffline()
            database.purgeOutstandingWrites()
        } catch (ex: DatabaseException) {
            ErrorLogger.logException(ex)
        }
    }

    /**
     * Recomputes all four paths from one id. A null id, or one that is not 28 characters, clears
     * all of them, while remoteRemoteId still stores the given value.
     */
    private fun updateUrls(remoteId: String?) {
        dataUrl = buildPath(DATA_PATH, remoteId)
        lightsUrl = buildPath(LIGHTS_PATH, remoteId)
        tspIdListUrl = buildPath(TSP_ID_LIST_PATH, remoteId)
        loggingAllowedUrl = buildPath(LOGGING_ALLOWED_PATH, remoteId)
        remoteRemoteId = remoteId
    }

    /**
     * The channel is created on every call; for an existing channel id the platform only updates
     * its name. A dismissable notification is then posted under the shared id.
     */
    private fun showRemoteAccessNotification() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel =
            NotificationChannel(NOTIFICATION_CHANNEL_ID, "Remote", NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(channel)

        val mBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(com.renrilin.advantage.ezone.R.drawable.ic_arrows)
            .setContentTitle("Remote Access Enabled")
            .setOngoing(false)
            .setAutoCancel(true)
            .setChannelId(NOTIFICATION_CHANNEL_ID)

        notificationManager.notify(NOTIFICATION_ID, mBuilder.build())
    }

    /**
     * Swaps the static user id and records it in Crashlytics. Only when the id differs from the
     * previous one does a TSP store it with HandlerAircon and publish the remote id.
     */
    private fun onUserIdChanged(newUserId: String) {
        previousUserId.set(userId.get())
        userId.set(newUserId)
        FirebaseCrashlytics.getInstance().setUserId(userId.get())

        if (previousUserId.get() == userId.get()) {
            logs.log("userId has not changed")
        } else {
            logs.log("userId has changed")
            if (tabletInfo.isTspConnected()) {
                HandlerAircon.getInstance().storeSystemRid(context, userId.get())
                publishRemoteId()
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////  Methods called from Local and external Classes

    fun setFirebaseBlocked(blocked: Boolean) {
        logs.log("BlockedFirebase - $blocked")
        firebaseBlocked = blocked
    }

    /** The call forms other classes use (ChooseSystemFragment, AdvancedSetupFragment). */
    fun setBlocked(blocked: Boolean) = setFirebaseBlocked(blocked)

    /**
     * Alias that starts a one-shot read of the linked-account count.
     */
    fun registerPairedAccountsListener() = requestGoogleHomeNoOfPairedAccounts()

    /**
     * Phone-side attach of dataListener to the remote system's data node. When blocked or without
     * a data path it only logs.
     */
    fun connectToRemoteId() {
        if (firebaseBlocked) {
            logs.log("connectToRemoteID - firebaseIsBlocked")
            return
        }
        val url = dataUrl
        if (url.isNullOrEmpty()) {
            logs.log("connectToRemoteID - remoteID empty")
            return
        }
        logs.log("connectToRemoteID - listening")
        publishRemoteId()
        val database = FirebaseDatabase.getInstance()
        val currentDataReference = database.getReference(url)
        currentDataReference.addValueEventListener(dataListener)
        this.remoteDataRef = currentDataReference
    }

    /**
     * TSP-side counterpart that makes a single read rather than attaching a lasting listener. A
     * later comparison needs connectTspRunnable, posted by scheduleTspRetry or after a cancel.
     */
    fun connectToRemoteTspData() {
        if (firebaseBlocked) {
            logs.log("connectToRemoteTSPData - firebaseIsBlocked")
            return
        }
        val url = dataUrl
        if (url.isNullOrEmpty()) {
            logs.log("connectToRemoteTSPData - remoteID empty")
            return
        }
        Timber.d("DBGS connectToRemoteTSPData - listening")
        logs.log("connectToRemoteTSPData - listening")
        val database = FirebaseDatabase.getInstance()
        val currentDataReference = database.getReference(url)
        currentDataReference.addListenerForSingleValueEvent(tspDataListener)
    }

    /**
     * Reads noOfPairedAccounts once from the package's remote database, under the linksByTspId
     * path for the current user id.
     */
    fun requestGoogleHomeNoOfPairedAccounts() {
        val database = FirebaseDatabase.getInstance(remoteUrlForPackage)
        val ref = database.getReference(linksByTspIdPath(userId.get())).child("noOfPairedAccounts")
        ref.addListenerForSingleValueEvent(PairedAccountsListener())
    }

    /**
     * One-shot read of the server time offset from the default database. It returns at once while
     * connected is false.
     */
    fun observeServerTimeOffset() {
        if (!connected.get()) return
        val database = FirebaseDatabase.getInstance()
        val ref = database.getReference(".info/serverTimeOffset")
        // Attach a listener to read the data
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                System.err.println("Listener was cancelled")
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                synchronized(MasterStore::class.java) {
                    val offset: Long?
                    try {
                        // A null value keeps the previous offset. A NullPointerException during
                        // the read resets it to 0.
                        offset = snapshot.getValue(Long::class.java)
                        if (offset != null) {
                            serverTimeOffset.set(offset)
                        }
                    } catch (e: NullPointerException) {
                        serverTimeOffset.set(0)
                    }
                }
            }
        })
    }

    /**
     * Phone-side send. The command is written as request?message under commands/<first
     * char>/<remote id>/<own uid>/<timestamp key>, the layout CommandsValueListener reads on the
     * TSP. The key is local time plus the server offset, formatted by formatTimestamp.
     */
    fun sendCommand(request: String, message: String) {
        logs.log("sending command - $request")
        val uid = userId.get()
        // Without a remote system or a user id there is nowhere to send the command.
        val systemPath = commandsPath(remoteRemoteId)
        if (systemPath != null && uid.isNotEmpty()) {
            val database = FirebaseDatabase.getInstance()
            val commandRef = database.getReference("$systemPath/$uid")
            val key =
                commandRef.child(formatTimestamp(System.currentTimeMillis() + serverTimeOffset.get()))

            key.setValue("$request?$message", commandSendListener)
        }

    }

    /**
     * Normalises a command or update string before sendLogMessage. For example, /aircons/ac1
     * becomes ac1, and double quotes and ?json= markers are removed.
     */
    fun sendLogEntry(message: String, originLetterCode: String) {
        // strip path parts, quotes and json markers from the log text
        var out = message
        if (out.contains("/aircons/")) {
            out = message.replace("/aircons/", "")
        }
        if (out.contains("/myLights/")) {
            out = out.replace("/myLights/", "")
        }
        if (out.contains("\"")) {
            out = out.replace("\"", "")
        }
        if (out.contains("?json=")) {
            out = out.replace("?json=", "")
        }
        sendLogMessage(out, originLetterCode)
    }

    /**
     * Re-posts the TSP comparison 10 s later, replacing any pending one. It does nothing before
     * startUp has created the handler.
     */
    fun scheduleTspRetry()
    {
        this.handler?.removeCallbacks(this.connectTspRunnable)
        this.handler?.postDelayed(this.connectTspRunnable, 10000)
    }

    /**
     * TSP-side incremental send that needs a TSP, a user id, the connected flag and remote access
     * enabled. New data is diffed against this class's cache, which the same call updates, so only
     * changes since the previous push or update reach the database.
     */
    fun sendAirconUpdate(masterData: MasterData?, forceAppLog: Boolean) {
        if (!tabletInfo.isTspConnected()) {
            logs.log("sendAirconUpdate - not on TSP or remote access disabled.")
            return
        } else if (userId.get().isEmpty()) {
            logs.log("sendAirconUpdate - blank userId.")
            return
        } else if (!connected.get()) {
            logs.log("sendAirconUpdate - not connected.")
            return
        } else if (remoteEnabled != true) {
            logs.log("sendAirconUpdate - remote not enabled.")
            return
        }

        val firebaseUpdateBatch = UpdateBatch()

        synchronized(MasterStore::class.java) {
            masterStore.update(masterData, firebaseUpdateBatch)

            // send updates to firebase
            if (firebaseUpdateBatch.updateChildrenStore.isEmpty() && firebaseUpdateBatch.getSetValueStore().isEmpty()) {
                logs.log("sendAirconUpdate - no changes to send.")
            } else {
                val dataUrl = dataUrl
                if (dataUrl == null) {
                    logs.log("sendAirconUpdate - dataUrl is null.")
                    return
                }
                val database = FirebaseDatabase.getInstance()
                val currentDataReference = database.getReference(dataUrl)

                logs.log("sendAirconUpdate - changes to send.")
                Timber.tag(LOG_TAG).d(
                    "sendAirconUpdate sending update - ${firebaseUpdateBatch.updateChildrenStore.keys} ${firebaseUpdateBatch.updateChildrenStore.values}"
                )
                EventLogger.getInstance().logEvent(
                    "firebase",
                    "sendUpdateJSON " + firebaseUpdateBatch.updateChildrenStore.keys
                )

                if (firebaseUpdateBatch.updateChildrenStore.isNotEmpty()) {
                    currentDataReference.updateChildren(
                        firebaseUpdateBatch.updateChildrenStore,
                        updateListener
                    )

                    //send log for wall panel requests
                    if (forceAppLog) {
                        // With forceAppLog, the changed keys are joined into one log line such as
                        // key1=on, key2=3. Keys containing rssi, measuredTemp or sensors, and null
                        // values, are left out. Nothing is logged when every key is filtered out.
                        var firstCommand = true
                        val appUpdateCommand = StringBuilder()

                        for (key in firebaseUpdateBatch.updateChildrenStore.keys) {
                            if (key.contains("rssi") || key.contains("measuredTemp") || key.contains(
                                    "sensors"
                                )
                            ) {
                                continue
                            }
                            if (firebaseUpdateBatch.updateChildrenStore[key] == null) {
                                continue
                            }
                            if (!firstCommand) {
                                appUpdateCommand.append(", ")
                            }
                            appUpdateCommand.append(key)
                            appUpdateCommand.append("=")
                            appUpdateCommand.append(
                                firebaseUpdateBatch.updateChildrenStore[key].toString()
                            )
                            firstCommand = false
                        }
                        if (appUpdateCommand.toString().isNotEmpty()) sendLogEntry(appUpdateCommand.toString(), "S")
                    }
                }
                // Set-value entries are written one at a time, each replacing its node. With
                // forceAppLog, each also gets its own log entry with origin code S.
                if (firebaseUpdateBatch.getSetValueStore().isNotEmpty()) {
                    for (key in firebaseUpdateBatch.getSetValueStore().keys) {
                        currentDataReference.child(key)
                            .setValue(firebaseUpdateBatch.getSetValueStore()[key], updateListener)
                        if (forceAppLog) {
                            sendLogEntry(key + "=" + firebaseUpdateBatch.getSetValueStore()[key], "S")
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes all account links of this system. A query on the links node by tspId feeds
     * UnpairAccountsListener, and the per-system entry under linksByTspId is removed at once
     * without waiting for that query.
     */
    fun unpairAllGoogleHomeAccounts() {
        val uid = userId.get()
        if (uid.isEmpty()) {
            logs.log("unpairAllGoogleHomeAccounts - blank userId.")
            return
        } else if (!connected.get()) {
            logs.log("unpairAllGoogleHomeAccounts - not connected.")
            return
        } else if (remoteEnabled != true) {
            logs.log("unpairAllGoogleHomeAccounts - remote not enabled.")
            return
        }
        logs.log("unpairAllGoogleHomeAccounts - Start un-pairing")
        val database = FirebaseDatabase.getInstance(remoteUrlForPackage)
        val ref = database.getReference()

        // The filter runs on tspId equal to the current user id, so only links made for this
        // system are returned.
        val query = ref.child(LINKS_PATH)
            .orderByChild("tspId")
            .equalTo(userId.get())
        query.addListenerForSingleValueEvent(UnpairAccountsListener())
        ref.child(linksByTspIdPath(userId.get())).removeValue()
    }

    /**
     * Mirrors the remote loggingAllowed flag into diagnosticsEnabled. A missing or non-boolean
     * value turns diagnostics off.
     */
    private inner class LoggingAllowedListener : ValueEventListener {

        override fun onCancelled(databaseError: DatabaseError) {
            logs.log("ListenerLoggingAllowedChanged - ${databaseError.message}")
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            var loggingAllowed: Boolean? = null
            try {
                loggingAllowed = dataSnapshot.getValue(
                    Boolean::class.java
                )
            } catch (ex: DatabaseException) {
            }
            logs.log("ListenerLoggingAllowedChanged called - loggingAllowed is $loggingAllowed")
            if (loggingAllowed != null) {
                diagnosticsEnabled.set(loggingAllowed)
            } else {
                diagnosticsEnabled.set(false)
            }
        }
    }

}
