/*
 * Sends thing, sensor and group commands and keeps the local thing store in step with them. Each
 * send method serialises its object with the injected Gson into a "json=..." body and passes it to
 * AppUtils under a command name such as setThing. When the connectivity detector reports the
 * service found, it also posts a log entry through FirebaseComms. The value setters first send the
 * item's DataThing form if asked, then write the value into the ThingItem only when it differs,
 * optionally re-check group state, and call doUpdate. toggleThing and dimThing are built on
 * setThingValue, and callers reach the class through a lazily created singleton.
 */
package com.renrilin.advantage.things

import android.content.Context
import android.os.CountDownTimer
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.FirebaseComms
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.data.DataGroupThing
import com.renrilin.advantage.data.DataSensor
import com.renrilin.advantage.data.DataThing
import com.renrilin.advantage.data.ThingItem
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger
import com.renrilin.advantage.notification.NotificationService
import com.renrilin.advantage.notification.NotificationType
import com.renrilin.advantage.notification.Notification
import com.google.gson.Gson
import org.koin.java.KoinJavaComponent.get
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ThingFunctions private constructor() {

    /**
     * Gson and the hardware detector are fetched from Koin when the singleton is built, so both
     * must be registered before the first getInstance call.
     */
    private val gson: Gson = get(
        Gson::class.java
    )
    private val connectivity: HardwareDetector = get(
        HardwareDetector::class.java
    )

    /**
     * Builds candidates as initialChar followed by ErrorLogger.randomString(5), and loops until
     * the thing store has no item with that id.
     */
    fun generateThingId(initialChar: String): String {
        var newId = ""
        var isUnique = false
        while (!isUnique) {
            newId = initialChar + ErrorLogger.randomString(5)
            // Each candidate is checked under the MasterStore class lock, the same lock the other
            // store users in this document take.
            synchronized(MasterStore::class.java) {
                val existingThing =
                    MasterStore.getInstance().stores.thingStore
                        .getItem(newId)
                isUnique = existingThing == null
            }
        }
        return newId
    }

    /**
     * Sends the sensor as a setSensor command; Gson writes a null sensor as the text null, and
     * that is still sent.
     */
    fun sendSensor(
        context: Context,
        sensor: DataSensor?
    ) {
        val jsonString = gson.toJson(sensor)
        val json = "json=$jsonString"
        timber.log.Timber.d("DBG Sending setSensor,$json")
        AppUtils.sendJsonMessageWithSanitising(context, "setSensor", json)
        // The same JSON is also posted to FirebaseComms as a log entry, with the command name
        // prefixed and no separator, but only when the detector reports the service found.
        if (connectivity.isAaServiceFound) {
            val firebaseComms: FirebaseComms =
                get(FirebaseComms::class.java)
            firebaseComms.sendLogEntry("setSensor$jsonString", "T")
        }
    }

    /**
     * Works like sendSensor, for a DataGroupThing under the setGroupThing command name.
     */
    fun sendGroupThing(
        context: Context,
        group: DataGroupThing?
    ) {
        val jsonString = gson.toJson(group)
        val json = "json=$jsonString"
        timber.log.Timber.d("DBG Sending setGroupThing,$json")
        AppUtils.sendJsonMessageWithSanitising(context, "setGroupThing", json)
        if (connectivity.isAaServiceFound) {
            val firebaseComms: FirebaseComms =
                get(FirebaseComms::class.java)
            firebaseComms.sendLogEntry("setGroupThing$jsonString", "T")
        }
    }

    /**
     * Returns true only when value differs from the item's current value. The command is sent
     * whenever sendMessage is set, even if the value is unchanged, so repeated calls resend it.
     */
    fun setThingValue(
        context: Context,
        masterStore: MasterStore,
        dataStoreItem: ThingItem,
        value: Int?,
        dimPercent: Int?,
        sendMessage: Boolean,
        updateGroupState: Boolean
    ): Boolean {
        timber.log.Timber.tag(TAG).d(
            "setThingValue " + dataStoreItem.id
                    + ", value " + dataStoreItem.itemValue + ", dimPercent " + dimPercent + ", sendMessage " + sendMessage
        )
        var hasChanged = false
        if (sendMessage) {
            val dataThingToSend =
                dataStoreItem.itemAsDataThing
            if (dataThingToSend != null) {
                dataThingToSend.value = value
                dataThingToSend.dimPercent = dimPercent
                // name, type and buttonType are cleared before sending, so the command does not
                // carry them; only value and dimPercent are set from the arguments.
                dataThingToSend.name = null
                dataThingToSend.type = null
                dataThingToSend.buttonType = null
                sendThingIfNotNull(context, dataThingToSend)
            } else {
                timber.log.Timber.d("setThingValue - error got null dataThingToSend - unable to send message!")
            }
        }
        // This compares nullable Ints, so null to 0 counts as a change and null to null does not.
        if (value != dataStoreItem.itemValue) {
            hasChanged = true
            dataStoreItem.setItemValue(value)
            if (updateGroupState) {
                val type = dataStoreItem.type
                // Group state is re-checked for every type except 7, including items with no type.
                // A type 7 item skips checkGroupState but still gets doUpdate.
                if (type == null || type != 7) {
                    masterStore.stores.thingStore
                        .checkGroupState(context, masterStore, dataStoreItem.id)
                }
            }
            dataStoreItem.doUpdate(context)
        }
        return hasChanged
    }

    /**
     * Sends the item with value and type cleared, then refreshes it with doUpdate whether or not
     * anything was sent; the local itemValue is left unchanged.
     */
    fun clearThingValueAndType(
        context: Context,
        dataStoreItem: ThingItem
    ) {
        synchronized(MasterStore::class.java) {
            timber.log.Timber.d("setThingNameAndButtonType " + dataStoreItem.id + " " + dataStoreItem.name)
            val dataThingToSend =
                dataStoreItem.itemAsDataThing
            // Logs and sends nothing if the item has no DataThing form.
            if (dataThingToSend != null) {
                dataThingToSend.value = null
                dataThingToSend.type = null
                sendThingIfNotNull(context, dataThingToSend)
            } else {
                timber.log.Timber.d("clearThingValueAndType - error got null dataThingToSend - unable to send message!")
            }
            dataStoreItem.doUpdate(context)
        }
    }

    /**
     * Works like setThingValue, but with a non-null value and no dimPercent. It adds the demo-only
     * timer and the garage version 2 rule below.
     */
    fun setThingIntValue(
        context: Context,
        masterStore: MasterStore,
        dataStoreItem: ThingItem,
        value: Int,
        sendMessage: Boolean,
        updateGroupState: Boolean
    ): Boolean {
        timber.log.Timber
            .d("setThingValue " + dataStoreItem.id + " value " + dataStoreItem.itemValue + " sendMessage " + sendMessage)
        if (sendMessage && connectivity.isDemoBuild) {
            val data =
                dataStoreItem.itemAsDataThing
            // Demo builds only: a command sent with channelDipState 3 and value 100, or with
            // channelDipState 10 and any value, starts a 5-second timer; scene edits start none.
            if (data != null &&
                (data.channelDipState == 3 && value == 100 || data.channelDipState == 10)
            ) {
                // only for demo purposes here - garage door has opened
                GarageOpenAlarmTimer(data, masterStore, context).start()
            }
        }
        var hasChanged = false
        if (sendMessage) {
            val dataThingToSend =
                dataStoreItem.itemAsDataThing
            if (dataThingToSend != null) {
                dataThingToSend.value = value
                dataThingToSend.name = null
                dataThingToSend.type = null
                dataThingToSend.buttonType = null
                sendThingIfNotNull(context, dataThingToSend)
            } else {
                timber.log.Timber.d("setThingValue - error got null dataThingToSend - unable to send message!")
            }
        }
        // A null current value always counts as a change, so hasChanged can be true even when a
        // garage version 2 item skips the local write below.
        if (dataStoreItem.itemValue == null || value != dataStoreItem.itemValue) {
            timber.log.Timber.d("current value: " + dataStoreItem.itemValue.toString() + ", new value: " + value)
            hasChanged = true
            // For a garage version 2 item, a sent command does not write the value locally, and no
            // group check or doUpdate runs; the method still returns true.
            if (dataStoreItem.isGarageVersion2 && sendMessage) {
                timber.log.Timber.d("Ignoring update!!!")
            } else {
                timber.log.Timber.d("Doing update!!!")
                dataStoreItem.setItemValue(value)
                if (updateGroupState) {
                    val type = dataStoreItem.type
                    if (type == null || type != 7) {
                        masterStore.stores.thingStore
                            .checkGroupState(context, masterStore, dataStoreItem.id)
                    }
                }
                dataStoreItem.doUpdate(context)

                // force local change when in DEMO build
                if (sendMessage && AppUtils.isDemo) {
                    // Demo mode also writes a sent value into the master data map so it shows
                    // without a device reply; a scene copy's value stays in the copy.
                    val dataThing = masterStore.masterData.myThings
                        .things!![dataStoreItem.id]
                    dataThing?.value = dataStoreItem.itemValue
                }
            }
        }
        return hasChanged
    }

    /**
     * Acts only on type 19 items. Any value other than 100, including null, becomes 100, and 100
     * becomes 0; for example 50 goes to 100. Both branches send the command, update group state
     * and keep the current dimPercent.
     */
    fun toggleThing(context: Context, masterStore: MasterStore, dataStoreItem: ThingItem) {
        if (dataStoreItem.type != null && dataStoreItem.type == 19) {
            if (dataStoreItem.itemValue == null || dataStoreItem.itemValue != 100) {
                setThingValue(
                    context, masterStore, dataStoreItem,
                    100, dataStoreItem.dimPercent, true, true
                )
            } else {
                setThingValue(
                    context, masterStore, dataStoreItem,
                    0, dataStoreItem.dimPercent, true, true
                )
            }
        }
    }

    /**
     * Sets dimPercent to 10 and sends value 100 with it, without re-checking group state, then
     * sends the whole item as a setThingDimOffset command. The item is non-null on this path, so
     * the null check in sendDimOffsetIfNotNull always passes here.
     */
    fun dimThing(context: Context, masterStore: MasterStore, dataStoreItem: ThingItem) {
        dataStoreItem.dimPercent = 10
        setThingValue(
            context, masterStore, dataStoreItem,
            100, dataStoreItem.dimPercent, true, false
        )
        sendDimOffsetIfNotNull(context, dataStoreItem)
    }

    private fun sendDimOffsetIfNotNull(
        context: Context,
        dataStoreItem: ThingItem?
    ) {
        if (dataStoreItem != null) {
            sendDimOffset(context, dataStoreItem)
        }
    }

    private fun sendDimOffset(
        context: Context,
        dataStoreItem: ThingItem
    ) {
        // This serialises the ThingItem itself rather than its DataThing form, so whatever fields
        // Gson reads from ThingItem go into the setThingDimOffset body.
        val jsonString = gson.toJson(dataStoreItem)
        val json = "json=$jsonString"
        timber.log.Timber.d("DBG Sending setThingDimOffset,$json")
        AppUtils.sendJsonMessageWithSanitising(
            context, "setThingDimOffset",
            json
        )
        if (connectivity.isAaServiceFound) {
            val firebaseComms: FirebaseComms =
                get(FirebaseComms::class.java)
            firebaseComms.sendLogEntry("setThingDimOffset$jsonString", "T")
        }
    }

    private fun sendThingIfNotNull(
        context: Context,
        dataThing: DataThing?
    ) {
        // A null DataThing is dropped here, before it reaches Gson, so nothing is sent or logged
        // for it.
        if (dataThing != null) {
            sendThing(context, dataThing)
        }
    }

    private fun sendThing(
        context: Context,
        dataThing: DataThing?
    ) {
        val jsonString = gson.toJson(dataThing)
        val json = "json=$jsonString"
        timber.log.Timber.d("DBG Sending setThing,$json")
        AppUtils.sendJsonMessageWithSanitising(context, "setThing", json)
        if (connectivity.isAaServiceFound) {
            val firebaseComms: FirebaseComms =
                get(FirebaseComms::class.java)
            firebaseComms.sendLogEntry("setThing$jsonString", "T")
        }
    }

    /**
     * A one-shot 5-second timer: the tick interval equals the duration, so onTick does nothing and
     * all the work happens in onFinish.
     */
    class GarageOpenAlarmTimer(
        private val dataThing: DataThing,
        private val masterStore: MasterStore,
        private val context: Context
    ) :
        CountDownTimer(5000, 5000) {
        override fun onTick(millisUntilFinished: Long) { /* n/a */
        }

        override fun onFinish() {
            // Only channelDipState 10 flips the stored value. A DataThing value other than 100,
            // including null, sets the item to 100, and 100 sets it to 0. The flip reads the
            // DataThing the timer was given, not the item's current value.
            if (dataThing.channelDipState != null &&
                dataThing.channelDipState == 10
            ) {
                timber.log.Timber.d(dataThing.id)
                val item =
                    masterStore.stores.thingStore
                        .getItem(dataThing.id)
                if (item != null) {
                    if (dataThing.value == null || dataThing.value != 100) {
                        item.setItemValue(100)
                    } else {
                        item.setItemValue(0)
                    }
                }
                dataThing.doUpdate(context)
                // The master map entry then takes the item's new value, group states are
                // recomputed from the master data, and the thing store is refreshed from it.
                val masterThing =
                    masterStore.masterData.myThings
                        .things!![dataThing.id]
                if (masterThing != null) {
                    masterThing.value = item!!.itemValue
                }
                masterStore.masterData.myThings.updateGroupStates()
                masterStore.stores.thingStore.updateItem(
                    context,
                    masterStore.masterData, true
                )
            }
            // Every finish posts a garage door notification, for channelDipState 3 as well as 10,
            // timed in h:mm a with Locale.US, for example "Garage was open at 3:05 PM".
            val notificationService: NotificationService =
                get(NotificationService::class.java)
            val msg = "Garage was open at " +
                    SimpleDateFormat("h:mm a", Locale.US).format(Date())
            val notification =
                Notification(
                    NotificationType.GARAGE_DOOR,
                    dataThing.id!!,
                    "DEMO Garage Door Alert!",
                    msg,
                    null, null, null, true, null
                )
            notificationService.postNotification(notification)
        }
    }

    companion object {
        private val TAG = ThingFunctions::class.java.simpleName
        private var sInstance: ThingFunctions? = null

        /** Kotlin callers write getInstance(), Java ones get(). */
        @JvmStatic
        fun getInstance(): ThingFunctions = instance

        @JvmStatic
        @get:JvmName("get")
        val instance: ThingFunctions
            get() {
                // Double-checked creation: the first check skips the lock once sInstance is set,
                // and the second check inside the lock stops two threads from each building an
                // instance.
                if (sInstance == null) {
                    synchronized(ThingFunctions::class.java) {
                        if (sInstance == null) {
                            sInstance = ThingFunctions()
                        }
                    }
                }
                return sInstance!!
            }
    }
}
