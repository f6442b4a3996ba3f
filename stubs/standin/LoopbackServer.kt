package standin

import com.renrilin.advantage.OutgoingAddress
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Stand-in for the network beyond this machine: one HTTP server on 127.0.0.1 that answers for
 * every host the app's outgoing addresses name. [start] points the app's setting
 * (OutgoingAddress, "ezone.outgoing") at it; a request http://127.0.0.1:PORT/<host[:port]>/<path>
 * goes to the stand-in registered for that host. The same port number is free for UDP stand-ins
 * (SSDP), since the setting also names where datagrams go.
 */
object LoopbackServer {
    class Request(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: ByteArray)
    class Reply(val code: Int, val contentType: String, val body: ByteArray) {
        constructor(code: Int, contentType: String, text: String) : this(code, contentType, text.toByteArray())
    }

    private val hosts = HashMap<String, (Request) -> Reply>()
    private var server: HttpServer? = null

    val port: Int get() = server!!.address.port

    /** Starts the server once and points the app's outgoing addresses at it; returns its port. */
    @Synchronized
    fun start(): Int {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange ->
                    val full = exchange.requestURI.rawPath.removePrefix("/")
                    val host = full.substringBefore('/')
                    val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
                    val request = Request(exchange.requestMethod, "/" + full.substringAfter('/', ""), exchange.requestURI.rawQuery,
                        headers, exchange.requestBody.readBytes())
                    val handler = synchronized(hosts) { hosts[host] }
                    val reply = handler?.invoke(request) ?: Reply(404, "text/plain", "no stand-in for $host")
                    exchange.responseHeaders.add("Content-Type", reply.contentType)
                    exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
                    exchange.responseBody.use { it.write(reply.body) }
                }
                start()
            }
        }
        System.setProperty(OutgoingAddress.PROPERTY, "127.0.0.1:$port")
        return port
    }

    /** Answers the requests the app sends to [host] ("name" or "name:port") with [handler]. */
    fun register(host: String, handler: (Request) -> Reply) {
        synchronized(hosts) { hosts[host] = handler }
    }
}
