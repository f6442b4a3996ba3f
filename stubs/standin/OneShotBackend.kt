package standin

import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson

/**
 * Stand-in for the one-shot backend that app actions post to (https://oneshot.example, POST
 * /oneShot, OneShotActions). It relays the action to the system as the cloud relays a remote
 * command: written under commands/<tsp>/<requesting user>/:<time> in the in-process Realtime
 * Database as "<action>?json=<params>", where the tablet's FirebaseComms picks it up, runs it and
 * deletes it. Answers "done"; a request without its system, user or action is refused (400).
 */
object OneShotBackend {
    const val HOST = "oneshot.example"

    /** The last command's time key: each command gets a later one, so none overwrites another. */
    private var lastTime = 0L

    /** Starts the loopback server if needed and answers for the one-shot host on it. */
    fun start(): Int {
        val port = LoopbackServer.start()
        LoopbackServer.register(HOST, ::handle)
        return port
    }

    private fun handle(request: LoopbackServer.Request): LoopbackServer.Reply {
        if (request.method != "POST" || request.path != "/oneShot") {
            return LoopbackServer.Reply(404, "text/plain", "no ${request.method} ${request.path}")
        }
        val fields = try {
            Gson().fromJson(String(request.body), Map::class.java) ?: emptyMap<String, Any>()
        } catch (e: RuntimeException) {
            emptyMap<String, Any>()
        }
        val tsp = fields["tspId"] as? String
        val user = fields["firebaseRid"] as? String
        val action = fields["action"] as? String
        if (tsp.isNullOrEmpty() || user.isNullOrEmpty() || action.isNullOrEmpty()) {
            return LoopbackServer.Reply(400, "text/plain", "tspId, firebaseRid and action are needed")
        }
        val command = "$action?json=${fields["params"] ?: "{}"}"
        FirebaseDatabase.getInstance().getReference("commands/${tsp.take(1)}/$tsp/$user")
            .child(":" + "%015d".format(nextTime()))
            .setValue(command)
        return LoopbackServer.Reply(200, "text/plain", "done")
    }

    @Synchronized
    private fun nextTime(): Long = maxOf(System.currentTimeMillis(), lastTime + 1).also { lastTime = it }
}
