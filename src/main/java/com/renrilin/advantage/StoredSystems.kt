/*
 * Keeps a process-wide map from system id to DeviceRecord, persisted as Gson JSON under
 * "remote_pairs" in the default SharedPreferences. The single instance loads the map when first
 * built, and the mutating methods write the whole map back after a change. storeDataSystem
 * validates incoming SystemData, decides whether its rid is kept, and hands the record to
 * putSystem. putSystem keeps at most one entry per non-empty rid and refuses new ids once more
 * than ten are stored. Map access locks the StoredSystems class object, which nested calls
 * re-enter.
 */
package com.renrilin.advantage

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.renrilin.advantage.data.DeviceRecord
import com.renrilin.advantage.data.SystemData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.JsonSyntaxException
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import java.lang.reflect.Type

class StoredSystems private constructor(context: Context) {


    private var systemsById: HashMap<String?, DeviceRecord?>? =
        HashMap()
    private val prefKey = "remote_pairs"
    private val environment: HardwareDetector = KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java)


    companion object {
        @Volatile
        private var instance: StoredSystems? = null
        private val CLASS_NAME = StoredSystems::class.java.name

        // Double-checked locking over the volatile instance. Only the first call needs a non-null
        // context, and its application context is kept; later calls ignore the argument.
        fun getInstance(context: Context?): StoredSystems = instance ?: synchronized(StoredSystems::class.java) {
            instance ?: StoredSystems(context!!.applicationContext).also {
                instance = it
            }
        }
    }

    /**
     * This runs after the property initializers above, so systemsById and environment are already
     * set. The constructor runs inside getInstance's lock, which loadFromPreferences re-enters.
     */
    init {
        loadFromPreferences(context)
    }

    /**
     * Serializes the whole map each time; apply() updates memory at once and writes to disk in the
     * background.
     */
    private fun saveToPreferences(context: Context) {
        synchronized(StoredSystems::class.java) {
            val sharedPref: SharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPref.edit()
            val gson = Gson()
            val json: String = gson.toJson(systemsById)
            editor.putString(prefKey, json)
            editor.apply()
            Timber.d("saveRemoteSystems - number of systems is ${systemsById!!.size}")
        }
    }

    fun storeDataSystem(context: Context?, ipAddress: String?, dataSystem: SystemData?): Boolean {
        val remoteAAIsRunning =
            environment.isAaServiceFound()
        if (remoteAAIsRunning) {
             return false
        }

        if (dataSystem == null || dataSystem.mid == null ||
            dataSystem.name == null || ipAddress == null || dataSystem.myAppRev == null
        ) {
            Timber.d("Trying to store a corrupt dataSystem.")
            return false
        }
        // Despite its name, minor receives the number before the first dot: "13.2" gives 13 and
        // "2.14" gives 2. No dot, a leading dot or a non-numeric part leaves it at 0.
        var minor = 0
        val majorMinor = dataSystem.myAppRev!!
        val index = majorMinor.indexOf(".", 0, false)
        if (index > 0) {
            val major = majorMinor.substring(0, index)
            try {
                minor = major.toInt()
            } catch (e: NumberFormatException) {
                // Do nothing just use the default value
            }
        }
        // An empty rid is not counted by getRemoteSystemCount, and putSystem matches no other
        // system by it.
        val rid: String? = if (AppUtils.isAnywair()) {
            dataSystem.rid
        } else {
            // On non Anywair apps the rid statement is only added if app version is supporting
            if (minor >= 13) dataSystem.rid else ""
        }
        val remoteSystem = DeviceRecord(
            ipAddress, dataSystem.name, rid, dataSystem.myAppRev
        )
        return putSystem(context, dataSystem.mid, remoteSystem)
    }

    /**
     * Returns true only when the id was new and got stored. A new id first evicts every entry with
     * the same non-empty rid, then is refused if more than ten entries remain; because 10 still
     * passes, the map can reach 11. A known id is merged into its saved record with
     * compareAndUpdate and saved only when that reports a change, but false is returned either
     * way.
     */
    fun putSystem(context: Context?, id: String?, system: DeviceRecord?): Boolean {
        synchronized(StoredSystems::class.java) {
            if (systemsById == null) {
                systemsById = HashMap()
            }
            // Delete all old remote systems with the same rid
            if (!systemsById!!.containsKey(id)) {
                // Iterates over a copy of the keys so that removals inside the loop do not disturb
                // the map's own iteration.
                val removeList = ArrayList<String?>(systemsById!!.keys)
                for (savedId in removeList) {
                    val aSystem: DeviceRecord? = systemsById!!.get(savedId)
                    if (!system!!.rid.isNullOrEmpty() && aSystem!!.rid != null && aSystem.rid!!.equals(
                            system!!.rid
                        )
                    ) {
                        systemsById!!.remove(savedId)
                    }
                }
                if (systemsById!!.size > 10) {
                    return false
                }
                systemsById!![id] = system
                saveToPreferences(context!!)
                return true
            } else {
                val savedSystems = systemsById!!.get(id)
                if (savedSystems!!.compareAndUpdate(
                        system!!
                    )) {
                    saveToPreferences(context!!)
                }
                return false
            }

        }
    }

    fun clearSystems(context: Context?) {
        synchronized(StoredSystems::class.java) {
            systemsById!!.clear()
            saveToPreferences(context!!)
        }
    }

    /**
     * Yields the value of whichever key HashMap iteration reaches first, which is not insertion
     * order, or null when the map is empty.
     */
    val firstSystem: DeviceRecord?
        get() {
            synchronized(StoredSystems::class.java) {
                var system: DeviceRecord? = null
                for (mac in systemsById!!.keys) {
                    system = systemsById!![mac]
                    break
                }
                return system
            }
        }

    /**
     * Counts only entries with a non-empty rid, so records stored with "" by storeDataSystem are
     * left out.
     */
    fun getRemoteSystemCount(): Int {
        var remoteSystemCount = 0
        synchronized(StoredSystems::class.java) {
            for (id in systemsById!!.keys) {
                val system = systemsById!![id]
                if (system!!.rid != null && !system.rid!!.isEmpty()) {
                    remoteSystemCount++
                }
            }
            Timber.d("Number of remote systems is $remoteSystemCount")
            return remoteSystemCount
        }
    }

    fun getSystemCount(): Int {
        synchronized(StoredSystems::class.java) {
            return systemsById!!.size
        }
    }

    /**
     * Copies the map but shares the DeviceRecord objects, so changing a record through the copy
     * changes the stored one.
     */
    fun getSystemsCopy(): HashMap<String?, DeviceRecord?> {
        synchronized(StoredSystems::class.java) {
            return HashMap<String?, DeviceRecord?>(systemsById)
        }
    }

    /** The same copy as Kotlin callers read it: ids and records are never null once stored. */
    @Suppress("UNCHECKED_CAST")
    @get:JvmName("systemsCopy")
    val systemsCopy: HashMap<String, DeviceRecord>
        get() = getSystemsCopy() as HashMap<String, DeviceRecord>

    fun loadFromPreferences(context: Context) {
        synchronized(StoredSystems::class.java) {
            val remoteAAIsRunning = environment.isAaServiceFound()
            // When the AA service is found, preferences are not read and the map starts empty.
            if (remoteAAIsRunning) {
                systemsById = hashMapOf<String?, DeviceRecord?>()
                return
            }
            val sharedPref: SharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(
                    context
                )
            var jsonPairs: String? = ""
            try {
                // A missing key gives ""; a non-string value under the key throws
                // ClassCastException and leaves "".
                jsonPairs = sharedPref.getString(prefKey, "")
            } catch (e: ClassCastException) {
                e.printStackTrace()
            }
            val remotesTypeToken: Type = RemoteSystemTypeToken().type
            var remoteSystems: HashMap<String?, DeviceRecord?>? = null
            try {
                // Gson returns null for empty input, so a missing or empty preference ends in the
                // fresh-map branch below, as does a parse failure.
                remoteSystems = Gson().fromJson(jsonPairs, remotesTypeToken)
            } catch (ex: ClassCastException) {
                AppUtils.logFatalErrorMessage(
                    ex,
                    "Failed to parse remote system key pair json string from preference"
                )
            } catch (ex: JsonSyntaxException) {
                AppUtils.logFatalErrorMessage(
                    ex,
                    "Failed to parse remote system key pair json string from preference"
                )
            }

            if (remoteSystems == null || remoteSystems.size == 0) {
                systemsById = HashMap()
            } else {
                // Entries are merged through putSystem into the current map rather than replacing
                // it, so rid eviction and the size cap apply in HashMap iteration order. Entries
                // with an empty id or no ip are skipped. The final save writes back only what
                // survived, so dropped entries leave preferences too.
                for (id in remoteSystems.keys) {
                    if (id != null && id.isNotEmpty()) {
                        if (remoteSystems[id]!!.ip != null) {
                            putSystem(context, id, remoteSystems[id])
                        }
                    }
                }
                saveToPreferences(context)
            }
        }
    }


    /**
     * Keeps the generic type at runtime so Gson builds DeviceRecord values rather than plain maps.
     */
    private class RemoteSystemTypeToken :
        TypeToken<HashMap<String, DeviceRecord>>()

    fun removeSystem(context: Context, idToRemove: String) {
        synchronized(StoredSystems::class.java) {
            if (systemsById!!.containsKey(idToRemove)) {
                systemsById!!.remove(idToRemove)
                saveToPreferences(context)
            } else {
                Timber.d("Trying to remove a mac that doesn't exist")
            }
        }
    }


    /**
     * Only refreshes an already stored mid, using a record with a null ip. An unknown mid is not
     * added, and nothing is saved unless compareAndUpdate reports a change.
     */
    fun updateSystem(context: Context?, dataSystem: SystemData) {
        val systemRecord = DeviceRecord(
            null, dataSystem.name, dataSystem.rid, dataSystem.myAppRev
        )
        synchronized(StoredSystems::class.java) {
            if (systemsById != null && systemsById!!.containsKey(dataSystem.mid)) {
                val savedSystem = systemsById!!.get(dataSystem.mid)
                if (savedSystem!!.compareAndUpdate(
                        systemRecord
                    )) {
                    saveToPreferences(context!!)
                }
            }
        }
    }


}
