package standin

import cloud.CloudFunctions
import com.google.gson.Gson

/**
 * Stand-in for the membership service (https://accounts.example, MembershipService): POST /pairTsp
 * with a bearer ID token and {tspId, code} pairs the system with an issued membership code, as the
 * pairing function does (cloud.CloudFunctions.pairTspWithCode: Firestore pairingCodes/<code>, then
 * allowedAccessList/<tspId> ActiveMember). Answers "Success" or why not; 401 without a token.
 */
object MembershipBackend {
    const val HOST = "accounts.example"

    /** Starts the loopback server if needed and answers for the service's host on it. */
    fun start(): Int {
        val port = LoopbackServer.start()
        LoopbackServer.register(HOST, ::handle)
        return port
    }

    private fun handle(request: LoopbackServer.Request): LoopbackServer.Reply {
        if (request.method != "POST" || request.path != "/pairTsp") {
            return LoopbackServer.Reply(404, "text/plain", "no ${request.method} ${request.path}")
        }
        if (request.headers["authorization"]?.startsWith("Bearer ") != true) {
            return LoopbackServer.Reply(401, "text/plain", "no bearer token")
        }
        val code = try {
            Gson().fromJson(String(request.body), Map::class.java)
        } catch (e: RuntimeException) {
            null
        }
        val tspId = code?.get("tspId") as? String
        val pairingCode = code?.get("code") as? String
        if (tspId.isNullOrEmpty() || pairingCode.isNullOrEmpty()) {
            return LoopbackServer.Reply(400, "text/plain", "tspId and code are needed")
        }
        return LoopbackServer.Reply(200, "text/plain", CloudFunctions.pairTspWithCode(tspId, pairingCode))
    }
}
