package com.renrilin.advantage.data

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.annotations.SerializedName

/**
 * A thing: a blind, garage door, relay or dimmer. value 0..100 (0 down/closed/off, 100 up/open/
 * on); buttonType "upDown", "upDownStop", "onOff", "dimmable", "openClose"; channelDipState is the
 * controller's switch setting (3 and 10 garage doors, 8 relays).
 */
class DataThing() {
    @JvmField var id: String? = null
    @JvmField var name: String? = null
    @JvmField var value: Int? = null
    @JvmField var dimPercent: Int? = null
    @JvmField var type: Int? = null
    @JvmField var buttonType: String? = null
    @JvmField var channelDipState: Int? = null
    @JvmField var error: Int? = null

    constructor(id: String?) : this() {
        this.id = id
    }

    /** A garage door's position as its push button shows it. */
    enum class GarageButtonState {
        GARAGE_BUTTON_STATE_UP,
        GARAGE_BUTTON_STATE_DOWN,
        GARAGE_BUTTON_STATE_OPENING,
        GARAGE_BUTTON_STATE_CLOSING,
        GARAGE_BUTTON_STATE_UNKNOWN
    }

    /** Tells the views showing this thing to redraw it. */
    fun doUpdate(context: Context) {
        val intent = Intent(ThingItem.THING_DATA_UPDATE)
        intent.putExtra("roomId", id)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}

/** A group of things; state is on, off or mixed. */
class DataGroupThing() {
    @JvmField var id: String? = null
    @JvmField var name: String? = null
    @JvmField var buttonType: String? = null
    @JvmField var state: OperationMode? = null
    @SerializedName("thingsOrder")
    private var thingsOrderOrNull: ArrayList<String>? = null

    /** The group's things in order; unset (and not sent) until given, read as empty. */
    var thingsOrder: ArrayList<String>
        get() = thingsOrderOrNull ?: ArrayList()
        set(value) {
            thingsOrderOrNull = value
        }

    constructor(id: String?) : this() {
        this.id = id
    }
}

/** A motion sensor (a Hue sensor in the add-ons). */
class DataSensor {
    @JvmField var id: String? = null
    @JvmField var name: String? = null
    @JvmField var type: String? = null
    @JvmField var presence: Boolean? = null
    @JvmField var reachable: Boolean? = null
    @JvmField var enabled: Boolean? = null
    @JvmField var battery: Int? = null
    @JvmField var dark: Boolean? = null
    @JvmField var daylight: Boolean? = null
    @JvmField var minutesFromLastPresence: Int? = null
    @JvmField var temperature: Float? = null
    @JvmField var lightLevel: Int? = null
    @JvmField var lightLevelString: String? = null
}

/** The state of a group of lights or things. */
enum class OperationMode { on, off, mixed }

/** A monitor: when its events match on its active days, it notifies and runs its actions. */
class Monitor {
    @JvmField var id: String? = null
    @JvmField var name: String? = null
    @JvmField var monitorEnabled: Boolean? = null
    @JvmField var activeDays: Int? = null
    @JvmField var startTime: Int? = null
    @JvmField var endTime: Int? = null
    @JvmField var monitorSummary: String? = null
    @JvmField var events: MonitorEvents? = null
    @JvmField var actions: MonitorActions? = null

    class MonitorEvents {
        @JvmField var suburbTempEnabled: Boolean? = null
        @JvmField var suburbTempThresholdValue: Int? = null
        @JvmField var suburbTempBelowThresholdSelected: Boolean? = null
        @JvmField var weatherConditionForPvEnabled: Boolean? = null
    }

    class MonitorActions {
        @JvmField var notificationEnabled: Boolean? = null
        @JvmField var autoActionEnabled: Boolean? = null
        @JvmField var launchMyAppEnabled: Boolean? = null
        @JvmField var autoActionSummary: String? = null
        @JvmField var airconsEnabled: Boolean? = null
        @JvmField var lightsEnabled: Boolean? = null
        @JvmField var thingsEnabled: Boolean? = null
        @JvmField var aircons: java.util.TreeMap<String, Aircon?>? = null
        @JvmField var lights: java.util.TreeMap<String, Light?>? = null
        @JvmField var things: java.util.TreeMap<String, DataThing?>? = null
    }
}
