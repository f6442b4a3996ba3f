/*
 * Reads and changes single zones of MasterStore's current aircon, keyed by a zone index that
 * Zone.getZoneKey turns into the map key. Every read and write holds the lock on the MasterStore
 * class object, and nested calls such as adjustTempDown calling getZoneType re-enter it, because
 * JVM monitors are reentrant. Zones come in two kinds, and getZoneType maps them to 1 or 2. The
 * step methods move a kind-2 zone's set temperature by 1 degree and a kind-1 zone's value by one
 * step. Each change is written to the zone object first and then passed to a MasterStore setter.
 */
package com.renrilin.advantage.aircon

import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import timber.log.Timber

object ZoneHelper {
    private val TAG = ZoneHelper::class.java.simpleName

    /**
     * Bit masks on a zone's error field; each hasError check tests exactly one bit, so both can be
     * true at once.
     */
    private const val DAMPER_FLAG = 0x04
    private const val ERROR_MASK_A = 0x01
    private const val ERROR_MASK_B = 0x02

    /**
     * Inclusive clamp range for the set temperature in adjustTempDown and adjustTempUp.
     */
    private const val MIN_SET_TEMP = 16f
    private const val MAX_SET_TEMP = 32f


    @JvmStatic fun getMeasuredTemp(zoneIdx: Int?): Float =
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().currentAircon
            // The zone must exist in the current aircon, or the !! throws; only a null
            // measuredTemp falls back to 0.
            aircon?.zones?.get(Zone.getZoneKey(zoneIdx))!!.measuredTemp ?: 0f
        }

    @JvmStatic fun getZoneType(zoneIdx: Int?): Int =
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().currentAircon
            val zone = aircon?.zones?.get(Zone.getZoneKey(zoneIdx))!!
            val type = zone.type
            // A null or 0 type gives 1, and any other type gives 2; for example, a stored type of
            // 5 gives 2.
            if (type == null || type == 0) 1 else 2
        }

    @JvmStatic fun getFollowing(zoneIdx: Int?): Int =
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().currentAircon
            aircon?.zones?.get(Zone.getZoneKey(zoneIdx))!!.following ?: 0
        }

    @JvmStatic fun hasErrorB(zoneIdx: Int?): Boolean =
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().currentAircon
            val error = aircon?.zones?.get(Zone.getZoneKey(zoneIdx))!!.error
            // A null error counts as no error. An error of 3 sets both bits, so hasErrorA and
            // hasErrorB are then both true.
            error != null && (error and ERROR_MASK_B) != 0
        }

    @JvmStatic fun getMaxDamper(zoneIdx: Int?): Int =
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().currentAircon
            // A missing maxDamper reads as 80 and a missing minDamper as 20; the zone itself must
            // still exist.
            aircon?.zones?.get(Zone.getZoneKey(zoneIdx))!!.maxDamper ?: 80
        }

    @JvmStatic fun getMinDamper(zoneIdx: Int?): Int =
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().currentAircon
            aircon?.zones?.get(Zone.getZoneKey(zoneIdx))!!.minDamper ?: 20
        }

    @JvmStatic fun getMotion(zoneIdx: Int?): Int =
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().currentAircon
            aircon?.zones?.get(Zone.getZoneKey(zoneIdx))!!.motion ?: 0
        }

    @JvmStatic fun getZoneName(zoneIdx: Int?): String =
        synchronized(MasterStore::class.java) {
            // Looks the zone up through MasterStore.getZone rather than the current aircon's map;
            // a null index throws, and a zone with no name gives an empty string.
            MasterStore.getInstance().getZone(zoneIdx!!)?.name ?: ""
        }

    @JvmStatic fun getRssi(zoneIdx: Int?): Int =
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().currentAircon
            aircon?.zones?.get(Zone.getZoneKey(zoneIdx))!!.rssi ?: 0
        }

    @JvmStatic fun getType(zoneIdx: Int?): Int =
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().currentAircon
            aircon?.zones?.get(Zone.getZoneKey(zoneIdx))!!.type ?: 0
        }

    fun getValue(zoneIdx: Int?): Int =
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().currentAircon
            // This getter and getSensorUid use safe calls, so a missing aircon or zone gives 0 or
            // null instead of throwing.
            aircon?.zones?.get(Zone.getZoneKey(zoneIdx))?.value ?: 0
        }

    fun getSensorUid(zoneIdx: Int?): String? =
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().currentAircon
            aircon?.zones?.get(Zone.getZoneKey(zoneIdx))?.sensorUid
        }

    @JvmStatic fun getSetTemp(zoneIdx: Int?): Float =
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().currentAircon
            aircon?.zones?.get(Zone.getZoneKey(zoneIdx))?.setTemp ?: 25f
        }

    @JvmStatic fun hasErrorA(zoneIdx: Int?): Boolean =
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().currentAircon
            val error = aircon?.zones?.get(Zone.getZoneKey(zoneIdx))!!.error
            error != null && (error and ERROR_MASK_A) != 0
        }

    @JvmStatic fun isZoneMissing(zoneIdx: Int?): Boolean =
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().currentAircon
            // Also true when there is no current aircon at all.
            aircon?.zones?.get(Zone.getZoneKey(zoneIdx)) == null
        }

    fun toggleState(zoneId: Int?) {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            val zone = masterStore.getZone(zoneId!!) ?: return
            // A null state becomes close, open becomes close, and every other state becomes open.
            // This means a closed zone is reopened by the same call.
            zone.state = when (zone.state) {
                null -> {
                    ZoneState.close
                }

                ZoneState.open -> {
                    ZoneState.close
                }
                else -> ZoneState.open
            }
            // Sends the new state to the store after setting it on the zone object.
            masterStore.setZoneState(zoneId, zone.state!!)
        }
    }

    fun getDamperFlag(): Int {
        return DAMPER_FLAG
    }

    fun getErrorMaskB(): Int {
        return ERROR_MASK_B
    }

    fun isOpen(zoneId: Int?): Boolean =
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            val zone = masterStore.getZone(zoneId!!)
            zone?.state == ZoneState.open
        }

    fun adjustTempDown(zoneId: Int?, currentTemp: String): Pair<Boolean, Float> {
        synchronized(MasterStore::class.java) {
            var turnOffZone = false
            val masterStore = MasterStore.getInstance()
            // A zone that cannot be found gives (false, 16) without any change.
            val zone = masterStore.getZone(zoneId!!) ?: return Pair(false, MIN_SET_TEMP)
            var oldTemp = MIN_SET_TEMP
            // Drop the trailing unit character before parsing
            try {
                // Removes exactly one character, so currentTemp must not be empty. Only a
                // NumberFormatException is caught, and it returns (false, 0) with nothing changed.
                val clippedString = currentTemp.substring(0, currentTemp.length - 1)
                oldTemp = clippedString.toFloat()
            } catch (e: NumberFormatException) {
                Timber.d("NumberFormatException", e)
                AppUtils.logFatalErrorMessage(e)
                return Pair(false, 0f)
            }

            // getZoneType re-enters the lock held above. Kind 2 steps the set temperature, kind 1
            // steps the value, and any other result returns the parsed number unchanged.
            if (getZoneType(zoneId) == 2) {
                Timber.d("DBG temp--")
                oldTemp += -1f
                // Clamps at the floor: a shown 22 becomes 21, while 16 stays 16 rather than
                // becoming 15.
                oldTemp = if (oldTemp < MIN_SET_TEMP) {
                    MIN_SET_TEMP
                } else {
                    oldTemp
                }
                zone.setTemp = oldTemp
                masterStore.setZoneSetTemp(zoneId, zone.setTemp!!)
            } else if (getZoneType(zoneId) == 1) {
                Timber.d("DBG value--")
                val step = AirconConstants.VALUE_STEP
                var newValue = maxOf(0f, oldTemp - step)

                // A value that falls to 0 is not stored. Instead the zone's state is toggled and
                // the caller gets true with 5 as the number to show.
                if (newValue <= 0f) {
                    toggleState(zoneId)
                    turnOffZone = true
                    newValue = 5f
                } else {
                    // The stored value is rounded down to a whole step, but the returned number is
                    // not. With a step of 5, a shown 47 gives 42, stores 40 and returns 42.
                    zone.value = (newValue.toInt() / step) * step
                    masterStore.setZoneValue(null, zoneId, zone.value!!)
                }
                oldTemp = newValue
            }
            return Pair(turnOffZone, oldTemp)
        }
    }

    fun adjustTempUp(zoneId: Int?, currentTemp: String): Float {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            // A zone that cannot be found gives 32 without any change, and an unparsable string
            // gives 0.
            val zone = masterStore.getZone(zoneId!!) ?: return MAX_SET_TEMP
            var oldTemp = MAX_SET_TEMP
            try {
                val clippedString = currentTemp.substring(0, currentTemp.length - 1)
                oldTemp = clippedString.toFloat()
            } catch (e: NumberFormatException) {
                Timber.d("NumberFormatException", e)
                AppUtils.logFatalErrorMessage(e)
                return 0f
            }
            if (getZoneType(zoneId) == 2) {
                Timber.d("DBG temp++")
                oldTemp += 1f
                // Clamps at the ceiling: 31 becomes 32, and 32 stays 32.
                oldTemp = if (oldTemp > MAX_SET_TEMP) {
                    MAX_SET_TEMP
                } else {
                    oldTemp
                }
                zone.setTemp = oldTemp
                masterStore.setZoneSetTemp(zoneId, zone.setTemp!!)
            } else if (getZoneType(zoneId) == 1) {
                Timber.d("DBG value++")
                val step = AirconConstants.VALUE_STEP
                // Capped at 100 before being rounded down to a whole step; the returned float is
                // the capped number before that rounding.
                val newValue = minOf(100f, oldTemp + step)
                zone.value = (newValue.toInt() / step) * step
                masterStore.setZoneValue(null, zoneId, zone.value!!)
                oldTemp = newValue
            }
            return oldTemp
        }
    }

    fun toggleMode(zoneIdx: Int) {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            val motion = getMotion(zoneIdx)
            // Motion 1 becomes 2, and any other motion, including a missing one read as 0, becomes
            // 1. getMotion throws if the zone does not exist.
            if (motion != 1) {
                masterStore.setZoneMotion(zoneIdx, 1)
            } else {
                masterStore.setZoneMotion(zoneIdx, 2)
            }
        }
    }

    fun renameZone(zoneIdx: Int, name: String?) {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()

            // The name is passed straight to the store, even when it is null.
            masterStore.setZoneName(zoneIdx, name)
        }
    }
}
