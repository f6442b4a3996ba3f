/*
 * Builds and sends the app's light commands: setLight, setLightDimOffset, setLightGroup,
 * runLightScene, setLightScene and setLightAlarm. Each is Gson-serialised and prefixed with
 * "json=" before AppUtils sends it. Every sender also posts the command name joined to the JSON to
 * ApiClient as a log entry when the hardware detector reports the service. Public methods first
 * change the Light in place where needed (state, brightness value, group check) and then send
 * either a trimmed copy or the light itself. The IfPresent helpers drop null arguments silently.
 * One lazily created shared instance is handed out under three accessor names.
 */
package com.renrilin.advantage.lights

import android.content.Context
import com.renrilin.advantage.ApiClient
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.data.Light
import com.renrilin.advantage.data.LightAlarm
import com.renrilin.advantage.data.LightGroup
import com.renrilin.advantage.data.LightScene
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger
import com.renrilin.advantage.libraryairconlightjson.LightState
import com.google.gson.Gson
import org.koin.java.KoinJavaComponent.get
import timber.log.Timber

/**
 * Only the companion can construct it, so callers go through sharedInstance or its two aliases.
 */
class LightFunctions private constructor() {
    /**
     * Both dependencies come from Koin when the single instance is created.
     */
    private val gson: Gson = get(Gson::class.java)
    private val appSettings: HardwareDetector = get(HardwareDetector::class.java)

    companion object {
        private var instance: LightFunctions? = null

        @JvmStatic
        val isTypeTwoLightPresent: Boolean
            get() {
                // Reads the stored light map under the MasterStore lock: false when the map is
                // null or empty, otherwise true if any entry has type 2, where a null entry counts
                // as not type 2.
                synchronized(MasterStore::class.java) {
                    val masterStore = MasterStore.instance
                    val lights = masterStore.masterData.myLights.lights ?: return false

                    if (lights.isEmpty()) {
                        return false
                    }

                    return lights.any { it.value?.type == 2 }
                }
            }

        @JvmStatic
        val sharedInstance: LightFunctions
            @JvmName("sharedInstance") get() {
                // Double-checked creation: the second null test inside the lock stops two threads
                // that both saw null from making two instances.
                if (instance == null) {
                    synchronized(LightFunctions::class.java) {
                        if (instance == null) {
                            instance = LightFunctions()
                        }
                    }
                }
                return instance!!
            }

        /** The other names callers give the shared instance. */
        @JvmStatic
        fun getSharedInstance() = sharedInstance
        @JvmStatic
        fun getInstance() = sharedInstance
    }

    private fun sendDimOffset(context: Context, light: Light) {
        // The whole Light is serialised, and the log entry joins the command name straight onto
        // the JSON with no separator.
        val json = gson.toJson(light)
        val mess = "json=$json"
        Timber.d( "DBG Sending setLightDimOffset,$mess")
        AppUtils.sendJsonMessageWithSanitising(context, "setLightDimOffset", mess)
        if (appSettings.isAaServiceFound())
            get<ApiClient>(ApiClient::class.java).sendLogEntry("setLightDimOffset$json", "T")
    }

    private fun sendDimOffsetIfPresent(context: Context, light: Light?) {
        if (light != null)
            sendDimOffset(context, light)
    }

    private fun sendSetLight(context: Context, light: Light) {
        val json = gson.toJson(light)
        val mess = "json=$json"
        Timber.d( "DBG Sending setLight,$mess")
        AppUtils.sendJsonMessageWithSanitising(context, "setLight", mess)
        if (appSettings.isAaServiceFound())
            get<ApiClient>(ApiClient::class.java).sendLogEntry("setLight$json", "T")
    }

    private fun sendSetLightIfPresent(context: Context, light: Light?) {
        if (light != null)
            sendSetLight(context, light)
    }

    private fun sendRunScene(context: Context, scene: LightScene) {
        val json = gson.toJson(scene)
        val mess = "json=$json"
        Timber.d( "DBG Sending runLightScene,$mess")
        AppUtils.sendJsonMessageWithSanitising(context, "runLightScene", mess)
        if (appSettings.isAaServiceFound())
            get<ApiClient>(ApiClient::class.java).sendLogEntry("runLightScene$json", "T")
    }

    private fun sendRunSceneIfPresent(context: Context, scene: LightScene?) {
        if (scene != null)
            sendRunScene(context, scene)
    }

    private fun sendSetAlarm(context: Context, alarm: LightAlarm) {
        val json = gson.toJson(alarm)
        val mess = "json=$json"
        Timber.d( "DBG Sending setLightAlarm,$mess")
        AppUtils.sendJsonMessageWithSanitising(context, "setLightAlarm", mess)
        if (appSettings.isAaServiceFound())
            get<ApiClient>(ApiClient::class.java).sendLogEntry("setLightAlarm$json", "T")
    }

    private fun sendSetAlarmIfPresent(context: Context, alarm: LightAlarm?) {
        if (alarm != null)
            sendSetAlarm(context, alarm)
    }

    private fun sendSetScene(context: Context, scene: LightScene) {
        val json = gson.toJson(scene)
        val mess = "json=$json"
        Timber.d( "DBG Sending setLightScene,$mess")
        AppUtils.sendJsonMessageWithSanitising(context, "setLightScene", mess)
        if (appSettings.isAaServiceFound())
            get<ApiClient>(ApiClient::class.java).sendLogEntry("setLightScene$json", "T")
    }

    private fun sendSetSceneIfPresent(context: Context, scene: LightScene?) {
        if (scene != null)
            sendSetScene(context, scene)
    }

    /**
     * Draws initialChar plus five random characters until the light store has no light with that
     * id. The lock is taken for each attempt rather than across the whole loop.
     */
    fun generateLightName(initialChar: String): String {
        var newId = ""
        var notFound = false
        while (!notFound) {
            newId = initialChar + ErrorLogger.randomString(5)
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.instance
                val light = masterStore.stores.lightStore.getLight(newId)
                if (light == null) {
                    notFound = true
                }
            }
        }
        return newId
    }

    /**
     * Same path as runLightScene; a null scene sends nothing.
     */
    fun runScene(context: Context, scene: LightScene?) {
        sendRunSceneIfPresent(context, scene)
    }

    fun sendSetLightGroup(context: Context, lightGroup: LightGroup?) {
        // Unlike the private senders, this one has no IfPresent guard, so a null group is still
        // serialised and sent.
        val json = gson.toJson(lightGroup)
        val mess = "json=$json"
        Timber.d( "DBG Sending setLightGroup,$mess")
        AppUtils.sendJsonMessageWithSanitising(context, "setLightGroup", mess)
        if (appSettings.isAaServiceFound())
            get<ApiClient>(ApiClient::class.java).sendLogEntry("setLightGroup$json", "T")
    }

    fun setLightAlarm(context: Context, alarm: LightAlarm?) {
        sendSetAlarmIfPresent(context, alarm)
    }

    /** Saves an edited scene (the scene editor's Save). */
    fun setLightScene(context: Context, scene: LightScene?) {
        sendSetSceneIfPresent(context, scene)
    }

    fun renameLight(context: Context, dataLight: Light) {
        synchronized(MasterStore::class.java) {
            Timber.d( "setLightName " + dataLight.id + " " + dataLight.name)
            // The message carries only the id and name; the off state passed to the constructor
            // and the type are cleared to null before sending, and then the local light is
            // refreshed through doUpdate.
            val light = Light(
                dataLight.id,
                dataLight.name,
                LightState.off
            )
            light.state = null
            light.type = null
            sendSetLightIfPresent(context, light)
            dataLight.doUpdate(context)
        }
    }

    fun setLightState(
        context: Context, masterStore: MasterStore,
        dataLight: Light, isOn: LightState?, sendMessage: Boolean, checkGroup: Boolean
    ): Boolean {
        Timber.d( "setLightState " + dataLight.id + " isOn " + dataLight.state + " sendMessage " + sendMessage)
        // A HUE module's state changes only when reachable is true; null or false leaves the
        // stored state as it is, but the group check, the message and doUpdate below still run.
        // Any other module takes isOn directly.
        if (dataLight.moduleType != null && dataLight.moduleType == "HUE") {
            if (dataLight.reachable != null) {
                if (dataLight.reachable!!) {
                    dataLight.state = isOn
                }
            }
        } else {
            dataLight.state = isOn
        }

        // Re-check the group state unless the light is of type 1 or 4
        if (checkGroup && dataLight.type != 1 && dataLight.type != 4) {
            masterStore.stores.lightStore.checkGroupState(
                context, masterStore, dataLight.id
            )
        }
        // The message is a fresh Light filled from dataLight through update. Its name and type are
        // cleared and a null value is set to 100 before sending, e.g. a light with no value goes
        // out with value 100.
        if (sendMessage) {
            val newLight = Light()
            newLight.update(null, dataLight, null)
            newLight.name = null
            newLight.type = null
            if (newLight.value == null) {
                newLight.value = 100
            }
            sendSetLightIfPresent(context, newLight)
        }
        // doUpdate runs whether or not a message was sent, and the method then always returns
        // true.
        dataLight.doUpdate(context)
        return true
    }

    fun runLightScene(context: Context, scene: LightScene?) {
        sendRunSceneIfPresent(context, scene)
    }

    fun toggleLight(context: Context, masterStore: MasterStore, dataLight: Light) {
        // Only types 2 and 3 toggle; any other type returns without change.
        if (dataLight.type != 2 && dataLight.type != 3) return
        // we have to reverse the current state to know if we should switch it on
        if (dataLight.state == LightState.on) {
            setLightState(context, masterStore, dataLight, LightState.off, true, true)
        } else {
            setLightState(context, masterStore, dataLight, LightState.on, true, true)
        }
    }

    /**
     * JvmOverloads gives Java callers a three-argument form that always messages the server.
     */
    @JvmOverloads
    fun applyLightValue(
        context: Context,
        dataLight: Light,
        value: Int,
        messageToServer: Boolean = true
    ) {
        synchronized(MasterStore::class.java) {
            // Nothing happens when the value is unchanged, e.g. setting 50 on a light already at
            // 50 neither stores nor sends; a null current value always differs.
            if (dataLight.value == null || dataLight.value != value) {
                dataLight.value = value
                if (messageToServer) sendSetLightIfPresent(context, dataLight)
            }
        }
    }

    /** A light's new brightness (the tile's +/-, a dimmer's level): stored and sent with setLight. */
    fun setLightBrightness(context: Context, dataLight: Light, value: Int) =
        applyLightValue(context, dataLight, value)

    /**
     * Same path as setLightBrightness: the value is stored and sent through applyLightValue with
     * messageToServer true.
     */
    fun sendSetLevel(context: Context, dataLight: Light, value: Int) =
        applyLightValue(context, dataLight, value)

    fun turnOnLight(context: Context, masterStore: MasterStore, dataLight: Light) {
        // Setting value to 10 first means the setLight copy built by setLightState carries 10
        // rather than the default 100. Here the group is not re-checked, and the dim offset
        // message is sent after the setLight message.
        dataLight.value = 10
        setLightState(context, masterStore, dataLight, LightState.on, true, false)
        // Also send the dim offset for this light
        sendDimOffsetIfPresent(context, dataLight)
    }
}
