package standin

/**
 * Stand-in for the app versions server (https://versions.example, VersionCheckThread): it serves
 * each document as last published on it ([publish]): versionAndroid<App> (every app's minimum
 * version and force-update flag) and versionCheckParameters<App>.json (the release's update rules
 * and messages). A path with nothing published is not found.
 */
object VersionsServer {
    const val HOST = "versions.example"
    private val documents = HashMap<String, String>()

    fun start(): Int {
        val port = LoopbackServer.start()
        LoopbackServer.register(HOST) { request ->
            val document = synchronized(documents) { documents[request.path] }
            if (request.method != "GET" || document == null) LoopbackServer.Reply(404, "text/plain", "not found")
            else LoopbackServer.Reply(200, "application/json", document)
        }
        return port
    }

    /** Serves [json] at [path] ("/versionAndroidEzone" ...) from now on. */
    fun publish(path: String, json: String) {
        synchronized(documents) { documents[path] = json }
    }
}
