package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Base64

/**
 * Stand-in for the Google Home backend (https://home-graph.example, GoogleHomeComms): for each
 * signed-in user (the user id in its bearer token) it keeps the device list last posted to /updateDevices and
 * the states posted to /updateStates. A state for a device it does not hold is refused with
 * "missing devices", as after the backend has lost a home's devices ([forget]). Without a bearer
 * token a post is unauthorised (401).
 */
object GoogleHomeBackend {
    const val HOST = "home-graph.example"
    private val devices = HashMap<String, List<JsonObject>>()
    private val states = HashMap<String, MutableMap<String, JsonObject>>()

    fun start(): Int {
        val port = LoopbackServer.start()
        LoopbackServer.register(HOST) { handle(it) }
        return port
    }

    /** The devices held for [user], by id. */
    fun devices(user: String): Map<String, JsonObject> = synchronized(this) { devices[user].orEmpty().associateBy { it["id"].asString } }

    /** The latest state [user] sent for device [id]. */
    fun state(user: String, id: String): JsonObject? = synchronized(this) { states[user]?.get(id) }

    /** Loses every device list, as a backend that restarted empty. */
    fun forget() = synchronized(this) { devices.clear() }

    private fun handle(request: LoopbackServer.Request): LoopbackServer.Reply {
        val caller = request.headers["authorization"]?.takeIf { it.startsWith("Bearer ") }?.let { userOf(it) }
            ?: return LoopbackServer.Reply(401, "text/plain", "unauthorised")
        val body = Gson().fromJson(String(request.body), JsonObject::class.java)
        return synchronized(this) {
            when (request.method to request.path) {
                "POST" to "/updateDevices" -> {
                    devices[caller] = body.getAsJsonArray("devices").map { it.asJsonObject }
                    LoopbackServer.Reply(200, "text/plain", "ok")
                }
                "POST" to "/updateStates" -> {
                    val known = devices[caller].orEmpty().map { it["id"].asString }.toSet()
                    val posted = body.getAsJsonArray("states").map { it.asJsonObject }
                    val missing = posted.map { it["id"].asString }.filter { it !in known }
                    if (missing.isNotEmpty()) {
                        LoopbackServer.Reply(200, "text/plain", "missing devices: " + missing.joinToString())
                    } else {
                        posted.forEach { states.getOrPut(caller) { HashMap() }[it["id"].asString] = it }
                        LoopbackServer.Reply(200, "text/plain", "ok")
                    }
                }
                else -> LoopbackServer.Reply(404, "text/plain", "no ${request.method} ${request.path}")
            }
        }
    }

    /** The user id in a bearer token's payload (the stand-in tokens are unsigned JWTs), or null. */
    private fun userOf(bearer: String): String? = try {
        val payload = String(Base64.getUrlDecoder().decode(bearer.removePrefix("Bearer ").split(".")[1]))
        Gson().fromJson(payload, JsonObject::class.java)["user_id"]?.asString
    } catch (e: RuntimeException) {
        null
    }
}
