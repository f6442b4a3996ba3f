/*
 * Gives the screens one static entry point onto the MasterStore singleton. Getters read the
 * current aircon's info or the system record and return a fixed default (0, false, "" or a library
 * default) when anything on the way is null, while setters such as setFanMode forward to the
 * store. Every access takes the monitor of MasterStore::class.java, the lock the store's users
 * share, and because JVM monitors are reentrant these helpers freely call each other while holding
 * it. Which aircon is current is kept in MasterStore; getSelectedAirconUid, onDataLoaded and the
 * timer helpers can change it, and the report builders switch it for a time.
 */
package com.renrilin.advantage.aircon

import android.content.Context
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.view.View
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AdvantageActivity
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.AutoScaleEmojiTextView
import com.renrilin.advantage.FirebaseComms
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.StoredSystems
import com.renrilin.advantage.connectivity.ConnectionStatus
import com.renrilin.advantage.connectivity.InternetMonitor
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.data.TspErrorCode
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.di.LocalBroadcaster
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.launcher.tools.Utility
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import com.renrilin.advantage.libraryairconlightjson.PackageInfoHelper
import com.renrilin.advantage.membership.MembershipRepository
import com.renrilin.advantage.membership.model.MembershipStatus
import com.renrilin.advantage.uart.UartConfig
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds a Context used only by buildFeedbackMessage, which passes it to the static builders that
 * query packages, settings and Wi-Fi; everything else lives in the companion and needs no
 * instance.
 */
class AirconFunctions(private val context: Context) {
    companion object {

        /** Minimum myAppRev versions ("major.minor"): a higher major passes whatever its minor. */
        private const val MIN_MAJOR_VERSION: Int = 15
        /**
         * Paired with MIN_MAJOR_VERSION by isAppVersionAtLeastHalf: "15.316" passes, "15.315"
         * fails and "16.0" passes.
         */
        private const val MIN_MINOR_VERSION_316: Int = 316
        /**
         * Paired with MIN_MINOR_VERSION_883 by isAppVersionAtLeastFgAssist when the app is not
         * FGAssist, so that check needs at least "15.883".
         */
        private const val MIN_MAJOR_VERSION_ALT: Int = 15
        private const val MIN_MINOR_VERSION_883: Int = 883
        /**
         * Used in place of the 15.883 floor when AppUtils.isFGAssistApp() is true: "2.1195"
         * passes, "2.1194" fails and "3.0" passes.
         */
        private const val MIN_MAJOR_VERSION_FGASSIST: Int = 2
        private const val MIN_MINOR_VERSION_FGASSIST: Int = 1195

        /**
         * isCbUnitReady compares major and minor separately against these, not as a pair, so with
         * a minor floor of 0 any non-negative minor passes once the major is at least 9.
         */
        private const val MIN_CB_FW_MAJOR: Int = 9
        private const val MIN_CB_FW_MINOR: Int = 0

        /**
         * Read from AppUtils on every access; nothing is cached here.
         */
        @JvmStatic
        val isSalesDemoMode: Boolean
            get() = AppUtils.isSalesDemo()

        /**
         * The decision is left to the current aircon's isAutoFanAvailable; the local named uid
         * holds an Aircon, not a key. It is false when no aircon is current.
         */
        fun isAutoFanAvailable(): Boolean {
            synchronized(MasterStore::class.java) {
                val uid = MasterStore.getInstance().getCurrentAircon()
                return uid?.isAutoFanAvailable ?: false
            }
        }

        // 0: no timer, 1: on timer only, 2: off timer only, 3: both timers
        fun getCountDownTimerStatus(): Int {
            // The code comes from whether each countdown is non-zero, so countDownToOn 30 with
            // countDownToOff 0 gives 1. If either field is null the result is 0, even when the
            // other holds a time, and no current aircon also gives 0.
            synchronized(MasterStore::class.java) {
                val uid = MasterStore.getInstance().getCurrentAircon()
                uid?.let {
                    val info = it.info
                    val t2on = info.countDownToOn
                    val t2off = info.countDownToOff
                    if (t2on != null && t2off != null) {
                        if (t2on == 0 && t2off == 0) {
                            return 0
                        } else if (t2on == 0 && t2off != 0) {
                            return 2
                        } else if (t2on != 0 && t2off == 0) {
                            return 1
                        }
                        else return 3
                    } else {
                        Timber.v("DBG null aircon countDown timer for aircon " + info.uid)
                        return 0
                    }
                }
                return 0
            }
        }

        @JvmStatic
        var airconMode: AirconMode
            get() {
                // Falls back to Aircon.DEFAULT_MODE when no aircon is current or its mode is null;
                // the log and that return run after the lock is released.
                synchronized(MasterStore::class.java) {
                    val dataAircon = MasterStore.getInstance().getCurrentAircon()
                    if (dataAircon != null) {
                        val mode = dataAircon.info.mode
                        if (mode != null) return mode
                    }
                }
                Timber.v("DBG null aircon mode for aircon ")
                return Aircon.DEFAULT_MODE
            }
            set(airconMode) {
                synchronized(MasterStore::class.java) {
                    // Passes null as the aircon argument, as setFanMode, setFreshAirStatus and the
                    // countdown helpers also do.
                    MasterStore.getInstance().setAirconMode(null, airconMode)
                }
            }

        @JvmStatic
        val myAutoModeCurrentSetMode: AirconMode
            get() {
                // With no MyAuto set mode from the unit, this falls back to the airconMode getter,
                // which takes the same lock again and may itself fall back to Aircon.DEFAULT_MODE.
                synchronized(MasterStore::class.java) {
                    val dataAircon = MasterStore.getInstance().getCurrentAircon()
                    if (dataAircon != null) {
                        val mode = dataAircon.info.myAutoModeCurrentSetMode
                        if (mode != null) return mode
                    }
                    Timber.w("Null masterdata or dataAircon or myAutoModeCurrentSetMode!")
                    return airconMode
                }
            }

        @JvmStatic
        val isMyAutoModeEnabled: Boolean
            get() {
                synchronized(MasterStore::class.java) {
                    val dataAircon = MasterStore.getInstance().getCurrentAircon()
                    if (dataAircon != null) {
                        val value = dataAircon.info.myAutoModeEnabled
                        if (value != null) return value
                    }
                    Timber.w("Null masterdata or dataAircon or myAutoModeEnabled!")
                    return false
                }
            }

        @JvmStatic
        val isAutoFanAvailableAAVersion: Boolean
            get() {
                synchronized(MasterStore::class.java) {
                    val uid = MasterStore.getInstance().getCurrentAircon()
                    return uid?.isAutoFanAvailableAAVersion ?: false
                }
            }

        @JvmStatic
        val isMasterCbFirmware10Plus: Boolean
            get() {
                // Unlike isCurrentCbFirmware10Plus, this follows the system's mid to its aircon
                // through getAirconUidForMid, so it answers for that aircon whichever one is
                // current. Any missing link (mid, uid, aircon or major) gives false; a major of 10
                // or 11 passes and 9 fails.
                synchronized(MasterStore::class.java) {
                    val masterStore = MasterStore.getInstance()
                    val mid = masterStore.masterData.system.mid
                    if (mid != null) {
                        val airconUid = masterStore.getAirconUidForMid(mid)
                        if (airconUid != null) {
                            val dataAircon = masterStore.getAircon(airconUid)
                            if (dataAircon != null) {
                                val cbFWRevMajor = dataAircon.info.cbFWRevMajor
                                return cbFWRevMajor != null && cbFWRevMajor >= 10
                            }
                        }
                    }
                    return false
                }
            }

        @JvmStatic
        val myZone: Int
            get() {
                // Returns 0 when unknown, the same value that setTargetTemperature and
                // isTemperatureControlAvailable treat as no MyZone.
                synchronized(MasterStore::class.java) {
                    val dataAircon = MasterStore.getInstance().getCurrentAircon()
                    if (dataAircon != null) {
                        val value = dataAircon.info.myZone
                        if (value != null) return value
                    }
                    Timber.v("DBG null aircon unitControlTempSetting for aircon ")
                    return 0
                }
            }

        @JvmStatic
        val hasMyZone: Boolean
            get() {
                // Only 1 to 10 inclusive count, so 10 gives true, and 0, 11 or a null myZone give
                // false.
                synchronized(MasterStore::class.java) {
                    val myZone = MasterStore.getInstance().getCurrentAircon()?.info?.myZone
                    if (myZone == null) {
                        Timber.v("DBG null aircon unitControlTempSetting for aircon ")
                        return false
                    }
                    return myZone in 1..10
                }
            }

        @JvmStatic
        val freshAirStatus: Aircon.FreshAirStatus
            get() {
                // Falls back to Aircon.FreshAirStatus.none instead of null, so callers always get
                // a value to switch on.
                synchronized(MasterStore::class.java) {
                    val dataAircon = MasterStore.getInstance().getCurrentAircon()
                    if (dataAircon != null) {
                        val value = dataAircon.info.freshAirStatus
                        if (value != null) return value
                    }
                    Timber.v("DBG null aircon freshAirStatus for aircon ")
                    return Aircon.FreshAirStatus.none
                }
            }

        /**
         * The JVM name systemNameValue keeps the property getter from clashing with the explicit
         * getSystemName wrapper further down. A null name becomes the empty string.
         */
        @JvmStatic
        @get:JvmName("systemNameValue")
        val systemName: String
            get() {
                synchronized(MasterStore::class.java) {
                    val name = MasterStore.getInstance().masterData.system.name
                    if (name == null) {
                        Timber.d("DBG null system name")
                        return ""
                    }
                    return name
                }
            }

        @JvmStatic
        val noOfZones: Int
            get() {
                // Gives 0 when unknown, so callers that loop over 1..noOfZones then do nothing.
                synchronized(MasterStore::class.java) {
                    val dataAircon = MasterStore.getInstance().getCurrentAircon()
                    if (dataAircon != null) {
                        val value = dataAircon.info.noOfZones
                        if (value != null) return value
                    }
                    Timber.v("DBG null aircon noOfZones for aircon ")
                    return 0
                }
            }

        @JvmStatic
        val noOfConstants: Int
            get() {
                synchronized(MasterStore::class.java) {
                    val dataAircon = MasterStore.getInstance().getCurrentAircon()
                    if (dataAircon != null) {
                        val value = dataAircon.info.noOfConstants
                        if (value != null) return value
                    }
                    Timber.v("DBG null aircon noOfConstants for aircon ")
                    return 0
                }
            }

        @JvmStatic
        val isAppVersionAtLeastFgAssist: Boolean
            get() {
                // Parses myAppRev as exactly two dot-separated integers. The split drops trailing
                // empty pieces, so "15.883." still gives two parts, while "15.883.1" gives three
                // and is rejected. A non-numeric part is logged through AppUtils.logException and
                // gives false, as does a null myAppRev.
                synchronized(MasterStore::class.java) {
                    val myAppRev = MasterStore.getInstance().masterData.system.myAppRev ?: return false
                    val parts = myAppRev.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // The FGAssist app uses a different minimum.
                    if (parts.size == 2) {
                        try {
                            val major = parts[0].toInt()
                            val minor = parts[1].toInt()
                            val isFgAssist = AppUtils.isFGAssistApp()
                            if (isFgAssist) {
                                return isAtLeast(major, minor, MIN_MAJOR_VERSION_FGASSIST, MIN_MINOR_VERSION_FGASSIST)
                            }
                            // Apps other than FGAssist use the 15.883 floor: "15.900" passes, and
                            // "14.999" fails because its major is lower.
                            return isAtLeast(major, minor, MIN_MAJOR_VERSION_ALT, MIN_MINOR_VERSION_883)
                        } catch (e: NumberFormatException) {
                            AppUtils.logException(e, "Warning exception caught! Cannot parse myAppRev version string!")
                            return false
                        }
                    }
                    Timber.d("Warning! myAppRev contains incorrect version string format")
                    return false
                }
            }

        @JvmStatic
        val isAppVersionAtLeastHalf: Boolean
            get() {
                // Parses the same way as isAppVersionAtLeastFgAssist, but every app uses the one
                // floor, 15.316.
                synchronized(MasterStore::class.java) {
                    val myAppRev = MasterStore.getInstance().masterData.system.myAppRev ?: return false
                    val parts = myAppRev.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (parts.size == 2) {
                        try {
                            val major = parts[0].toInt()
                            val minor = parts[1].toInt()
                            return isAtLeast(major, minor, MIN_MAJOR_VERSION, MIN_MINOR_VERSION_316)
                        } catch (e: NumberFormatException) {
                            AppUtils.logException(e, "Warning exception caught! Cannot parse myAppRev version string!")
                            return false
                        }
                    }
                    Timber.d("Warning! myAppRev contains incorrect version string format")
                    return false
                }
            }

        /**
         * Compares (major, minor) in order: a higher major wins outright and an equal major falls
         * to the minor, so (16, 0) against (15, 883) is true and (15, 882) is false.
         */
        private fun isAtLeast(major: Int, minor: Int, minMajor: Int, minMinor: Int): Boolean =
            major > minMajor || (major == minMajor && minor >= minMinor)

        @JvmStatic
        val isQuietNightModeEnabled: Boolean
            get() {
                synchronized(MasterStore::class.java) {
                    val dataAircon = MasterStore.getInstance().getCurrentAircon()
                    if (dataAircon != null) {
                        val value = dataAircon.info.quietNightModeEnabled
                        if (value != null) return value
                    }
                    Timber.w("Null masterdata or dataAircon or quietNightModeEnabled!")
                    return false
                }
            }

        /**
         * Looks up the given uid when one is passed, otherwise the current aircon. If getAircon
         * finds nothing the result is false, the same as for a missing flag.
         */
        fun isQuietNightModeEnabledFor(uid: String? = null): Boolean {
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                val dataAircon = if (uid != null) masterStore.getAircon(uid) else masterStore.getCurrentAircon()
                if (dataAircon != null) {
                    val value = dataAircon.info.quietNightModeEnabled
                    if (value != null) return value
                }
                Timber.w("Null masterdata or dataAircon or quietNightModeEnabled!")
                return false
            }
        }

        @JvmStatic
        val isQuietNightModeRunning: Boolean
            get() {
                synchronized(MasterStore::class.java) {
                    val dataAircon = MasterStore.getInstance().getCurrentAircon()
                    if (dataAircon != null) {
                        val value = dataAircon.info.quietNightModeIsRunning
                        if (value != null) return value
                    }
                    Timber.w("Null masterdata or dataAircon or quietNightModeIsRunning!")
                    return false
                }
            }

        /**
         * Uses the same lookup as isQuietNightModeEnabledFor, but reads whether the mode is
         * running rather than enabled.
         */
        fun isQuietNightModeRunningFor(uid: String? = null): Boolean {
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                val dataAircon = if (uid != null) masterStore.getAircon(uid) else masterStore.getCurrentAircon()
                if (dataAircon != null) {
                    val value = dataAircon.info.quietNightModeIsRunning
                    if (value != null) return value
                }
                Timber.w("Null masterdata or dataAircon or quietNightModeIsRunning!")
                return false
            }
        }

        @JvmStatic
        val isAirconOn: Boolean
            get() {
                // True only when state is exactly AirconPowerState.on; any other state, a null
                // state or no aircon gives false.
                synchronized(MasterStore::class.java) {
                    val dataAircon = MasterStore.getInstance().getCurrentAircon()
                    if (dataAircon != null) {
                        val state = dataAircon.info.state
                        if (state != null) return state == AirconPowerState.on
                    }
                    Timber.v("DBG null aircon state for aircon ")
                    return false
                }
            }

        @JvmStatic
        val isAnyZoneError: Boolean
            get() {
                // Checks each zone from 1 to noOfZones under the key Zone.getZoneKey builds and
                // reports any non-zero error. Zones missing from the map or with a null error are
                // skipped, and a noOfZones of 0 gives an empty range and false. Every bit of the
                // error counts here, unlike hasZoneOneError, which masks zone 1 only.
                synchronized(MasterStore::class.java) {
                    val dataAircon = MasterStore.getInstance().getCurrentAircon()
                    val noOfZones = dataAircon?.info?.noOfZones
                    if (dataAircon != null && noOfZones != null) {
                        for (zoneNumber in 1..noOfZones) {
                            val error = dataAircon.zones?.get(Zone.getZoneKey(zoneNumber))?.error
                            if (error != null && error != 0) {
                                return true
                            }
                        }
                    }
                    return false
                }
            }

        @JvmStatic
        fun isAutoFanModeEnabledFor(id: String?): Boolean {
            // Looks the id up directly with getAircon, so a null id is handed to the store
            // unchanged rather than replaced by the current aircon.
            synchronized(MasterStore::class.java) {
                val dataAircon = MasterStore.getInstance().getAircon(id)
                if (dataAircon != null) {
                    val value = dataAircon.info.aaAutoFanModeEnabled
                    if (value != null) return value
                }
                Timber.w("Null masterdata or dataAircon or aaAutoFanModeEnabled!")
                return false
            }
        }

        fun isAutoFanModeEnabled(): Boolean {
            synchronized(MasterStore::class.java) {
                val dataAircon = MasterStore.getInstance().getCurrentAircon()
                if (dataAircon != null) {
                    val value = dataAircon.info.aaAutoFanModeEnabled
                    if (value != null) return value
                }
                return false
            }
        }

        @JvmStatic
        fun setGroupName(groupName: String) {
            // Writes the new name locally before sending it, and skips both when it already
            // matches, so repeated calls with the same name send nothing.
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                val name = masterStore.masterData.system.name
                if (name == null || name != groupName) {
                    masterStore.masterData.system.name = groupName
                    masterStore.sendGroupName(groupName)
                }
            }
        }

        @JvmStatic
        val airconErrorCode: String
            get() {
                // The raw code goes through Utility.normalizeAaToFg, and getAirconInfo compares
                // this normalised text with "0000".
                synchronized(MasterStore::class.java) {
                    val dataAircon = MasterStore.getInstance().getCurrentAircon()
                    if (dataAircon != null) {
                        val errorCode = dataAircon.info.airconErrorCode
                        if (errorCode != null) return Utility.normalizeAaToFg(errorCode)
                    }
                    Timber.v("DBG null aircon error for aircon")
                    return ""
                }
            }

        @JvmStatic
        fun getSelectedAirconUid(): String? {
            // Resolves the current aircon and stores the choice: the current key, else
            // MasterStore's last key, else the first key in the aircons map. Any fallback is saved
            // with setCurrentAircon, so this getter changes state. It returns null only when no
            // key exists anywhere.
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                var uid = masterStore.currentAirconKey
                if (uid == null) {
                    uid = masterStore.lastAirconKey

                    if (uid == null && masterStore.masterData.aircons.size > 0) {
                        // there is no last airconKey
                        val airconMap = masterStore.masterData.aircons
                        // Takes the first entry and stops, so which aircon that is depends on the
                        // map's iteration order.
                        for (entry in airconMap) {
                            uid = entry.key
                            break
                        }
                    }
                    if (uid != null) {
                        masterStore.setCurrentAircon(uid)
                    }
                }
                return uid
            }
        }

        @JvmStatic
        val dealerPhoneNumber: String
            get() {
                synchronized(MasterStore::class.java) {
                    val phoneNumber = MasterStore.getInstance().masterData.system.dealerPhoneNumber
                    if (phoneNumber == null) {
                        Timber.v("DBG null master data system")
                        return ""
                    }
                    return phoneNumber
                }
            }

        @JvmStatic
        fun getDeviceName(context: Context): String {
            // A stored name wins when it is neither null nor empty; otherwise
            // getDeviceNameOrDefault works through the system settings.
            val storedName = SharedPreferencesStore.getStoredDeviceName(context)
            return if (storedName.isNullOrEmpty()) getDeviceNameOrDefault(context) else storedName
        }

        private fun getCbTypeName(dataAircon: Aircon?): String {
            // Maps cbType codes to display names. Type 3 chooses its name by whether cbFWRevMajor
            // is exactly 10, so a major of 11 gives the other name. Unknown codes return ""
            // without logging; only a null aircon or cbType reaches the log.
            if (dataAircon != null) {
                val cbType = dataAircon.info.cbType
                if (cbType != null) {
                    return when (cbType) {
                        1 -> "CB"
                        2 -> "CBZ"
                        3 -> if (dataAircon.info.cbFWRevMajor == 10) "CB10ZMYP" else "CB9ZMYP"
                        50 -> "CB_FUJITSU"
                        51 -> "CBZ_FUJITSU"
                        else -> ""
                    }
                }
            }
            Timber.v("DBG null aircon cb type for aircon ")
            return ""
        }

        @JvmStatic
        val isClimateControlModeAllowed: Boolean
            get() {
                // Reads climateControlModeEnabled of the current aircon; the local named uid is an
                // Aircon. It gates both climate-control running checks and is exposed again as
                // isMyZoneMode.
                synchronized(MasterStore::class.java) {
                    val uid = MasterStore.getInstance().getCurrentAircon()
                    if (uid != null) {
                        val info = uid.info
                        val value = info.climateControlModeEnabled
                        if (value != null) return value
                    }

                    Timber.w("Null masterdata or dataAircon or climateControlModeEnabled!")
                    return false
                }
            }

        fun isClimateControlModeRunningFor(uid: String? = null): Boolean {
            // The allowed flag comes from the current aircon even when uid names another, while
            // the running flag comes from the looked-up one. A null running flag counts as not
            // running.
            if (isClimateControlModeAllowed) {
                synchronized(MasterStore::class.java) {
                    val masterStore = MasterStore.getInstance()
                    val dataAircon = if (uid != null) masterStore.getAircon(uid) else masterStore.getCurrentAircon()
                    return dataAircon?.info?.climateControlModeIsRunning == true
                }
            }
            return false
        }

        fun isClimateControlActive(): Boolean {
            // Both flags come from the current aircon here, and a null running flag gives false.
            if (isClimateControlModeAllowed) {
                synchronized(MasterStore::class.java) {
                    return MasterStore.getInstance().getCurrentAircon()?.info?.climateControlModeIsRunning ?: false
                }
            }
            return false
        }

        /**
         * Passes true to AppUtils.getDeviceIpAddress; the result feeds the device ip line of the
         * diagnostics.
         */
        private fun getDeviceIp(): String = AppUtils.getDeviceIpAddress(true)

        private fun getFirmwareVersion(dataAircon: Aircon?): String {
            // Joins the control board firmware parts as "major.minor", so 10 and 12 give "10.12";
            // a missing part gives "0.0".
            if (dataAircon != null) {
                val info = dataAircon.info
                val cbFWRevMajor = info.cbFWRevMajor
                val cbFWRevMinor = info.cbFWRevMinor
                if (cbFWRevMajor != null && cbFWRevMinor != null) {
                    return "$cbFWRevMajor.$cbFWRevMinor"
                }
            }
            Timber.v("DBG null aircon firmware version for aircon ")
            return "0.0"
        }

        @JvmStatic
        val rfSysId: Int
            get() {
                // Gives 0 when unknown. getAirconsSummary prints this as the RFID line for boards
                // that isCbUnitReady2 rejects.
                synchronized(MasterStore::class.java) {
                    val dataAircon = MasterStore.getInstance().getCurrentAircon()
                    if (dataAircon != null) {
                        val value = dataAircon.info.rfSysID
                        if (value != null) return value
                    }
                    Timber.v("DBG null aircon rfSysID for aircon ")
                    return 0
                }
            }

        @JvmStatic
        val isUnitType38: Boolean
            get() {
                // True only for a unitType of exactly 38; any other value, or none, gives false
                // with a warning.
                synchronized(MasterStore::class.java) {
                    val dataAircon = MasterStore.getInstance().getCurrentAircon()
                    if (dataAircon != null) {
                        val unitType = dataAircon.info.unitType
                        if (unitType != null && unitType == 38) {
                            return true
                        }
                    }
                    Timber.w("Null masterdata or dataAircon or unitType or unitType is not correct to offer this")
                    return false
                }
            }

        @JvmStatic
        fun isCbUnitReady(dataAircon: Aircon): Boolean {
            synchronized(MasterStore::class.java) {
                val info = dataAircon.info
                val cbFWRevMajor = info.cbFWRevMajor
                if (cbFWRevMajor != null && info.cbFWRevMinor != null &&
                    cbFWRevMajor >= MIN_CB_FW_MAJOR && dataAircon.info.cbFWRevMinor!! >= MIN_CB_FW_MINOR
                ) {
                    val rfFWRevMajor = dataAircon.info.rfFWRevMajor
                    if (rfFWRevMajor != null && rfFWRevMajor != 0 && dataAircon.info.rfFWRevMajor != 255) {
                        val appDefinition = ActivityMain.getAppDefinition()
                        if (appDefinition != null && !appDefinition.contains("zone10")) {
                            return true
                        }
                    }
                }
                return false
            }
        }

        @JvmStatic
        val isCbUnitReady2: Boolean
            get() {
                // Passes when isCbUnitReady does, or when the current board runs firmware 10 or
                // later; that second path looks at neither the rf firmware nor the app definition.
                synchronized(MasterStore::class.java) {
                    val dataAircon = MasterStore.getInstance().getCurrentAircon()
                    if (dataAircon != null) {
                        return isCbUnitReady(dataAircon) || isCurrentCbFirmware10Plus()
                    }
                }
                return false
            }

        @JvmStatic
        fun isZone10Aircon(dataAircon: Aircon?): Boolean {
            // Both zone10 checks need an app definition containing "zone10"; this one then needs
            // unitType 26. getUnitType returns 0 for a null aircon or type, so that case is never
            // a zone10 aircon.
            return ActivityMain.getAppDefinition()?.contains("zone10") == true && getUnitType(dataAircon) == 26
        }

        @JvmStatic
        fun isZone10Unit(dataAircon: Aircon?): Boolean {
            // Accepts any unit type other than 26 and 0 on a zone10 app, so its unit-type
            // condition and isZone10Aircon's exclude each other.
            return ActivityMain.getAppDefinition()?.contains("zone10") == true && getUnitType(dataAircon) != 26 &&
                    getUnitType(dataAircon) != 0
        }

        /** Whether the app groups zones (followers take their master zone's setting). */
        @JvmStatic
        fun supportsZoneFollowing(dataAircon: Aircon?): Boolean =
            dataAircon != null && AppUtils.isFeatureEnabled(AppUtils.Feature.ZONE_GROUPING)

        /** An aircon the board no longer reports (disabled after its expiry), or none. */
        @JvmStatic
        fun isAirconUnavailable(dataAircon: Aircon?): Boolean = dataAircon?.info?.enabled != true

        @JvmStatic
        fun sendActivationCode(
            context: Context,
            unlockCode: String?,
            setActivationCode: Aircon.ActivationCodeType?
        ) {
            // Sends an activation time of 0 rather than null.
            sendActivationCodeWithTime(
                context,
                unlockCode,
                setActivationCode,
                0
            )
        }

        @JvmStatic
        fun sendActivationCodeWithTime(
            context: Context, unlockCode: String?,
            setActivationCode: Aircon.ActivationCodeType?,
            setActivationTime: Int?
        ) {
            // Builds a new Aircon carrying only the three activation fields, so no data from
            // MasterStore goes with it. It is serialised with its own external Gson and sent
            // through AppUtils.sendCommand as "json=" followed by the JSON, under the
            // setActivation command.
            val dataAircon = Aircon("00000")
            val info = dataAircon.info
            info.setActivationCode = setActivationCode
            info.unlockCode = unlockCode
            info.setActivationTime = setActivationTime
            val airconJson1 = dataAircon.gsonForSendingExternally
            val airconJson = airconJson1.toJson(dataAircon)

            val jsonstring = "json=$airconJson"
            // the json holds the unlock code, so it is not logged
            Timber.d("DBG DB sending activation json")
            AppUtils.sendCommand(context, "setActivation", jsonstring)
        }

        @JvmStatic
        val selectedAirconName: String
            get() {
                synchronized(MasterStore::class.java) {
                    val uid = MasterStore.getInstance().getCurrentAircon()
                    // Empty string when no aircon is current or its name is null.
                    val name = uid?.info?.name
                        ?: run {
                            Timber.v("DBG null aircon name aircon")
                            ""
                        }

                    return name
                }
            }

        @JvmStatic
        val logoPin: String
            get() {
                synchronized(MasterStore::class.java) {
                    return MasterStore.getInstance().masterData.system.logoPIN ?: ""
                }
            }

        @JvmStatic
        val showMeasuredTemp: Boolean
            get() {
                synchronized(MasterStore::class.java) {
                    val value = MasterStore.getInstance().masterData.system.showMeasuredTemp
                    if (value == null) {
                        Timber.w("Null masterdata or showMeasuredTemp!")
                        return false
                    }
                    return value
                }
            }

        @JvmStatic
        fun getDiagnosticsInfo(context: Context): String {
            // Builds newline-separated lines of device, app and connection facts for the feedback
            // message. The Wi-Fi, mobile, internet, route, stored-system and id lines appear only
            // when HardwareDetector says the app is not on a TSP, and the serial number line only
            // when ErrorLogger.isTsp() is true. The MasterStore lock is held only around the
            // service-version lines.
            val appState = KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java)
            // Basic device and app versions
            var diagInfo = "Android Version: " + Build.VERSION.RELEASE
            diagInfo = diagInfo + "\ndevice:" + getDeviceManufacturer() + " " + Build.MODEL
            diagInfo = diagInfo + "\nApp Version: 15.1476"
            try {
                val rev = "6".toInt() % 2
                if (rev != 0) {
                    diagInfo = diagInfo + "(8476)"
                }
            }
            catch (e : NumberFormatException) {
                AppUtils.logException(e)
            } catch (e : IndexOutOfBoundsException) {
                AppUtils.logException(e)
            }
            // The alpha marker goes straight after the version text, with no separator.
            if (AppUtils.isAlphaBuild()) {
                diagInfo = diagInfo + "a"
            }
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                // FGAssist builds report the store's aaServiceRev under their own label and leave
                // out the TSP model line.
                if (AppUtils.isFGAssistApp()) {
                    diagInfo = diagInfo + "\nFGAssist Version: " + masterStore.aaServiceRev
                } else {
                    diagInfo = diagInfo + "\nAAService Version: " + masterStore.aaServiceRev
                    diagInfo =
                        diagInfo + "\nTSP Model: " + masterStore.tspModel
                }
            }

            // Connectivity snapshot
            if (!appState.isRunningOnTsp()) {
                diagInfo =
                    diagInfo + "\nWifi connected: "

                // Wi-Fi counts as connected when the connected network's name is not empty.
                diagInfo += if (AdvantageActivity.getConnectedWifiName().get().isNotEmpty()) "yes" else "no"
                diagInfo =
                    diagInfo + "\nmobile connected: "

                diagInfo += if (AdvantageActivity.isMobileConnected()) "yes" else "no"

                val internetMonitor = KoinJavaComponent.get<InternetMonitor>(InternetMonitor::class.java)
                val connectionStatus: ConnectionStatus? = internetMonitor.connectionStatus.value
                diagInfo =
                    diagInfo + "\ninternet found:"

                // Only ConnectionStatus.Connected prints "yes"; a null status from the monitor
                // prints "no".
                diagInfo += if (connectionStatus === ConnectionStatus.Connected) "yes" else "no"
            }

            if (!KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isRunningOnTsp()) {
                diagInfo = diagInfo + "\nconnected via: "
                // 5: connected through the internet
                val connectedHow = if (MasterStore.connected.get() == 5) "Internet" else "WiFi"
                diagInfo = diagInfo + connectedHow

                val numStoredSystems = StoredSystems.getInstance(context).getSystemCount()
                diagInfo = diagInfo + "\n\n# stored systems: " + numStoredSystems

                diagInfo = diagInfo + "\ndevice id: " + FirebaseComms.userId.get()
                // Shows at most the first 8 characters of the token in FirebaseComms.fcmToken; a
                // token of 8 or fewer characters is shown whole.
                val nidReference = FirebaseComms.fcmToken
                val nid = if (nidReference.get().length > 8) {
                    nidReference.get().substring(0, 8)
                } else {
                    nidReference.get()
                }
                diagInfo = diagInfo + "\nnid: " + nid
            }
            val phoneIpString = getDeviceIp()
            diagInfo = diagInfo + "\ndevice ip: " + phoneIpString
            val locale = context.getResources().getConfiguration().locale
            diagInfo = diagInfo + "\ndevice country: " + locale.country
            // This label and the next step, which adds MIRROR or MAIN from HardwareDetector, make
            // one line such as "Phone type: MAIN".
            diagInfo = if (ErrorLogger.isTsp()) {
                diagInfo + "\nTSP type: "
            } else {
                diagInfo + "\nPhone type: "
            }
            diagInfo = if (appState.isMirrorScreen()) {
                diagInfo + "MIRROR"
            } else {
                diagInfo + "MAIN"
            }
            if (ErrorLogger.isTsp()) {
                diagInfo =
                    diagInfo + "\nSerial number: " + AppUtils.getSerialNumber() + "-" + AppUtils.getSerialNumberSuffix()
            }

            // The MAC line is labelled by where the app runs, as HardwareDetector reports it,
            // while the serial line above follows ErrorLogger.isTsp().
            diagInfo = if (!appState.isRunningOnTsp()) {
                diagInfo + ("\nphone mac: " + AppUtils.getMacAddress())
            } else {
                diagInfo + ("\nTSP mac: " + AppUtils.getMacAddress())
            }
            // getWifiSsid gives "" unless Wi-Fi is fully associated, so the line can end empty.
            val ssid = getWifiSsid(context)
            val ssidText = ssid
            diagInfo = diagInfo + "\nSSid: " + ssidText
            return diagInfo
        }

        /**
         * Falls back to Aircon.DEFAULT_FAN when no aircon is current or its fan is null.
         */
        fun getFanMode(): FanSpeed {
            synchronized(MasterStore::class.java) {
                val uid = MasterStore.getInstance().getCurrentAircon()
                if (uid != null) {
                    val info = uid.info
                    val value = info.fan
                    if (value != null) return value
                }

                Timber.v("DBG null aircon fan for aircon ")
                return Aircon.DEFAULT_FAN
            }
        }

        /**
         * The JVM name activationCodeStatusValue keeps this getter from clashing with the explicit
         * getActivationCodeStatus wrapper below.
         */
        @JvmStatic
        @get:JvmName("activationCodeStatusValue")
        val activationCodeStatus: Aircon.ActivationCodeStatus
            get() {
                // Reports the highest status over every aircon in the system, not just the current
                // one, comparing each status's value; a tie keeps the one seen first. If aircons
                // report statuses with values 1 and 3, the one with 3 is returned. With no
                // aircons, or only null statuses, the result is noCode.
                synchronized(MasterStore::class.java) {
                    val masterStore = MasterStore.getInstance()
                    var largestStatus: Aircon.ActivationCodeStatus = Aircon.ActivationCodeStatus.noCode
                    for (dataAircon in masterStore.masterData.aircons.values) {
                        val value = dataAircon?.info?.activationCodeStatus
                        if (value != null) {
                            if (value.value > largestStatus.value) {
                                largestStatus = dataAircon.info.activationCodeStatus!!
                            }
                        }
                        else {
                            Timber.v("DBG null aircon activationCodeStatus for aircon " + dataAircon?.info?.uid)
                        }
                    }
                    return largestStatus
                }
            }

        /**
         * constant1, constant2 and constant3 follow one rule: the current aircon's value, else 0
         * with a verbose log.
         */
        @JvmStatic
        val constant1: Int
            get() {
                synchronized(MasterStore::class.java) {
                    val uid = MasterStore.getInstance().getCurrentAircon()
                    if (uid != null) {
                        val info = uid.info
                        val value = info.constant1
                        if (value != null) return value
                    }

                    Timber.v("DBG null aircon constant1 for aircon ")
                    return 0
                }
            }

        @JvmStatic
        val constant2: Int
            get() {
                synchronized(MasterStore::class.java) {
                    val uid = MasterStore.getInstance().getCurrentAircon()
                    if (uid != null) {
                        val info = uid.info
                        val value = info.constant2
                        if (value != null) return value
                    }

                    Timber.v("DBG null aircon constant2 for aircon ")
                    return 0
                }
            }

        @JvmStatic
        val constant3: Int
            get() {
                synchronized(MasterStore::class.java) {
                    val uid = MasterStore.getInstance().getCurrentAircon()
                    if (uid != null) {
                        val info = uid.info
                        val value = info.constant3
                        if (value != null) return value
                    }

                    Timber.v("DBG null aircon constant3 for aircon ")
                    return 0
                }
            }

        @JvmStatic
        fun hasAnyError(): Boolean {
            // Checks in order: zone 1's masked error, then an aircon error code other than empty,
            // "0000" or "00000", then a system TSP error other than noError. All three are skipped
            // when no aircon is current, so a TSP error alone is not reported then. Filter
            // warnings are left out; hasActiveWarning adds them.
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                val dataAircon = masterStore.getCurrentAircon()
                if (dataAircon != null) {
                    if (hasZoneOneError()) {
                        return true
                    }
                    val errorCode = dataAircon.info.airconErrorCode
                    if (errorCode != null && errorCode.isNotEmpty() && errorCode != "0000" && errorCode != "00000") {
                        return true
                    }
                    val tspErrorCode = masterStore.masterData.system.tspErrorCode
                    if (tspErrorCode != null && tspErrorCode != TspErrorCode.noError) {
                        return true
                    }
                }
                return false
            }
        }

        fun setAirconEnabled(enabled: Boolean) {
            synchronized(MasterStore::class.java) {
                MasterStore.getInstance().setAirconEnabled(null, enabled)
            }
        }

        fun updateCountDownDisplay(uid: String?, textView: AutoScaleEmojiTextView?, view: View?) {
            // A given uid is made the current aircon and stays current after return. An on
            // countdown takes precedence over an off one, and either hides view while textView
            // shows the time; with no countdown view is shown and the text is left as it was. view
            // must be non-null on every path, and textView whenever a countdown runs, or the !!
            // throws.
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                if (uid != null) {
                    masterStore.setCurrentAircon(uid)
                }
                val dataAircon = masterStore.getCurrentAircon()
                val countDownToOn = getCountDownToOn(dataAircon)
                val countDownToOff = getCountDownToOff(dataAircon)
                if (countDownToOn > 0) {
                    textView!!.setText("ON in\n" + AppUtils.formatCountDown(countDownToOn))
                    view!!.visibility = View.INVISIBLE
                } else if (countDownToOff > 0) {
                    textView!!.setText("OFF in\n" + AppUtils.formatCountDown(countDownToOff))
                    view!!.visibility = View.INVISIBLE
                } else {
                    view!!.visibility = View.VISIBLE
                }
            }
        }

        fun hasFilterWarning(): Boolean {
            // Only a filterCleanStatus of exactly 1 counts as a warning.
            synchronized(MasterStore::class.java) {
                val dataAircon = MasterStore.getInstance().getCurrentAircon()
                if (dataAircon != null) {
                    val filterCleanStatus = dataAircon.info.filterCleanStatus
                    if (filterCleanStatus != null) {
                        return filterCleanStatus == 1
                    }
                }
                Timber.v("DBG null aircon filter warning for aircon ")
                return false
            }
        }

        // Manufacturer names of the system's own wall-panel hardware are not shown
        fun getDeviceManufacturer(): String {
            // The leading space lets the result sit between the "device:" label and the model. A
            // manufacturer containing any listed substring, compared in lower case under the
            // default locale, gives "", so only the model shows.
            val manufacturer = " " + Build.MANUFACTURER
            if (!manufacturer.lowercase(Locale.getDefault()).contains("adair") &&
                !manufacturer.lowercase(Locale.getDefault()).contains("advantage") &&
                !manufacturer.lowercase(Locale.getDefault()).contains("bnd") &&
                !manufacturer.lowercase(Locale.getDefault()).contains("aeon") &&
                !manufacturer.lowercase(Locale.getDefault()).contains("shenzhen")
            ) {
                return manufacturer
            }
            return ""
        }

        fun isCurrentCbFirmware10Plus(): Boolean {
            // Answers for the current aircon; isMasterCbFirmware10Plus answers for the aircon that
            // the system's mid leads to.
            synchronized(MasterStore::class.java) {
                val dataAircon = MasterStore.getInstance().getCurrentAircon()
                if (dataAircon != null) {
                    val cbFWRevMajor = dataAircon.info.cbFWRevMajor
                    return cbFWRevMajor != null && cbFWRevMajor >= 10
                }
            }
            return false
        }

        fun isTemperatureControlAvailable(): Boolean {
            // A myZone of exactly 0 defers to the aircon's isTemperatureControlInDryAvailable, and
            // any other value, null included, allows control. No current aircon gives false.
            synchronized(MasterStore::class.java) {
                val dataAircon = MasterStore.getInstance().getCurrentAircon()
                if (dataAircon != null) {
                    val myZone = dataAircon.info.myZone
                    if (myZone != null && myZone == 0) {
                        return dataAircon.isTemperatureControlInDryAvailable
                    }
                    return true
                }
            }
            return false
        }

        /**
         * A fixed 16.0 that does not depend on the aircon.
         */
        fun getMinimumTemperature(): Float = 16.0f

        fun getMyZoneName(): String? {
            // Returns "" rather than null when the name is missing, though the return type allows
            // null; the value is the copy updateMyZoneInfo keeps in the aircon info.
            synchronized(MasterStore::class.java) {
                val dataAircon = MasterStore.getInstance().getCurrentAircon()
                if (dataAircon == null || dataAircon.info.myZoneName == null) {
                    Timber.v("DBG null aircon myzone name for aircon ")
                    return ""
                }
                return dataAircon.info.myZoneName
            }
        }

        fun applyCountDownTimer(isOffTimer: Boolean, uid: String?, textView: AutoScaleEmojiTextView?, view: View?) {
            // Extends one countdown and clears the other. For an on timer the current on value
            // goes through roundUpCountDown, is capped at 720, and the off timer is set to 0; an
            // off timer is the reverse. An on timer at 0 becomes 30, then 60, and one at 200
            // becomes 240. The display refresh passes a null uid, so the aircon chosen here stays
            // current.
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                if (uid != null) {
                    masterStore.setCurrentAircon(uid)
                }
                val dataAircon = masterStore.getCurrentAircon()
                val countDownToOff = getCountDownToOff(dataAircon)
                val countDownToOn = getCountDownToOn(dataAircon)
                val newCountDownToOn: Int
                val newCountDownToOff: Int
                if (!isOffTimer) {
                    newCountDownToOn = minOf(roundUpCountDown(countDownToOn), 720)
                    newCountDownToOff = 0
                } else {
                    newCountDownToOn = 0
                    newCountDownToOff = minOf(roundUpCountDown(countDownToOff), 720)
                }
                // Both timers go out in one call, so the cleared one is written along with the new
                // value.
                masterStore.setCountDownTimers(null, newCountDownToOn, newCountDownToOff)
                updateCountDownDisplay(null, textView, view)
            }
        }

        // The names and call forms the screens use for the members above.
        @JvmStatic fun getSystemName(): String = systemName
        @JvmStatic fun getSystemRfid(): Int = rfSysId
        fun getNumberOfZones(): Int = noOfZones
        fun getAirconNameValue(): String = selectedAirconName
        fun isShowMeasuredTemp(): Boolean = showMeasuredTemp
        fun isQuietNightModeOn(): Boolean = isQuietNightModeEnabled
        fun isAutoFanEnabledFor(key: String?): Boolean = isAutoFanModeEnabledFor(key)
        fun isMyModeEnabled(): Boolean = isMyAutoModeEnabled
        fun activationCodeStatus(): Aircon.ActivationCodeStatus = activationCodeStatus
        fun getActivationCodeStatus(): Aircon.ActivationCodeStatus = activationCodeStatus
        @JvmStatic fun isSalesDemoFlag(): Boolean = isSalesDemoMode
        /**
         * The aircon matters only for null: any non-null aircon gets the global sales-demo flag.
         */
        fun isSalesDemoMode(dataAircon: Aircon?): Boolean = dataAircon != null && isSalesDemoMode
        fun isCbTypeFour(key: String?): Boolean = MasterStore.getInstance().isCbTypeFour(key)
        /**
         * Delegates to sendActivationCode, which sends an activation time of 0.
         */
        fun submitActivationCode(context: Context, code: String?, type: Aircon.ActivationCodeType?) =
            sendActivationCode(context, code, type)
        fun submitActivationCodeWithTime(context: Context, code: String?, type: Aircon.ActivationCodeType?, time: Int?) =
            sendActivationCodeWithTime(context, code, type, time)

        /** Makes sure an aircon is current (the selected one, else the last, else the first). */
        fun refresh() {
            // Called only for its side effect: getSelectedAirconUid stores a fallback key when
            // none is current, and the returned uid is dropped.
            getSelectedAirconUid()
        }

        fun refreshState() = refresh()

        /** The set temperature shown for the current aircon: its MyZone zone's, else its own. */
        fun getSetTemp(): Int = synchronized(MasterStore::class.java) {
            // Reads Aircon.targetTemperature and converts it with toInt, so any fraction is
            // dropped; 0 when no aircon is current.
            MasterStore.getInstance().getCurrentAircon()?.targetTemperature?.toInt() ?: 0
        }

        /** Climate control (MyComfort's MyZone-sensor mode) is the current aircon's mode. */
        fun isMyZoneMode(): Boolean = isClimateControlModeAllowed

        /** The unit reports MyAuto, so its targets can be set. */
        fun isMyAutoAvailable(): Boolean = synchronized(MasterStore::class.java) {
            // Tests only whether myAutoModeEnabled is present, not its value, so a unit reporting
            // false still counts.
            MasterStore.getInstance().getCurrentAircon()?.info?.myAutoModeEnabled != null
        }

        /** zone10e units have no mode of their own, so MyComfort is not offered for them. */
        fun isMyComfortHidden(): Boolean = isModeRestoreDisabled()

        /** MyAuto fan is the control board's own auto fan (FanSpeed.autoAA). */
        fun isMyAutoFanShown(): Boolean = isAutoFanAvailableAAVersion

        /** Some zone of the current aircon has a temperature sensor. */
        fun isMeasuredTempAvailable(): Boolean = synchronized(MasterStore::class.java) {
            // A zone counts as having a sensor when its type is non-zero. Null zones count as type
            // 0, and no zones or no aircon gives false.
            MasterStore.getInstance().getCurrentAircon()?.zones?.values?.any { (it?.type ?: 0) != 0 } == true
        }

        /** The current aircon's board has an RF module (wireless sensors and RF devices pair to it). */
        private fun hasRfModule(): Boolean = synchronized(MasterStore::class.java) {
            // The same rf firmware test as in isCbUnitReady: present, not 0 and not 255.
            val rfFWRevMajor = MasterStore.getInstance().getCurrentAircon()?.info?.rfFWRevMajor
            rfFWRevMajor != null && rfFWRevMajor != 0 && rfFWRevMajor != 255
        }

        /**
         * isSensorSupported and isRfSetupAvailable both give hasRfModule's answer.
         */
        fun isSensorSupported(): Boolean = hasRfModule()

        fun isRfSetupAvailable(): Boolean = hasRfModule()

        /** VAMS in a detection mode: its sensor takes over the zones, set up on the aircon setup page. */
        fun isSensorOverrideEnabled(): Boolean = AppUtils.isVams() && UartConfig.vamsDetectionMode.get() != 0

        /** A system document has arrived, so commands have somewhere to go. */
        fun isReadyToSend(): Boolean = synchronized(MasterStore::class.java) { MasterStore.getInstance().dataChanged }

        /** zone10e+ is a zone10 system driving the aircon itself. */
        fun isZone10PlusEnabled(dataAircon: Aircon?): Boolean = isZone10Aircon(dataAircon)

        /** The plan summary of a zone10e system leaves out the unit settings on zone10e units. */
        fun zone10eSummaryData(dataAircon: Aircon?): Boolean = isZone10Unit(dataAircon)

        /** Plans of zone10e units only switch zones at a start time. */
        fun isStartTimeOnly(dataAircon: Aircon?): Boolean = isZone10Unit(dataAircon)

        /** After remote data is applied: the aircon views redraw. */
        fun notifyAirconsChanged() {
            // onDataLoaded runs first, so a current aircon exists and its MyZone name and target
            // are cached before MasterStore.notifyDataChanged tells listeners to redraw.
            onDataLoaded()
            MasterStore.notifyDataChanged()
        }

        /** A zone reports a sensor problem, which the zone screens show. */
        fun isZoneSetupNeeded(): Boolean = isAnyZoneError

        /** The filter needs cleaning; the aircon setup page resets it. */
        fun isSetupRequired(): Boolean = hasFilterWarning()

        /**
         * Adds the filter warning to hasAnyError's checks; true if either reports.
         */
        fun hasActiveWarning(): Boolean = hasAnyError() || hasFilterWarning()

        /** After a document is loaded: an aircon is chosen when none is, and its MyZone details cached. */
        fun onDataLoaded() {
            // Uses the same fallback order as getSelectedAirconUid through the OrNull accessors:
            // current, else last, else the first key in the map. With an empty map
            // setCurrentAircon receives null. The lock is released before updateMyZoneInfo, which
            // takes it again itself.
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                if (masterStore.currentAirconKeyOrNull == null)
                    masterStore.setCurrentAircon(masterStore.lastAirconKeyOrNull ?: masterStore.masterData.aircons.keys.firstOrNull())
            }
            updateMyZoneInfo()
        }

        /** Leaving MyAuto puts the last mode back, except on zone10e units, which have no mode of their own. */
        fun isModeRestoreDisabled(): Boolean =
            synchronized(MasterStore::class.java) { isZone10Unit(MasterStore.getInstance().getCurrentAircon()) }

        // Copies the myZone name and target temperature into the aircon info, returns true if either changed
        fun updateMyZoneInfo(): Boolean {
            // Copies the current aircon's computed myZoneZoneName and targetTemperature into
            // info.myZoneName and info.myAirTargetTemperature, writing each only when it differs.
            // The result lets setMyZone broadcast only on a change; no current aircon returns
            // false.
            synchronized(MasterStore::class.java) {
                val dataAircon = MasterStore.getInstance().getCurrentAircon()
                if (dataAircon != null) {
                    val targetTemperature = dataAircon.targetTemperature
                    val myZoneZoneName = dataAircon.myZoneZoneName
                    var changed = false
                    if (dataAircon.info.myZoneName == null || dataAircon.info.myZoneName != myZoneZoneName) {
                        dataAircon.info.myZoneName = myZoneZoneName
                        changed = true
                    }
                    val myAirTargetTemperature = dataAircon.info.myAirTargetTemperature
                    if (myAirTargetTemperature == null || myAirTargetTemperature != targetTemperature) {
                        dataAircon.info.myAirTargetTemperature = targetTemperature
                        changed = true
                    }
                    return changed
                }
            }
            return false
        }

        fun isAutoFanOnlyInDryMode(): Boolean {
            // isAutoFanOnlyInDryMode and isDryModeAvailable both delegate to the current aircon
            // and give false when none is current.
            synchronized(MasterStore::class.java) {
                val dataAircon = MasterStore.getInstance().getCurrentAircon()
                if (dataAircon != null) {
                    return dataAircon.isAutoFanOnlyInDryMode
                }
            }
            return false
        }

        fun isDryModeAvailable(): Boolean {
            synchronized(MasterStore::class.java) {
                val dataAircon = MasterStore.getInstance().getCurrentAircon()
                if (dataAircon != null) {
                    return dataAircon.isDryModeAvailable
                }
            }
            return false
        }

        fun cancelCountDownTimers(uid: String?, textView: AutoScaleEmojiTextView?, view: View?) {
            // After an optional switch of the current aircon, sets both countdowns to 0 in one
            // call, then redraws through updateCountDownDisplay, which makes view visible again.
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                if (uid != null) {
                    masterStore.setCurrentAircon(uid)
                }
                masterStore.setCountDownTimers(null, 0, 0)
                updateCountDownDisplay(null, textView, view)
            }
        }

        fun isZoneConstant(zoneNumber: Int): Boolean {
            // zoneNumber goes unchanged to Aircon.isZoneConstant; no current aircon gives false.
            synchronized(MasterStore::class.java) {
                val dataAircon = MasterStore.getInstance().getCurrentAircon()
                if (dataAircon != null) {
                    return dataAircon.isZoneConstant(zoneNumber)
                }
            }
            return false
        }

        fun deleteSnapshot(snapshotId: String?) {
            // A deletion goes through the same saveSnapshot path as a save, as a new SnapshotData
            // carrying only the id and delete = true; a null id sends nothing.
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                if (snapshotId != null) {
                    val snapshot = SnapshotData()
                    snapshot.snapshotId = snapshotId
                    snapshot.delete = true
                    masterStore.saveSnapshot(snapshot)
                }
            }
        }

        fun refreshAirconData() {
            synchronized(MasterStore::class.java) {
                MasterStore.getInstance().refreshAirconData(null)
            }
        }

        fun hasZoneOneError(): Boolean {
            // Only zone 1 is checked, and only the bits selected by
            // AirconErrorFlags.getZoneErrorMask(), so an error with none of those bits set gives
            // false. A missing aircon, zone or error also gives false.
            synchronized(MasterStore::class.java) {
                val dataAircon = MasterStore.getInstance().getCurrentAircon()
                val error = dataAircon?.zones?.get(Zone.getZoneKey(1))?.error
                if (error == null) {
                    Timber.v("DBG null aircon zone 1 error for aircon " + dataAircon?.info?.uid)
                    return false
                }
                return (error and AirconErrorFlags.getZoneErrorMask()) != 0
            }
        }

        fun getMyAirTargetTemperature(): Int {
            synchronized(MasterStore::class.java) {
                // Reads the cached value that updateMyZoneInfo writes and converts it with toInt;
                // 0 when missing.
                val myAirTargetTemperature = MasterStore.getInstance().getCurrentAircon()?.info?.myAirTargetTemperature
                if (myAirTargetTemperature == null) {
                    Timber.v("DBG null myAirTargetTemperature for aircon ")
                    return 0
                }
                return myAirTargetTemperature.toInt()
            }
        }

        fun setMyZone(myZone: Int?) {
            // Sets MyZone, then refreshes the cached MyZone name and target. A LocalBroadcaster
            // update goes out only when that refresh changed a value, and all of it runs under the
            // lock.
            synchronized(MasterStore::class.java) {
                MasterStore.getInstance().setMyZone(null, myZone)
                if (updateMyZoneInfo()) {
                    KoinJavaComponent.get<LocalBroadcaster>(LocalBroadcaster::class.java).sendUpdate()
                }
            }
        }

        fun saveSnapshot(snapshot: SnapshotData?) {
            synchronized(MasterStore::class.java) {
                // Hands the store a new SnapshotData filled from the caller's through update, not
                // the caller's object itself; null is ignored.
                val masterStore = MasterStore.getInstance()
                if (snapshot != null) {
                    val snapshotCopy = SnapshotData()
                    snapshotCopy.update(snapshot)
                    masterStore.saveSnapshot(snapshotCopy)
                }
            }
        }

        fun setTargetTemperature(temperature: Int) {
            // A myZone that is non-null, non-zero and at most 10 sends the value to that zone's
            // target as a Float; otherwise the aircon's own target is set. myZone 3 and 22 call
            // setZoneTargetTemperature(3, 22.0f), while myZone 0 sets the aircon target to 22. No
            // current aircon returns early, which skips the refresh below.
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                val dataAircon = masterStore.getCurrentAircon() ?: return
                val myZone = dataAircon.info.myZone
                if (myZone != null && myZone != 0 && myZone <= 10) {
                    masterStore.setZoneTargetTemperature(myZone, temperature.toFloat())
                } else {
                    masterStore.setTargetTemperature(null, temperature)
                }
            }
            // Runs after the lock is released: refreshes the cached MyZone values, then notifies
            // listeners, whether or not anything changed.
            updateMyZoneInfo()
            MasterStore.notifyDataChanged()
        }

        fun setFreshAirStatus(freshAirStatus: Aircon.FreshAirStatus?) {
            synchronized(MasterStore::class.java) {
                MasterStore.getInstance().setFreshAirStatus(null, freshAirStatus)
            }
        }

        fun setSystemName(systemName: String) {
            synchronized(MasterStore::class.java) {
                MasterStore.getInstance().setSystemName(null, systemName)
            }
        }

        fun setFanMode(fanMode: FanSpeed) {
            synchronized(MasterStore::class.java) {
                MasterStore.getInstance().setFanMode(null, fanMode)
            }
        }

        @JvmStatic
        fun getDeviceInfoLine(context: Context?): String {
            // The aircon block and the system block, joined by one newline; both read the current
            // aircon.
            return getAirconInfo(context) + "\n" + systemDetails
        }

        @JvmStatic
        fun getAirconInfo(context: Context?): String {
            // Calls getSelectedAirconUid first so that a current aircon is chosen if none is, then
            // builds its lines. The aircon name line appears only when the system reports more
            // than one aircon.
            var info = ""
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                getSelectedAirconUid()
                val dataAircon = masterStore.getCurrentAircon()
                val system = masterStore.masterData.system
                val noOfAircons = system.noOfAircons
                var pinCount = 1
                if (noOfAircons != null && noOfAircons > 1) {
                    info = "aircon name: " + selectedAirconName + "\n"
                }
                info += "AC error code: "
                // airconErrorCode is already normalised and "" when missing; both "" and "0000"
                // print as None.
                info += if (airconErrorCode.isNotEmpty() && airconErrorCode != "0000") {
                    airconErrorCode
                } else {
                    "None"
                }
                info += "\nTSP error code: "
                // The TSP code is fetched from AppUtils up to three times. "" and "noError" print
                // as None, and anything else is normalised the same way as the aircon code.
                info += if (AppUtils.getTspErrorCode(context).isNotEmpty() &&
                    AppUtils.getTspErrorCode(context) != "noError"
                ) {
                    Utility.normalizeAaToFg(AppUtils.getTspErrorCode(context))
                } else {
                    "None"
                }
                // FGAssist builds leave out the CB type, master UID, aircon UID and dealer code
                // lines, and show MainZone in place of MyZone.
                if (!AppUtils.isFGAssistApp()) {
                    info += "\nCB Type: " + getCbTypeName(dataAircon)
                }
                info += "\nsystem ver: " + getMyAppRev(masterStore)
                info += "\nsystem CB ver: "
                // In sales demo mode the firmware version is replaced by the text SALES DEMO.
                info += if (isSalesDemoMode) "SALES DEMO" else getFirmwareVersion(dataAircon)
                if (system.mid != null && !AppUtils.isFGAssistApp()) {
                    info += "\nmaster UID: " + system.mid
                }
                if (!AppUtils.isFGAssistApp()) {
                    info += "\naircon UID: " + getAirconUid(dataAircon)
                    info += "\nMyZone is: " + myZone
                    info += "\nDealer code: "
                    var dealerCode = ""
                    // With the place or lights feature on and no PIN equal to "MyPlace", the
                    // dealer code joins the available PINs with dots, tagged (P), (A) and (L).
                    // PINs "12", "34" and "56" give "12(P).34(A).56(L)", and with no place PIN the
                    // result is "34(A).56(L)". Otherwise the plain logo PIN is shown, or "0000"
                    // when it is null.
                    if ((AppUtils.hasFeature(AppUtils.Feature.MY_PLACE) || AppUtils.hasFeature(AppUtils.Feature.MY_LIGHTS)) &&
                        system.logoPIN != "MyPlace" &&
                        system.myLightsLogoPIN != "MyPlace" &&
                        system.myPlaceLogoPIN != "MyPlace"
                    ) {
                        val myPlaceLogoPIN = system.myPlaceLogoPIN
                        if (myPlaceLogoPIN != null) {
                            dealerCode = myPlaceLogoPIN + "(P)"
                        } else {
                            // pinCount records whether a PIN has been written, so a dot only goes
                            // between PINs, never at the front.
                            pinCount = 0
                        }
                        if (system.logoPIN != null) {
                            if (pinCount > 0) {
                                dealerCode += "."
                            }
                            dealerCode = dealerCode + system.logoPIN + "(A)"
                            pinCount++
                        }
                        if (system.myLightsLogoPIN != null) {
                            if (pinCount > 0) {
                                dealerCode += "."
                            }
                            dealerCode = dealerCode + system.myLightsLogoPIN + "(L)"
                        }
                    } else {
                        dealerCode = system.logoPIN ?: "0000"
                    }
                    info += dealerCode
                } else {
                    info += "\nMainZone is: " + myZone
                }
                val systemType = masterStore.systemType
                if (dataAircon != null && systemType != null) {
                    // A system type of "MyAir5" is shown as MyPlace; the line needs both a current
                    // aircon and a system type.
                    info += if (systemType == "MyAir5") {
                        "\nsystem type: MyPlace"
                    } else {
                        " \nsystem type: $systemType"
                    }
                }
                if (AppUtils.isVams()) {
                    info += "\nvams detection mode: " + UartConfig.vamsDetectionMode.get()
                }
            }
            return info
        }

        @JvmStatic
        val systemDetails: String
            get() {
                // FGAssist builds get only the TSP ip and id. Otherwise the unit name (with its
                // firmware in brackets when both parts are known), the system flags, TSP details,
                // postcode, the first listed bridge and each connected module are listed. A null
                // flag leaves its label with no value.
                synchronized(MasterStore::class.java) {
                    val masterStore = MasterStore.getInstance()
                    val dataAircon = masterStore.getCurrentAircon()
                    if (AppUtils.isFGAssistApp()) {
                        return "TSP ip: " + getTspIp() + "\nTSP id: " + getRid(masterStore)
                    }
                    val system = masterStore.masterData.system
                    var details = "unit: " + getUnitTypeName(getUnitType(dataAircon))
                    if (dataAircon != null) {
                        val info = dataAircon.info
                        val dbFWRevMajor = info.dbFWRevMajor
                        val dbFWRevMinor = info.dbFWRevMinor
                        if (dbFWRevMajor != null && dbFWRevMinor != null) {
                            details = details + " (" + dbFWRevMajor + "." + dbFWRevMinor + ")"
                        }
                    }
                    details += "\nhasAircon: "
                    val hasAircons = system.hasAircons
                    if (hasAircons != null) {
                        details += if (hasAircons) "yes" else "no"
                    }
                    details += "\nhasLights: "
                    val hasLights = system.hasLights
                    if (hasLights != null) {
                        details += if (hasLights) "yes" else "no"
                    }
                    details += "\nTSP ip: " + getTspIp()
                    details += "\nTSP update needed: "
                    // Only true prints yes; false and null leave the label empty.
                    if (system.needsUpdate == true) {
                        details += "yes"
                    }
                    details += "\nTSP id: " + getRid(masterStore)
                    val postCode = system.postCode
                    if (postCode != null) {
                        details += "\npostcode: " + postCode
                    }
                    val myAddOns = masterStore.masterData.myAddOns
                    // The bridge order list must be non-null here or the !! throws. Only its first
                    // entry is shown, with its ip when the bridges map has one.
                    val hueBridgesOrder = myAddOns.hueBridgesOrder!!
                    if (hueBridgesOrder.size > 0) {
                        val hueBridgeId = myAddOns.hueBridgesOrder?.get(0)
                        if (hueBridgeId != null) {
                            details += "\nHue Bridge id: " + hueBridgeId
                            val hueBridge = myAddOns.hueBridges?.get(hueBridgeId)
                            if (hueBridge?.ipAddress != null) {
                                details += "\nHue Bridge ip: " + hueBridge.ipAddress
                            }
                        }
                    }
                    val versions = system.versions
                    if (versions != null && versions.size > 0) {
                        details += "\nconnected modules:"
                        // Each module line reads "- <type> v<firmware> (<id>)"; entries with a
                        // null version are skipped.
                        for (moduleId in system.versions!!.keys) {
                            val version = system.versions?.get(moduleId)
                            if (version != null) {
                                details = details + "\n- " + version.moduleType + " v" + version.firmwareVersion +
                                        " (" + moduleId + ") "
                            }
                        }
                    }
                    return details
                }
            }

        private fun getAirconsSummary(context: Context, masterStore: MasterStore): String {
            // getDeviceInfoLine and the RFID line read the current aircon, so each aircon is made
            // current in turn and the saved key is restored afterwards. The caller holds the
            // MasterStore lock, so readers that take the same lock do not see the switches. With
            // no aircons the whole text is "No Aircon found".
            val sb = StringBuilder("\n")
            var noAircons = true
            val savedUid = masterStore.currentAirconKey
            for (uid in masterStore.masterData.aircons.keys) {
                masterStore.setCurrentAircon(uid)
                sb.append(getDeviceInfoLine(context))
                sb.append("\n")
                // The RFID line is added only for boards that isCbUnitReady2 rejects.
                if (!isCbUnitReady2) {
                    sb.append("RFID: ")
                    sb.append(rfSysId)
                    sb.append("\n\n")
                }
                noAircons = false
            }
            val summary = if (noAircons) StringBuilder("No Aircon found\n") else sb
            masterStore.setCurrentAircon(savedUid)
            return summary.toString()
        }

        private fun getAirconUid(dataAircon: Aircon?): String {
            return dataAircon?.info?.uid ?: ""
        }

        private fun getMid(masterStore: MasterStore): String {
            // A null mid becomes "", so getAppNamePrefixed then ends in "MID:" with nothing after
            // it.
            var mid = masterStore.masterData.system.mid
            if (mid == null) {
                Timber.d("DBG null system mid")
                mid = ""
            }
            return mid
        }

        private fun getMyAppRev(masterStore: MasterStore): String {
            var myAppRev = masterStore.masterData.system.myAppRev
            if (myAppRev == null) {
                Timber.d("DBG null myAppRev")
                myAppRev = ""
            }
            return myAppRev
        }

        private fun getRid(masterStore: MasterStore): String {
            var rid = masterStore.masterData.system.rid
            if (rid == null) {
                Timber.d("DBG null system rid")
                rid = ""
            }
            return rid
        }

        private fun getTspIp(): String {
            synchronized(MasterStore::class.java) {
                val tspIp = MasterStore.getInstance().masterData.system.tspIp
                if (tspIp == null) {
                    Timber.w("Null masterdata or tspIp")
                    return ""
                }
                return tspIp
            }
        }

        private fun getUnitTypeName(unitType: Int): String {
            // Four known codes print as fixed names; any other code, 0 included, prints as its
            // number.
            return when (unitType) {
                25 -> "Samsung DVM"
                17 -> "Daikin"
                18 -> "Panasonic"
                19 -> "Fujitsu"
                else -> unitType.toString()
            }
        }

        private fun getUnitType(dataAircon: Aircon?): Int {
            // 0 is the fallback here: isZone10Unit excludes it and getUnitTypeName prints it as
            // "0".
            if (dataAircon != null) {
                val unitType = dataAircon.info.unitType
                if (unitType != null) return unitType
            }
            Timber.v("DBG null aircon zoneStationHasUnitControl for aircon ")
            return 0
        }

        /**
         * A null aircon or field gives 0, which the timer code reads as no countdown.
         */
        private fun getCountDownToOff(dataAircon: Aircon?): Int {
            if (dataAircon != null) {
                val countDownToOff = dataAircon.info.countDownToOff
                if (countDownToOff != null) return countDownToOff
            }
            Timber.v("DBG null aircon countDownToOff for aircon ")
            return 0
        }

        private fun getCountDownToOn(dataAircon: Aircon?): Int {
            if (dataAircon != null) {
                val countDownToOn = dataAircon.info.countDownToOn
                if (countDownToOn != null) return countDownToOn
            }
            Timber.v("DBG null aircon countDownToOn for aircon ")
            return 0
        }

        // Rounds up to the next half hour (a full hour from 180 minutes on), at most 720 minutes
        private fun roundUpCountDown(minutes: Int): Int {
            // Below 180, a value rises to the next multiple of 30, always by at least one step: 0
            // gives 30, 30 gives 60 and 45 gives 60. From 180 on, 60 is added before dividing: 180
            // gives 240, 200 gives 240 and 210 gives 270. Anything above 720 is capped, so 700
            // gives 720.
            val rounded = (if (minutes >= 180) (minutes + 60) / 30 else (minutes + 30) / 30) * 30
            if (rounded > 720) {
                return 720
            }
            return rounded
        }

        private fun getInstalledAppsInfo(context: Context): String {
            // versionLine formats one "label: name (code)" line per package through
            // PackageInfoHelper. FGAssist builds list two packages; other builds list the service,
            // config, wake and app packages, plus a note when the first service is running. Both
            // end with the version of the platform services package.
            val packageInfoHelper = PackageInfoHelper()

            fun versionLine(label: String, packageName: String): String {
                val versionCode = packageInfoHelper.getVersionCode(context, packageName)
                return label + ": " + packageInfoHelper.getVersionName(context, packageName) + " (" +
                        packageInfoHelper.formatVersionCode(versionCode) + ")\n"
            }

            var appsInfo: String
            if (AppUtils.isFGAssistApp()) {
                appsInfo = versionLine("FGAssist", "com.dair.fgassist")
                appsInfo += versionLine("FGWakeUp", "com.dair.FGWakeUp")
            } else {
                appsInfo = versionLine("AAService", "com.renrilin.advantage.aaservice")
                if (packageInfoHelper.isAAServiceV1Running(context)) {
                    appsInfo += "AAService v1 is running\n"
                }
                appsInfo += versionLine("AAService2", "com.renrilin.advantage.aaservice2")
                appsInfo += versionLine("WACA", "com.advantage.air.aamyapp")
                appsInfo += versionLine("WACA2", "com.advantage.air.aamyapp2")
                appsInfo += versionLine("AAConfig", "com.renrilin.advantage.aaconfig")
                appsInfo += versionLine("AAConfig2", "com.renrilin.advantage.aaconfig2")
                appsInfo += versionLine("TapTapToWake", "com.renrilin.advantage.aawakeupscreen")
            }
            return appsInfo + "Google Play Services: " +
                    packageInfoHelper.getVersionName(context, "com.google.android.gms") + "\n"
        }

        private fun getDeviceNameOrDefault(context: Context): String {
            var deviceName: String? = null
            // Tries the secure device_name setting first; when that is null or empty, it uses
            // bluetooth_name on SDK S and below, or the global device_name above it. A
            // NullPointerException from the lookup is swallowed, which leaves the model as the
            // fallback.
            try {
                deviceName = Settings.Secure.getString(
                    context.contentResolver,
                    "device_name"
                )
                if (deviceName == null || deviceName == "") {
                    deviceName = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
                        Settings.Secure.getString(
                            context.contentResolver,
                            "bluetooth_name"
                        )
                    } else {
                        Settings.Global.getString(
                            context.contentResolver,
                            "device_name"
                        )
                    }
                }
            } catch (ex: NullPointerException) {
            }
            // Build.MODEL fills in when no setting gave a name, and a mirror screen is labelled
            // "Mirror Screen" whatever was found.
            if (deviceName == null || deviceName == "") {
                deviceName = Build.MODEL
            }
            if (KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isMirrorScreen()) {
                deviceName = "Mirror Screen"
            }
            return deviceName!!
        }

        private fun getWifiSsid(context: Context?): String {
            // Returns the SSID only when the supplicant state is COMPLETED; otherwise, or with no
            // context or WifiManager, it returns "". Android gives the name in double quotes when
            // it decodes as UTF-8, and that text is returned as it is.
            if (context != null) {
                val wifiManager =
                    context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
                if (wifiManager != null) {
                    val wifiInfo = wifiManager.connectionInfo
                    if (wifiInfo.supplicantState == SupplicantState.COMPLETED) {
                        val ssid = wifiInfo.ssid

                        // "<unknown ssid>" is reported when the name is not available
                        return if (ssid.contains("unknown ssid")) "" else ssid
                    }
                }
            }
            return ""
        }
    }

    /**
     * Resolved from Koin when the instance is created, so Koin must be started before any
     * AirconFunctions is constructed.
     */
    private val membershipRepository: MembershipRepository =
        KoinJavaComponent.get<MembershipRepository>(MembershipRepository::class.java)

    private fun buildDebugInfo(): String {
        // Starts with a newline. For builds other than FGAssist, the system's thing and tab flags
        // are read under the lock, each left blank when null. The membership line is added only
        // when AppUtils reports the membership feature.
        val deviceEmoji = "\n"
        var diagInfo = deviceEmoji
        if (!AppUtils.isFGAssistApp()) {
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()

                diagInfo = diagInfo + "hasThings: "
                val hasThings = masterStore.masterData.system.hasThings
                if (hasThings != null) {
                    diagInfo += if (hasThings) "yes" else "no"
                }
                diagInfo = diagInfo + "\nhasThingsBOG: "
                val hasThingsBOG = masterStore.masterData.system.hasThingsBOG
                if (hasThingsBOG != null) {
                    diagInfo += if (hasThingsBOG) "yes" else "no"
                }
                diagInfo = diagInfo + "\nhasThingsLight: "
                val hasThingsLight = masterStore.masterData.system.hasThingsLight
                if (hasThingsLight != null) {
                    diagInfo += if (hasThingsLight) "yes" else "no"
                }
                diagInfo = diagInfo + "\ndrawLightsTab: "
                val drawLightsTab = masterStore.masterData.system.drawLightsTab
                if (drawLightsTab != null) {
                    diagInfo += if (drawLightsTab) "yes" else "no"
                }
                diagInfo = diagInfo + "\ndrawThingsTab: "
                val drawThingsTab = masterStore.masterData.system.drawThingsTab
                if (drawThingsTab != null) {
                    diagInfo += if (drawThingsTab) "yes" else "no"
                }
            }
        }

        // Membership Information
        if (AppUtils.hasFeature(AppUtils.Feature.MY_MEMBERSHIP)) {
            diagInfo += getMyMembershipText()
        }
        return diagInfo
    }

    private fun getMyMembershipText(): String {
        // Prints the repository's current membership value in its string form, or the word null.
        val myMembership: MembershipStatus? = membershipRepository.membershipStatus.value
        return if (myMembership != null) "\nMyMembership: $myMembership"
        else "\nMyMembership: null"
    }

    fun buildFeedbackMessage(): String {
        // The whole message is built under the MasterStore lock, which getAirconsSummary relies on
        // while it switches the current aircon. The time uses the UK long time format. The aircons
        // summary is built last, after the other parts have read the current aircon.
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            val time = DateFormat.getTimeInstance(DateFormat.LONG, Locale.UK).format(Date())
            val installedApps = getInstalledAppsInfo(context)
            val diagnosticsInfo = getDiagnosticsInfo(context)

            val debugInfo = buildDebugInfo()
            val in_airconsSummary = getAirconsSummary(context, masterStore)
            return "Please write your name and phone number below:\n" +
                    "\nName: \nPhone: \nMessage: " +
                    "\n\n\n\n\n\n" +
                    "------------------------------------------------------------\n" +
                    "The information below is to help us help you.\n\n" +
                    "$time \n$installedApps\n$diagnosticsInfo\n$debugInfo\n$in_airconsSummary"
        }
    }

    fun getAppNamePrefixed(prefixString: String): String {
        // BRAND
        var airCon = ""
        // The app definition is tested for substrings in a fixed order and the first match names
        // the product, so a definition containing both "myair5" and "zone10" gets MyPlace. No
        // match leaves the name empty, which puts two spaces in the result.
        val c = ActivityMain.getAppDefinition()
        if (c?.contains("myair5") == true)
        {
            airCon = "MyPlace"
        }
        else if (c?.contains("ezone") == true)
        {
            airCon = "e-zone"
        }
        else if (c?.contains("vams") == true)
        {
            airCon = "vams"
        }
        else if (c?.contains("zone10") == true)
        {
            airCon = "zone10e"
        }
        else if (c?.contains("myair4") == true)
        {
            airCon = "MyAir4"
        }
        else if (c?.contains("anywair") == true)
        {
            airCon = "anywAiR"
        }
        var appName: String
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            val unitType = Build.MODEL
            val mid = getMid(masterStore)
            // With the prefix "Help" on an e-zone definition the result is "Help e-zone <model>
            // MID:<mid>", and the mid is empty when the system has none.
            appName = prefixString + " " + airCon + " " + unitType + " MID:" + mid
        }
        return appName
    }
}
