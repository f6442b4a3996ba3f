package com.renrilin.advantage

/**
 * The one setting that points the app's outgoing traffic at this machine: the Java system property
 * "ezone.outgoing", a host and port such as "127.0.0.1:8123". Unset, every address stays as the
 * code names it. Set, each outgoing URL http(s)://host[:port]/path becomes
 * http://<setting>/host[:port]/path, and each socket connection goes to the setting's host and
 * port, so that one loopback server can answer for every backend and device the code names.
 */
object OutgoingAddress {
    const val PROPERTY = "ezone.outgoing"

    @JvmStatic
    val setting: String?
        get() = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }

    /** The URL to use for [url]: itself, or the same host and path on the machine the setting names. */
    @JvmStatic
    fun url(url: String): String {
        val s = setting ?: return url
        val m = Regex("^[a-zA-Z]+://([^/]+)(.*)$").find(url) ?: return url
        return "http://$s/${m.groupValues[1]}${m.groupValues[2]}"
    }

    /** The host to connect to in place of [host]. */
    @JvmStatic
    fun host(host: String): String = setting?.substringBefore(':') ?: host

    /** The port to connect to in place of [port]. */
    @JvmStatic
    fun port(port: Int): Int = setting?.substringAfter(':', "")?.toIntOrNull() ?: port
}
