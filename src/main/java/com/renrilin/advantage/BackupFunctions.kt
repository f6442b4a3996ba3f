/*
 * Keeps per-system backups of MasterData in shared preferences and turns a stored backup into
 * readable text. saveBackup strips the source data down, serialises it to JSON and either updates
 * the matching BackupConfig or creates one. It stores the JSON under the config's own preference
 * key and the index of all configs (BackupDataOnPhone) through SharedPreferencesStore, evicting
 * the oldest config once a backup id holds MAX_CONFIGS. Configs are found by the system's backupId
 * and then by a hardware id generated from HardwareConfig, so one backup id can hold several
 * hardware variants. getBackupSummary reloads JSON missing from a config, parses it and builds
 * plain text, which buildStyledSummary then colours and emboldens by searching for the section
 * labels that text contains.
 */
package com.renrilin.advantage

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.renrilin.advantage.data.Backup
import com.renrilin.advantage.data.BackupConfig
import com.renrilin.advantage.data.BackupDataOnPhone
import com.renrilin.advantage.data.HardwareConfig
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.ezone.R
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import org.koin.java.KoinJavaComponent
import java.util.ArrayList
import java.util.UUID

/**
 * Holds no state but its Gson instance; the store is fetched from Koin inside each method that
 * needs it, so Koin must be started before those methods run.
 */
class BackupFunctions {
    private val gson = Gson()

    private fun loadMasterDataIfMissing(context: Context?, backupConfig: BackupConfig) {
        // if any of the required backup master data is missing from the backupConfig object then
        // load it from storage using the backupConfig.preferenceName
        val sharedPreferencesStore: SharedPreferencesStore = KoinJavaComponent.get(
            SharedPreferencesStore::class.java
        )
        if (backupConfig.masterDataBackupJsonString.isNullOrEmpty()) {
            if (backupConfig.preferenceName != null) {
                // This mutates the caller's config, so the loaded JSON stays on it for the
                // comparison in saveBackup and for later summaries; a config with no
                // preferenceName keeps its null or empty string.
                backupConfig.masterDataBackupJsonString =
                    sharedPreferencesStore.getBackupValue(context, backupConfig.preferenceName!!)
            }
        }
    }

    /**
     * Removes one hardware variant from the index and deletes its stored JSON. The config must be
     * non-null with backupId and hardwareConfig set; nothing changes when the backup id or the
     * hardware id is not in the index.
     */
    fun removeBackupConfig(
        context: Context?,
        masterBackupList: BackupDataOnPhone,
        backupConfig: BackupConfig?,
    ) {
        val backupId = backupConfig!!.backupId
        // The key is regenerated from the config's hardware settings, so it has to match the key
        // under which the config sits in backupConfigs for anything to be removed.
        val hardwareId = backupConfig.hardwareConfig!!.generateHardwareId()
        val backup = masterBackupList.backups!![backupId!!]
        if (backup != null) {
            val sharedPreferencesStore: SharedPreferencesStore = KoinJavaComponent.get(
                SharedPreferencesStore::class.java
            )
            if (backup.backupConfigs!!.containsKey(hardwareId)) {
                // we have a valid hardware id so will try to remove the backup
                if (backup.backupConfigs!!.size == 1) {
                    // if only 1 config for this backup Id then remove entire backup
                    masterBackupList.backups!!.remove(backupId)
                } else {
                    // remove the one hardware id setting
                    backup.backupConfigs!!.remove(hardwareId)
                }
                // The index is saved before the JSON is deleted, and the preference key to delete
                // is taken from the passed config rather than from the entry in the index.
                sharedPreferencesStore.saveBackupList(context, masterBackupList)
                // delete the saved data
                sharedPreferencesStore.deleteBackupData(context, backupConfig.preferenceName)
            }
        }
    }

    /**
     * JSON that fails to parse gives a null MasterData, which buildSummaryText turns into an empty
     * string.
     */
    fun getBackupSummary(context: Context?, sourceDataBackup: BackupConfig): String {
        loadMasterDataIfMissing(context, sourceDataBackup)
        return buildSummaryText(context, parseMasterData(sourceDataBackup))
    }

    /**
     * Builds the text section by section: aircons, MyLights, MyPlace, Scenes and Events, each only
     * when its map is non-empty. Every later section starts with a blank line, which
     * buildStyledSummary relies on to find labels at an index above zero. Example with one aircon
     * holding zones Lounge and Bed plus one light group Down containing Lamp: "e-zone:\nZone
     * names:\nLounge, Bed\n\nMyLights:\nDown (group):\nLamp".
     */
    fun buildSummaryText(context: Context?, masterData: MasterData?): String {
        val summaryBuilder = StringBuilder()

        if (masterData != null) {
            // summaries the zones for each aircon
            if (masterData.aircons.size > 0) {
                // trimIndent drops the blank first and last lines of the raw string, so this
                // appends the prefix followed by a single newline, such as "MyAir:\n".
                summaryBuilder.append(
                    """
    ${getProductPrefix()}
    
    """.trimIndent()
                )
                // Aircon ids are sorted as strings, so "10" comes before "9"; the name line below
                // is only written when there are two or more aircons.
                val sortedListOfAirconIds = ArrayList<String>(masterData.aircons.keys)
                if (sortedListOfAirconIds.size > 1)
                    sortedListOfAirconIds.sortBy { it }
                var first = true
                for (airconId in sortedListOfAirconIds) {
                    // Ids with no aircon are skipped before first is touched, so no stray
                    // separator is written for them.
                    val aircon = masterData.aircons[airconId] ?: continue
                    if (first) {
                        first = false
                    } else {
                        // NOTE MUST check if this is ever needed in PRODUCTION!
                        summaryBuilder.append("\n\n")
                    }
                    // NOTE FUTURE MUST check when and where this shows up and shows up..
                    if (sortedListOfAirconIds.size > 1) {
                        summaryBuilder.append("Aircon name: ").append(aircon.info.name)
                            .append("\n")
                    }
                    summaryBuilder.append("Zone names:\n")
                    var firstZone = true
                    // Zones follow the zones map's own key order, not a sorted order.
                    for (zoneId in aircon.zones!!.keys) {
                        val zone = aircon.zones!![zoneId] ?: continue
                        if (firstZone) {
                            firstZone = false
                        } else {
                            summaryBuilder.append(", ")
                        }
                        summaryBuilder.append(zone.name)
                    }
                }
            }

            // summaries the MyLights list
            if ((masterData.myLights.lights!!.size) > 0) {
                // The section is entered when any light exists, but only groups named in
                // groupsOrder are listed, so lights that no listed group names do not appear.
                summaryBuilder.append("\n\n").append("MyLights:\n")
                var first = true
                for (groupId in masterData.myLights.groupsOrder!!) {
                    val group = masterData.myLights.groups!![groupId] ?: continue
                    if (first) {
                        first = false
                    } else {
                        summaryBuilder.append("\n")
                    }
                    summaryBuilder.append(group.name).append(" (group):\n")
                    // A group with no ids prints [empty]; a group whose ids all miss the lights
                    // map prints nothing after its header.
                    if ((group.lightsOrder.size) > 0) {
                        var firstLight = true
                        for (lightId in group.lightsOrder) {
                            val light = masterData.myLights.lights!![lightId] ?: continue
                            if (firstLight) {
                                firstLight = false
                            } else {
                                summaryBuilder.append(", ")
                            }
                            summaryBuilder.append(light.name)
                        }
                    } else {
                        summaryBuilder.append("[empty]")
                    }
                }
            }

            // summaries the MyPlace list
            if (masterData.myThings.things!!.size > 0) {
                // Mirrors the MyLights section, using the groups, groupsOrder and thingsOrder of
                // myThings.
                summaryBuilder.append("\n\n").append("MyPlace:\n")
                var first = true
                for (groupId in masterData.myThings.groupsOrder!!) {
                    val group = masterData.myThings.groups!![groupId] ?: continue
                    if (first) {
                        first = false
                    } else {
                        summaryBuilder.append("\n")
                    }
                    summaryBuilder.append(group.name).append(" (group):\n")
                    if ((group.thingsOrder.size) > 0) {
                        var firstLight = true
                        for (thingId in group.thingsOrder) {
                            val thing = masterData.myThings.things!![thingId] ?: continue
                            if (firstLight) {
                                firstLight = false
                            } else {
                                summaryBuilder.append(", ")
                            }
                            summaryBuilder.append(thing.name)
                        }
                    } else {
                        summaryBuilder.append("[empty]")
                    }
                }
            }

            // summaries the scene list
            if (masterData.myScenes.scenes!!.size > 0) {
                summaryBuilder.append("\n\n").append("Scenes:\n")
                var first = true
                for (sceneId in masterData.myScenes.scenesOrder!!) {
                    // Scene ids of three characters or fewer are left out of the list; ids here
                    // must be non-null because of the !!.
                    if (sceneId!!.length <= 3) continue
                    val scene = masterData.myScenes.getScene(sceneId) ?: continue
                    if (first) {
                        first = false
                    } else {
                        summaryBuilder.append(", ")
                    }
                    summaryBuilder.append(scene.name)
                }
            }

            // summaries the MyMonitor list
            if (masterData.myMonitors.monitors!!.size > 0) {
                summaryBuilder.append("\n\n").append("Events:\n")
                var first = true
                for (monitorId in masterData.myMonitors.monitorsOrder!!) {
                    // Events are listed in monitorsOrder order on one comma-separated line; ids
                    // that getMonitor cannot resolve are skipped.
                    val monitor = masterData.myMonitors.getMonitor(monitorId) ?: continue
                    if (first) {
                        first = false
                    } else {
                        summaryBuilder.append(", ")
                    }
                    summaryBuilder.append(monitor.name)
                }
            }
        }

        return summaryBuilder.toString()
    }

    /**
     * Returns null when the JSON is malformed; only JsonSyntaxException is caught, so other Gson
     * failures reach the caller.
     */
    fun parseMasterData(sourceDataBackup: BackupConfig): MasterData? {
        // takes the string that is the JSON representation of the backed up MasterData object
        // and turns this into the original master data object
        var masterData: MasterData? = null
        try {
            masterData = gson.fromJson(
                sourceDataBackup.masterDataBackupJsonString,
                MasterData::class.java
            )
        } catch (exception: JsonSyntaxException) {
            exception.printStackTrace()
        }
        return masterData
    }

    fun findBackupConfig(
        context: Context?,
        masterBackupList: BackupDataOnPhone,
        sourceMasterData: MasterData,
    ): BackupConfig? {
        // The source must have a backupId or this throws; saveBackup checks it before calling.
        val backupId = sourceMasterData.system.backupId
        val backup = masterBackupList.backups!![backupId!!]
        if (backup != null) {
            val sourceHardwareConfig = HardwareConfig()
            sourceHardwareConfig.updateFromMasterData(sourceMasterData)
            // The id comes from a fresh HardwareConfig filled from the source, so two systems
            // sharing a backupId but differing in hardware settings get separate configs.
            val hardwareId = sourceHardwareConfig.generateHardwareId()
            val backupConfig = backup.backupConfigs!![hardwareId]
            if (backupConfig != null) {
                // The returned config is the instance held in the index map, so changes saveBackup
                // makes to it are kept when the list is saved.
                loadMasterDataIfMissing(context, backupConfig)
                return backupConfig
            }
        }
        return null
    }

    /**
     * Returns true when a backup was written and false when the source has no backupId or its
     * reduced JSON matches the stored one.
     */
    fun saveBackup(
        context: Context,
        masterBackupList: BackupDataOnPhone,
        sourceMasterData: MasterData,
    ): Boolean {
        if (sourceMasterData.system.backupId != null) {
            // drop the aircon data when the system reports that it has no aircons
            val hasAircons = sourceMasterData.system.hasAircons
            if (hasAircons != null) {
                if (!hasAircons) {
                    sourceMasterData.aircons.clear()
                }
            }
            val backupConfigLookedUp =
                findBackupConfig(context, masterBackupList, sourceMasterData)
            val sharedPreferencesStore: SharedPreferencesStore = KoinJavaComponent.get(
                SharedPreferencesStore::class.java
            )

            if (backupConfigLookedUp != null) {
                // The copy is reduced with clearDataForBackup before export, so the comparison
                // below is made on the same form that was stored earlier.
                val backupMasterData = MasterData()
                backupMasterData.update(sourceMasterData, null)
                backupMasterData.clearDataForBackup()
                val newMasterDataJsonString =
                    backupMasterData.generateJSONStringForExport()
                val existingJsonMasterString =
                    backupConfigLookedUp.masterDataBackupJsonString
                // A null stored string counts as changed, so a config whose JSON could not be
                // loaded is always rewritten.
                if ((existingJsonMasterString != null) && (existingJsonMasterString == newMasterDataJsonString)) {
                    // nothing has changed so don't update
                    return false
                } else {
                    // Because this config lives in masterBackupList, saving the list below also
                    // stores the new name, time and summary.
                    backupConfigLookedUp.masterDataBackupJsonString = newMasterDataJsonString
                    backupConfigLookedUp.systemName = sourceMasterData.system.name
                    backupConfigLookedUp.lastUpdated = System.currentTimeMillis()
                    backupConfigLookedUp.updateSummary(sourceMasterData)
                    sharedPreferencesStore.saveBackupValue(
                        context, backupConfigLookedUp.preferenceName,
                        newMasterDataJsonString
                    )
                    sharedPreferencesStore.saveBackupList(context, masterBackupList)
                }
            } else {
                // no backup exists for the found system ID or
                // the supplied hardware ID so add a new entry if possible
                val newBackupConfig = BackupConfig()
                newBackupConfig.hardwareConfig = HardwareConfig()
                newBackupConfig.hardwareConfig!!.updateFromMasterData(sourceMasterData)
                newBackupConfig.backupId = sourceMasterData.system.backupId
                newBackupConfig.systemName = sourceMasterData.system.name
                newBackupConfig.lastUpdated = System.currentTimeMillis()
                // Appending a random UUID gives each config its own preference key of the form
                // backupId_uuid, even when several configs share a backupId.
                newBackupConfig.preferenceName =
                    sourceMasterData.system.backupId + "_" + UUID.randomUUID()
                val backupMasterData = MasterData()
                backupMasterData.update(sourceMasterData, null)
                backupMasterData.clearDataForBackup()
                newBackupConfig.masterDataBackupJsonString =
                    backupMasterData.generateJSONStringForExport()
                newBackupConfig.updateSummary(sourceMasterData)

                // store the actual data in a separate preference
                sharedPreferencesStore.saveBackupValue(
                    context, newBackupConfig.preferenceName,
                    newBackupConfig.masterDataBackupJsonString
                )

                // first search to see if there is an entry for this backupId in the master list
                var backup = masterBackupList.backups!![newBackupConfig.backupId!!]
                // A backup id not yet in the index gets an empty Backup entry before the config is
                // added.
                if (backup == null) {
                    // create a new entry for this backup Id
                    backup = Backup()
                    masterBackupList.add(newBackupConfig.backupId!!, backup)
                } else {
                    // first check to see if we have maximum number of configs saved
                    // if so delete the oldest config and it's preference data
                    if (backup.backupConfigs!!.size >= MAX_CONFIGS) {
                        // find and delete the oldest configuration
                        val backupConfigs =
                            ArrayList<BackupConfig?>(backup.backupConfigs!!.values)
                        // Sorting by lastUpdated ascending puts the oldest config first; with
                        // configs updated at 100, 200, 300, 400 and 500, the one at 100 is
                        // removed, and since at least five exist only its hardware entry goes, not
                        // the whole backup.
                        if (backupConfigs.size > 1)
                            backupConfigs.sortBy { it?.lastUpdated }

                        // delete the oldest config
                        removeBackupConfig(context, masterBackupList, backupConfigs[0])
                    }
                }
                // add a new config entry for this backup
                backup.add(newBackupConfig)
                // The list is saved again so it holds the new config; the eviction above has
                // already saved it once without it.
                sharedPreferencesStore.saveBackupList(context, masterBackupList)
            }
            return true
        } else {
            return false
        }
    }

    companion object {
        /**
         * Upper bound on configs per backup id; saveBackup evicts one when the count reaches this
         * before adding another.
         */
        private const val MAX_CONFIGS = 5
        private val TAG: String = BackupFunctions::class.java.simpleName

        /**
         * Must return the same text buildSummaryText wrote, since buildStyledSummary searches for
         * it; the label depends on which AppUtils check is true, tried in this order.
         */
        private fun getProductPrefix(): String {
            return if (AppUtils.isMyAir5())
                "MyAir:"
            else if (AppUtils.isEzoneApp())
                "e-zone:"
            else
                "Aircon:"
        }

        /**
         * Copies the summary into a SpannableStringBuilder and styles only the first occurrence of
         * each label, so the context must be non-null whenever a coloured label is present. Spans
         * use SPAN_EXCLUSIVE_EXCLUSIVE, so text later inserted at either edge is not styled.
         */
        fun buildStyledSummary(
            context: Context?,
            backupSummaryString: String,
        ): SpannableStringBuilder {
            val builder = SpannableStringBuilder()
            builder.append(backupSummaryString)

            var startIndex: Int =
                backupSummaryString.indexOf(getProductPrefix(), 0)
            val lightsIndex: Int =
                backupSummaryString.indexOf("MyLights:", 0)
            val placeIndex: Int =
                backupSummaryString.indexOf("MyPlace:", 0)
            val scenesIndex: Int =
                backupSummaryString.indexOf("Scenes:", 0)
            val eventsIndex: Int =
                backupSummaryString.indexOf("Events:", 0)
            // The prefix length includes its colon, for example 7 for "e-zone:", so the whole
            // label is coloured and bold.
            var length = getProductPrefix().length

            if (startIndex >= 0) {
                builder.setSpan(
                    ForegroundColorSpan(
                        context!!.resources.getColor(R.color.myair_background)
                    ),
                    startIndex, startIndex + length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    startIndex, startIndex + length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // An index above zero is enough because buildSummaryText always puts a blank line
            // before this label; adding 1 to the word length also covers the colon, giving 9
            // characters for MyLights:.
            if (lightsIndex > 0) {
                startIndex = lightsIndex
                length = "MyLights".length + 1
                builder.setSpan(
                    ForegroundColorSpan(
                        context!!.resources.getColor(R.color.mylights_foreground_summary)
                    ),
                    startIndex, startIndex + length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    startIndex, startIndex + length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            if (placeIndex > 0) {
                startIndex = placeIndex
                length = "MyPlace".length + 1
                builder.setSpan(
                    ForegroundColorSpan(
                        context!!.resources.getColor(R.color.mythings_background)
                    ),
                    startIndex, startIndex + length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    startIndex, startIndex + length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // Scenes and Events only get bold, with no colour.
            if (scenesIndex > 0) {
                startIndex = scenesIndex
                length = "Scenes".length + 1
                builder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    startIndex, startIndex + length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            if (eventsIndex > 0) {
                startIndex = eventsIndex
                length = "Events".length + 1
                builder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    startIndex, startIndex + length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // now set up any group names in italic
            length = "(group)".length
            // Each pass italicises the 7 characters of (group) and resumes the search one past its
            // colon; indexOf returns -1 when no more are found, which ends the loop. For "X:\nA
            // (group):\nB (group):" the matches at 5 and 16 are both styled.
            var index = 0
            do {
                startIndex = backupSummaryString.indexOf("(group):", index)
                index = startIndex + length + 1
                if (startIndex > 0) {
                    builder.setSpan(
                        StyleSpan(Typeface.ITALIC),
                        startIndex, startIndex + length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            } while (startIndex > 0)
            return builder
        }
    }
}
