package com.renrilin.advantage.data

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.annotations.SerializedName
import com.renrilin.advantage.libraryairconlightjson.LightState

/**
 * A light, and in the light store also a group header. type: 1 group header, 2 dimmable, 3 relay
 * (on/off only), 4 group in the favourites. moduleType "HUE" marks a Hue light.
 */
class Light() {
    @JvmField var id: String? = null
    @JvmField var name: String? = null
    @JvmField var state: LightState? = null
    @JvmField var value: Int? = null
    @JvmField var type: Int? = null
    @JvmField var relay: Boolean? = null
    @JvmField var moduleType: String? = null
    @JvmField var reachable: Boolean? = null
    @JvmField var dimOffset: Int? = null
    @JvmField var enableInScene: Boolean? = null

    constructor(id: String?, name: String?, state: LightState?) : this() {
        this.id = id
        this.name = name
        this.state = state
    }

    /** A relay light is on/off only (type 3); any other light dims (type 2). */
    fun workOutType() {
        type = if (relay == true) 3 else 2
    }

    /** Takes each value other carries; true when any differed. */
    fun update(lightKey: String?, other: Light?, batch: UpdateBatch?): Boolean =
        DataMerge.merge(this, other, batch, lightKey?.let { "myLights/lights/$it/" })

    /** Tells the views showing this light to redraw it. */
    fun doUpdate(context: Context) {
        val intent = Intent(LIGHT_DATA_UPDATE)
        intent.putExtra("roomId", id)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    companion object {
        const val LIGHT_DATA_UPDATE = "com.renrilin.advantage.lightDataUpdate"
    }
}

/** A light group as the system holds it; lightsOrder lists its lights. */
class LightGroup() {
    @JvmField var id: String? = null
    @JvmField var name: String? = null
    @JvmField var state: LightState? = null
    @JvmField var value: Int? = null
    @SerializedName("lightsOrder")
    private var lightsOrderOrNull: ArrayList<String>? = null

    /** The group's lights in order; unset (and not sent) until given, read as empty. */
    var lightsOrder: ArrayList<String>
        get() = lightsOrderOrNull ?: ArrayList()
        set(value) {
            lightsOrderOrNull = value
        }

    constructor(id: String?) : this() {
        this.id = id
    }
}

/**
 * A scene: the lights, things and aircons it sets, and optionally a time (startTime, minutes from
 * midnight) on its active days (bit 0 Sunday .. bit 6 Saturday); aircons can be stopped again at
 * airconStopTime.
 */
open class LightScene() {
    @JvmField var id: String? = null
    @JvmField var name: String? = null
    @JvmField var activeDays: Int? = null
    @JvmField var startTime: Int? = null
    @JvmField var timerEnabled: Boolean? = null
    @JvmField var myTimeEnabled: Boolean? = null
    @JvmField var airconStopTime: Int? = null
    @JvmField var airconStopTimeEnabled: Boolean? = null
    @JvmField var summary: String? = null
    @JvmField var lights: java.util.TreeMap<String, Light?>? = null
    @JvmField var things: java.util.TreeMap<String, DataThing?>? = null
    @JvmField var aircons: java.util.TreeMap<String, Aircon?>? = null
    @JvmField var monitors: HashMap<String, Monitor>? = null

    constructor(id: String?) : this() {
        this.id = id
    }

    companion object {
        /** Whether the scene starts (or its aircons stop) at this minute of this day. */
        @JvmStatic
        fun sceneIsScheduledAtGivenTime(scene: LightScene?, dayOfWeek: Int, minuteOfDay: Int): SnapshotData.ScheduleEvent {
            if (scene == null || !SnapshotData.isActiveOn(scene.activeDays, dayOfWeek))
                return SnapshotData.ScheduleEvent.noEvent
            return when {
                scene.timerEnabled == true && scene.startTime == minuteOfDay ->
                    SnapshotData.ScheduleEvent.startTimeIsScheduled
                scene.airconStopTimeEnabled == true && scene.airconStopTime == minuteOfDay ->
                    SnapshotData.ScheduleEvent.stopTimeIsScheduled
                else -> SnapshotData.ScheduleEvent.noEvent
            }
        }
    }
}

/** A light alarm ("timer"): a scene of one light that runs at its time. */
class LightAlarm : LightScene()

/** The lights section's own values. */
class LightsSystem {
    @JvmField var lastUsedLightId: String? = null
    @JvmField var numberClicks: Long? = null
    @JvmField var sunsetTime: String? = null

    @JvmOverloads
    fun update(other: LightsSystem?, batch: UpdateBatch? = null): Boolean =
        DataMerge.merge(this, other, batch, "myLights/system/")
}
