/*
 * Finds Sonos speakers on the local network. searchSonos holds a Wi-Fi multicast lock and
 * multicasts one SSDP M-SEARCH for AVTransport services. It then emits each reply whose status
 * line reads HTTP/1.1 200 as a UpnpDevice, until a receive fails or times out. discoverSonos keeps
 * the devices whose server text contains "Sonos", fetches each one's location over HTTP with the
 * given client, and maps the result to a Sonos. Devices whose UDN ends up blank are dropped.
 */
package com.renrilin.advantage.sonos

import android.content.Context
import android.net.TrafficStats
import android.net.wifi.WifiManager
import com.renrilin.advantage.OutgoingAddress
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

class SonosDiscoverer(private val context: Context, private val okHttpClient: OkHttpClient) {

    /**
     * Cold Observable: each subscription runs its own blocking search on the subscribing thread
     * and always ends with onComplete, never onError, once the socket work is done.
     */
    private fun searchSonos(): Observable<UpnpDevice> =
        Observable.create { subscriber ->
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE)
                ?: return@create subscriber.onError(NullPointerException("no Wi-Fi service"))
            // Held while listening so that multicast replies reach the socket; it is released only
            // after the socket is closed.
            val lock = (wifi as WifiManager).createMulticastLock("The Lock").apply { acquire() }
            val s = DatagramSocket()
            val strMulticastIP = "239.255.255.250"
            val charsetUtf8 = Charsets.UTF_8
            try {
                val addr: InetAddress = InetAddress.getByName(OutgoingAddress.host(strMulticastIP))
                TrafficStats.setThreadStatsTag(347)
                s.reuseAddress = true
                // A receive throws once no reply arrives for 10000 ms, so the search lasts at
                // least ten seconds after the last reply.
                s.soTimeout = 10000
                // SSDP multicast search for UPnP AVTransport services
                val strSearch =
                    "M-SEARCH * HTTP/1.1\r\nHOST: $strMulticastIP:1900\r\nMAN: \"ssdp:discover\"" +
                        "\r\nMX: 1\r\nST: urn:schemas-upnp-org:service:AVTransport:1\r\n\r\n"
                val dpSend = DatagramPacket(strSearch.toByteArray(charsetUtf8), strSearch.length, addr, OutgoingAddress.port(1900))
                s.send(dpSend)
                // Collects responses until the receive times out
                while (true) {
                    // A fresh 1024-byte buffer is used for each reply, so a longer datagram is cut
                    // to its first 1024 bytes.
                    val recv = DatagramPacket(ByteArray(1024), 1024)
                    s.receive(recv)
                    val searchResponse = String(recv.data, 0, recv.length, charsetUtf8)
                    // Takes the first 12 characters, upper-cased: "HTTP/1.1 200 OK" gives
                    // "HTTP/1.1 200".
                    val firstTwo = searchResponse.slice(0..11).uppercase(Locale.getDefault())
                    if (firstTwo == "HTTP/1.1 200") {
                        val hostAddress = recv.getAddress().hostAddress
                        if (hostAddress != null) {
                            subscriber.onNext(UpnpDevice(hostAddress, searchResponse))
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception, including the expected receive timeout, only ends the loop and is
                // logged.
                Timber.tag("SonosUtils").d("searchSonos - ${e.message}")
            } finally {
                s?.close()
            }
            lock.release()
            subscriber.onComplete()
        }

    fun discoverSonos(): Observable<Sonos> {
        return searchSonos()
            .filter(SonosDeviceFilter)
            .flatMap(object: Function<UpnpDevice, ObservableSource<Sonos>> {
                override fun apply(upnpDevice: UpnpDevice): ObservableSource<Sonos> {
                    val request = Request.Builder()
                        .url(OutgoingAddress.url(upnpDevice.location!!))
                        .get()
                        .build()
                    try {
                        val response = okHttpClient.newCall(request).execute()
                        upnpDevice.updateDeviceDescription(response.body?.string())
                    } catch (e: IOException) {
                        Timber.tag("SonosUtils").d("discoverSonos - ${e.message}")
                        // A device whose description fetch fails is skipped instead of ending the
                        // stream.
                        return Observable.empty()
                    }
                    // Missing fields become "", so a device without a UDN gets a blank udn and is
                    // removed by HasUdnFilter below.
                    val sonos = Sonos(
                        upnpDevice.udn ?: "", upnpDevice.hostAddress, upnpDevice.modelNumber ?: "",
                        upnpDevice.modelName ?: "", upnpDevice.roomName ?: "", upnpDevice.displayName ?: "",
                        upnpDevice.friendlyName ?: "", false
                    )
                    return Observable.just(sonos)
                }
            })
            .filter(HasUdnFilter)
            .doOnNext(NoOpSonosConsumer)
    }
}
