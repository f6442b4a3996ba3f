package com.renrilin.advantage.data

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.libraryairconlightjson.LightState
import com.renrilin.advantage.sonos.Sonos

/**
 * One row of the things, favourites, scene-edit and dim-offset lists: a thing, a thing group, a
 * sensor, a light, an aircon, a monitor or a Sonos player. type is the row's view type (7 group
 * header, 8 blind, 9 blind with stop, 10 relay, 11 garage door, 19 dimmer, 21 sensor, 26 garage
 * door with push button; 1..6 and 18/22..25 for lights, aircons, monitors and Sonos); itemType
 * tells a light (1) from a thing (2) and a sensor (4).
 */
class ThingItem() {
    @JvmField var id: String? = null
    @JvmField var name: String? = null
    @JvmField var type: Int? = null
    @JvmField var itemType: Int? = null
    @JvmField var buttonType: String? = null
    @JvmField var groupState: OperationMode? = null
    @JvmField var dimPercent: Int? = null
    @JvmField var dimOffset: Int? = null
    @JvmField var channelDipState: Int? = null
    @JvmField var error: Int? = null
    @JvmField var enableInScene: Boolean? = null
    @JvmField var state: LightState? = null
    @JvmField var moduleType: String? = null
    @JvmField var aircon: Aircon? = null
    @JvmField var monitor: Monitor? = null
    @JvmField var sonos: Sonos? = null
    @JvmField var sensor: DataSensor? = null

    @get:JvmName("itemValueProperty")
    @set:JvmName("itemValueProperty")
    var itemValue: Int? = null

    fun getItemValue(): Int? = itemValue

    fun setItemValue(value: Int?) {
        itemValue = value
    }

    /** A thing group as its header row. */
    constructor(group: DataGroupThing) : this() {
        id = group.id
        name = group.name
        buttonType = group.buttonType
        groupState = group.state
        itemType = ITEM_THING
        type = 7
    }

    /** A light as a row; a null light gives an empty row. */
    constructor(light: Light?) : this() {
        if (light != null) {
            id = light.id
            name = light.name
            state = light.state
            itemValue = light.value
            type = light.type
            moduleType = light.moduleType
            dimOffset = light.dimOffset
            enableInScene = light.enableInScene
        }
        itemType = ITEM_LIGHT
    }

    /** A thing as a row, its view type taken from its buttons and controller setting. */
    constructor(thing: DataThing) : this() {
        id = thing.id
        name = thing.name
        itemValue = thing.value
        dimPercent = thing.dimPercent
        buttonType = thing.buttonType
        channelDipState = thing.channelDipState
        error = thing.error
        itemType = ITEM_THING
        type = thingType(thing)
    }

    /** A sensor as a row. */
    constructor(sensor: DataSensor) : this() {
        id = sensor.id
        name = sensor.name
        this.sensor = sensor
        itemType = ITEM_SENSOR
        type = 21
    }

    /** The thing as the system takes it in a setThing command; a light row gives null. */
    val itemAsDataThing: DataThing?
        get() {
            if (itemType == ITEM_LIGHT) return null
            val thing = DataThing(id)
            thing.name = name
            thing.value = itemValue
            thing.dimPercent = dimPercent
            thing.buttonType = buttonType
            thing.channelDipState = channelDipState
            return thing
        }

    /** The light as the system takes it in a setLight command. */
    val itemAsDataLight: Light
        get() {
            val light = Light(id, name, state)
            light.value = itemValue
            light.type = type
            light.moduleType = moduleType
            light.dimOffset = dimOffset
            return light
        }

    /** The garage door with a push button (controller setting 10). */
    val isGarageVersion2: Boolean
        get() = channelDipState == 10

    /** The view type of this row among the favourites (My Place summary). */
    fun getFavouriteType(): Int = when (type) {
        7 -> 12
        8 -> 13
        9 -> 14
        10 -> 15
        11 -> 16
        19 -> 20
        26 -> 27
        else -> type ?: 0
    }

    /** The garage controller lost its RF link to the door sensor (error bit 0x01). */
    fun checkForRFLinkTimeout(): Boolean = (error ?: 0) and 0x01 != 0

    /** The door sensor's battery is low (error bit 0x02). */
    fun checkForLowBattery(): Boolean = (error ?: 0) and 0x02 != 0

    fun thisItemHasWarning(): Boolean = checkForRFLinkTimeout() || checkForLowBattery()

    /** Tells the views showing this row to redraw it. */
    fun doUpdate(context: Context) {
        val action = when (itemType) {
            ITEM_LIGHT -> Light.LIGHT_DATA_UPDATE
            ITEM_SENSOR -> SENSOR_DATA_UPDATE
            else -> THING_DATA_UPDATE
        }
        val intent = Intent(action)
        intent.putExtra("roomId", id)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    companion object {
        const val ITEM_LIGHT = 1
        const val ITEM_THING = 2
        const val ITEM_SENSOR = 4
        const val THING_DATA_UPDATE = "com.renrilin.advantage.thingDataUpdate"
        const val SENSOR_DATA_UPDATE = "com.renrilin.advantage.sensorDataUpdate"

        /**
         * The view type from the controller's switch setting: 1 and 3 (garage door) up/down 8,
         * 2 up/down/stop 9, 9 dimmer 19, 10 push-button garage door 26; otherwise open/close 11
         * or on/off 10 by the buttons.
         */
        @JvmStatic
        fun thingType(thing: DataThing): Int = when (thing.channelDipState) {
            1, 3 -> 8
            2 -> 9
            9 -> 19
            10 -> 26
            else -> if (thing.buttonType == "openClose") 11 else 10
        }
    }
}
