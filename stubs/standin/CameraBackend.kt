package standin

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import java.util.Base64

/**
 * Stand-in for the camera/lock backend (https://devices.example, CameraService): the calls the app
 * makes, on the in-process Firebase stand-ins. Every call needs a bearer ID token (401 without).
 * - generateCustomToken {tspIds}: a custom token whose tspIds claim lists the systems whose data
 *   (Realtime Database data/<c>/<tsp>/system/deviceIdsV2) names the caller; "OK" when none does.
 * - setAllowed {allowed}: the devices the calling system allows, kept in Firestore allowedDevices/<uid>.
 * - removeListener (SetLock): the lock command; the system itself or a device it allows may send
 *   it (403 otherwise). The lock takes the state: its document myViewData/<tsp>/lockData/<bleMac>
 *   gets the desired state, then reports it with the time.
 */
object CameraBackend {
    const val HOST = "devices.example"
    private val gson = Gson()

    /** Starts the loopback server if needed and answers for the backend's host on it. */
    fun start(): Int {
        val port = LoopbackServer.start()
        LoopbackServer.register(HOST, ::handle)
        return port
    }

    private fun handle(request: LoopbackServer.Request): LoopbackServer.Reply {
        val claims = claimsOf(request.headers["authorization"])
            ?: return LoopbackServer.Reply(401, "text/plain", "no bearer token")
        val uid = claims["user_id"] as? String ?: return LoopbackServer.Reply(401, "text/plain", "no user")
        val body = try {
            gson.fromJson(String(request.body), Map::class.java) ?: emptyMap<String, Any>()
        } catch (e: RuntimeException) {
            emptyMap<String, Any>()
        }
        return when (request.path) {
            "/generateCustomToken" -> LoopbackServer.Reply(200, "text/plain", customToken(uid, body["tspIds"] as? List<*>))
            "/setAllowed" -> {
                FirebaseFirestore.getInstance().collection("allowedDevices").document(uid)
                    .set(mapOf("allowed" to (body["allowed"] ?: emptyList<Any>())))
                LoopbackServer.Reply(200, "text/plain", "OK")
            }
            "/removeListener" -> setLock(uid, body)
            else -> LoopbackServer.Reply(404, "text/plain", "no ${request.path}")
        }
    }

    /** The payload of a "Bearer <JWT>" header, or null. */
    private fun claimsOf(header: String?): Map<*, *>? = try {
        val token = header!!.removePrefix("Bearer ")
        gson.fromJson(String(Base64.getUrlDecoder().decode(token.split(".")[1])), Map::class.java)
    } catch (e: RuntimeException) {
        null
    }

    private fun customToken(uid: String, tspIds: List<*>?): String {
        val allowed = tspIds.orEmpty().filterIsInstance<String>().filter { tsp ->
            val friends = read("data/${tsp.take(1)}/$tsp/system/deviceIdsV2") as? Map<*, *>
            friends?.containsKey(uid) == true
        }
        if (allowed.isEmpty()) return "OK"
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val payload = gson.toJson(mapOf("uid" to uid, "claims" to mapOf("tspIds" to allowed)))
        return b64.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." + b64.encodeToString(payload.toByteArray()) + "."
    }

    private fun setLock(uid: String, command: Map<*, *>): LoopbackServer.Reply {
        val tsp = command["tspId"] as? String
        val bleMac = command["bleMac"] as? String
        val state = command["state"] as? String
        if (tsp == null || bleMac == null || state == null) {
            return LoopbackServer.Reply(400, "text/plain", "tspId, bleMac and state are needed")
        }
        val store = FirebaseFirestore.getInstance()
        val allowed = store.collection("allowedDevices").document(tsp).get().result.data?.get("allowed") as? List<*>
        if (uid != tsp && allowed.orEmpty().none { (it as? Map<*, *>)?.get("id") == uid }) {
            return LoopbackServer.Reply(403, "text/plain", "$uid may not command $tsp's locks")
        }
        val lock = store.collection("myViewData").document(tsp).collection("lockData").document(bleMac)
        val fields = HashMap<String, Any?>(lock.get().result.data ?: mapOf("bleMac" to bleMac))
        lock.set(fields + ("desiredState" to state))
        lock.set(fields + mapOf("reportedState" to state, "updatedTimestamp" to System.currentTimeMillis()))
        return LoopbackServer.Reply(200, "application/json", "{}")
    }

    /** The Realtime Database value at path, as the backend's admin access reads it. */
    private fun read(path: String): Any? = FirebaseDatabase.getInstance().read(path)
}
