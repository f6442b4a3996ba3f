/*
 * Checks the Sonos code at three levels: discovery of a SonosPlayer running on this machine,
 * parsing of an SSDP search reply and a device description by UpnpDevice and SonosDeviceFilter,
 * and reading of SOAP answers and track metadata with Simple XML's Persister.
 */
package com.renrilin.advantage.sonos

import org.robolectric.RuntimeEnvironment
import com.renrilin.advantage.sonos.model.GetPositionInfo
import com.renrilin.advantage.sonos.model.GetVolume
import com.renrilin.advantage.sonos.model.UPnpMetaData
import standin.SonosPlayer
import org.koin.java.KoinJavaComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.simpleframework.xml.core.Persister
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SonosDiscoveryTest {
    @Test
    fun discoversThePlayerBySsdpAndItsDescription() {
        val player = SonosPlayer("Kitchen", listOf(SonosPlayer.Track("Song", "Band", 0xff0000))).start()
        try {
            // Uses the SonosDiscoverer that Koin provides; blockingFirst throws if nothing is
            // found within 8 s.
            val found = KoinJavaComponent.get<SonosDiscoverer>(SonosDiscoverer::class.java)
                .discoverSonos().timeout(8, TimeUnit.SECONDS).blockingFirst()
            // Compared as one whole value, including the player's own udn and the loopback address
            // it answers on.
            assertEquals(Sonos(player.udn, "127.0.0.1", "S18", "Sonos One", "Kitchen", "One", "127.0.0.1 - Sonos One", false), found)
        } finally {
            player.stop()
        }
    }

    @Test
    fun searchReplyAndDescriptionAreRead() {
        // The headers come in mixed case: this reply has a lower-case server header and the other
        // reply an upper-case SERVER.
        val reply = UpnpDevice("10.0.0.9", "HTTP/1.1 200 OK\r\nLocation: http://x:1400/d.xml\r\nserver: Linux UPnP/1.0 Sonos/70.3\r\n\r\n")
        assertEquals("http://x:1400/d.xml", reply.location)
        assertEquals(true, SonosDeviceFilter.test(reply))
        // A server header without Sonos in it is rejected.
        assertFalse(SonosDeviceFilter.test(UpnpDevice("10.0.0.8", "HTTP/1.1 200 OK\r\nSERVER: Linux UPnP/1.0 Other\r\n\r\n")))
        // Only the root device's names count, not the embedded renderer's.
        reply.updateDeviceDescription("<root><device><roomName>Den</roomName><UDN>uuid:A</UDN>" +
            "<deviceList><device><roomName>Den MR</roomName><UDN>uuid:A_MR</UDN></device></deviceList></device></root>")
        assertEquals("Den" to "uuid:A", reply.roomName to reply.udn)
        // The description has no model name, so modelName stays null.
        assertEquals(null, reply.modelName)
    }

    @Test
    fun soapAnswersAndTrackMetadataAreRead() {
        val soap = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
            "<u:GetPositionInfoResponse xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><Track>3</Track>" +
            "<TrackDuration>0:03:30</TrackDuration><TrackMetaData>&lt;DIDL-Lite xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot; " +
            "xmlns:upnp=&quot;urn:schemas-upnp-org:metadata-1-0/upnp/&quot;&gt;&lt;item id=&quot;-1&quot;&gt;" +
            "&lt;upnp:albumArtURI&gt;/getaa?s=1&amp;amp;u=x&lt;/upnp:albumArtURI&gt;&lt;dc:title&gt;Tom &amp;amp; Jerry&lt;/dc:title&gt;" +
            "&lt;dc:creator&gt;Band&lt;/dc:creator&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;</TrackMetaData><RelTime>0:01:02</RelTime>" +
            "<TrackURI>x</TrackURI></u:GetPositionInfoResponse></s:Body></s:Envelope>"
        val persister = Persister()
        val info = persister.read(GetPositionInfo::class.java, soap).body!!.positionInfoResponse!!
        assertEquals(listOf<Any?>(3, "0:03:30", "0:01:02"), listOf(info.track, info.trackDuration, info.relTime))
        // TrackMetaData is XML escaped inside XML: &amp;amp; becomes &amp; after the SOAP parse
        // and & after this one, so the title reads Tom & Jerry. The false turns off strict mode,
        // so elements without a mapping are skipped.
        val item = persister.read(UPnpMetaData::class.java, info.trackMetaData, false).item!!
        assertEquals(listOf("Tom & Jerry", "Band", "/getaa?s=1&u=x"), listOf(item.title, item.creator, item.albumArtUri))
        val volume = persister.read(GetVolume::class.java, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
            "<u:GetVolumeResponse xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\"><CurrentVolume>36</CurrentVolume>" +
            "</u:GetVolumeResponse></s:Body></s:Envelope>")
        // The volume is read from CurrentVolume inside the RenderingControl answer, which here is
        // 36.
        assertEquals(36, volume.body!!.getVolumeResponse!!.currentVolume)
    }
}
