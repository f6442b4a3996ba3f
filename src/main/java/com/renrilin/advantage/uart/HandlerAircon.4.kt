/*
 * Keeps the follower zones of a grouped air conditioner in step with the zone each one follows,
 * and sends a zone message for each follower whose state or value changed. processZoneGrouping
 * merges the stored copy from AirconDataHolder with the incoming aircon, then writes the master's
 * state, value and set temperature into the matching zones of otherAircon. Master zones that were
 * not open when a constant overwrite applied are remembered in masterZoneKeys. Once a run updates
 * no follower, those zones are closed again one at a time. The companion flags connected,
 * adjustConst2 and adjustConst3 decide which of the three constants may be overwritten.
 */
package com.renrilin.advantage.uart

import android.content.Context
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.libraryairconlightjson.ZoneState
import java.util.concurrent.atomic.AtomicReference
import timber.log.Timber

/**
 * The constructor is private, and the companion keeps a nullable instance field. The context is
 * used to reach AirconDataHolder and to send messages through AirconNotifier.
 */
class HandlerAircon private constructor(private val context: Context) : BaseHandler(){
    @JvmField
    val dataStore = ResponseParser()
    @JvmField
    val dataStore2 = StatusParser()

    //Keys of master zones that are held open for their constants and have to be closed again.
    private val masterZoneKeys = ArrayList<String>()

    /**
     * aircon is the incoming dataset, and otherAircon is changed in place to receive follower zone
     * values. A stored aircon with the same uid must already exist, because the !! lookup throws
     * otherwise.
     */
    private fun processZoneGrouping(aircon: Aircon, otherAircon: Aircon) {
        Timber.d( "DBGSS processZoneGrouping start")
        var anyToUpdate = false
        // Everything runs under the AirconDataHolder class lock, including the reads and writes of
        // masterZoneKeys, which is a plain ArrayList.
        synchronized(AirconDataHolder::class.java) {
            //Get our most up to date copy of the Aircon object.
            val existingAircon = AirconDataHolder.getInstance(context).getAirconByUid(aircon.info.uid)!!

            //We will be assembling zone objects for all zones in a new Aircon object, then adding in any new
            //zone info from the new dataset.
            val newAircon = Aircon(existingAircon.info.uid)
            // The stored copy is applied first and the incoming set second, so the incoming zone
            // info is layered onto the stored state.
            newAircon.update(null, existingAircon, null, null)
            newAircon.update(null, aircon, null, null)

            //Determine if we need to create and send some new follower zone commands for master groups.
            for (z in newAircon.zones!!.values.filterNotNull()) {
                // A following value of null or 0 means the zone follows no other zone.
                if (z.following != null && z.following != 0) {
                    Timber.d( "DBGSS processZoneGrouping zone following detected, zone:" + z.number)
                    val followingZone = newAircon.zones!![Zone.getZoneKey(z.following)]
                    val followerZone = newAircon.zones!![Zone.getZoneKey(z.number)]

                    if (followingZone != null && followerZone != null) {

                        //Without a control board firmware revision, the demand that the follower zones take
                        //from the master zone is worked out here.
                        if (aircon.info.cbFWRevMajor == null && aircon.info.cbFWRevMinor == null) {
                            // The master's demand is recomputed only when the incoming set carries
                            // the master zone itself or has myZone set.
                            if (aircon.zones!!.containsKey(Zone.getZoneKey(followingZone.number)) || aircon.info.myZone != null) {
                                followingZone.value = calculateZoneDemand(newAircon, followingZone).roundToNearestFive()
                            }
                        }

                        Timber.d( "DBGSS processZoneGrouping zone master detected, zone:" + followingZone.number)

                        //We'll overwrite this follower zone values with followed zone values, but only if they have changed, or we have a constant to process.
                        var followerAircon = otherAircon.zones!![Zone.getZoneKey(followerZone.number)]
                        // A follower missing from otherAircon starts as a copy of the merged
                        // follower zone, and the master values are written into it below.
                        if (followerAircon == null) {
                            //Allocate a new zone, it is set to the current master zone values below.
                            followerAircon = Zone()
                            followerAircon.update(followerZone, null)
                            otherAircon.zones!![followerAircon.zoneKey] = followerAircon
                        }

                        // A positive result forces the follower to be processed even when nothing
                        // else changed.
                        val constantsValssForAnyFoo = calcConstantsOverwrite(newAircon)
                        // For example, with the master at 50 and open, the follower at 50 and
                        // open, and a result of 0, the zone is skipped. A null master value or
                        // state counts as matching.
                        if (constantsValssForAnyFoo <= 0
                            && (followingZone.value == null || followingZone.value == followerAircon.value)
                            && (followingZone.state == null || followingZone.state == followerAircon.state)
                        ) {
                            continue
                        }
                        // When the master lacks either a state or a value, nothing is copied, and
                        // anyToUpdate stays unchanged for this zone.
                        if (followingZone.state != null && followingZone.value != null) {
                            followerAircon.state = followingZone.state
                            followerAircon.value = followingZone.value
                            // A missing master set temperature falls back to 25.0f here, not to
                            // DEFAULT_SETPOINT.
                            if (followingZone.setTemp != null) followerAircon.setTemp = followingZone.setTemp else followerAircon.setTemp = 25.0f

                            if (newAircon.isZoneConstant(followingZone.number!!)) {
                                Timber.d("----------Constant: adjustZoneFollowersDueToConstantsAndMyFanIfActive2-------")
                                if (tryConstantAdjustment(newAircon, otherAircon)) {

                                    // Because && binds tighter than ||, this is three
                                    // alternatives, each gated by its own flag. For example, if
                                    // constant2 is 4, the master is zone 4 and adjustConst2 is
                                    // true, the result is true even when connected is false.
                                    val overwriteConstant = connected && newAircon.info.constant1 != null && newAircon.info.constant1 == followingZone.number ||
                                            adjustConst2 && newAircon.info.constant2 != null && newAircon.info.constant2 == followingZone.number ||
                                            adjustConst3 && newAircon.info.constant3 != null && newAircon.info.constant3 == followingZone.number
                                    if (overwriteConstant) {
                                        Timber.d("Constant: z" + followerAircon.number + " value should be:" + followerAircon.value)

                                        //A master zone that isn't OPEN is remembered, so that it can be closed again below.
                                        if (followingZone.state != ZoneState.open) {
                                            Timber.d("Constants: master zone state is NOT OPEN")

                                            // The contains check keeps each master key in the list
                                            // only once across calls.
                                            if (!masterZoneKeys.contains(followingZone.zoneKey)) {
                                                masterZoneKeys.add(followingZone.zoneKey)
                                                Timber.d("Constants: adding master zone forced open to list, masterzoneno:" + followingZone.zoneKey)
                                            }
                                        }
                                    }
                                }
                            }

                            Timber.d( "DBGSS processZoneGrouping: Zone" + followerAircon.number + " following Z" + followingZone.number + " value= " + followerAircon.value)

                            val canMsgJZ08 = CanMessageFactory.getInstance().buildZoneMessage(newAircon.info.uid, followerAircon)

                            //Only send when the follower zone differs from the stored zone.
                            val currentZone: Zone? = existingAircon.zones!![followerAircon.zoneKey]
                            // No message is sent when the stored aircon lacks this zone or when
                            // neither value nor state differs, yet anyToUpdate is still set below.
                            if (currentZone != null && (followerAircon.value != currentZone.value ||
                                        followerAircon.state != currentZone.state)
                            ) {
                                AirconNotifier.getInstance().sendMessage(context, canMsgJZ08)
                                Timber.d(
                                    "DBGSS processZoneGrouping: GroupZone Sending JZ10(4) for UID - " + newAircon.info.uid + " - zone " + followerAircon.number + ", " + followerAircon.state + ", " + followerAircon.setTemp + "," + followerAircon.value + "% :" + canMsgJZ08
                                )
                            }

                            anyToUpdate = true
                        }
                    }
                }
            }

            //When no follower zone was updated, close the master zones held open for constants, a limited number of passes.
            if (!anyToUpdate) {
                // foo is incremented before the test foo <= 3, so there are at most four passes:
                // the fourth pass leaves foo at 4 and the loop ends.
                var foo = 0
                val maxLoopsMaybe = 3
                var break_: Boolean
                do {
                    foo++
                    break_ = true
                    // Constants are checked in the order 3, 2, 1. A constant of 0 is treated as
                    // absent, and only zones listed in masterZoneKeys are picked.
                    val masterCubeZoneNoMaybe = if (newAircon.info.constant3 != null && newAircon.info.constant3 != 0 && masterZoneKeys.contains(Zone.getZoneKey(newAircon.info.constant3))) newAircon.info.constant3
                        else if (newAircon.info.constant2 != null && newAircon.info.constant2 != 0 && masterZoneKeys.contains(Zone.getZoneKey(newAircon.info.constant2))) newAircon.info.constant2
                        else if (newAircon.info.constant1 != null && newAircon.info.constant1 != 0 && masterZoneKeys.contains(Zone.getZoneKey(newAircon.info.constant1))) newAircon.info.constant1
                        else null

                    if (masterCubeZoneNoMaybe != null) {
                        Timber.d("Constants: we have master zone forced open in list")

                        //Work on copies of both aircons.
                        val backupSecondaryCubeSetTempsObject = Aircon()
                        val clonedNewAircon = Aircon()
                        backupSecondaryCubeSetTempsObject.update(otherAircon.info.uid, otherAircon, null, null)
                        clonedNewAircon.update(newAircon.info.uid, newAircon, null, null)
                        val constantZone = clonedNewAircon.zones!![Zone.getZoneKey(masterCubeZoneNoMaybe)]
                        if (constantZone != null) {

                            // Only the copy is marked closed, and the message below is built from
                            // this closed copy.
                            constantZone.state = ZoneState.close //Simulate zone closed state

                            Timber.d("----------Constant: adjustZoneFollowersDueToConstantsAndMyFanIfActive3-------")
                            val done = tryConstantAdjustment(
                                clonedNewAircon,
                                backupSecondaryCubeSetTempsObject)
                            // The close is sent and the key dropped only when the trial adjustment
                            // returns false. A true result leaves the key in the list and ends the
                            // loop.
                            if (!done) {
                                val canMsgJZ08_Zone_g = CanMessageFactory.getInstance().buildZoneMessage(newAircon.info.uid, constantZone)

                                AirconNotifier.getInstance().sendMessage(context, canMsgJZ08_Zone_g)
                                masterZoneKeys.remove(Zone.getZoneKey(masterCubeZoneNoMaybe))
                                Timber.d("Constants: removed master zone forced open in list, masterZoneNo = ${masterCubeZoneNoMaybe} canMsgJZ10 is ${canMsgJZ08_Zone_g}")
                                // Running another pass lets the next listed constant master be
                                // tried.
                                break_ = false
                            }
                        }
                    }

                } while (!break_ && foo <= maxLoopsMaybe)
            }
        }
    }

    companion object {
        /**
         * This constant is not referenced in the code shown here.
         */
        const val DEFAULT_SETPOINT = 20f  //20c
        private var instance: HandlerAircon? = null
        /**
         * When true, the master zone matching constant1 may be overwritten.
         */
        private var connected = false
        private val lastMessage = AtomicReference("")

        /**
         * adjustConst2 and adjustConst3 gate overwriting for constant2 and constant3 in the same
         * way that connected gates constant1.
         */
        var adjustConst2 =  false
        var adjustConst3 =  false
    }

}
