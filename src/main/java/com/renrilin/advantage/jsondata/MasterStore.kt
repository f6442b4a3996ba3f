/*
 * Holds the app's single in-memory copy of the aircon, light, scene, thing and plan data. It
 * merges incoming JSON documents into that copy and turns the differences into local broadcasts
 * and listener calls. Incoming data arrives through loadFromJson or applyRemoteData and is merged
 * by updateMasterData, which also feeds the light, scene, alarm, thing and monitor stores, the
 * view subjects, backup and the hardware id. User changes go the other way: each setter edits the
 * displayed aircon at once and queues only the changed fields in a shadow copy. A posted runnable
 * then sends those fields as setAircon, setAirconSnapShot and setMySystem messages, while a second
 * runnable holds back incoming documents meanwhile and replays only the newest. Most state is read
 * and written under the lock on the MasterStore class, and the singleton can only be fetched while
 * that lock is held.
 */
package com.renrilin.advantage.jsondata

import android.content.Context
import android.content.Intent
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BackupFunctions
import com.renrilin.advantage.FirebaseComms
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.MyApp
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.StoredSystems
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.BackupDataOnPhone
import com.renrilin.advantage.data.BaseMasterStore
import com.renrilin.advantage.data.DataCache
import com.renrilin.advantage.data.DataStore
import com.renrilin.advantage.data.HardwareConfig
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.MyGarageRFControllers
import com.renrilin.advantage.data.MyViewData
import com.renrilin.advantage.data.SceneType
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.data.SnapshotIdComparator
import com.renrilin.advantage.data.SystemData
import com.renrilin.advantage.data.UpdateBatch
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.di.LocalBroadcaster
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import com.renrilin.advantage.systemlistener.SystemListener
import com.renrilin.advantage.uart.AirconDataHolder
import com.renrilin.advantage.uart.HandlerAircon
import com.renrilin.advantage.uart.JsonMessageHandler
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.LinkedHashMap
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Single instance, created lazily by the companion's instance getter; the private constructor
 * leaves that getter as the only way to create it.
 */
class MasterStore private constructor() : BaseMasterStore() {
    /**
     * Through isAaServiceFound and isDemoBuild, decides which of the backup, cloud logging,
     * sanitising, caching and listener steps below run.
     */
    private val appSettings: HardwareDetector = KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java)
    var selectedZone: Int? = null
    /**
     * Address of the connected system, taken from wifiIpAddress in applied data; loadFromJson
     * applies a document that carries a path only when the path equals this value.
     */
    @JvmField
    var ipAddress: String? = null
    /**
     * Set to true after updateMasterData applies a change or a forced broadcast; also read through
     * dataChanged.
     */
    @JvmField
    var masterDataUpdated: Boolean = false
    /**
     * Key of the aircon the screens act on, set only by setCurrentAircon, which refuses keys
     * missing from masterData; read it through currentAirconKeyOrNull, which also checks that the
     * key still exists.
     */
    var currentAirconKey: String? = null
        private set
    /**
     * Newest incoming document received while delayUpdatePending is set; each later one overwrites
     * it, and DelayedGuiUpdateRunnable applies it and then clears it.
     */
    private var pendingMasterData: MasterData? = null

    /**
     * Last key accepted by setCurrentAircon; unlike currentAirconKey it is kept when an unknown
     * key is selected.
     */
    var lastAirconKey: String? = null
        private set
    /**
     * Handles to the posted runnables, so scheduleUpdate can cancel them before posting new ones.
     */
    private var scheduledUpdate: MasterStore.SendingJsonRunnable? = null
    private var scheduledGuiUpdate: MasterStore.DelayedGuiUpdateRunnable? = null

    @JvmField
    var hardwareId : String? = null
    @JvmField
    var sunsetTime: String = ""
    /**
     * Snapshot ids kept sorted by SnapshotIdComparator; positions in this list are the positions
     * reported to snapshotListener and read by getSnapshotAt.
     */
    var snapshotIds = ArrayList<String>()
    @JvmField
    val snapshotTemplate: SnapshotData = SnapshotData()
    val defaultZone = Zone(0)
    @JvmField
    val masterData = MasterData()
    @JvmField
    val stores = DataStore()
    /**
     * When true, the next updateMasterData sends the batch broadcasts and view updates even if
     * masterData.update reports no change; it is cleared before they go out.
     */
    @JvmField
    val pendingBroadcast = AtomicBoolean(false)
    /**
     * Lenient parsing lets loadFromJson accept slightly malformed JSON; with HTML escaping off,
     * characters such as < and = are written literally in outgoing setAircon messages.
     */
    private val gson = GsonBuilder().setLenient().disableHtmlEscaping().create()

    /**
     * Outgoing deltas only: setters merge the fields they change here, and SendingJsonRunnable
     * sends them and then clears them. The displayed data is masterData, not this.
     */
    private val shadowData = MasterData()

    @JvmField
    val updateCounter = AtomicLong(0)
    @JvmField
    val systemStore = SystemData()
    @JvmField
    val backupStore = BackupDataOnPhone()
    /**
     * Last hardware id hash computed from applied data; a different hash triggers the
     * hardwareIdHasChanged broadcast.
     */
    private var hardwareIdHash: String? =""

    /**
     * Starts with an empty outgoing system delta. Without the AA service, the saved backup is
     * loaded from shared preferences and populateBackupId then runs on it.
     */
    init {
        shadowData.system.clear()
        if (!appSettings.isAaServiceFound) {
            backupStore.set(
                KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
                    .loadBackupData(MyApp.getAppContext())
            )
            backupStore.populateBackupId()
        }
    }

    /**
     * Updates the master data and
     * generates the broadcasts that update the views
     */
    fun updateMasterData(context:Context, newMasterData: MasterData?,suppressCloud:Boolean) {
        // Its callers pass true only for the tablet's own data (ReceiverDataUartOld's parser): that
        // goes to the cloud; data from the cloud, the demo or a replay below does not.
        if (suppressCloud) {
            // The document goes to the cloud before the lock is taken and before the delay check,
            // so it is sent even when the local apply below is held back.
            val apiClient: FirebaseComms = KoinJavaComponent.get<FirebaseComms>(FirebaseComms::class.java)
            apiClient.sendAirconUpdate(newMasterData, true)
        }
        // Taking the lock here keeps the held-back check and pendingMasterData in step with
        // DelayedGuiUpdateRunnable, which clears the flag under the same lock.
        synchronized(MasterStore::class.java) {
        // A local change was made within the last GUI_UPDATE_DELAY_MS, so the document is parked
        // in pendingMasterData instead of overwriting the values the user has just set on the
        // displayed aircon.
        if (delayUpdatePending.get()) {
            Timber.d("Delaying update")
            pendingMasterData = newMasterData
        } else {
            // The class lock is re-entrant, so this nested synchronized on the same object adds no
            // extra waiting.
            synchronized(MasterStore::class.java) {

                // Filled by masterData.update with the broadcasts to send; the loop further down
                // turns each entry into an Intent.
                val updateBatch = UpdateBatch()
                var broadcastAirconStateChange = false
                var broadcastAirconCountChange = false
                var broadcastThingsCountChange = false

                if (newMasterData != null) {
                    // Count handling works like this. 1→2 aircons sets both flags, and the
                    // listener gets onAirconsAdded. 2→1 sets only the count flag, drops the aircons
                    // that the new document no longer holds, and the listener gets onAirconsChanged.
                    // null→n counts as added. A null new count changes nothing.
                    val oldAirconCount = masterData.system.noOfAircons
                    val newAirconCount = newMasterData.system.noOfAircons
                    if (oldAirconCount != null && newAirconCount != null) {
                        if (oldAirconCount != newAirconCount) {
                            broadcastAirconCountChange  = true
                            if (newAirconCount > oldAirconCount) {
                                broadcastAirconStateChange = true
                            } else masterData.aircons.keys.retainAll(newMasterData.aircons.keys)
                        }
                    }
                    else if (oldAirconCount == null && newMasterData.system.noOfAircons != null) {
                        broadcastAirconCountChange = true
                        broadcastAirconStateChange = true
                    }
                    // A different list size in either direction, e.g. 3 things to 4 or 4 to 3,
                    // triggers numberOfThingsUpdate; changes inside a list of the same size do
                    // not.
                    if(masterData.myThings.things!!.size!=newMasterData.myThings.things!!.size)
                        broadcastThingsCountChange = true
                }

                // Only a non-null wifiIpAddress replaces the stored address; documents without one
                // keep the old address.
                if (newMasterData?.wifiIpAddress != null)
                    storeInstance!!.ipAddress = newMasterData.wifiIpAddress

                // The sub-stores are updated from the new document itself, before masterData is
                // merged.
                storeInstance!!.stores.lightStore.updateLight(context,newMasterData!!)

                val lastUsedLightId = newMasterData.myLights.system!!.lastUsedLightId
                val numberClicks = newMasterData.myLights.system!!.numberClicks
                // The room broadcast goes out only when numberClicks differs from the last value
                // seen, e.g. 7 after 6; the same document arriving twice sends it once.
                if (lastUsedLightId != null && numberClicks != null && numberClicks != lastLightClicks.get()) {
                    lastLightClicks.set(numberClicks!!)
                    val intent = Intent("com.renrilin.advantage.lightStateUpdate")
                    intent.putExtra("roomId", lastUsedLightId)

                    val localBroadcaster = KoinJavaComponent.get<LocalBroadcaster>(LocalBroadcaster::class.java)
                    localBroadcaster.broadcastIntent(intent)
                }

                // Read before updateScene runs, so the check can tell whether the sunset scene is
                // new in this document.
                val oldSceneCount =
                    storeInstance!!.stores.lightScenes.getMasterScene(
                        SceneType.SCENE_MY_SUNSET.id
                    )
                var hasSunsetUpdate = (oldSceneCount == null
                        && newMasterData.myScenes.scenes!![SceneType.SCENE_MY_SUNSET.id] != null)

                storeInstance!!.stores.lightScenes.updateScene( context,newMasterData)

                storeInstance!!.stores.lightAlarms.updateAlarm( context,newMasterData)

                val newSunsetTime = newMasterData.myLights.system!!.sunsetTime
                if (newSunsetTime != null && newSunsetTime != sunsetTime){
                    Timber.d("DB sunset broadcast:$newSunsetTime")
                    sunsetTime = newSunsetTime
                    hasSunsetUpdate = true
                }
                // A changed sunset time, a sunset scene appearing for the first time, or both
                // together, give a single lightSunsetTimeUpdate broadcast.
                if (hasSunsetUpdate)
                    KoinJavaComponent.get<LocalBroadcaster>(LocalBroadcaster::class.java)
                        .sendAction("com.renrilin.advantage.lightSunsetTimeUpdate")

                storeInstance!!.stores.thingStore.updateItem(context,newMasterData, true)

                storeInstance!!.stores.monitorStore.updateMonitor( context,newMasterData)

                // masterData.update sits on the left of the ||, so the merge always happens, even
                // when pendingBroadcast alone would have triggered the broadcasts.
                if(masterData.update(newMasterData, updateBatch)|| pendingBroadcast.get()) {
                    // The three tab flags get defaults after the merge so readers can treat them
                    // as non-null; drawLightsTab follows hasLights and falls back to false.
                    if (masterData.system.hasThingsLight == null)
                        masterData.system.hasThingsLight = false
                    if (masterData.system.drawThingsTab == null)
                        masterData.system.drawThingsTab = false
                    if (masterData.system.drawLightsTab == null) {
                        masterData.system.drawLightsTab =
                            masterData.system.hasLights ?: false
                    }
                    // Cleared before the broadcasts are sent, so a flag set while they go out
                    // applies to the next update.
                    pendingBroadcast.set(false)
                    for (info in updateBatch.broadcastInfos) {
                        val intent =
                            Intent(info.broadcastString)
                        if (info.airconKey != null)
                            intent.putExtra("airconKey", info.airconKey)
                        // The zone number is looked up in the merged masterData, so it reflects
                        // the zone as it now stands; a missing aircon or zone leaves the extra
                        // out.
                        if (info.zoneId != null) {
                            if (info.airconKey != null) {
                                val aircon =
                                    masterData.aircons[info.airconKey]
                                if (aircon != null) {
                                    val zoneNumber =
                                        aircon.zones!![info.zoneId!!]
                                            ?.number
                                    if (zoneNumber != null)
                                        intent.putExtra("zoneNumber", zoneNumber)
                                }
                            }
                        }
                        if(info.snapshotId != null){
                            intent.putExtra("snapshotId", info.snapshotId)
                            // A known id is reported as changed at its current position; an
                            // unknown one is appended, the list is re-sorted and the insert is
                            // reported at the position it landed on.
                            if(snapshotIds.contains(info.snapshotId)){
                                val idx = snapshotIds.indexOf(info.snapshotId)
                                snapshotListener?.onSnapshotChanged(info.snapshotId!!,idx)
                            }else{
                                snapshotIds.add(snapshotIds.size,info.snapshotId!!)
                                Collections.sort(snapshotIds, SnapshotIdComparator())
                                val idx = snapshotIds.indexOf(info.snapshotId)
                                if(snapshotListener!=null){
                                    // Below MAX_NO_SNAPSHOTS the list reports a single insert. At
                                    // the limit, every row from the new position to the end is
                                    // reported changed instead; e.g. with 10 ids at the limit and
                                    // the new id at index 7, rows 7, 8 and 9 are reported.
                                    if(snapshotIds.size<SnapshotData.MAX_NO_SNAPSHOTS) {
                                        snapshotListener!!.onSnapshotInserted(
                                            info.snapshotId!!,
                                            idx,
                                            1
                                        )
                                    }else{
                                        val listEnd = snapshotIds.size
                                        for(i in idx until listEnd){
                                            snapshotListener!!.onSnapshotChanged(info.snapshotId!!,i)
                                        }
                                    }
                                }
                            }

                        }

                        val localBroadcaster = KoinJavaComponent.get<LocalBroadcaster>(LocalBroadcaster::class.java)
                        localBroadcaster.broadcastIntent(intent)
                    }
                    // The view subjects get the new document's parts, or empty default models when
                    // it has none, so subscribers receive a value after each applied change.
                    val myView = newMasterData.myView
                    if (myView == null) {
                        Timber.d("myView is empty")
                        dataMyViewBehaviorSubject.onNext(MyViewData()) //default model
                    } else {
                        Timber.d("myView has data %s", myView)
                        dataMyViewBehaviorSubject.onNext(newMasterData.myView!!)
                    }

                    val myGarageControllers = newMasterData.myGarageRFControllers
                    if (myGarageControllers == null) {
                        Timber.d("myGarageControllers is empty")
                        dataMyGarageControllersSubject.onNext(MyGarageRFControllers()) //default model
                    } else {
                        Timber.d(
                            "myGarageControllers has data %s",
                            myGarageControllers
                        )
                        dataMyGarageControllersSubject.onNext(
                            newMasterData.myGarageRFControllers
                        )
                    }
                    masterDataUpdated = true
                }

                // Sent after the merge, so the noOfAircons extra holds the new count.
                if (broadcastAirconCountChange) {
                    val intent =
                        Intent("com.renrilin.advantage.numberOfAirconsUpdate")
                    intent.putExtra("noOfAircons", masterData.system.noOfAircons)
                    KoinJavaComponent.get<LocalBroadcaster>(LocalBroadcaster::class.java)
                        .broadcastIntent(intent)

                    airconListener?.let { listener ->
                        if(broadcastAirconStateChange)
                            listener.onAirconsAdded()
                        else
                            listener.onAirconsChanged()
                    }
                }
                // The extra is read from masterData after the merge, so it carries the new list
                // size.
                if (broadcastThingsCountChange) {
                    val intent =
                        Intent("com.renrilin.advantage.numberOfThingsUpdate")
                    intent.putExtra("noOfThings", masterData.myThings.things!!.size)
                    KoinJavaComponent.get<LocalBroadcaster>(LocalBroadcaster::class.java)
                        .broadcastIntent(intent)
                }
                // Any id still in the local list but absent from the new document's snapshots is
                // dropped from the list and reported removed; removeFromMaster is false, so
                // masterData's own snapshot map is left to the merge above.
                val deletedSnapshots = snapshotIds.toMutableList()
                deletedSnapshots.removeAll(newMasterData.snapshots.keys)
                for(del in deletedSnapshots){
                    deleteSnapshot(del,false)
                }

                // Backups run only when the feature is on, no AA service is found and
                // suppressCloud is false, so never in a call that has just sent the document to
                // the cloud.
                if (AppUtils.isFeatureEnabled(AppUtils.Feature.DATA_BACKUP) && !appSettings.isAaServiceFound && !suppressCloud) {
                    // The system type must match the running app: e-zone data in the e-zone app,
                    // or MyAir5 data in the MyAir5 app; any other pairing skips backup and the
                    // hardware id.
                    if ((newMasterData.system.backupId != null)
                        && (newMasterData.system.sysType !=null)
                        && ((newMasterData.system.sysType == "e-zone"
                                    && AppUtils.isEzoneApp())
                                    || (newMasterData.system.sysType == "MyAir5"
                                    && AppUtils.isMyAir5())
                            )

                    ) {
                        // saveBackup returning true triggers backupDataUpdate; false sends
                        // nothing.
                        val backupFunctions = BackupFunctions()
                        if (backupFunctions.saveBackup(context,backupStore, newMasterData))
                            KoinJavaComponent.get<LocalBroadcaster>(LocalBroadcaster::class.java)
                                .sendAction("com.renrilin.advantage.backupDataUpdate")

                        // The hash comes from the hardware config of the new document; a value
                        // equal to the stored one sends nothing, so applying the same document
                        // twice broadcasts hardwareIdHasChanged at most once.
                        val hardwareConfig = HardwareConfig()
                        hardwareConfig.updateFromMasterData(newMasterData)
                        val newHash = hardwareConfig.generateHardwareId()
                        if (hardwareIdHash == null
                            || hardwareIdHash != newHash
                        ) {
                            hardwareIdHash = newHash
                            KoinJavaComponent.get<LocalBroadcaster>(LocalBroadcaster::class.java)
                                .sendAction("com.renrilin.advantage.hardwareIdHasChanged")
                        }

                    }

                }

            }
        }
        }
    }

    /** The plans list's listener; also set as a property by its adapter. */
    @set:JvmName("assignSnapshotListener")
    @get:JvmName("snapshotListenerValue")
    var snapshotListener: SnapshotListener? = null

    fun setSnapshotListener(listener: SnapshotListener?) {
        snapshotListener = listener
    }

    /**
     * Used to notify changes in snapshot dataset
     */
    interface SnapshotListener {
        /**
         * index is a position in the sorted snapshotIds list; each call in this class passes a
         * count of 1.
         */
        fun onSnapshotInserted(snapshotId: String,index: Int, count: Int)
        fun onSnapshotRemoved(snapshotId: String, index: Int, count: Int)
        fun onSnapshotChanged(snapshotId: String, index: Int)
        fun onSnapshotReordered(fromPosition: Int, toPosition: Int)

    }

    /**
     * Told about aircon count changes by updateMasterData; of its methods, only onAirconsChanged
     * and onAirconsAdded are called from this class.
     */
    private var airconListener: AirconListener? = null

    fun setAirconListener(listener: AirconListener?) {
        airconListener = listener
    }

    /**
     * Used to notify changes in aircon/zone dataset
     */
    interface AirconListener {
        fun onAirconsChanged()
        fun onAirconsAdded()
        fun onZoneChanged(airconKey: String, zoneIndex: Int)
        fun onZoneMoved(fromPosition: Int, toPosition: Int)
        fun requestScrollToPosition(position: Int)
    }

    /**
     * Reads the aircon count under the class lock; e.g. two or more aircons give MYAIR_PLUS.
     */
    val detectedSystemType: DetectedSystemType
        get() = synchronized(MasterStore::class.java) {
            when (this.masterData.aircons.size) {
                0 -> DetectedSystemType.NOT_DETECTED
                1 -> DetectedSystemType.SINGLE_MYAIR
                else -> DetectedSystemType.MYAIR_PLUS
            }
        }

    /**
     * The aircon setters share one pattern: the key falls back to the current aircon, and the call
     * is dropped if neither resolves; the field is written to the displayed aircon at once, and a
     * fresh Aircon carrying only that field is merged into the outgoing queue by updateAircon.
     */
    fun resetFilterClean(airconKey: String?) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            // An unknown key ends the call without queueing anything.
            val aircon = getAircon(resolvedKey) ?: return
            val newValues = Aircon()
            newValues.info.filterCleanStatus = 0
            aircon.info.filterCleanStatus = newValues.info.filterCleanStatus
            updateAircon(resolvedKey, newValues)
        }
    }

    /**
     * Queues a whole Aircon for the current aircon and does nothing when there is none; unlike the
     * setters, it does not edit the displayed aircon.
     */
    fun sendAircon(airconToSend : Aircon){
        currentAirconKeyOrNull?.let {
            updateAircon(it, airconToSend)
        }
    }

    /**
     * Queues every field of the displayed system for the next setMySystem message.
     */
    fun pushSystem(){
        updateSystem(masterData.system)
    }

    fun setAaAutoFanMode(airconKey: String?, aaAutoFanModeEnabled: Boolean) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(resolvedKey) ?: return
            val newValues = Aircon()
            newValues.info.aaAutoFanModeEnabled = aaAutoFanModeEnabled
            aircon.info.aaAutoFanModeEnabled = newValues.info.aaAutoFanModeEnabled
            updateAircon(resolvedKey, newValues)
        }
    }

    fun setClimateControlMode(airconKey: String?, climateControlModeEnabled: Boolean) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(resolvedKey) ?: return
            val newValues = Aircon()
            newValues.info.climateControlModeEnabled = climateControlModeEnabled
            aircon.info.climateControlModeEnabled =
                newValues.info.climateControlModeEnabled
            updateAircon(resolvedKey, newValues)
            // isClimateControlRunning is evaluated after the enabled flag is set on the displayed
            // aircon, so it sees the new value; demo builds then overwrite the result with the
            // enabled flag.
            aircon.info.climateControlModeIsRunning =
                HandlerAircon.isClimateControlRunning(aircon)
            if (appSettings.isDemoBuild)
                aircon.info.climateControlModeIsRunning =
                    climateControlModeEnabled
        }
    }

    fun setFan(airconKey: String?, fanSpeed: FanSpeed?) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(resolvedKey) ?: return
            val newValues = Aircon()
            newValues.info.fan = fanSpeed
            aircon.info.fan = fanSpeed
            updateAircon(resolvedKey, newValues)
        }
    }

    fun setFreshAirStatus(airconKey: String?, freshAirStatus : Aircon.FreshAirStatus?) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(resolvedKey) ?: return
            val newValues = Aircon()
            newValues.info.freshAirStatus = freshAirStatus
            aircon.info.freshAirStatus = freshAirStatus
            updateAircon(resolvedKey, newValues)
        }
    }

    fun setMode(airconKey: String?, airconMode: AirconMode) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(resolvedKey) ?: return
            val newValues = Aircon()
            newValues.info.mode = airconMode
            aircon.info.mode = airconMode
            // Any mode other than myauto is remembered as the mode to return to when MyAuto is
            // switched off; choosing myauto leaves the remembered mode as it was.
            if (airconMode != AirconMode.myauto)
                aircon.info.myAutoModeCurrentSetMode = airconMode
            updateAircon(resolvedKey, newValues)
        }
    }

    fun setMyAutoModeEnabled(airconKey: String?, myAutoModeEnabled: Boolean) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(resolvedKey) ?: return
            val newValues = Aircon()
            // On leaving MyAuto (true to false), the remembered mode is restored, or cool when
            // none was remembered. The restored mode is set on the displayed aircon only, and the
            // queued delta carries just myAutoModeEnabled. Turning MyAuto on, or setting false
            // again, changes no mode.
            if (!AirconFunctions.isModeRestoreDisabled()) {
                // leaving myautomode need to set back to last mode
                if (aircon.info.myAutoModeEnabled != null
                    && aircon.info.myAutoModeEnabled == true && !myAutoModeEnabled) {
                    if (aircon.info.myAutoModeCurrentSetMode != null) {
                        aircon.info.mode = aircon.info.myAutoModeCurrentSetMode
                    } else {
                        aircon.info.mode = AirconMode.cool // default mode
                    }
                }
            }
            newValues.info.myAutoModeEnabled = myAutoModeEnabled
            aircon.info.myAutoModeEnabled = newValues.info.myAutoModeEnabled
            updateAircon(resolvedKey, newValues)
        }
    }

    fun setMyAutoTargetTemps(
        airconKey: String?,
        myAutoCoolTargetTemp: Int?,
        myAutoHeatTargetTemp: Int?
    ) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(resolvedKey) ?: return
            val newValues = Aircon()
            // Both target temperatures go out in the same delta.
            newValues.info.myAutoCoolTargetTemp = myAutoCoolTargetTemp
            aircon.info.myAutoCoolTargetTemp = myAutoCoolTargetTemp
            newValues.info.myAutoHeatTargetTemp = myAutoHeatTargetTemp
            aircon.info.myAutoHeatTargetTemp = myAutoHeatTargetTemp
            updateAircon(resolvedKey, newValues)
        }
    }

    fun setMyZone(airconKey: String?, myZone: Int?) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(resolvedKey) ?: return
            val newValues = Aircon()
            newValues.info.myZone = myZone
            aircon.info.myZone = myZone
            updateAircon(resolvedKey, newValues)
        }
    }

    fun setAirconName(airconKey: String?, name: String?) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(resolvedKey) ?: return
            val newValues = Aircon()
            newValues.info.name = name
            aircon.info.name = name
            updateAircon(resolvedKey, newValues)
        }
    }

    fun setQuietNightMode(airconKey: String?, quietNightModeEnabled: Boolean) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(resolvedKey) ?: return
            val newValues = Aircon()
            newValues.info.quietNightModeEnabled = quietNightModeEnabled
            aircon.info.quietNightModeEnabled = newValues.info.quietNightModeEnabled
            updateAircon(resolvedKey, newValues)
        }
    }

    fun setAirconState(airconKey: String?, state: Boolean) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(resolvedKey) ?: return
            val newValues = Aircon()
            if (state) {
                newValues.info.state = AirconPowerState.on
                aircon.info.state = AirconPowerState.on
            } else {
                newValues.info.state = AirconPowerState.off
                aircon.info.state = AirconPowerState.off
                // if quietNightMode was running clear it
                if (aircon.info.quietNightModeIsRunning != null
                    && aircon.info.quietNightModeIsRunning!!
                ) {
                    // Cleared on the displayed aircon only; the queued delta holds the power state
                    // alone.
                    aircon.info.quietNightModeIsRunning = false
                }
            }
            updateAircon(resolvedKey, newValues)
        }
    }

    fun setQuietNightModeRunning(airconKey: String?, quietNightModeRunning: Boolean) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(resolvedKey) ?: return
            val newValues = Aircon()
            newValues.info.quietNightModeIsRunning = quietNightModeRunning
            aircon.info.quietNightModeIsRunning = newValues.info.quietNightModeIsRunning
            updateAircon(resolvedKey, newValues)
        }
    }

    /**
     * A null snapshot is ignored. A new id is added to the list and to masterData, while a known
     * one is merged into the existing entry in place; either way the snapshot is queued for
     * setAirconSnapShot.
     */
    fun saveSnapshot(snapshot: SnapshotData?) {
        if(snapshot!=null){
            synchronized(MasterStore::class.java) {
                val existing = storeInstance!!.masterData.snapshots[snapshot.snapshotId]
                if(existing == null ) { // new snapshot
                    // Inserting at snapshotIds.size appends, and addSnapshot then re-sorts, so the
                    // final position comes from the comparator.
                    addSnapshot(snapshot,snapshotIds.size)
                }else { // editing existing snapshot
                    existing.update(snapshot,null)
                    val idx = snapshotIds.indexOf(snapshot.snapshotId)
                    if(snapshotListener!=null && idx>=0) {
                        snapshotListener!!.onSnapshotChanged(snapshot.snapshotId!!,idx)
                    }
                }
                updateSnapshot(snapshot)
            }
        }
    }

    fun setSetTemp(airconKey: String?, setTemp: Int) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(resolvedKey) ?: return
            val newValues = Aircon()
            // The whole-degree value is stored as a float, e.g. 24 becomes 24.0.
            newValues.info.setTemp = setTemp.toFloat()
            aircon.info.setTemp = newValues.info.setTemp
            updateAircon(resolvedKey, newValues)
        }
    }

    fun setCountDown(airconKey: String?, countDownToOn: Int?, countDownToOff: Int?) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(resolvedKey)
            val newValues = Aircon()
            // Both timers travel in one delta, so setting one also sends the other as it was
            // passed in.
            newValues.info.countDownToOn = countDownToOn
            aircon!!.info.countDownToOn = newValues.info.countDownToOn
            newValues.info.countDownToOff = countDownToOff
            aircon.info.countDownToOff = countDownToOff
            updateAircon(resolvedKey, newValues)
        }
    }

    // Sends the collected local changes out as json messages
    private class SendingJsonRunnable(
        context: Context,
        masterStore: MasterStore
    ) : Runnable {
        /**
         * The runnable holds only weak references, so posting it keeps neither the context nor the
         * store alive; if either has gone, run returns before touching shadowData, which then
         * stays queued.
         */
        val contextRef: WeakReference<Context>
        val masterStoreRef: WeakReference<MasterStore>

        private val appSettings: HardwareDetector =
            KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java)

        init {
            this.contextRef = WeakReference<Context>(context)
            this.masterStoreRef = WeakReference<MasterStore>(masterStore)
        }



        override fun run() {
            val context = contextRef.get()
            val masterStore = masterStoreRef.get()

            if (context == null || masterStore == null) {
                return
            }

            val apiClient: FirebaseComms = KoinJavaComponent.get<FirebaseComms>(FirebaseComms::class.java)
            // The whole send runs under the class lock, so setters cannot add to shadowData
            // between sending it and clearing it.
            synchronized(MasterStore::class.java) {
                val airconList = masterStore.shadowData.aircons
                // Entries are copied to a list first; each aircon then goes out as its own
                // setAircon message, wrapped as a one-entry map from key to aircon.
                var entries = ArrayList<Map.Entry<String, Aircon?>>()
                for (entry in airconList.entries) {
                    entry?.let { entries.add(it) }
                }
                for (entry in entries) {
                    val airconKey = entry.key
                    val aircon = entry.value
                    val pretty = LinkedHashMap<String, Aircon>()
                    pretty[airconKey] = aircon!!

                    var msg = masterStore.gson.toJson(pretty)
                    // Empty parts are stripped from the Gson text: in
                    // {"ac1":{"info":{},"zones":{...}}} the "info":{}, part is removed, and a
                    // trailing ,"zones":{} is dropped too, so only the sections holding queued
                    // fields are sent.
                    if (msg.contains(",\"zones\":{}")) {
                        msg = msg.replace(",\"zones\":{}", "")
                    }
                    if (msg.contains("\"info\":{},")) {
                        msg = msg.replace("\"info\":{},", "")
                    }

                    // Each outgoing message is passed as a json= parameter string.
                    val jsonMsg = "json=$msg"
                    Timber.d("DBG Sending setAircon,$jsonMsg")

                    AppUtils.sendJsonMessage(context, "setAircon", jsonMsg)
                    // With the AA service found, each message is also logged to the cloud, with
                    // the message name prefixed.
                    if (appSettings.isAaServiceFound) {
                        apiClient.sendLogEntry("setAircon$msg", "T")
                    }
                }
                masterStore.shadowData.aircons.clear()
                // Queued snapshots follow, one setAirconSnapShot message each, built with
                // generateJSONStringWithExclusion.
                var snapshots = masterStore.shadowData.snapshots.values.filterNotNull()
                for(snapshot in snapshots){
                    val msg = snapshot.generateJSONStringWithExclusion()
                    val jsonMsg = "json=$msg"
                    Timber.d("DBG DB Sending " + "setAirconSnapShot")
                    AppUtils.sendJsonMessage(context, "setAirconSnapShot", jsonMsg)
                    if (appSettings.isAaServiceFound) {
                        apiClient.sendLogEntry("setAirconSnapShot$msg", "T")
                    }
                }
                masterStore.shadowData.snapshots.clear()

                // Sanitising runs only without the AA service; allTspErrorCodes is dropped in
                // either case before the text is built.
                if (!appSettings.isAaServiceFound) {
                    masterStore.shadowData.system.sanitiseData()
                }
                masterStore.shadowData.system.allTspErrorCodes = null
                val msg = masterStore.shadowData.system.generateJSONString()
                // A message of two characters or fewer, such as an empty JSON object, is not sent;
                // the system delta is cleared either way.
                if (msg.length > 2) {
                    val jsonMsg = "json=$msg"
                    Timber.d("DBG Sending setMySystem,$jsonMsg")
                    AppUtils.sendJsonMessage(context, "setMySystem", jsonMsg)
                    if (appSettings.isAaServiceFound) {
                        apiClient.sendLogEntry("setMySystem$msg", "T")
                    }
                }
                masterStore.shadowData.system.clear()
            }
        }
    }

    /**
     * Only masterData changes and the views are refreshed; nothing is queued, so this method does
     * not send the name out.
     */
    fun setSystemName(name: String?) {
        synchronized(MasterStore::class.java) {
            masterData.system.name = name
        }
        refresh()
    }

    /**
     * Like setSystemName, these PIN and phone setters change masterData and refresh the views
     * without queueing anything.
     */
    fun setMyPlacePin(myplaceLogoPIN : String?, myplaceDealerPhoneNumber : String?){
        masterData.system.myPlaceLogoPIN = myplaceLogoPIN
        masterData.system.myPlaceDealerPhoneNumber = myplaceDealerPhoneNumber
        refresh()
    }

    val aaServiceRev: String?
        get() {
            return masterData.system.aaServiceRev
        }

    fun setLogoPin(logoPIN : String?, dealerPhoneNumber : String?){
        masterData.system.logoPIN = logoPIN
        masterData.system.dealerPhoneNumber = dealerPhoneNumber
        refresh()
    }

    fun setMyLightsPin(logoPIN : String?, dealerPhoneNumber : String?){
        masterData.system.myLightsLogoPIN = logoPIN
        masterData.system.myLightsDealerPhoneNumber = dealerPhoneNumber
        refresh()
    }

    /**
     * Parses a JSON document and routes it. The system part is always stored for the path; the
     * full document is then applied, cached or dropped, depending on skipUpdate, the connection
     * state and the path.
     */
    fun loadFromJson(
        context: Context,
        json: String?,
        path: String?,
        skipUpdate: Boolean,
        suppressCloud: Boolean
    ) {
        val newMasterData: MasterData?
        try {
            // Malformed JSON is logged, and the call ends with nothing stored.
            newMasterData= gson.fromJson(json, MasterData::class.java)
        } catch (e: JsonSyntaxException) {
            AppUtils.logException(e)
            return
        }
        // A null parse result ends the call without storing anything.
        if (newMasterData == null) return
        val currentlyProcessingJson =
            JsonMessageHandler.getInstance(context).busy.get()

        // While the message handler is busy, the document is marked needsUpdate, and its deviceIds
        // alone are sent back out as a setMySystem request with sanitising off.
        if (currentlyProcessingJson) {
            newMasterData.system.needsUpdate = true
            if ( newMasterData.system.deviceIds != null) {
                val rebroadCastSystem = SystemData()
                rebroadCastSystem.deviceIds =
                    ArrayList(newMasterData.system.deviceIds!!)
                val rebroadcast = "json=" + rebroadCastSystem.generateJSONString()
                val intent = Intent("com.renrilin.advantage.sendJsonMessageRequest")
                intent.putExtra(
                    "messageRequest",
                    "setMySystem"
                )
                intent.putExtra("messageParams", rebroadcast)
                intent.putExtra("doSanitising", false)

                val broadcaster: LocalBroadcaster =
                    KoinJavaComponent.get<LocalBroadcaster>(LocalBroadcaster::class.java)
                broadcaster.broadcastIntent(intent)

            }
        }

        val storedSystems = StoredSystems.getInstance(context)
        storedSystems.storeDataSystem(context, path, newMasterData.system)
        if (!skipUpdate) {
            // In STATE_NONE and STATE_PENDING the document is not applied; every other state
            // allows it.
            if (updateState.get() != STATE_PENDING && updateState.get() != STATE_NONE) {
                // A document with a path is applied only when the path matches ipAddress; one with
                // an empty or null path is applied whatever its source.
                if (!path.isNullOrEmpty()) {
                    // only accept data from the system we are connected to
                    if (storeInstance!!.ipAddress != null && path == storeInstance!!.ipAddress) {
                        updateMasterData(context, newMasterData, suppressCloud)
                    }
                } else {
                    updateMasterData(context, newMasterData, suppressCloud)
                }
            } else if(!ActivityMain.runningFlag.get()
                || appSettings.isAaServiceFound) {
                // Not yet connected: the document is cached by path when the main activity is not
                // running or the AA service is found; otherwise it is dropped.
                KoinJavaComponent.get<DataCache>(DataCache::class.java)
                    .update(context, newMasterData, path)
            }
        }


        // Runs whether or not the document was applied, so it republishes the garage controllers
        // held in masterData, which may still be the earlier ones.
        dataMyGarageControllersSubject.onNext( masterData.myGarageRFControllers )

        // Without the AA service, the system listener receives masterData.copy() after every
        // parse, whether or not the document was applied.
        if (!appSettings.isAaServiceFound) {
            val systemListener: SystemListener = KoinJavaComponent.get<SystemListener>(SystemListener::class.java)
            systemListener.onMasterDataUpdate(masterData.copy())
        }
    }

    fun getAircon(airconKey: String?): Aircon? {
        synchronized(MasterStore::class.java) {
            // A NullPointerException from the lookup becomes null, so callers only need to check
            // the result.
            return try {
                masterData.aircons[airconKey]
            } catch (e: NullPointerException) {
                null
            }
        }
    }

    /**
     * Keys are read as numbered from ac1: index 0 reads ac1 and index 1 reads ac2; an index equal
     * to or past the aircon count returns null.
     */
    fun getAirconByIndex(index: Int): Aircon?{
        synchronized(MasterStore::class.java) {
            if(masterData.aircons.size<=index) return null
            val key = "ac" + (index+1)
            return masterData.aircons[key]
        }
    }

    /**
     * Linear search over the aircons; null entries are skipped, and the first uid match in map
     * order wins.
     */
    fun getAirconKeyByUid(uid:String):String?{
        synchronized(MasterStore::class.java) {
            for(entry in masterData.aircons.entries){
                val key = entry.key
                val aircon  = entry.value
                aircon?.let {
                    if (aircon.info.uid!=null
                        && aircon.info.uid==uid) {
                        return key
                    }
                }
            }
            return null
        }
    }

    val sysType: String?
        get() = masterData.system.sysType

    /** The names other callers use for the data, the stores, the type and the current aircon. */
    val master: MasterData
        get() = masterData

    val d: MasterData
        get() = masterData

    val dataStore: DataStore
        get() = stores

    /** True once data has been applied (see masterDataUpdated). */
    val dataChanged: Boolean
        get() = masterDataUpdated

    @get:JvmName("systemTypeValue")
    val systemType: String?
        get() = sysType

    /**
     * Function form of systemType; the property getter is renamed to systemTypeValue so both can
     * exist on the JVM, and currentAircon is renamed in the same way.
     */
    fun getSystemType(): String? = sysType

    @get:JvmName("currentAirconValue")
    val currentAircon: Aircon?
        get() = currentAirconOrNull

    fun getCurrentAircon(): Aircon? = currentAirconOrNull

    /** The key of the aircon whose uid is the system's mid (the master aircon). */
    fun getAirconUidForMid(mid: String): String? = getAirconKeyByUid(mid)

    /** MasterStore.instance() reads as the instance itself. */
    operator fun invoke(): MasterStore = this

    /** The number of Google Home / Alexa accounts paired, as the cloud reports it. */
    @JvmField
    val noOfPairedAccounts = AtomicLong(0)

    /** Data from the cloud copy of the system, applied like data from the system itself. */
    fun applyRemoteData(context: Context, remoteData: MasterData?, suppressCloud: Boolean) {
        // Goes through the same merge as local data; without the AA service, the system listener
        // then gets masterData.copy(), as it does from loadFromJson.
        updateMasterData(context, remoteData, suppressCloud)
        if (!KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isAaServiceFound) {
            KoinJavaComponent.get<SystemListener>(SystemListener::class.java).onMasterDataUpdate(masterData.copy())
        }
    }

    /** The setters under the names part of the callers use. */
    fun setAirconMode(airconKey: String?, airconMode: AirconMode) = setMode(airconKey, airconMode)

    fun setFanMode(airconKey: String?, fanSpeed: FanSpeed?) = setFan(airconKey, fanSpeed)

    fun setCountDownTimers(airconKey: String?, countDownToOn: Int?, countDownToOff: Int?) =
        setCountDown(airconKey, countDownToOn, countDownToOff)

    fun setTargetTemperature(airconKey: String?, setTemp: Int) = setSetTemp(airconKey, setTemp)

    fun setZoneTargetTemperature(zoneNumber: Int, setTemp: Float?) = setZoneSetTemp(zoneNumber, setTemp)

    fun setAirconEnabled(airconKey: String?, state: Boolean) = setAirconState(airconKey, state)

    fun setZoneMotion(zoneNumber: Int, motionConfig: Int) = setZoneMotionConfig(zoneNumber, motionConfig)

    /**
     * airconKey is ignored; only the system name is set.
     */
    fun setSystemName(airconKey: String?, name: String?) = setSystemName(name)

    /** Sends the system (group) name as setMySystem after the delay. */
    fun sendGroupName(name: String?) {
        // Queues a system delta holding only the name, so just that field is merged into the
        // pending setMySystem message.
        updateSystem(SystemData().also { it.name = name })
    }

    /** Redraws the aircon views from the current data. */
    fun refreshAirconData(airconKey: String?) {
        // airconKey is not used; the refresh covers all views.
        refresh()
    }

    val tspModel: String?
        get() = masterData.system.tspModel

    /**
     * Edits only the displayed aircon found by uid; nothing is queued for sending.
     */
    fun setFreshAirStatusByUid(uid:String?, freshAirStatus : Aircon.FreshAirStatus?){
        val aircon = masterData.getAirconByUid(uid)
        aircon!!.info.freshAirStatus = freshAirStatus
    }

    /**
     * Schedules sending of the local changes and holds back incoming updates meanwhile
     */
    private fun scheduleUpdate() {
        // Without a running ActivityMain, nothing is posted, and the queued deltas stay in
        // shadowData until a later call schedules a send.
        val activityMain = ActivityMain.instance
        if (activityMain != null) {
            // Each local change restarts both timers: with changes at 0 s and 0.5 s, the send runs
            // at 1.5 s and incoming updates are held until 12.5 s.
            if(scheduledUpdate!=null){
                activityMain.handler.removeCallbacks(scheduledUpdate!!)
            }
            scheduledUpdate = SendingJsonRunnable(activityMain,this)
            activityMain.handler.postDelayed(scheduledUpdate!!, UPDATE_DELAY_MS)
            Timber.d("DBG update masterstore scheduling runnable delay")
            if(scheduledGuiUpdate!=null){ // if gui timer is still running remove it
                activityMain.handler.removeCallbacks(scheduledGuiUpdate!!)
            }
            // Set before the GUI runnable is posted, so incoming documents are held from this
            // moment on.
            delayUpdatePending.set(true)
            scheduledGuiUpdate = DelayedGuiUpdateRunnable(activityMain)
            activityMain.handler.postDelayed(scheduledGuiUpdate!!, GUI_UPDATE_DELAY_MS)
        }
    }

    /**
     * Merges the system delta under the class lock and then schedules a send, so every field
     * queued before the timer fires goes out in one setMySystem message.
     */
    private fun updateSystem(newValues: SystemData) {
        synchronized(MasterStore::class.java) {
            shadowData.system.update(newValues)
            scheduleUpdate()
        }
    }

    /**
     * The stored entry is a new SnapshotData built from the caller's fields, so masterData does
     * not hold the caller's object itself.
     */
    private fun addSnapshot(newValues: SnapshotData,idx:Int){
        Timber.d("DBG DB Adding new snapshot ${newValues.snapshotId}")
        val copy = SnapshotData(
            newValues.name, newValues.enabled, newValues.snapshotId, newValues.activeDays,
            newValues.startTime, newValues.stopTime, newValues.runNow, newValues.summary)
        val insertedIdx: Int
        // The list insert, the sort and the map insert happen together under the lock; the
        // listener is called after the lock is released, with the index read inside it.
        synchronized(MasterStore::class.java){
            snapshotIds.add(idx,newValues.snapshotId!!)
            Collections.sort(snapshotIds, SnapshotIdComparator())
            masterData.snapshots.put(newValues.snapshotId!!,copy)
            insertedIdx = snapshotIds.indexOf(newValues.snapshotId)
        }
        // Same reporting rule as in updateMasterData: one insert below the limit, otherwise a
        // change for each row from the new index to the end.
        if(snapshotListener!=null){
            if(snapshotIds.size<SnapshotData.MAX_NO_SNAPSHOTS) {
                snapshotListener!!.onSnapshotInserted(
                    newValues.snapshotId!!,
                    insertedIdx,
                    1
                )
            }else{
                val listEnd = snapshotIds.size
                for(i in insertedIdx until listEnd){
                    snapshotListener!!.onSnapshotChanged(newValues.snapshotId!!,i)
                }
            }
        }
    }

    /**
     * A new, edited or deleted (delete = true) plan is queued in the shadow map, merged into an
     * entry already queued, and sent as setAirconSnapShot after the delay.
     */
    private fun updateSnapshot(newValues: SnapshotData) {
        synchronized(MasterStore::class.java) {
            // A snapshot without an id is not queued.
            val snapshotId = newValues.snapshotId ?: return
            val existing = shadowData.snapshots[snapshotId]
            // The queue entry is a separate SnapshotData, so a second edit before the send merges
            // into it instead of replacing it.
            if (existing == null)
                shadowData.snapshots[snapshotId] = SnapshotData().also { it.update(newValues, null) }
            else
                existing.update(newValues, null)
            scheduleUpdate()
        }
    }

    /**
     * Remove a snapshot from the list
     * @param snapshotId indexed snapshot Id
     * @param removeFromMaster true to also remove it from the master data
     */
    fun deleteSnapshot(snapshotId: String?, removeFromMaster: Boolean){
        synchronized(MasterStore::class.java) {
            Timber.d("DBG DB Deleting snapshot $snapshotId")
            // The index is read before removal, so the listener gets the row the id occupied; with
            // removeFromMaster false, only the list entry is removed.
            val idx = snapshotIds.indexOf(snapshotId)
            if(removeFromMaster)
                masterData.snapshots.remove(snapshotId)
            snapshotIds.remove(snapshotId)
            if(snapshotListener!=null){
                // Rows below MAX_NO_SNAPSHOTS are reported removed; rows at or past it are
                // reported changed.
                if(idx<SnapshotData.MAX_NO_SNAPSHOTS) {
                    snapshotListener!!.onSnapshotRemoved(snapshotId!!, idx, 1)
                }else{
                    snapshotListener!!.onSnapshotChanged(snapshotId!!, idx)
                }
            }
        }
    }

    /**
     * Merges a delta into the outgoing queue for airconKey. The first delta for a key is stored as
     * given, while later ones are merged field by field and zone by zone; a send is then
     * scheduled.
     */
    private fun updateAircon(airconKey: String, newValues: Aircon) {
        synchronized(MasterStore::class.java) {
            val aircon = shadowData.aircons[airconKey]
            if (aircon != null) {
                // The delta gets a placeholder uid for the merge, and the queued entry's uid is
                // cleared right after, so queued aircons carry no uid.
                newValues.info.uid = "dummy"
                aircon.info.update(newValues.info, null)
                aircon.info.uid = null
                if(newValues.zones!=null) {
                    var values: MutableList<Zone>? = null
                    newValues.zones?.let {
                        values = it.values.filterNotNull().toMutableList()
                    }
                    values?.let {
                        var zones = aircon.zones
                        if (zones == null)
                            zones = TreeMap()

                        for (newZone in values!!) {
                            // Zones are matched by the key derived from their number; a zone not
                            // yet queued is stored as given, and a queued one is merged and kept.
                            val zoneKey = Zone.getZoneKey(newZone.number)
                            val existing = zones[zoneKey]

                            if (existing == null) {
                                zones[zoneKey] = newZone
                            } else
                                if(existing.update(newZone,null))// only update if changes
                                    zones[zoneKey] = existing
                        }
                        // An empty zone map is not attached, so the queued aircon keeps whatever
                        // zones it had.
                        if (zones.isNotEmpty())
                            aircon.zones = zones
                    }
                }


                shadowData.aircons[airconKey] = aircon
            }else{
                // The caller's Aircon itself becomes the queue entry, so later merges change that
                // object.
                shadowData.aircons[airconKey] = newValues
            }
            scheduleUpdate()
        }
    }



    private fun updateZone(airconKey: String, newValues: Zone) {
        val aircon = Aircon()
        // Wraps a single zone delta in an otherwise empty Aircon, relying on Aircon() having a
        // zone map, and queues it like any aircon change.
        aircon.zones!![newValues.getZoneKey()] = newValues
        updateAircon(airconKey, aircon)
    }

    /**
     * Clears the data and the light click counter and returns the state to STATE_NONE.
     * delayUpdatePending is cleared, so the next updateMasterData is not held back, and the view
     * subjects receive empty default models.
     */
    fun reset() {
        with(storeInstance!!) {
            masterData.clear()
            lastLightClicks.set(0)
            reloadPending.set(false)
            delayUpdatePending.set(false)
            updateState.set(STATE_NONE)
        }
        dataMyViewBehaviorSubject.onNext( MyViewData() ) //default model
        dataMyGarageControllersSubject.onNext( MyGarageRFControllers() ) //default model

        refresh()
    }

    // Applies a held back master data update once the local changes have been sent
    private class DelayedGuiUpdateRunnable(context: Context) :
        Runnable {
        val contextRef: WeakReference<Context>

        init {
            this.contextRef =
                WeakReference<Context>(context)

        }

        /**
         * Runs GUI_UPDATE_DELAY_MS after the last local change; the hold is lifted in both
         * branches, so a lost context does not leave incoming documents held.
         */
        override fun run() {
            val context = contextRef.get()
            synchronized(MasterStore::class.java) {
                // instance is read inside the class lock, which its getter requires.
                val masterStore = instance
                if (context == null || masterStore == null) {
                    Timber.d("DBG RunnableUpdateGUI weak ref null abandoning...")
                    delayUpdatePending.set(false)
                } else {
                    Timber.d("DBG RunnableUpdateGUI delayUpdate disabled")
                    delayUpdatePending.set(false)
                    val updateMasterData = masterStore.pendingMasterData
                    val isDemoAircon = KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isAaServiceFound
                    // The parked document is replayed only with the AA service or in STATE_READY;
                    // otherwise it stays in pendingMasterData. It is replayed with suppressCloud
                    // false, so it is not sent to the cloud again and the backup step can run.
                    if (isDemoAircon || updateState.get()==STATE_READY) {
                        if (null != updateMasterData) {
                            masterStore.updateMasterData(
                                context,
                                updateMasterData,
                                false
                            )
                            masterStore.pendingMasterData = null
                        }
                    }
                }
            }
        }
    }

    enum class DetectedSystemType {
        NOT_DETECTED,
        SINGLE_MYAIR,

        MYAIR_PLUS
    }

    /**
     * The aircon for the current key, or null when no key is set or the aircon has gone from
     * masterData.
     */
    val selectedAircon: Aircon?
        get() = getAircon(currentAirconKeyOrNull)


    /**
     * Returns lastAirconKey only while that aircon still exists.
     */
    val lastAirconKeyOrNull: String?
        get() = if (getAircon(lastAirconKey) != null) lastAirconKey else null

    val currentAirconOrNull: Aircon?
        get() {
            synchronized(MasterStore::class.java) {
                val airconKey: String? = currentAirconKeyOrNull
                if(airconKey==null) return null
                if(!masterData.aircons.containsKey(airconKey)) return null
                return masterData.aircons[airconKey]
            }
        }




    /**
     * Re-checks the key on every read; e.g. after a drop from two aircons to one, a removed key
     * reads as null even though currentAirconKey still holds it.
     */
    val currentAirconKeyOrNull : String?
        get() {
            return if (getAircon(currentAirconKey) != null) currentAirconKey else null
        }

    /**
     * An unknown key clears the current selection but leaves lastAirconKey pointing at the
     * previous one.
     */
    fun setCurrentAircon(airconKey: String?){
        synchronized(MasterStore::class.java) {
            val curAircon = getAircon(airconKey)
            if (curAircon != null) {
                currentAirconKey = airconKey
                lastAirconKey = airconKey
            } else {
                currentAirconKey = null
            }
        }
    }

    /**
     * Zone setters act on the current aircon, and a missing aircon or zone drops the call; here
     * only motionConfig is queued.
     */
    fun setZoneMotionConfig(zoneNumber: Int, motionConfig: Int) {
        val airconKey = currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(airconKey)
            val zone = getZone(zoneNumber)
            if (zone != null && aircon != null) {
                val newValues = Zone(zoneNumber)
                newValues.motionConfig = motionConfig
                zone.motionConfig = motionConfig
                // The displayed motion value becomes 20 when motionConfig is 2 and otherwise
                // copies motionConfig; this motion value is not queued.
                if (motionConfig == 2) {
                    zone.motion = 20
                } else {
                    zone.motion = motionConfig
                }
                updateZone(airconKey, newValues)
            }
        }
    }

    fun setZoneName(zoneNumber: Int, name: String?) {
        val airconKey = currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(airconKey)
            val zone = getZone(zoneNumber)
            if (zone != null && aircon != null) {
                val newValues = Zone(zoneNumber)
                newValues.name = name
                zone.name = name
                updateZone(airconKey, newValues)
            }
        }
    }

    fun setZoneState(zoneNumber: Int, state: ZoneState?) {
        val airconKey = currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(airconKey)
            val zone = getZone(zoneNumber)
            if (zone != null && aircon != null) {
                val newValues = Zone(zoneNumber)
                newValues.state = state
                zone.state = state
                updateZone(airconKey, newValues)
            }
        }
    }

    fun setZoneSetTemp(zoneNumber: Int, setTemp: Float?) {
        val airconKey = currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(airconKey)
            val zone = getZone(zoneNumber)
            if (zone != null && aircon != null) {
                val newValues = Zone(zoneNumber)
                newValues.setTemp = setTemp
                zone.setTemp = setTemp
                updateZone(airconKey, newValues)
            }
        }
    }

    /**
     * Unlike the other zone setters, it accepts an explicit aircon key for the delta.
     */
    fun setZoneValue(airconKey: String?, zoneNumber: Int, value: Int?) {
        val resolvedKey = airconKey ?: currentAirconKeyOrNull ?: return

        synchronized(MasterStore::class.java) {
            val aircon = getAircon(resolvedKey)
            val zone = getZone(zoneNumber)
            if (zone != null && aircon != null) {
                val newValues = Zone(zoneNumber)
                newValues.value = value
                zone.value = value
                updateZone(resolvedKey, newValues)
            }
        }
    }

    /**
     * Returns the zone with the given number in the selected aircon.
     */
    fun getZone(zone:Int):Zone?{
        // Looks only in the selected aircon; no selected aircon, or a zone number it does not
        // hold, gives null.
        val aircon = storeInstance!!.selectedAircon
        if( aircon!=null){
            val zoneObject = aircon.zones!![Zone.getZoneKey(zone)]
            if (zoneObject != null) {
                return zoneObject
            }
        }
        return null
    }

    /**
     * Get the Snapshot by the position in the local ordered list of UIDs
     * @param position position in the local list
     */
    fun getSnapshotAt(position:Int):SnapshotData?{
        // A position outside snapshotIds gives null instead of an exception, and so does an id
        // without a masterData entry.
        synchronized(MasterStore::class.java) {
            try {
                val uid  = snapshotIds[position]
                return masterData.snapshots[uid]
            }catch (e:IndexOutOfBoundsException){
                return null
            }
        }
    }

    /**
     * True only when cbType is set and equals 4; no selected aircon or no cbType gives false, and
     * isCbTypeFour applies the same test to a given key.
     */
    fun isSelectedAirconCbTypeFour(): Boolean {
        synchronized(MasterStore::class.java){
            val aircon = selectedAircon
            aircon?.info?.let { info ->
                return info.cbType!=null && info.cbType!! == 4
            }
            return false
        }
    }

    fun isCbTypeFour(airconKey: String?): Boolean {
        synchronized(MasterStore::class.java){
            val aircon = getAircon(airconKey)
            aircon?.info?.let { info ->
                return info.cbType!=null && info.cbType!! == 4
            }
            return false
        }
    }



    /**
     * Shared state and constants live here, so the runnables and other classes can reach them
     * without an instance.
     */
    companion object {
        private val TAG = MasterStore::class.java.simpleName

        /**
         * Last numberClicks seen from the lights system; reset() sets it back to 0.
         */
        private val lastLightClicks = AtomicLong(0)
        /**
         * States run from 0 to 5. loadFromJson applies documents in every state except STATE_NONE
         * and STATE_PENDING, and DelayedGuiUpdateRunnable needs STATE_READY, unless the AA service
         * is found, to replay.
         */
        const val STATE_NONE: Int = 0
        const val STATE_IDLE: Int = 1
        const val STATE_PENDING: Int = 2
        const val STATE_SETTLING: Int = 3
        const val STATE_SYNCING: Int = 4
        const val STATE_READY: Int = 5
        /**
         * Volatile so that the unlocked first null check in instance sees a fully published store.
         */
        @Volatile
        private var storeInstance: MasterStore? = null

        // UPDATE_DELAY_MS = How long we wait after a local change before sending it out
        // GUI_UPDATE_DELAY_MS = How long incoming updates are held back after a local change

        private const val UPDATE_DELAY_MS = 1000L
        /**
         * Each local change sends after 1 s and holds incoming documents for 12 s.
         */
        private const val GUI_UPDATE_DELAY_MS: Long = 12000
        /**
         * Set by scheduleUpdate and cleared by DelayedGuiUpdateRunnable and reset;
         * updateMasterData parks incoming documents while it is true.
         */
        @JvmField
        val delayUpdatePending: AtomicBoolean = AtomicBoolean(false)
        @JvmField
        val updateState: AtomicInteger = AtomicInteger(STATE_NONE)
        @JvmField
        var reloadPending: AtomicBoolean = AtomicBoolean(false)

        /** The same connection state under the names other callers use (5: through the cloud). */
        @JvmField
        val connected: AtomicInteger = updateState

        /**
         * connected and dataState are the same AtomicInteger object as updateState, so a value set
         * through any of the three names is seen through all of them.
         */
        @JvmField
        val dataState: AtomicInteger = updateState

        @JvmStatic
        @get:JvmName("lockedInstance")
        val instance: MasterStore
        get() {
                // Creates the store on first use, with a second null check inside the lock so that
                // two threads cannot both create it.
                if (storeInstance == null) {
                    synchronized(MasterStore::class.java) {
                        if (storeInstance == null) storeInstance = MasterStore()
                    }
                }
                // Callers must already hold the MasterStore class lock and must not hold the
                // AirconDataHolder class lock; either breach throws NullPointerException with the
                // reason, e.g. calling getInstance() outside synchronized (MasterStore.class)
                // fails even after the store exists.
                if (!Thread.holdsLock(MasterStore::class.java)) {
                    throw NullPointerException("You need to have synchronized (MasterStore.class)")
                } else if (Thread.holdsLock(AirconDataHolder::class.java)) {
                    throw NullPointerException("This thread already synchronized with MyMasterData.class")
                }
                return storeInstance!!
            }

        /** The call forms callers use for the same instance. */
        @JvmStatic
        fun getInstance(): MasterStore = instance

        /**
         * These forms all go through the same getter, so the lock rule applies to each of them.
         */
        @JvmStatic
        fun getMasterStore(): MasterStore = instance

        @JvmStatic
        fun requireInstance(): MasterStore = instance

        @JvmStatic
        fun getStore(): MasterStore = instance

        fun notifyDataChanged() = refresh()

        /**
         * Asks the local broadcaster to send the system data update that redraws the views; the
         * data itself is not touched.
         */
        fun refresh(){
            KoinJavaComponent.get<LocalBroadcaster>(LocalBroadcaster::class.java).sendSystemDataUpdate()
        }
    }
}
