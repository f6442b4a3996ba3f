package com.renrilin.advantage.data

import com.renrilin.advantage.BackupFunctions
import java.security.MessageDigest

/** The backups kept on this phone, by the system's backupId. */
class BackupDataOnPhone {
    @JvmField var backups: HashMap<String, Backup>? = HashMap()

    fun add(backupId: String, backup: Backup) {
        val map = backups ?: HashMap<String, Backup>().also { backups = it }
        map[backupId] = backup
    }

    /** Takes over the stored list. */
    fun set(other: BackupDataOnPhone?) {
        backups = other?.backups ?: HashMap()
    }

    /** Gives each stored config the backupId it is filed under, for lists saved without it. */
    fun populateBackupId() {
        backups?.forEach { (backupId, backup) ->
            backup.backupConfigs?.values?.forEach { if (it.backupId == null) it.backupId = backupId }
        }
    }
}

/** The configs saved for one system (one per hardware set-up), by their hardware id. */
class Backup {
    @JvmField var backupConfigs: HashMap<String, BackupConfig>? = HashMap()

    fun add(config: BackupConfig) {
        val map = backupConfigs ?: HashMap<String, BackupConfig>().also { backupConfigs = it }
        map[config.hardwareConfig?.generateHardwareId() ?: ""] = config
    }
}

/** One saved configuration; its whole JSON is kept in its own preference (preferenceName). */
class BackupConfig {
    @JvmField var backupId: String? = null
    @JvmField var systemName: String? = null
    @JvmField var summary: String? = null
    @JvmField var lastUpdated: Long? = null
    @JvmField var preferenceName: String? = null
    @JvmField var hardwareConfig: HardwareConfig? = null
    @Transient @JvmField var masterDataBackupJsonString: String? = null

    fun updateSummary(masterData: MasterData) {
        summary = BackupFunctions().buildSummaryText(null, masterData)
    }
}

/** The hardware a configuration belongs to: its aircons, lights and things. */
class HardwareConfig {
    @JvmField var airconUids: ArrayList<String> = ArrayList()
    @JvmField var lightIds: ArrayList<String> = ArrayList()
    @JvmField var thingIds: ArrayList<String> = ArrayList()

    fun updateFromMasterData(masterData: MasterData) {
        airconUids = ArrayList(masterData.aircons.values.mapNotNull { it?.info?.uid }.sorted())
        lightIds = ArrayList(masterData.myLights.lights?.keys.orEmpty().sorted())
        thingIds = ArrayList(masterData.myThings.things?.keys.orEmpty().sorted())
    }

    /** A hash of the hardware lists, the same for the same hardware. */
    fun generateHardwareId(): String {
        val text = airconUids.joinToString(",") + ";" + lightIds.joinToString(",") + ";" +
                thingIds.joinToString(",")
        return MessageDigest.getInstance("SHA-1").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
