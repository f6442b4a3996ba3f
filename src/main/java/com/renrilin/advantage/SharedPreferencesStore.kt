package com.renrilin.advantage

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import cameras.CamerasManager
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.BackupDataOnPhone
import com.renrilin.advantage.di.DependencyProvider
import com.renrilin.advantage.doorbell.models.BosmaCertificate
import com.renrilin.advantage.doorbell.models.CameraDetail
import com.renrilin.advantage.doorbell.models.CameraDetails
import com.renrilin.advantage.doorbell.models.CameraPhoneStore
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.launcher.tools.LauncherPrefs
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger
import com.renrilin.advantage.locks.LocksManager
import com.renrilin.advantage.locks.model.LockDetail
import com.renrilin.advantage.membership.MembershipRepository
import com.renrilin.advantage.membership.model.MembershipFeatures
import com.renrilin.advantage.membership.model.MembershipStatus
import com.renrilin.advantage.sonos.Sonos
import com.renrilin.advantage.sonos.SonosManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import org.koin.java.KoinJavaComponent
import timber.log.Timber

class SharedPreferencesStore private constructor(private val context: Context) {
    private var scenesPinnedGroups: ArrayList<String>? = null
    private var lightClickCounts: HashMap<String?, Int>? = null
    private var thingClickCounts: HashMap<String?, Int>? = null
    private var thingGroupsPinned: ArrayList<String>? = null
    /**
     * The TypeToken subclasses capture the generic type at runtime, so Gson builds
     * ArrayList<String> and HashMap<String, Int> rather than raw collections.
     */
    private class StringListTypeToken : TypeToken<ArrayList<String>>()

    private class IntMapTypeToken : TypeToken<HashMap<String, Int>>()

    /**
     * This is the ArrayList<String> type used by getStoredStringList.
     */
    private val airconDataType = StringListTypeToken().type
    /**
     * Also used for the thing click counts, which share the same map shape.
     */
    private val lightClickType = IntMapTypeToken().type
    private val gson = Gson()
    /**
     * Each access returns a fresh Editor from the default preferences. Callers must hold one
     * instance for both the put and the apply.
     */
    private val editor: SharedPreferences.Editor
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.edit()
        }

    /**
     * Get state of energy monitoring
     *
     * @return true if energy monitoring is enabled
     */
    fun isEnergyMonitoringEnabled(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ENERGY_MONITORING_ENABLED_KEY, false)
    }

    /**
     * Get the saved remote password for cloud connection
     *
     * @return the remote password saved
     */
    @get:JvmName("remotePasswordValue")
    val remotePassword: String?
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString("remotePassword", null)
        }

    /**
     * Get the saved remote username for cloud connection
     *
     * @return the remote username used
     */
    @get:JvmName("remoteUserNameValue")
    val remoteUserName: String?
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString("remoteUserName", null)
        }

    /**
     * Get state of google home enabled
     *
     * @return true if google home is enabled
     */
    @get:JvmName("googleHomeEnabledValue")
    val isGoogleHomeEnabled: Boolean
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Defaults to enabled when never set.
            return preferences.getBoolean(GOOGLE_HOME_ENABLED_KEY, true)
        }

    /** The function forms callers use for the values above. */
    fun getRemotePassword(): String? = remotePassword

    fun getRemoteUserName(): String? = remoteUserName

    fun isGoogleHomeEnabled(): Boolean = isGoogleHomeEnabled

    fun isRemoteEnabled(): Boolean = isRemoteEnabled

    /** Google Home (or Alexa) is linked while it is enabled. */
    fun isVoiceAssistantLinked(): Boolean = isGoogleHomeEnabled

    @get:JvmName("storedMembershipStatusValue")
    val storedMembershipStatus: MembershipStatus
        get() = getStoredMembershipStatus()

    /** The phone's backups, and their saving, under the names the backup code uses. */
    fun loadBackupData(context: Context?): BackupDataOnPhone = getBackupDataOnPhone(context)

    fun saveBackupList(context: Context?, list: BackupDataOnPhone?) = saveDataOnPhone(context, list)

    /** A string under its key, under the names the loggers' stores use. */
    fun getString(context: Context? = null, key: String?): String? = getStoredJson(context, key)

    fun putString(key: String, value: String?) = saveJson(null, key, value)

    fun readString(key: String): String? = getString(key = key)

    fun writeString(key: String, value: String?) = putString(key, value)

    fun saveData(value: String?, key: String) = putString(key, value)

    /**
     * Is the group pinned to control center
     *
     * @param context with group id in use
     * @param groupId to test
     * @return true if pinned
     */
    fun isGroupPinned(context: Context?, groupId: String): Boolean {
        if (scenesPinnedGroups == null) { // only fetch once per session
            scenesPinnedGroups = getStoredStringList(context, SHD_PREF_GROUPS_PINNED_KEY)
        }
        // getStoredStringList returns null when the key is absent, because Gson gives null for
        // empty input, and when parsing fails. The empty list keeps the !! below and the add and
        // remove in setGroupPinned valid.
        if (scenesPinnedGroups == null) {
            scenesPinnedGroups = ArrayList()
        }
        return scenesPinnedGroups!!.contains(groupId)
    }


    fun getStoredJson(context: Context? = null, key: String?): String? {
        // A null context uses the store's context. A missing key returns "", not null.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context ?: this.context)
        val json = preferences.getString(key, "")
        Timber.i("Got json - $json")
        return json
    }

    /**
     * Get the saved firebase userid
     *
     * @return the userid saved
     */
    fun getLastKnownFirebaseId(): String? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getString("lastKnownFirebaseId", null)
    }


    /**
     * Get how many times a device was clicked on the lights page this session
     *
     * @param context the app context
     * @param entityId the device unique id
     * @return number of times device has been clicked
     */
    fun getLightClickCount(context: Context?, entityId: String?): Int {
        // The map is read from preferences only once per instance. A missing or empty value gives
        // an empty map. A parse failure is logged and also gives an empty map, and the next
        // increment overwrites the bad value.
        if (lightClickCounts == null) {
            val json = getStoredJson(context, SHD_PREF_LIGHTS_ACTIVITY_KEY)
            if (json == null || json.isEmpty()) {
                lightClickCounts = HashMap()
            } else {
                try {
                    lightClickCounts = gson.fromJson<HashMap<String?, Int>>(json, lightClickType) as HashMap<String?, Int>?
                } catch (e: JsonSyntaxException) {
                    AppUtils.logExceptionNoCrash(e, "Failed to parse lightClick json from preference")
                    lightClickCounts = HashMap()
                }
            }
        }
        var count = 0
        // An id never clicked returns 0. A null entityId is a valid HashMap key and is counted
        // like any other.
        if (lightClickCounts!!.containsKey(entityId)) {
            count = lightClickCounts!![entityId]!!
        }
        return count
    }

    /**
     * Get thr details of the camera from the phone shared prefs
     *
     * @return Details of the camera
     */
    fun getPhoneStoredCameraDetails(): CameraPhoneStore {
        // Any parse exception is swallowed and an empty CameraPhoneStore is returned, so callers
        // never get null.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val detailsJson = preferences.getString("PhoneStoredCameraDetails", null)

        if (detailsJson != null) {
            try {
                return gson.fromJson(
                    detailsJson,
                    CameraPhoneStore::class.java
                )
            } catch (ex: Exception) {
            }
        }

        return CameraPhoneStore()
    }

    /**
     * Get the saved registration email address from shared prefs
     *
     * @return the registration email saved
     */
    fun getRegistrationEmail(): String? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Returns "" rather than null when never saved.
        return preferences.getString(SHD_PREF_REGISTRATION_EMAIL_KEY, "")
    }

    /**
     * Get the remote enabled flag from shared prefs
     *
     * @return flag for remote enabled
     */
    @get:JvmName("remoteEnabledValue")
    val isRemoteEnabled: Boolean
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Defaults to enabled when never set.
            return preferences.getBoolean("RemoteEnabled", true)
        }

    /**
     * Get the stored camera details
     *
     * @return the camera details
     */
    fun getStoredCameraDetails(): CameraDetails {
        // Unparsable or missing data returns an empty CameraDetails rather than null.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val detailsJson = preferences.getString("StoredCameraDetails", null)

        if (detailsJson != null) {
            try {
                return gson.fromJson(
                    detailsJson,
                    CameraDetails::class.java
                )
            } catch (ex: Exception) {
            }
        }

        return CameraDetails()
    }

    /**
     * Get the stored membership features of the app for the current firebase user
     *
     * @return the membership features of the firebase user
     */
    fun getStoredMembershipFeatures(): MembershipFeatures {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The default empty set keeps the !! valid. The set is copied because the instance
        // returned by getStringSet must not be modified.
        val set = preferences.getStringSet("StoredMembershipFeatures", emptySet())
        val items = ArrayList<String>(set!!)
        return MembershipFeatures(items, KoinJavaComponent.get<DependencyProvider>(DependencyProvider::class.java))
    }

    /**
     * Get the stored membership access of the app for the current firebase user
     *
     * @return the membership status of the firebase user
     */
    fun getStoredMembershipStatus(): MembershipStatus {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The status is stored by enum name, with "NotAMember" as the default name.
        val statusEnumName = preferences.getString("StoredMembershipStatusEnumName", "NotAMember")

        try {
            // valueOf needs the exact constant name written by saveMembershipStatus, so a renamed
            // constant makes stored values read back as NotAMember.
            return MembershipStatus.valueOf(statusEnumName!!)
        } catch (ex: IllegalArgumentException) {
            // string parse failed, default to no membership status
            return MembershipStatus.NotAMember
        }
    }

    /**
     * Get a list of strings from shared prefs. Use this function
     * only when the array within shared prefs is a list of strings.
     *
     * @param context with data
     * @param key identifier for retrieving data from preferences
     * @return the list of strings from shared prefs
     */
    fun getStoredStringList(context: Context?, key: String): ArrayList<String>? {
        // Returns null both for a missing key and for malformed json, so callers must handle null.
        val json = getStoredJson(context, key)
        var list: ArrayList<String>? = null
        try {
            list = gson.fromJson<ArrayList<String>>(json, airconDataType) as ArrayList<String>?
        } catch (e: JsonSyntaxException) {
            AppUtils.logExceptionNoCrash(e, "Failed to parse json string from preference - key: $key")
        }
        return list
    }

    /**
     * Get how many times a device was clicked on the things page this session
     *
     * @param context the app context
     * @param entityId the device unique id
     * @return number of times device has been clicked
     */
    fun getThingClickCount(context: Context?, entityId: String?): Int {
        // Loaded once per instance with the same fallbacks as getLightClickCount, parsed with the
        // same map type.
        if (thingClickCounts == null) {
            val json = getStoredJson(context, SHD_PREF_THINGS_ACTIVITY_KEY)
            if (json == null || json.isEmpty()) {
                thingClickCounts = HashMap()
            } else {
                try {
                    thingClickCounts = gson.fromJson<HashMap<String?, Int>>(json, lightClickType) as HashMap<String?, Int>?
                } catch (e: JsonSyntaxException) {
                    AppUtils.logExceptionNoCrash(e, "Failed to parse thingClick json from preference")
                    thingClickCounts = HashMap()
                }
            }
        }
        var count = 0
        if (thingClickCounts!!.containsKey(entityId)) {
            count = thingClickCounts!![entityId]!!
        }
        return count
    }

    /**
     * Is the thing group pinned to control center
     *
     * @param context with thing group id in use
     * @param thingGroupId to test
     * @return true if pinned
     */
    fun isThingGroupPinned(context: Context?, thingGroupId: String): Boolean {
        if (thingGroupsPinned == null) { // only fetch once per session
            thingGroupsPinned = getStoredStringList(context, SHD_PREF_THING_GROUPS_PINNED_KEY)
        }
        // Same null fallback as isGroupPinned, so setThingGroupPinned can always add to or remove
        // from the list.
        if (thingGroupsPinned == null) {
            thingGroupsPinned = ArrayList()
        }
        return thingGroupsPinned!!.contains(thingGroupId)
    }

    /**
     * Store backup value to shared prefs of a type with key
     *
     * @param context the app context
     * @param key identifier for shared preferences item
     * @param value data to store in shared preferences
     */
    fun saveBackupValue(context: Context, key: String?, value: String?) {
        // Each backup key gets its own preference file, BACKUP_PREFIX plus the key, with the value
        // stored under the key inside it. A null key does nothing.
        if (key != null) {
            val prefs = context.getSharedPreferences(BACKUP_PREFIX + key, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString(key, value)
            editor.apply()
        }
    }

    /**
     * Store entire BackupDataOnPhone object within shared preferences
     *
     * @param context app context for shared preferences
     * @param dataOnPhone backup data
     */
    fun saveDataOnPhone(context: Context?, dataOnPhone: BackupDataOnPhone?) {
        // Gson writes a null object as the text "null". It parses back to null, and
        // getBackupDataOnPhone then substitutes a fresh object.
        val data = gson.toJson(dataOnPhone)
        saveJson(context, BACKUP_DATA_ON_PHONE_LIST_KEY, data)
    }

    /**
     * Save the bosma certificate to the shared prefs
     *
     * @param certificate the bosma certificate details
     */
    fun saveBosmaCertificate(certificate: BosmaCertificate?) {
        // The editor property builds a new Editor on every access, so it is read once into a
        // local. Calling this.editor.putString and then this.editor.apply would apply a second,
        // empty editor and lose the put.
        val editor = this.editor
        editor.putString("BosmaCertificate", gson.toJson(certificate))
        editor.apply()
    }

    /**
     * Get the aircon data backed up before auto mode
     *
     * @param context the app context for shared prefs
     * @param airconUid the aircon id to identify aircon uniquely
     * @return the stored aircon data, or null if it could not be parsed
     */
    fun getAirconData(context: Context?, airconUid: String): Aircon? {
        // The key is the prefix followed by the aircon id. A missing key yields "", which Gson
        // parses to null without throwing.
        val json = getStoredJson(context, DATA_AIRCONS_BACKUP_KEY + airconUid)
        var aircon: Aircon?
        try {
            aircon = gson.fromJson(json, Aircon::class.java)
        } catch (e: JsonSyntaxException) {
            ErrorLogger.reportException(e)
            aircon = null
        }
        return aircon
    }

    /**
     * Save aircon data to shared prefs as a backup before auto mode
     *
     * @param context the app context for shared prefs
     * @param airconUid the aircon id to identify aircon uniquely
     * @param aircon the aircon data data to store
     */
    fun saveAirconData(context: Context?, airconUid: String, aircon: Aircon?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val key = DATA_AIRCONS_BACKUP_KEY + airconUid
        if (aircon == null) { // no data, remove the stored key
            preferences.edit().remove(key).apply()
            Timber.i("Deleted from shared preferences: $key")
        } else {
            val data = gson.toJson(aircon)
            saveJson(context, key, data)
        }
    }

    /**
     * Set the remote password to be used for the cloud connection
     *
     * @param password to use
     */
    fun saveRemotePassword(password: String) {
        val editor = this.editor
        editor.putString("remotePassword", password)
        editor.apply()
    }

    /**
     * Set the remote userName to be used for the cloud connection
     *
     * @param username to use
     */
    fun saveRemoteUserName(username: String) {
        val editor = this.editor
        editor.putString("remoteUserName", username)
        editor.apply()
    }

    /**
     * Store json in preferences. A null value removes the key.
     *
     * @param context the app context for shared prefs
     * @param key for data in preferences
     * @param data the json data to store
     */
    fun saveJson(context: Context? = null, key: String, data: String?) {
        // A null context falls back to the store's own context.
        val appContext = context ?: this.context
        val shdPref = PreferenceManager.getDefaultSharedPreferences(appContext)

        if (data == null) { // data has been deleted, delete from shdprefs
            shdPref.edit().remove(key).apply()
            Timber.i("Deleted json - $key")
        } else {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after sees the new value.
            shdPref.edit().putString(key, data).apply()
            Timber.i("Saved json - $data")
        }
    }

    /**
     * Stores the connected firebase user id into user prefs
     *
     * @param userId to save to preferences
     */
    fun saveLastKnownFirebaseId(userId: String) {
        val editor = this.editor
        editor.putString("lastKnownFirebaseId", userId)
        editor.apply()
    }

    /**
     * Store the details of the camera
     *
     * @param cameraPhoneStore to store
     */
    fun saveCameraPhoneStore(cameraPhoneStore: CameraPhoneStore) {
        val editor = this.editor
        editor.putString("PhoneStoredCameraDetails", gson.toJson(cameraPhoneStore))
        editor.apply()
    }

    /**
     * Save the flag for whether quiet night mode has been cancelled.
     * Use aircon id to separate flags for multiple aircons.
     *
     * @param context the app context for shared prefs
     * @param airconUid of the aircon being used
     * @param cancelled indicating quiet night mode has been cancelled
     */
    fun setLastAirconFlag(context: Context?, airconUid: String, cancelled: Boolean) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The key is the prefix plus the aircon id, and isQuietNightModeCancelled reads the same
        // composed key.
        val key = QUIET_NIGHT_MODE_CANCELLED_KEY + airconUid
        val editor = preferences.edit()
        editor.putBoolean(key, cancelled)
        editor.apply()
    }

    /**
     * Save the registration email address to shared prefs
     *
     * @param email the new email address to save
     */
    fun saveRegistrationEmail(email: String?) {
        val editor = this.editor
        editor.putString(SHD_PREF_REGISTRATION_EMAIL_KEY, email)
        editor.apply()
    }

    /**
     * Set the remote enabled flag to save to prefs.
     *
     * @param enabled flag for remote enabled
     */
    fun setRemoteEnabled(enabled: Boolean) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        editor.putBoolean("RemoteEnabled", enabled)
        editor.apply()
    }

    /**
     * Saves the camera details to prefs
     *
     * @param cameraDetails to save to prefs
     */
    fun saveCameraDetails(cameraDetails: CameraDetails) {
        val editor = this.editor
        editor.putString("StoredCameraDetails", gson.toJson(cameraDetails))
        editor.apply()
    }

    /**
     * Store the users membership features of the app for the current firebase user
     *
     * @param membershipStatus applicable features
     */
    fun saveMembershipFeatures(membershipStatus: MembershipFeatures) {
        val editor = this.editor
        // A string set keeps no order, so features read back by getStoredMembershipFeatures may
        // come in a different order.
        editor.putStringSet("StoredMembershipFeatures", membershipStatus.getFeaturesSet())
        editor.apply()
    }

    /**
     * Store the users membership status of the app for the current firebase user
     *
     * @param membershipStatus the status of membership
     */
    fun saveMembershipStatus(membershipStatus: MembershipStatus) {
        val editor = this.editor
        // The name must stay parseable by MembershipStatus.valueOf in getStoredMembershipStatus.
        editor.putString("StoredMembershipStatusEnumName", membershipStatus.name)
        editor.apply()
    }

    /**
     * Sets and saves the pinned status of a group with flag.
     *
     * @param context with data
     * @param groupId to update to pin status
     * @param pinned yes or no
     */
    private fun setGroupPinned(context: Context?, groupId: String, pinned: Boolean) {
        // isGroupPinned loads the cache before the !!. Adding only when absent keeps the list free
        // of duplicates, and the full list is saved even when nothing changed.
        if (pinned) {
            if (!isGroupPinned(context, groupId)) {
                scenesPinnedGroups!!.add(groupId)
            }
        } else if (isGroupPinned(context, groupId)) {
            scenesPinnedGroups!!.remove(groupId)
        }
        val json = gson.toJson(scenesPinnedGroups)
        saveJson(context, SHD_PREF_GROUPS_PINNED_KEY, json)
    }

    /**
     * Use this function to pin or unpin a group. Once updated in shared preferences
     * make sure to then tell the pinned items view group to check for change
     *
     * @param context with groups
     * @param groupId to update to pin status
     */
    fun toggleGroupPinned(context: Context?, groupId: String) {
        setGroupPinned(context, groupId, !isGroupPinned(context, groupId))
    }

    /**
     * Use this function to pin or unpin a thing group. Once updated in shared preferences
     * make sure to then tell the pinned items view group to check for change
     *
     * @param context with groups
     * @param thingGroupId to update to pin status
     */
    fun toggleThingGroupPinned(context: Context?, thingGroupId: String) {
        setThingGroupPinned(context, thingGroupId, !isThingGroupPinned(context, thingGroupId))
    }

    /**
     * Store how many times a device has been clicked on the lights page
     *
     * @param context to store data to
     * @param entityId of the device clicked
     */
    fun incrementLightClickCount(context: Context?, entityId: String?) {
        // The getter is called first so that lightClickCounts is loaded before the !! below, even
        // on the first click of the session.
        var currentCount = getLightClickCount(context, entityId)
        if (lightClickCounts!!.containsKey(entityId)) {
            currentCount = lightClickCounts!![entityId]!!
        }
        // The prefix increment stores the count plus one, for example 3 becomes 4, and the whole
        // map is rewritten as json on every click.
        lightClickCounts!![entityId] = ++currentCount
        val data = gson.toJson(lightClickCounts)
        saveJson(context, SHD_PREF_LIGHTS_ACTIVITY_KEY, data)
    }

    /**
     * Sets and saves the pinned status of a thing group with flag. Once updated in shared preferences
     * make sure to then tell the pinned items view group to check for change
     *
     * @param context with data
     * @param thingGroupId to update to pin status
     * @param pinned yes or no
     */
    private fun setThingGroupPinned(context: Context?, thingGroupId: String, pinned: Boolean) {
        // isThingGroupPinned loads the cache before the !!. Adding only when absent keeps ids
        // unique, and the list is rewritten every call.
        if (pinned) {
            if (!isThingGroupPinned(context, thingGroupId)) {
                thingGroupsPinned!!.add(thingGroupId)
            }
        } else if (isThingGroupPinned(context, thingGroupId)) {
            thingGroupsPinned!!.remove(thingGroupId)
        }
        val json = gson.toJson(thingGroupsPinned)
        saveJson(context, SHD_PREF_THING_GROUPS_PINNED_KEY, json)
    }

    /**
     * Store how many times a device has been clicked on the things page
     *
     * @param context to store data to
     * @param entityId of the device clicked
     */
    fun incrementThingClickCount(context: Context?, entityId: String?) {
        // Loads thingClickCounts before the !! below, as in incrementLightClickCount.
        var currentCount = getThingClickCount(context, entityId)
        if (thingClickCounts!!.containsKey(entityId)) {
            currentCount = thingClickCounts!![entityId]!!
        }
        // Stores the count plus one and rewrites the whole map on every click.
        thingClickCounts!![entityId] = ++currentCount
        val countsData = gson.toJson(thingClickCounts)
        saveJson(context, SHD_PREF_THINGS_ACTIVITY_KEY, countsData)
    }

    /**
     * Delete backup data from backup shared preference
     *
     * @param context the app context
     * @param backupUid identifier to backup data
     */
    fun deleteBackupData(context: Context?, backupUid: String?) {
        if (backupUid != null) {
            val prefs = context!!.getSharedPreferences(BACKUP_PREFIX + backupUid, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // commit rather than apply writes synchronously, so no background write of this
            // cleared file is still pending when the file is deleted below and cannot recreate it
            // afterwards.
            editor.clear().commit()

            // Need to delete the shared prefs file created by using it
            val fileName = BACKUP_PREFIX + backupUid + ".xml"
            // Preference files live under the app data directory, which is the parent of filesDir,
            // in "shared_prefs", named after the preference name plus ".xml". This path must match
            // the name used in saveBackupValue. A failed delete is logged, not thrown.
            val file = File(context.filesDir.parent + "/shared_prefs/" + fileName)
            try {
                if (!file.delete()) {
                    ErrorLogger.logException(RuntimeException("Failed to delete backup data file in preference, pref name: $fileName"))
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Get stored data from shared prefs
     *
     * @param context the app context
     * @param key identifier for data in shared preferences
     * @return backup data from shared prefs
     */
    fun getBackupValue(context: Context?, key: String?): String? {
        // Reads the per-key file written by saveBackupValue. A null key or missing value gives "".
        if (key != null) {
            val prefs = context!!.getSharedPreferences(BACKUP_PREFIX + key, Context.MODE_PRIVATE)
            return prefs.getString(key, "")
        }
        return ""
    }

    /**
     * Get BackupDataOnPhone object
     *
     * @param context app context for shared preferences
     * @return the backup data
     */
    fun getBackupDataOnPhone(context: Context?): BackupDataOnPhone {
        // A missing key gives "", which Gson parses to null. That, a stored "null" and malformed
        // json all end in a new BackupDataOnPhone.
        val json = getStoredJson(context, BACKUP_DATA_ON_PHONE_LIST_KEY)
        var backupDataOnPhone: BackupDataOnPhone? = null
        try {
            backupDataOnPhone = gson.fromJson(json, BackupDataOnPhone::class.java)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
        if (backupDataOnPhone == null) {
            backupDataOnPhone = BackupDataOnPhone() //we failed to parse it, get a fresh one
        }
        return backupDataOnPhone
    }

    /**
     * Get the bosma certificate details
     *
     * @return the bosma certificate from shared prefs or null is not stored
     */
    fun getBosmaCertificate(): BosmaCertificate? {
        // Returns null both when nothing is stored and when the stored json cannot be parsed.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val bosmaCertificate = preferences.getString("BosmaCertificate", null)

        if (bosmaCertificate != null) {
            try {
                return gson.fromJson(
                    bosmaCertificate,
                    BosmaCertificate::class.java
                )
            } catch (ex: Exception) {
                return null
            }
        }

        return null
    }


    companion object {
        /**
         * These are used as demo mode defaults in getDemoMode.
         */
        val ZERO = 0
        val ONE = 1
        val TWO = 2
        val THREE = 3
        val FOUR = 4
        val FIVE = 5
        val SIX = 6
        val SEVEN = 7
        val EIGHT = 8
        val NINE = 9
        val TEN = 10
        val ELEVEN = 11
        val TWELVE = 12
        val THIRTEEN = 13
        /**
         * These strings are keys in stored preference data. Changing one makes values saved under
         * the old key unreachable.
         */
        val SYSTEM_DATA_KEY = "systemDataKey"
        val SNAPSHOT_DATA_KEY = "snapshotDataKey"
        val AIRCON_IDS_KEY = "AirconIds"
        val STORED_SNAPSHOT_IDS_KEY = "storedSnapshotIds"
        val LIGHT_DATA_KEY = "lightDataKey"
        val AIRCON_DATA_KEY = "airconDataKey"
        val SCENE_DATA_KEY = "sceneDataKey"
        val THING_DATA_KEY = "thingDataKey"
        val MONITOR_DATA_KEY = "monitorDataKey"
        val GARAGE_CONTROLLER_DATA_KEY = "garageControllerDataKey"
        val SENSOR_DATA_KEY = "sensorDataKey"
        val ADD_ON_DATA_KEY = "addOnDataKey"
        val OLD_AA_SERVICE_MESSAGE_KEY = "oldAAServiceMessage"
        val BACKUP_DATA_ON_PHONE_LIST_KEY = "backupDataOnPhoneListKey"
        /**
         * Also forms backup file names. Changing it leaves existing backup files unreadable and
         * undeleted.
         */
        val BACKUP_PREFIX = "com.advantage.air_backup_"
        val FIREBASE_REMOTE_ID_KEY = "firebaseRemoteIdKey"
        val GARAGE_ID_KEY = "garageIdKey"
        val ANALYTICS_DATA_KEY = "analyticsDataKey"
        val EVENT_DATA_KEY = "eventDataKey"
        val TEMP_DATA_KEY = "tempDataKey"
        val ZONE_LOG_DATA_KEY = "zoneLogDataKey"
        val AIRCON_WORK_DATA_KEY = "airconWorkDataKey"
        val ENERGY_MONITORING_ENABLED_KEY = "energyMonitoringEnabledKey"
        val GOOGLE_HOME_ENABLED_KEY = "GoogleHomeEnabledKey"
        private val BACKUP_HAS_RUN_KEY = "backupHasRun"
        private val TAG = SharedPreferencesStore::class.java.simpleName
        private val SHD_PREF_GROUPS_PINNED_KEY = "GroupsPinned"
        private val SHD_PREF_LIGHTS_ACTIVITY_KEY = "LightsActivity"
        private val SHD_PREF_THING_GROUPS_PINNED_KEY = "ThingGroupsPinned"
        private val SHD_PREF_THINGS_ACTIVITY_KEY = "ThingsActivity"
        private val SHD_PREF_LAST_VIEWED_FRAGMENT_KEY = "LastViewedFragment"
        private val SHD_PREF_APP_START_WITH_AIRCON_KEY = "AppStartWithAirconSetting"
        private val SHD_PREF_LAST_AIRCON_KEY = "LastAirconKey"
        private val SHD_PREF_APP_START_WITH_LIGHTS_KEY = "AppStartWithLightsSetting"
        private val SHD_PREF_APP_START_WITH_THINGS_KEY = "AppStartWithThingsSetting"
        private val SHD_PREF_DEMO_MODE_STATE_KEY = "DemoModeState"
        private val SHD_PREF_SCENES_FAV_KEY = "ScenesFav"
        private val SCENES_FAVOURITES_ACTIVITY_KEY = "ScenesFavouritesActivity"
        private val DEVICE_NICKNAME_KEY = "DeviceNicknameKey"
        private val VAMS_SENSOR_ENABLED_KEY = "VamsSensorEnabledKey"
        private val MIRROR_MODE_ENABLED_KEY = "MirrorModeEnabledKey"
        private val NEXT_FILTER_CLEAN_REMINDER_KEY = "NextFilterCleanReminderDateInMillisKey"
        private val DATA_AIRCONS_BACKUP_KEY = "DataAirconsBackupBeforeAutoModeKey"
        private val QUIET_NIGHT_MODE_CANCELLED_KEY = "QuietNightModeHasBeenCancelledKey"
        private val VAMS_OPERATION_MODE_KEY = "VamsOperationModeKey"
        private val SHD_PREF_REGISTRATION_EMAIL_KEY = "RegistrationEmail"
        private val SHD_PREF_HOURS_PASSED_KEY = "HoursPassedKey"
        private val SHD_PREF_WHITE_GLOVE_COUNT_NOTICE_KEY = "WhiteGloveCountNoticeKey"
        private val SHD_PREF_WHITE_GLOVE_NOTICE_FLAG_KEY = "WhiteGloveNoticeFlagKey"
        private val SHD_PREF_WHITE_GLOVE_ACTIVE_FLAG_KEY = "WhiteGloveActiveFlagKey"
        private val SHD_PREF_WHITE_GLOVE_NOTICE_TIME_KEY = "WhiteGloveNoticeTimeKey"
        private val SHD_PREF_SERVICE_SUPPRESSED_KEY = "ServiceSuppressedKey"
        private val SHD_PREF_LOCATION_PERMISSIONS_ASKED_KEY = "LocationPermissionsAskedCountKey"
        private val SHD_PREF_AUDIO_PERMISSIONS_ASKED_KEY = "AudioPermissionsAskedCountKey"
        private val SHD_PREF_STORAGE_PERMISSIONS_ASKED_KEY = "StoragePermissionsAskedCountKey"
        private val SHD_PREF_NOTIFICATIONS_REQUESTED_KEY = "NotificationsRequestedKey"
        @Volatile
        private var instance: SharedPreferencesStore? = null
        private var scenesFavs: String? = null
        /**
         * The last fragment tags live only in memory. An empty or null value makes the getters
         * return their default tag.
         */
        private var thingsFragment: String? = ""
        private var lightsFragment: String? = ""
        private var airconFragment: String? = ""
        private var thingsSetupFragment: String? = ""
        private var setupMemberFragment: String? = ""
        private var currentFragment: String? = null
        private var previousFragmentTag: String? = null

        /**
         * Returns "FragmentThingsSummary" when nothing was saved.
         */
        private fun getStoredFragment(context: Context, key: String): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString(key, "FragmentThingsSummary")
        }

        /**
         * Favourites live in their own preference file, not the default one. The cache is updated
         * alongside so getScenesFavs does not return the old value.
         */
        private fun saveScenesFavs(context: Context, favs: String) {
            val preferences = context.getSharedPreferences(SCENES_FAVOURITES_ACTIVITY_KEY, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putString(SHD_PREF_SCENES_FAV_KEY, favs)
            editor.apply()
            scenesFavs = favs
        }

        /**
         * Passing a null value to putString removes the key.
         */
        private fun saveString(context: Context?, key: String, value: String?) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putString(key, value)
            editor.apply()
        }

        private fun saveSetupFragment(fragment: String?) {
            thingsSetupFragment = fragment
        }

        fun setGoogleHomeEnabled(context: Context?, enabled: Boolean) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putBoolean(GOOGLE_HOME_ENABLED_KEY, enabled)
            editor.apply()
        }

        fun setHoursPassed(context: Context?, value: Int) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            preferences.edit().putInt(SHD_PREF_HOURS_PASSED_KEY, value).apply()
        }

        /**
         * Save the last used aircon, empty values are not stored
         */
        fun saveLastAircon(context: Context?, airconKey: String?) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            // A null or empty key leaves the previously saved aircon in place.
            if (airconKey != null && airconKey.isNotEmpty()) {
                editor.putString(SHD_PREF_LAST_AIRCON_KEY, airconKey)
            }
            editor.apply()
        }

        fun saveThingsSetupFragment() {
            saveSetupFragment("FragmentThingsSetup")
        }

        fun setLocationPermissionsAskedCount(context: Context?, value: Int) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            preferences.edit().putInt(SHD_PREF_LOCATION_PERMISSIONS_ASKED_KEY, value).apply()
        }

        fun setMirrorModeEnabled(context: Context, enabled: Boolean) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putBoolean(MIRROR_MODE_ENABLED_KEY, enabled)
            editor.apply()
            // apply has already updated the in-memory value, so refresh reads the new flag.
            KoinJavaComponent.get<AppsManager>(AppsManager::class.java).refresh(context)
        }

        fun getHoursPassed(context: Context?): Int {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val hoursPassed = preferences.getInt(SHD_PREF_HOURS_PASSED_KEY, 0)
            Timber.d("Hours Passed $hoursPassed")
            return hoursPassed
        }

        fun setNextFilterCleanReminderDate(context: Context?, dateInMillis: Long) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putLong(NEXT_FILTER_CLEAN_REMINDER_KEY, dateInMillis)
            editor.apply()
        }

        /**
         * Returns the singleton shared preferences store object, creating it
         * with the given context if the store has not been initialised
         *
         * @return the singleton shared preferences object
         */
        fun getInstance(context: Context): SharedPreferencesStore? {
            // The outer check skips locking once the store exists, and the inner check stops two
            // threads from both creating it. Only the first caller's context is kept, and later
            // contexts are ignored.
            if (instance == null) {
                synchronized(SharedPreferencesStore::class.java) {
                    if (instance == null) {
                        instance = SharedPreferencesStore(context)
                    }
                }
            }
            return instance
        }

        fun setNotificationsRequested(context: Context?, requested: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(SHD_PREF_NOTIFICATIONS_REQUESTED_KEY, requested).apply()
        }

        fun setOneTimeShowPreLoadingScreen(context: Context?, value: Int) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putInt("OneTimeShowPreLoadingScreenKey", value)
            editor.apply()
        }

        /** The key the signed-in cloud user id is kept under (getLastKnownFirebaseId). */
        fun userIdKey(): String = "lastKnownFirebaseId"

        /** The Google Home switch's flag (isGoogleHomeEnabled), as Advanced setup sets it. */
        fun setRemoteFlag(context: Context?, enabled: Boolean) = setGoogleHomeEnabled(context, enabled)

        fun getStoredDeviceName(context: Context?): String? = getDeviceNickname(context)

        fun setDeviceName(context: Context?, name: String?) = setDeviceNickname(context, name)

        /**
         * The screen Advanced Setup's Back returns to (BaseControlFragment.showStoredMessage): the
         * setup screen it was opened from, which saveLastViewedFragment keeps.
         */
        fun getStoredMessage(): String? = lastSetupFragment

        /** Where Advanced Setup was opened from, handed back to it when returning. */
        fun getActionExtra(): String? = lastSetupFragment

        /** The setup screen Advanced Setup was opened from: the tech setup fragments pick the lights' or MyPlace's PIN by it. */
        @JvmStatic
        fun getAirconFragment(): String? = lastSetupFragment

        /**
         * The screen shown last and the one before it, as saveLastViewedFragment was told; the
         * help pages choose their page by them.
         */
        @JvmStatic
        @JvmOverloads
        fun getCurrentFragment(context: Context? = null): String? = currentFragment

        fun lastViewedFragment(): String? = currentFragment

        @JvmStatic
        val lastFragment: String?
            get() = currentFragment

        @JvmStatic
        @get:JvmName("previousFragmentValue")
        val previousFragment: String?
            get() = previousFragmentTag

        fun getLastAirconFragment(): String? {
            if (airconFragment.isNullOrEmpty()) {
                return "FragmentAircon"
            }
            return airconFragment
        }

        fun setShowTspNeedUpdatePopup(context: Context?, value: Int) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putInt("ShowTspNeedUpdatePopupKey", value)
            editor.apply()
        }

        fun getLastAircon(context: Context?): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString(SHD_PREF_LAST_AIRCON_KEY, "")
        }

        fun setAppStartWithAircon(context: Context?, enabled: Boolean) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putBoolean(SHD_PREF_APP_START_WITH_AIRCON_KEY, enabled)
            editor.apply()
        }

        /**
         * Get the fragment to show on start, based on the last viewed fragment
         * and on what the current system supports
         *
         * @param context the app context
         * @return the fragment tag to show
         */
        fun getLastViewedFragment(context: Context): String? {
            var fragment = getStoredFragment(context, SHD_PREF_LAST_VIEWED_FRAGMENT_KEY)
            if (fragment == "FRAGMENT_TAG_APPS_TAB_PACKAGE") {
                // True only when the membership result equals ActiveMember.
                val isActiveMember = KoinJavaComponent.get<MembershipRepository>(MembershipRepository::class.java)
                    .membershipStatusSubject.firstOrError()
                    .subscribeOn(Schedulers.computation())
                    .timeout(1L, TimeUnit.SECONDS, Single.just(MembershipStatus.NotAMember))
                    .blockingGet() == MembershipStatus.ActiveMember
                val camerasAvailable: Boolean =
                    KoinJavaComponent.get<CamerasManager>(CamerasManager::class.java).camerasAvailable().value!!
                // Cameras need an active membership, and having apps with an active membership
                // also enables this group.
                var showCameras = camerasAvailable && isActiveMember
                if (KoinJavaComponent.get<AppsManager>(AppsManager::class.java).hasApps() && isActiveMember) {
                    showCameras = true
                }
                val locksAvailable: Boolean =
                    KoinJavaComponent.get<LocksManager>(LocksManager::class.java).locksAvailable().value!!
                val showLocks = locksAvailable && isActiveMember
                val sonosDevices: Collection<Sonos>? =
                    KoinJavaComponent.get<SonosManager>(SonosManager::class.java).sonosDevices().value
                val showSonos = !sonosDevices.isNullOrEmpty() && isActiveMember
                val appKey = LauncherPrefs.LAST_APP_INDEX_KEY
                val lastApp = LauncherPrefs.getIntPref(context, appKey)
                // check the last opened app tab can still be shown
                val canShowLastApp = when (lastApp) {
                    // Indexes 0 to 4 need showCameras. Index 2 is rewritten to 0 and the others
                    // are kept. For example, a stored 2 with showCameras saves 0 and returns the
                    // apps tab.
                    0, 1, 2, 3, 4 -> {
                        if (showCameras) {
                            if (lastApp == 2) {
                                LauncherPrefs.setIntPref(context, appKey, 0)
                            } else {
                                LauncherPrefs.setIntPref(context, appKey, lastApp)
                            }
                            true
                        } else {
                            false
                        }
                    }
                    // Index 5 is shown only with showLocks, 6 only with showSonos, and 7 or 8 are
                    // always shown and saved as 7. Any other index is treated as showable without
                    // change.
                    5 -> {
                        if (showLocks) {
                            LauncherPrefs.setIntPref(context, appKey, lastApp)
                            true
                        } else {
                            false
                        }
                    }
                    6 -> {
                        if (showSonos) {
                            LauncherPrefs.setIntPref(context, appKey, lastApp)
                            true
                        } else {
                            false
                        }
                    }
                    7, 8 -> {
                        LauncherPrefs.setIntPref(context, appKey, 7)
                        true
                    }
                    else -> true
                }
                if (canShowLastApp) {
                    return "FRAGMENT_TAG_APPS_TAB_PACKAGE"
                }
                // Fallback order is cameras (0), locks (5), Sonos (6), then apps (7). Only when
                // none apply does the result become the things summary. Otherwise fragment stays
                // the apps tab and goes through the system checks below.
                if (showCameras) {
                    LauncherPrefs.setIntPref(context, appKey, 0)
                } else if (showLocks) {
                    LauncherPrefs.setIntPref(context, appKey, 5)
                } else if (showSonos) {
                    LauncherPrefs.setIntPref(context, appKey, 6)
                } else if (KoinJavaComponent.get<AppsManager>(AppsManager::class.java).hasApps()) {
                    LauncherPrefs.setIntPref(context, appKey, 7)
                } else {
                    fragment = "FragmentThingsSummary"
                }
            }
            // Every read of masterData below happens while holding the MasterStore class lock, and
            // returns inside the block release it.
            return synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                val systemType = masterStore.getSystemType()
                val appType = ActivityMain.getAppType() ?: ""
                // Only explicit false counts here, and null flags skip this branch. With no
                // aircons, lights or things tabs, the result is the apps tab when apps, cameras or
                // locks exist, and FragmentPostLoading otherwise.
                if (masterStore.masterData.system.hasAircons == false
                    && masterStore.masterData.system.drawLightsTab == false
                    && masterStore.masterData.system.drawThingsTab == false
                ) {
                    if (KoinJavaComponent.get<AppsManager>(AppsManager::class.java).hasApps()) {
                        return "FRAGMENT_TAG_APPS_TAB_PACKAGE"
                    }
                    val membershipStatus = masterStore.masterData.system.membershipStatus
                    // Membership is compared as a string against the enum constant's toString.
                    if (membershipStatus != null && membershipStatus == MembershipStatus.ActiveMember.toString()) {
                        val myView = masterStore.masterData.myView
                        if (myView != null && myView.cameras != null) {
                            val cameras: Collection<CameraDetail>? = masterStore.masterData.myView!!.cameras
                            if (!cameras.isNullOrEmpty()) {
                                return "FRAGMENT_TAG_APPS_TAB_PACKAGE"
                            }
                        }
                        // A missing myView, or a missing or empty lock list, leads to
                        // FragmentPostLoading.
                        if (masterStore.masterData.myView == null) {
                            return "FragmentPostLoading"
                        }
                        if (masterStore.masterData.myView!!.locks == null) {
                            return "FragmentPostLoading"
                        }
                        val locks: Collection<LockDetail>? = masterStore.masterData.myView!!.locks
                        if (locks.isNullOrEmpty()) {
                            return "FragmentPostLoading"
                        }
                        return "FRAGMENT_TAG_APPS_TAB_PACKAGE"
                    }
                    return "FragmentPostLoading"
                }
                val system = masterStore.masterData.system
                val drawLightsTab = system.drawLightsTab
                // When both lights and things tabs are drawn, a saved lights summary is shown as
                // the things summary.
                if (drawLightsTab != null && system.drawThingsTab != null) {
                    if (drawLightsTab) {
                        if (masterStore.masterData.system.drawThingsTab!! && fragment == "FragmentLightsSummary") {
                            return "FragmentThingsSummary"
                        }
                    }
                }
                // With the lights tab hidden, any lights fragment is redirected. Tablets skip
                // FragmentMultipleAircon here, but the things branch below does not check for
                // tablets.
                if (masterStore.masterData.system.drawLightsTab == false && fragment!!.contains("FragmentLights")) {
                    if (masterStore.masterData.system.drawThingsTab == true) {
                        return "FragmentThingsSummary"
                    }
                    if (masterStore.masterData.system.hasAircons == true && masterStore.masterData.aircons.size > 1
                        && !AppUtils.isTablet()
                    ) {
                        return "FragmentMultipleAircon"
                    }
                    if (systemType != null && systemType == "zone10e") {
                        return "FragmentZones"
                    }
                    return "FragmentAircon"
                }
                if (masterStore.masterData.system.drawThingsTab == false && fragment!!.contains("FragmentThings")) {
                    if (masterStore.masterData.system.hasAircons == false) {
                        return "FragmentLightsSummary"
                    }
                    if (masterStore.masterData.system.hasAircons == true && masterStore.masterData.aircons.size > 1) {
                        return "FragmentMultipleAircon"
                    }
                    if (systemType != null && systemType == "zone10e") {
                        return "FragmentZones"
                    }
                    return "FragmentAircon"
                }
                // Only for app types containing "myair5". Scene and monitor screens map to their
                // things versions when the things tab is drawn.
                if (masterStore.masterData.system.drawThingsTab == true
                    && (fragment == "FragmentPrograms" || fragment == "FragmentLightsScenes")
                    && appType.contains("myair5")
                ) {
                    return "FragmentThingsScenes"
                }
                if (masterStore.masterData.system.drawThingsTab == true
                    && (fragment == "FragmentAirconMonitors" || fragment == "FragmentLightsMonitors")
                    && appType.contains("myair5")
                ) {
                    return "FragmentThingsMonitors"
                }
                // myThings.things is only dereferenced when hasThings is not false.
                if (masterStore.masterData.system.drawThingsTab == true
                    && (masterStore.masterData.system.hasThings == false || masterStore.masterData.myThings.things!!.size == 0)
                    && (fragment == "FragmentThings" || fragment == "FragmentThingsSetup")
                ) {
                    return "FragmentThingsSummary"
                }
                // With no aircons, anything outside the lights and things screens falls to a
                // summary screen.
                if (masterStore.masterData.system.hasAircons == false) {
                    if (!fragment!!.contains("FragmentLights") && !fragment.contains("FragmentThings")) {
                        if (masterStore.masterData.system.drawThingsTab == true) {
                            return "FragmentThingsSummary"
                        }
                        return "FragmentLightsSummary"
                    }
                }
                if (systemType != null && systemType == "zone10e") {
                    // The match uses contains, so FragmentAirconMonitors and FragmentAirconsSetup
                    // also become FragmentZones.
                    if (fragment!!.contains("FragmentAircon")) {
                        fragment = "FragmentZones"
                    }
                }
                // With no rule matched, the stored tag is returned unchanged.
                fragment
            }
        }

        fun setAppStartWithLights(context: Context?, enabled: Boolean) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putBoolean(SHD_PREF_APP_START_WITH_LIGHTS_KEY, enabled)
            editor.apply()
        }

        fun getLastLightsFragment(): String? {
            if (lightsFragment.isNullOrEmpty()) {
                return "FragmentLights"
            }
            return lightsFragment
        }

        fun setAppStartWithThings(context: Context?, enabled: Boolean) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putBoolean(SHD_PREF_APP_START_WITH_THINGS_KEY, enabled)
            editor.apply()
        }

        @JvmStatic
        val lastSetupFragment: String?
            get() = thingsSetupFragment

        fun setStoragePermissionsAskedCount(context: Context?, value: Int) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            preferences.edit().putInt(SHD_PREF_STORAGE_PERMISSIONS_ASKED_KEY, value).apply()
        }

        fun setDeviceNickname(context: Context?, nickname: String?) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putString(DEVICE_NICKNAME_KEY, nickname)
            editor.apply()
        }

        fun getLastSetupMemberFragment(): String? {
            return setupMemberFragment
        }

        fun setVamsSensorEnabled(context: Context?, enabled: Boolean) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putBoolean(VAMS_SENSOR_ENABLED_KEY, enabled)
            editor.apply()
        }

        fun getLastThingsFragment(): String? {
            if (thingsFragment.isNullOrEmpty()) {
                return "FragmentThingsSummary"
            }
            return thingsFragment
        }

        /**
         * Sets the vams operation mode setting for the app
         *
         * @param context the app context for shared prefs
         * @param value the operation mode value
         */
        @JvmStatic
        fun setVamsOperationMode(context: Context?, value: Int) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putInt(VAMS_OPERATION_MODE_KEY, value)
            editor.apply()
        }

        fun getLocationPermissionsAskedCount(context: Context?): Int {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val count = preferences.getInt(SHD_PREF_LOCATION_PERMISSIONS_ASKED_KEY, 0)
            Timber.d("Location Permissions asked count $count")
            return count
        }

        fun setWhiteGloveActive(context: Context?, active: Boolean) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            preferences.edit().putBoolean(SHD_PREF_WHITE_GLOVE_ACTIVE_FLAG_KEY, active).apply()
        }

        @JvmStatic
        /** When the white-glove notice is next due (0 before its launch date). */
        fun setWhiteGloveNoticeTime(context: Context?, timeInMillis: Long) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            preferences.edit().putLong(SHD_PREF_WHITE_GLOVE_NOTICE_TIME_KEY, timeInMillis).apply()
        }

        /** True when the tablet's AA service is to be ignored, so the app runs as on a phone. */
        fun isServiceSuppressed(context: Context?): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHD_PREF_SERVICE_SUPPRESSED_KEY, false)

        @JvmStatic
        fun setWhiteGloveNoticeCount(context: Context?, value: Int) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            preferences.edit().putInt(SHD_PREF_WHITE_GLOVE_COUNT_NOTICE_KEY, value).apply()
        }

        fun getNextFilterCleanReminderDate(context: Context?): Long {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Returns 0 when no reminder date was saved.
            return preferences.getLong(NEXT_FILTER_CLEAN_REMINDER_KEY, 0L)
        }

        /**
         * Add or remove a scene from the favourites, at most 4 favourites are kept
         *
         * @param context the app context
         * @param sceneId the scene to toggle
         * @return false if the scene could not be added because the favourites are full
         */
        fun toggleSceneFavourite(context: Context, sceneId: String): Boolean {
            val favs = getScenesFavs(context)
            // Kotlin's Regex.split keeps trailing empty strings, so dropLastWhile removes them and
            // the loop below drops any inner empty entries. For example, "s1, s2," gives ["s1",
            // "s2"].
            val favsArray = Regex("\\s*,\\s*").split(favs!!, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            val favList = ArrayList<String>()
            for (fav in favsArray) {
                if (fav.isNotEmpty()) {
                    favList.add(fav)
                }
            }
            // Removing the last favourite saves an empty string. That value is then kept, so the
            // "s1,s2" default in getScenesFavs only applies when the key was never written.
            if (favList.contains(sceneId)) {
                favList.remove(sceneId)
                val builder = StringBuilder()
                var hasItems = false
                for (fav in favList) {
                    builder.append(fav)
                    builder.append(",")
                    hasItems = true
                }
                // drop the trailing comma
                val newFavs = (if (hasItems) StringBuilder(builder.substring(0, builder.length - 1)) else builder)
                    .toString()
                saveScenesFavs(context, newFavs)
            } else {
                // At most 4 favourites are kept. A fifth add returns false and saves nothing.
                if (favList.size >= 4) {
                    return false
                }
                favList.add(sceneId)
                val builder = StringBuilder()
                for (fav in favList) {
                    builder.append(fav)
                    builder.append(",")
                }
                // The list is never empty here because an id was just added, so cutting the last
                // character always removes the trailing comma. For example, ["s1", "s2"] plus "s3"
                // saves "s1,s2,s3".
                val newFavs = StringBuilder(builder.substring(0, builder.length - 1)).toString()
                saveScenesFavs(context, newFavs)
            }
            return true
        }

        fun isNotificationsRequested(context: Context?): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHD_PREF_NOTIFICATIONS_REQUESTED_KEY, false)
        }

        fun getOneTimeShowPreLoadingScreen(context: Context?): Int {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getInt("OneTimeShowPreLoadingScreenKey", 0)
        }

        fun isQuietNightModeCancelled(context: Context?, airconUid: String): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getBoolean(QUIET_NIGHT_MODE_CANCELLED_KEY + airconUid, false)
        }

        /**
         * Drops the singleton and the in-memory fragment and favourite values. The next
         * getInstance reloads pinned groups and click counts from preferences, and stored
         * preferences are untouched.
         */
        fun clearInstance() {
            instance = null
            thingsFragment = ""
            lightsFragment = ""
            airconFragment = ""
            thingsSetupFragment = ""
            setupMemberFragment = ""
            scenesFavs = null
        }

        /**
         * The value is cached in a static after the first read and defaults to "s1,s2" when the
         * key is absent. Only saveScenesFavs updates the cache and only clearInstance resets it,
         * so edits made to the preference file by any other path are not seen.
         */
        fun getScenesFavs(context: Context): String? {
            if (scenesFavs == null) {
                val preferences = context.getSharedPreferences(SCENES_FAVOURITES_ACTIVITY_KEY, Context.MODE_PRIVATE)
                scenesFavs = preferences.getString(SHD_PREF_SCENES_FAV_KEY, "s1,s2")
            }
            Timber.d("scenes favs $scenesFavs")
            return scenesFavs
        }

        fun getShowTspNeedUpdatePopup(context: Context?): Int {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getInt("ShowTspNeedUpdatePopupKey", 0)
        }

        fun isAppStartWithAircon(context: Context?): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getBoolean(SHD_PREF_APP_START_WITH_AIRCON_KEY, false)
        }

        fun getAudioPermissionsAskedCount(context: Context?): Int {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val count = preferences.getInt(SHD_PREF_AUDIO_PERMISSIONS_ASKED_KEY, 0)
            Timber.d("Audio Permissions asked count $count")
            return count
        }

        fun isAppStartWithLights(context: Context?): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getBoolean(SHD_PREF_APP_START_WITH_LIGHTS_KEY, false)
        }

        fun isAppStartWithThings(context: Context?): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getBoolean(SHD_PREF_APP_START_WITH_THINGS_KEY, false)
        }

        fun getStoragePermissionsAskedCount(context: Context?): Int {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val count = preferences.getInt(SHD_PREF_STORAGE_PERMISSIONS_ASKED_KEY, 0)
            Timber.d("Storage Permissions asked count $count")
            return count
        }

        fun hasBackupRun(context: Context?): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getBoolean(BACKUP_HAS_RUN_KEY, false)
        }

        fun getDeviceNickname(context: Context?): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString(DEVICE_NICKNAME_KEY, "")
        }

        fun isVamsSensorEnabled(context: Context?): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Defaults to enabled when never set.
            return preferences.getBoolean(VAMS_SENSOR_ENABLED_KEY, true)
        }

        fun getVamsOperationMode(context: Context?): Int {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Defaults to 1 when never set.
            return preferences.getInt(VAMS_OPERATION_MODE_KEY, 1)
        }

        fun isWhiteGloveActive(context: Context?): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val active = preferences.getBoolean(SHD_PREF_WHITE_GLOVE_ACTIVE_FLAG_KEY, false)
            Timber.d("White glove active flag $active")
            return active
        }

        fun getWhiteGloveNoticeCount(context: Context?): Int {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val count = preferences.getInt(SHD_PREF_WHITE_GLOVE_COUNT_NOTICE_KEY, 0)
            Timber.d("White glove notice count $count")
            return count
        }

        fun isMirrorModeEnabled(context: Context?): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getBoolean(MIRROR_MODE_ENABLED_KEY, false)
        }

        fun isSceneFavourite(context: Context, sceneId: String): Boolean {
            val favs = getScenesFavs(context)
            val favsArray = Regex("\\s*,\\s*").split(favs!!, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            val favList = ArrayList<String>()
            for (fav in favsArray) {
                if (fav.isNotEmpty()) {
                    favList.add(fav)
                }
            }
            return favList.contains(sceneId)
        }

        fun setAudioPermissionsAskedCount(context: Context?, value: Int) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            preferences.edit().putInt(SHD_PREF_AUDIO_PERMISSIONS_ASKED_KEY, value).apply()
        }

        fun setBackupHasRun(context: Context?, hasRun: Boolean) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putBoolean(BACKUP_HAS_RUN_KEY, hasRun)
            editor.apply()
        }

        fun setDemoMode(context: Context?, value: Int) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            preferences.edit().putInt(SHD_PREF_DEMO_MODE_STATE_KEY, value).apply()
        }

        fun getDemoMode(context: Context?): Int {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val appType = ActivityMain.getAppType() ?: ""
            // the default demo mode depends on the app type
            val demoMode = if (appType.contains("myair5")) {
                preferences.getInt(SHD_PREF_DEMO_MODE_STATE_KEY, EIGHT)
            } else if (appType.contains("zone10")) {
                preferences.getInt(SHD_PREF_DEMO_MODE_STATE_KEY, SIX)
            } else {
                preferences.getInt(SHD_PREF_DEMO_MODE_STATE_KEY, FIVE)
            }
            Timber.d("Demo Mode $demoMode")
            return demoMode
        }

        fun setEnergyMonitoringEnabled(context: Context?, enabled: Boolean) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putBoolean(ENERGY_MONITORING_ENABLED_KEY, enabled)
            editor.apply()
        }

        /**
         * Remember the fragment being viewed so the app can return to it.
         * Setup fragments store the matching summary fragment instead.
         *
         * @param context the app context for shared prefs
         * @param fragment tag of the fragment being viewed
         */
        fun saveLastViewedFragment(context: Context?, fragment: String?) {
            if (fragment != currentFragment) {
                previousFragmentTag = currentFragment
                currentFragment = fragment
            }
            // The in-memory fields keep the exact tag. For setup screens, the persisted value is
            // the matching main screen, which getLastViewedFragment reads on the next start.
            when (fragment) {
                "FragmentAirconMonitors", "FragmentMultipleAircon", "FragmentZones", "FragmentProgramSetTime",
                "FragmentAirconsSetup", "FragmentPrograms", "FragmentAircon" -> {
                    Timber.d("Saving aircon fragment $fragment")
                    airconFragment = fragment
                    if (fragment == "FragmentAirconsSetup") {
                        saveString(context, SHD_PREF_LAST_VIEWED_FRAGMENT_KEY, "FragmentAircon")
                        // Setup fragments are in-memory only, and the sub-screen is reset when a
                        // setup screen is entered.
                        saveSetupFragment(fragment)
                        setupMemberFragment = ""
                        return
                    }
                    saveString(context, SHD_PREF_LAST_VIEWED_FRAGMENT_KEY, fragment)
                }
                "FragmentLightsScenes", "FragmentLightsMonitors", "FragmentLightsSummary", "FragmentLights",
                "FragmentLightsSetup" -> {
                    Timber.d("Saving light fragment $fragment")
                    lightsFragment = fragment
                    if (fragment == "FragmentLightsSetup") {
                        // Requires drawThingsTab to be set. The tab that is drawn picks
                        // FragmentLights or the lights summary as the persisted value.
                        synchronized(MasterStore::class.java) {
                            val drawThingsTab = MasterStore.getInstance().masterData.system.drawThingsTab
                            if (drawThingsTab!!) {
                                saveString(context, SHD_PREF_LAST_VIEWED_FRAGMENT_KEY, "FragmentLights")
                            } else {
                                saveString(context, SHD_PREF_LAST_VIEWED_FRAGMENT_KEY, "FragmentLightsSummary")
                            }
                        }
                        saveSetupFragment(fragment)
                        setupMemberFragment = ""
                        return
                    }
                    saveString(context, SHD_PREF_LAST_VIEWED_FRAGMENT_KEY, fragment)
                }
                "FragmentThingsScenes", "FragmentThingsSummary", "FragmentThingsMonitors", "FragmentThingsSetup",
                "FragmentThings" -> {
                    Timber.d("Saving thing fragment $fragment")
                    thingsFragment = fragment
                    if (fragment == "FragmentThingsSetup") {
                        saveString(context, SHD_PREF_LAST_VIEWED_FRAGMENT_KEY, "FragmentThingsSummary")
                        saveSetupFragment(fragment)
                        setupMemberFragment = ""
                        return
                    }
                    saveString(context, SHD_PREF_LAST_VIEWED_FRAGMENT_KEY, fragment)
                }
                "FragmentThingsRename", "FragmentLightsGroupsRename", "FragmentLightsWizard",
                "FragmentThingsGroupsRename", "FragmentAdvancedSetup", "FragmentAdvanced", "FragmentZoneSetup",
                "FragmentRemoteAccess" -> {
                    Timber.d("Saving setup member fragment$fragment")
                    // Setup sub-screens are kept only in memory and never persisted.
                    setupMemberFragment = fragment
                }
                "FragmentDoorbell", "FragmentDoorbellSetup", "FragmentDoorbellList" -> {
                    saveString(context, SHD_PREF_LAST_VIEWED_FRAGMENT_KEY, fragment)
                }
                "FRAGMENT_TAG_APPS_TAB_PACKAGE" -> {
                    saveString(context, SHD_PREF_LAST_VIEWED_FRAGMENT_KEY, "FRAGMENT_TAG_APPS_TAB_PACKAGE")
                }
                else -> Timber.d("Not saving fragment $fragment")
            }
        }
    }
}
