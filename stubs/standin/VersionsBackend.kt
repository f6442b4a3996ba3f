package standin

import com.google.gson.Gson

/**
 * Stand-in for the release hosts the version check reads (https://versions.example and
 * https://oem-versions.example, VersionCheckThread): a document host holding what has been
 * published. GET /versionAndroid<Flavour> answers {"apps": {<app>: {"version", "forceUpdate"}}}
 * from the minimum versions published for that flavour ("Ezone", "MyAir5" ...), and GET
 * /versionCheckParameters<Flavour>.json the release parameters published for it; anything not
 * published is 404, as a missing file is.
 */
object VersionsBackend {
    private val minimums = HashMap<String, MutableMap<String, Map<String, Any>>>()
    private val parameters = HashMap<String, String>()

    /** Starts the loopback server if needed and answers for both release hosts on it. */
    fun start(): Int {
        val port = LoopbackServer.start()
        LoopbackServer.register("versions.example", ::handle)
        LoopbackServer.register("oem-versions.example", ::handle)
        return port
    }

    /** Publishes [app]'s minimum version in [flavour]'s version file, and whether it must update. */
    @Synchronized
    fun publishMinimum(flavour: String, app: String, version: Int, forceUpdate: Boolean) {
        minimums.getOrPut(flavour) { HashMap() }[app] = mapOf("version" to version, "forceUpdate" to forceUpdate)
    }

    /** Publishes [flavour]'s release parameters document (the JSON the app reads as ReleaseInfo). */
    @Synchronized
    fun publishParameters(flavour: String, releaseInfoJson: String) {
        parameters[flavour] = releaseInfoJson
    }

    @Synchronized
    private fun handle(request: LoopbackServer.Request): LoopbackServer.Reply {
        val name = request.path.removePrefix("/")
        val document = when {
            request.method != "GET" -> null
            name.startsWith("versionCheckParameters") ->
                parameters[name.removePrefix("versionCheckParameters").removeSuffix(".json")]
            name.startsWith("versionAndroid") ->
                minimums[name.removePrefix("versionAndroid")]?.let { Gson().toJson(mapOf("apps" to it)) }
            else -> null
        } ?: return LoopbackServer.Reply(404, "text/plain", "not published: ${request.path}")
        return LoopbackServer.Reply(200, "application/json", document)
    }
}
