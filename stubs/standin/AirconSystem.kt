package standin

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.DataGroupThing
import com.renrilin.advantage.data.DataSensor
import com.renrilin.advantage.data.DataThing
import com.renrilin.advantage.data.GarageController
import com.renrilin.advantage.data.Light
import com.renrilin.advantage.data.LightAlarm
import com.renrilin.advantage.data.LightGroup
import com.renrilin.advantage.data.LightScene
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.OperationMode
import com.renrilin.advantage.data.RfPairingCommand
import com.renrilin.advantage.data.SnapshotData
import com.renrilin.advantage.data.SystemData
import java.net.URI
import java.util.TreeMap

/**
 * Stand-in for the aircon system a phone finds on its network (the wall tablet answering HTTP on
 * port 80), at the address the outgoing-address setting names (127.0.0.1, so its host on the
 * loopback server is "127.0.0.1:80"). It keeps one MasterData document, seeded from
 * aircon-system.json beside this file, answers getSystemData with it (registering the asking
 * device's uid, name and push token), and merges each set… command into it with the data layer's
 * own MasterData.update, so the next poll shows the change.
 */
object AirconSystem {
    const val HOST = "127.0.0.1:80"
    private val gson = Gson()

    /** How many getSystemData requests it has answered. */
    @Volatile
    var polls = 0
        private set

    /** The system's document as it stands. */
    @get:Synchronized
    var document: MasterData = seed()
        private set

    private fun seed(): MasterData = AirconSystem::class.java.getResourceAsStream("aircon-system.json")!!
        .reader().use { gson.fromJson(it, MasterData::class.java) }

    /** Starts the loopback server if needed and answers as the system on it; returns its port. */
    fun start(): Int {
        val port = LoopbackServer.start()
        LoopbackServer.register(HOST, ::answer)
        return port
    }

    /** Back to the seeded document. */
    @Synchronized
    fun reset() {
        document = seed()
    }

    @Synchronized
    private fun answer(request: LoopbackServer.Request): LoopbackServer.Reply {
        val command = request.path.removePrefix("/")
        // The app quotes the query as a URI does; a JSON argument is everything after "json=".
        val query = request.query?.let { URI("http://h/?$it").query }.orEmpty()
        val json = query.takeIf { it.startsWith("json=") }?.removePrefix("json=")
        val params = query.split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        if (command == "getSystemData") {
            polls++
            params["uid"]?.takeIf { it.isNotEmpty() }?.let { register(it, params) }
            return LoopbackServer.Reply(200, "application/json", gson.toJson(document))
        }
        val done = try {
            when (command) {
                "setRemoveDevice" -> removeDevice(params["id"])
                "setFcmToken" -> setToken(params["uid"], params["fcmToken"], params["notificationVersion"])
                else -> json != null && merge(command, json)
            }
        } catch (e: RuntimeException) {
            false
        }
        return LoopbackServer.Reply(if (done) 200 else 400, "application/json",
            "{\"request\":\"$command\",\"ack\":$done}")
    }

    /** The update a command's JSON stands for, merged into the document; false for an unknown command. */
    private fun merge(command: String, json: String): Boolean {
        val doc = document
        val update = MasterData()
        when (command) {
            "setAircon" -> update.aircons = gson.fromJson(json, object : TypeToken<TreeMap<String, Aircon?>>() {}.type)
            "setAirconSnapShot" -> gson.fromJson(json, SnapshotData::class.java).let {
                // A plan sent with "delete" is removed, as the wall tablet removes it.
                if (it.delete == true) {
                    doc.snapshots.remove(it.snapshotId)
                    return true
                }
                update.snapshots[it.snapshotId!!] = it
            }
            "setMySystem" -> update.system = gson.fromJson(json, SystemData::class.java)
            "setLight" -> gson.fromJson(json, Light::class.java).let {
                update.myLights.lights[it.id!!] = it
                update.myLights.system.lastUsedLightId = it.id
                update.myLights.system.numberClicks = (doc.myLights.system.numberClicks ?: 0L) + 1
            }
            "setLightGroup" -> gson.fromJson(json, LightGroup::class.java).let { group ->
                update.myLights.groups[group.id!!] = group
                val members = group.lightsOrder.ifEmpty { doc.myLights.groups[group.id]?.lightsOrder.orEmpty() }
                if (group.state != null) members.forEach { update.myLights.lights[it] = Light(it, null, group.state) }
            }
            "setLightScene" -> gson.fromJson(json, LightScene::class.java).let { update.myScenes.scenes[it.id!!] = it }
            "runLightScene" -> {
                val scene = doc.myScenes.scenes[gson.fromJson(json, LightScene::class.java).id] ?: return false
                scene.lights?.let { update.myLights.lights.putAll(it) }
                scene.things?.let { update.myThings.things.putAll(it) }
                scene.aircons?.let { update.aircons.putAll(it) }
            }
            "setLightAlarm" -> gson.fromJson(json, LightAlarm::class.java).let { update.myLights.alarms[it.id!!] = it }
            "setThing" -> gson.fromJson(json, DataThing::class.java).let {
                update.myThings.things[it.id!!] = it
                update.myThings.system.lastUsedThingId = it.id
                update.myThings.system.numberClicks = (doc.myThings.system.numberClicks ?: 0L) + 1
            }
            "setGroupThing" -> gson.fromJson(json, DataGroupThing::class.java).let { group ->
                update.myThings.groups[group.id!!] = group
                val value = when (group.state) { OperationMode.on -> 100; OperationMode.off -> 0; else -> null }
                if (value != null) doc.myThings.groups[group.id]?.thingsOrder.orEmpty()
                    .forEach { update.myThings.things[it] = DataThing(it).apply { this.value = value } }
            }
            "setSensor" -> gson.fromJson(json, DataSensor::class.java).let { update.mySensors.sensors[it.id!!] = it }
            "setRFPairing" -> {
                // Pairing (1) a garage controller (device type 2): the controller that answers joins the list.
                val pairing = gson.fromJson(json, RfPairingCommand::class.java)
                if (pairing.pairingControl != 1 || pairing.rfDeviceType != 2) return true
                val controllers = doc.myGarageRFControllers
                return controllers.addGarageController(GarageController("${pairing.uid}-gc${controllers.garageControllers.size + 1}"))
            }
            else -> return false
        }
        doc.update(update, null)
        doc.myThings.updateGroupStates()
        return true
    }

    /** The asking device joins the system's devices (a removed one comes back). */
    private fun register(uid: String, params: Map<String, String>) {
        val system = document.system
        if (system.deviceIds?.contains(uid) != true) system.deviceIds = ArrayList(system.deviceIds.orEmpty() + uid)
        params["deviceName"]?.let { system.deviceNames = HashMap(system.deviceNames.orEmpty() + (uid to it)) }
        system.deletedDevices?.remove(uid)
        params["fcmToken"]?.let { setToken(uid, it, params["notificationVersion"]) }
    }

    private fun setToken(uid: String?, token: String?, version: String?): Boolean {
        val system = document.system
        if (uid.isNullOrEmpty() || token.isNullOrEmpty() || system.deviceIds?.contains(uid) != true) return false
        system.deviceIdsV2 = HashMap(system.deviceIdsV2.orEmpty() + (uid to token))
        system.deviceNotificationVersion = HashMap(system.deviceNotificationVersion.orEmpty() + (uid to version))
        return true
    }

    private fun removeDevice(id: String?): Boolean {
        val system = document.system
        if (id.isNullOrEmpty() || system.deviceIds?.remove(id) != true) return false
        system.deviceIdsV2?.remove(id)
        system.deviceNames?.remove(id)
        system.deviceNotificationVersion?.remove(id)
        system.deletedDevices = HashMap(system.deletedDevices.orEmpty() + (id to System.currentTimeMillis()))
        return true
    }
}
