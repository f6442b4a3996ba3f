/*
 * Imitates a Sonos player with two parts: a daemon thread that answers SSDP searches, and HTTP
 * handlers registered on the loopback server that share one transport state, track index and
 * volume, which the SOAP actions change under the player's lock.
 */
package standin

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import kotlin.concurrent.thread

/**
 * Stand-in for a Sonos player on the LAN, on this machine only: it answers SSDP searches for the
 * AVTransport service (UDP, on the port that the app's outgoing-address setting names), serves
 * its UPnP device description and album art, and carries out the SOAP actions of AVTransport
 * (Play, Pause, Stop, Next, Previous, GetTransportInfo, GetPositionInfo) and RenderingControl
 * (GetVolume, SetVolume) on its queue of tracks. Reached as http://127.0.0.1:1400/ through
 * LoopbackServer.
 */
class SonosPlayer(val roomName: String, private val tracks: List<Track>, volume: Int = 20) {
    class Track(val title: String, val creator: String, val artColor: Int)

    val udn = "uuid:RINCON_STANDIN${roomName.hashCode().toUInt()}01400"
    @Volatile var transportState = "STOPPED"; private set
    @Volatile var trackIndex = 0; private set
    @Volatile var volume = volume; private set
    private var socket: DatagramSocket? = null

    fun start(): SonosPlayer {
        val port = LoopbackServer.start()
        LoopbackServer.register(HOST) { answer(it) }
        val s = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) }
        socket = s
        thread(isDaemon = true, name = "sonos-standin-ssdp") {
            val buffer = ByteArray(2048)
            while (!s.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try { s.receive(packet) } catch (e: Exception) { break }
                val search = String(packet.data, 0, packet.length)
                if (search.startsWith("M-SEARCH") && (search.contains(SEARCH_TARGET) || search.contains("ssdp:all"))) {
                    val reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age = 1800\r\nEXT:\r\n" +
                        "LOCATION: http://$HOST/xml/device_description.xml\r\n" +
                        "SERVER: Linux UPnP/1.0 Sonos/70.3-35220 (ZPS1)\r\nST: $SEARCH_TARGET\r\nUSN: $udn::$SEARCH_TARGET\r\n\r\n"
                    s.send(DatagramPacket(reply.toByteArray(), reply.length, packet.socketAddress))
                }
            }
        }
        return this
    }

    fun stop() { socket?.close() }

    private fun answer(request: LoopbackServer.Request): LoopbackServer.Reply = when {
        request.method == "GET" && request.path == "/xml/device_description.xml" -> xml(description())
        request.method == "GET" && request.path == "/getaa" -> art(request.query)
        request.method == "POST" && request.path.endsWith("/Control") -> soap(request)
        else -> LoopbackServer.Reply(404, "text/plain", "not found")
    }

    private fun soap(request: LoopbackServer.Request): LoopbackServer.Reply {
        val action = request.headers["soapaction"]?.trim('"')?.substringAfter('#')
            ?: return LoopbackServer.Reply(400, "text/plain", "no SOAPAction")
        val body = String(request.body)
        val service = if (request.path.contains("RenderingControl")) RENDERING_CONTROL else AV_TRANSPORT
        val out = synchronized(this) {
            // GetPositionInfo always reports a 0:03:30 duration and a position of 0:00:00,
            // whatever is playing, whereas a real player reports the track's own length and
            // elapsed time.
            when (action) {
                "Play" -> { transportState = "PLAYING"; "" }
                "Pause" -> { transportState = "PAUSED_PLAYBACK"; "" }
                "Stop" -> { transportState = "STOPPED"; "" }
                "Next" -> { trackIndex = (trackIndex + 1) % tracks.size; "" }
                "Previous" -> { trackIndex = (trackIndex - 1 + tracks.size) % tracks.size; "" }
                "GetTransportInfo" -> "<CurrentTransportState>$transportState</CurrentTransportState>" +
                    "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
                "GetPositionInfo" -> "<Track>${trackIndex + 1}</Track><TrackDuration>0:03:30</TrackDuration>" +
                    "<TrackMetaData>${escape(metaData(tracks[trackIndex]))}</TrackMetaData>" +
                    "<TrackURI>x-file-cifs://music/${trackIndex + 1}.mp3</TrackURI><RelTime>0:00:00</RelTime>"
                "GetVolume" -> "<CurrentVolume>$volume</CurrentVolume>"
                "SetVolume" -> {
                    volume = Regex("<DesiredVolume>(\\d+)</DesiredVolume>").find(body)?.groupValues?.get(1)?.toInt()?.coerceIn(0, 100)
                        ?: return LoopbackServer.Reply(500, "text/xml", fault())
                    ""
                }
                else -> return LoopbackServer.Reply(500, "text/xml", fault())
            }
        }
        return xml("<s:Envelope xmlns:s=\"$SOAP\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
            "<u:${action}Response xmlns:u=\"$service\">$out</u:${action}Response></s:Body></s:Envelope>")
    }

    private fun art(query: String?): LoopbackServer.Reply {
        val index = query?.let { Regex("u=track(\\d+)").find(it) }?.groupValues?.get(1)?.toIntOrNull()
        val track = index?.let { tracks.getOrNull(it) } ?: return LoopbackServer.Reply(404, "text/plain", "no art")
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 16) image.setRGB(x, y, track.artColor)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return LoopbackServer.Reply(200, "image/png", png)
    }

    private fun metaData(track: Track) =
        "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
            "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"-1\" parentID=\"-1\" restricted=\"true\">" +
            "<upnp:albumArtURI>/getaa?s=1&amp;u=track${tracks.indexOf(track)}</upnp:albumArtURI>" +
            "<dc:title>${escape(track.title)}</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>" +
            "<dc:creator>${escape(track.creator)}</dc:creator></item></DIDL-Lite>"

    private fun description() =
        "<?xml version=\"1.0\" encoding=\"utf-8\" ?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>" +
            "<deviceType>urn:schemas-upnp-org:device:ZonePlayer:1</deviceType><friendlyName>127.0.0.1 - Sonos One</friendlyName>" +
            "<manufacturer>Sonos, Inc.</manufacturer><modelNumber>S18</modelNumber><modelName>Sonos One</modelName>" +
            "<displayName>One</displayName><roomName>${escape(roomName)}</roomName><UDN>$udn</UDN>" +
            "<deviceList><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>" +
            "<friendlyName>$roomName - Sonos One Media Renderer</friendlyName><UDN>${udn}_MR</UDN></device></deviceList>" +
            "</device></root>"

    /**
     * This fault has no detail block with a UPnP errorCode, which UPnP control faults carry.
     */
    private fun fault() = "<s:Envelope xmlns:s=\"$SOAP\"><s:Body><s:Fault><faultcode>s:Client</faultcode>" +
        "<faultstring>UPnPError</faultstring></s:Fault></s:Body></s:Envelope>"

    private fun xml(text: String) = LoopbackServer.Reply(200, "text/xml; charset=\"utf-8\"", text)

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        const val HOST = "127.0.0.1:1400"
        const val SEARCH_TARGET = "urn:schemas-upnp-org:service:AVTransport:1"
        private const val SOAP = "http://schemas.xmlsoap.org/soap/envelope/"
        private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
        private const val RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1"
    }
}
