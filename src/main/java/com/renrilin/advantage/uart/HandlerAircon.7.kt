/*
 * Keeps a key-ordered map of aircon states and derives values from them: a geocoded location for a
 * postcode and country, an auto-mode copy of a stored aircon, and the fan speed to use. Fan speed
 * comes either from open zone values in vent mode on newer firmware, or from per-zone demands that
 * may be raised on constant zones until a limit is met. Which constant zones count as forced open
 * is held in companion flags that outlive each call, so each fan-speed result depends on the call
 * before it. cloneForAutoMode only returns a copy for keys already in the map, which this class
 * exposes through getAircons.
 */
package com.renrilin.advantage.uart

import android.content.Context
import android.location.Address
import android.location.Geocoder
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import timber.log.Timber
import java.io.IOException
import java.util.Arrays
import java.util.Locale
import java.util.TreeMap

class HandlerAircon : BaseHandler() {

    @JvmField
    val responseParser = ResponseParser()

    /**
     * Values may be null, and cloneForAutoMode treats a null entry the same as a missing key.
     */
    private val aircons: TreeMap<String, Aircon?> =
        TreeMap()

    /**
     * Prefix an Australian postcode with its state abbreviation
     */
    private fun formatPostcodeWithState(postCode: String, countryName: String): String {
        // Any exception, such as toInt failing on a four-character postcode that is not all
        // digits, returns the postcode unchanged.
        try {
            // Only the exact name "Australia" gets a prefix; every other country gets the postcode
            // back as given.
            if (countryName.equals("Australia")) {
                // A postcode that is not exactly four characters skips the prefix.
                if (postCode.length != 4) {
                    return postCode
                }
                val postCodeInteger = postCode.toInt()

                // Ranges are tested in order and the first match wins; for example, 2612 is not
                // below 2600 and lies outside 2620..2899 and 2921..2999, so it reaches the
                // below-3000 branch and gives "ACT 2612", while 9500 falls through to the last
                // branch as "NSW 9500".
                return if (postCodeInteger < 200) {
                    "ACT " + postCode
                } else if (postCodeInteger < 300) {
                    "NSW " + postCode
                } else if (postCodeInteger < 800) {
                    "NT " + postCode
                } else if (postCodeInteger < 900) {
                    "QLD " + postCode
                } else if (postCodeInteger < 2000) {
                    "NSW " + postCode
                } else if (postCodeInteger < 2600 || postCodeInteger in 2620..2899 || postCodeInteger in 2921..2999) {
                    "NSW " + postCode
                } else if (postCodeInteger < 3000) {
                    "ACT " + postCode
                } else if (postCodeInteger < 4000) {
                    "VIC " + postCode
                } else if (postCodeInteger < 4800) {
                    "QLD " + postCode
                } else if (postCodeInteger < 5000) {
                    "NSW " + postCode
                } else if (postCodeInteger < 6000) {
                    "SA " + postCode
                } else if (postCodeInteger < 6800) {
                    "WA " + postCode
                } else if (postCodeInteger < 7000) {
                    "WA " + postCode
                } else if (postCodeInteger == 7800) {
                    "TAS " + postCode
                } else if (postCodeInteger == 7801) {
                    "TAS " + postCode
                } else if (postCodeInteger < 8000) {
                    "TAS " + postCode
                } else if (postCodeInteger < 9000) {
                    "VIC " + postCode
                } else {
                    "NSW " + postCode
                }
            } else {
                return postCode
            }
        } catch (e: Exception) {
            return postCode
        }
    }

    /**
     * Geocode address and validate results
     * (with postal code fix for Australia)
     */
    fun geocodeAddress(context: Context, postCode: String?, countryName: String?): Address? {
        val geocoder = Geocoder(context)
        try {
            // Either argument being null ends the lookup with null before any query is made.
            if (postCode == null || countryName == null) {
                Timber.d("postCode or countryName supplied")
                return null
            }
            // For example, postcode 3000 and country Australia give the query "3000, Australia".
            val address = postCode + ", " + countryName
            Timber.d("Geocoder input: $address")

            // At most one match is requested; a null or empty result list both become null.
            val r = geocoder.getFromLocationName(address, 1)?.firstOrNull()
            // The first result is rejected when its country name differs from the input or it
            // lacks either coordinate.
            if (r == null ||
                !r.countryName.equals(countryName) ||
                !r.hasLatitude() ||
                !r.hasLongitude()
            ) {
                Timber.d("Can't geocode")
                return null
            }
            // Validate postal code matches
            if (r.postalCode != postCode && countryName == "Australia") {
                val address2 = formatPostcodeWithState(postCode, countryName)
                Timber.d("Geocoder input2: $address2")
                val r2 = geocoder.getFromLocationName(address2, 1)?.firstOrNull()

                // The retry result is returned once it has any postal code; its country and
                // coordinates are not rechecked.
                if (r2 == null || r2.postalCode == null) {
                    return null
                }
                return r2
            }
            Timber.d(r.getAddressLine(0))
            // Locale.US fixes the decimal separator in the logged coordinates.
            val s =
                java.lang.String.format(
                    Locale.US,
                    "Latitude: %f, Longitude: %f",
                    r.latitude,
                    r.longitude
                )
            Timber.d(s)
            return r
        } catch (e: IOException) {
            Timber.d("Exception - Can't geocode:${e.message}")
            return null
        }
    }

    /**
     * Returns null unless key maps to a non-null stored aircon, whatever the incoming aircon is.
     * The new object receives the incoming aircon through update and then the stored entry through
     * updateForAutoModeBackup, after which its mode is forced.
     */
    fun cloneForAutoMode(key: String?, aircon: Aircon?): Aircon? {
        val c = Aircon()
        if (aircons.containsKey(key)) {
            c.update(null, aircon, null, null)
            val old = aircons[key]
            if (old != null) {
                c.updateForAutoModeBackup(old)
                // The choice follows the stored entry's mode: myauto stays myauto with cool as its
                // current set mode, and any other mode becomes cool.
                if (old.info!!.mode == AirconMode.myauto) {
                    c!!.info!!.mode = AirconMode.myauto
                    c.info.myAutoModeCurrentSetMode = AirconMode.cool
                } else {
                    c!!.info!!.mode = AirconMode.cool
                }
                return c
            }
        }
        return null
    }

    /**
     * These flags are shared by every instance and kept between calls; calculateFanSpeed reads
     * them before recomputing them.
     */
    companion object {

        private var constant1ForcedOpen = false
        private var constant2ForcedOpen = false
        private var constant3ForcedOpen = false
    }

    /**
     * Returns the live map rather than a copy, so entries callers add or change are what
     * cloneForAutoMode sees.
     */
    fun getAircons(): TreeMap<String, Aircon?> {
        return this.aircons
    }

    /**
     * Both paths end with the same thresholds: an average up to 49 is low, up to 75 medium, up to
     * 100 high, and anything higher, like an empty zone map, falls back to low.
     */
    fun calculateFanSpeed(aircon: Aircon): FanSpeed {
        val fanSpeed: FanSpeed = FanSpeed.low
        // Firmware newer than 9.40 in vent mode: average of the open zones' values.
        // Every other case uses the assist calculation below.
        if ((aircon.info!!.cbFWRevMajor!! > 9) || (aircon.info!!.cbFWRevMajor == 9 && aircon.info!!.cbFWRevMinor!! > 40)) {
            // Any mode other than vent on newer firmware falls through to the assist calculation.
            if (aircon.info!!.mode == AirconMode.vent) {
                if (aircon.zones!!.size > 0) { // protect against div/0
                    val sum = intArrayOf(0)
                    val count = intArrayOf(0)
                    aircon.zones!!.forEach { (_, zone) ->
                        if (zone != null) {
                            ++count[0]
                            // Every non-null zone counts toward the divisor, but only open zones
                            // add to the sum: type 0 adds its value and any other type adds 100.
                            // For example, an open type-0 zone at 60, an open zone of another type
                            // and a closed zone give 160 / 3 = 53.3, so medium.
                            if (zone.state == ZoneState.open) sum[0] += if (zone.type == 0) zone.value!! else 100
                        }
                    }
                    // Float division means an average of 49.5 is medium, not low.
                    val avg: Float = sum[0] / count[0].toFloat()
                    return if (avg <= 49) {
                        FanSpeed.low
                    } else if (avg <= 75) {
                        FanSpeed.medium
                    } else if (avg <= 100) {
                        FanSpeed.high
                    } else {
                        fanSpeed
                    }
                }
                return fanSpeed
            }
        }

        val o: TreeMap<String, Zone?> = aircon.zones!!
        if (o.size > 0) {
            // doing Assist fan speed calc
            val zoneDemands = IntArray(10)
            Arrays.fill(zoneDemands, 0)

            val zones = aircon.zones!!
            var sum: Int
            var constantLimit: Int
            val filteredSum =
                intArrayOf(0)
            val filteredCount =
                intArrayOf(0)

            zones.forEach { (_, zone) ->
                if (zone != null) {
                    val zoneDemand = calculateZoneDemand(aircon, zone)

                    // keep the demand of a constant zone that is currently forced open
                    if (!(constant1ForcedOpen && zone.number == aircon.info!!.constant1) &&
                        !(constant2ForcedOpen && zone.number == aircon.info!!.constant2) &&
                        !(constant3ForcedOpen && zone.number == aircon.info!!.constant3)
                    ) {
                        zoneDemands[zone.number!! - 1] = zoneDemand
                    }

                    // Skipped constant zones are still counted, and this count divides the final
                    // total.
                    ++filteredCount[0]
                }
            }
            if (constant1ForcedOpen) Timber.d("constant1 forced open")
            if (constant2ForcedOpen) Timber.d("constant2 forced open")
            if (constant3ForcedOpen) Timber.d("constant3 forced open")

            // check if need to override zone used to set
            // fan speed with one of the constant zones
            if (aircon.info!!.noOfConstants!! > 0) {
                aircon.zones!!.forEach { (_, zone) ->
                    if (zone != null) {
                        // Only zones for which canPairSensor returns false add to filteredSum, the
                        // total compared against the constant limit.
                        if (!canPairSensor(
                                aircon,
                                zone
                            )
                        ) {
                            sum = zoneDemands[zone.number!! - 1]
                            filteredSum[0] += sum
                        }
                    }
                }


                // Each constant zone may contribute at most 100 to the limit.
                constantLimit = aircon.info!!.noOfConstants!! * 100
                if (filteredSum[0] <= constantLimit) {
                    // When constant1 already demands 100 or more, its flag is left as it was.
                    if (zoneDemands[aircon.info!!.constant1!! - 1] < 100) {
                        // With one constant zone, a limit of 100 and filteredSum 30 with constant1
                        // at 0, possible is 100 - 30 = 70, so constant1 is forced open at 70 and
                        // filteredSum becomes 100.
                        var possible =
                            constantLimit - (filteredSum[0] - zoneDemands[aircon.info!!.constant1!! - 1])
                        if (possible > 100) possible = 100
                        if (possible > zoneDemands[aircon.info!!.constant1!! - 1]) {
                            constant1ForcedOpen = true
                            filteredSum[0] =
                                filteredSum[0] + (possible - zoneDemands[aircon.info!!.constant1!! - 1])
                            zoneDemands[aircon.info!!.constant1!! - 1] = possible
                        } else {
                            constant1ForcedOpen = false
                        }
                    }
                    // Constant2 is only considered while the running sum still fits the limit;
                    // once it is over, its flag is cleared.
                    if (filteredSum[0] <= constantLimit) {
                        if (aircon.info!!.noOfConstants!! >= 2) {
                            if (zoneDemands[aircon.info!!.constant2!! - 1] < 100) {
                                var possible =
                                    constantLimit - (filteredSum[0] - zoneDemands[aircon.info!!.constant2!! - 1])
                                if (possible > 100) possible = 100
                                if (possible > zoneDemands[aircon.info!!.constant2!! - 1]) {
                                    constant2ForcedOpen = true
                                    filteredSum[0] =
                                        filteredSum[0] + (possible - zoneDemands[aircon.info!!.constant2!! - 1])
                                    zoneDemands[aircon.info!!.constant2!! - 1] = possible
                                } else {
                                    constant2ForcedOpen = false
                                }
                            }
                        }
                    } else {
                        constant2ForcedOpen = false
                    }
                    if (filteredSum[0] <= constantLimit) {
                        if (aircon.info!!.noOfConstants!! >= 3) {
                            if (zoneDemands[aircon.info!!.constant3!! - 1] < 100) {
                                var possible =
                                    constantLimit - (filteredSum[0] - zoneDemands[aircon.info!!.constant3!! - 1])
                                if (possible > 100) possible = 100
                                if (possible > zoneDemands[aircon.info!!.constant3!! - 1]) {
                                    constant3ForcedOpen = true
                                    // Only the demand is raised for constant3, because nothing
                                    // after this step reads filteredSum.
                                    val save = zoneDemands[aircon.info!!.constant3!! - 1]
                                    zoneDemands[aircon.info!!.constant3!! - 1] = possible
                                } else {
                                    constant3ForcedOpen = false
                                }
                            }
                        }
                    } else {
                        constant3ForcedOpen = false
                    }
                } else {
                    // Once the sum exceeds the limit, all three flags are cleared, so the next
                    // call keeps every computed demand.
                    constant3ForcedOpen = false
                    constant2ForcedOpen = false
                    constant1ForcedOpen = false
                }
            }
            var debug = ""
            // The total now includes any raised constant demands.
            sum = 0
            zones.forEach { (_, zone) ->
                if (zone != null) {
                    sum += zoneDemands[zone.number!! - 1]
                    debug += zone.number!!.toString() + ":" + zoneDemands[zone.number!! - 1] + " "
                }
            }
            // Integer division truncates, so a total of 149 over 3 zones gives 49, which is low.
            val avg: Int = sum / filteredCount[0]
            debug += " $avg "
            if (constant1ForcedOpen) {
                debug += "c1 "
            }
            if (constant2ForcedOpen) {
                debug += "c2 "
            }
            return if (avg <= 49) {
                FanSpeed.low
            } else if (avg <= 75) {
                FanSpeed.medium
            } else if (avg <= 100) {
                FanSpeed.high
            } else {
                fanSpeed
            }
        }
        return fanSpeed
    }
}
