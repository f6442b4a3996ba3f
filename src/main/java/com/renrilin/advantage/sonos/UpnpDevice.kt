package com.renrilin.advantage.sonos

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/**
 * A UPnP device that answered the SSDP search from [hostAddress]: the SERVER and LOCATION headers
 * of its answer, then the names its device description (at LOCATION) gives.
 */
class UpnpDevice(val hostAddress: String, searchResponse: String) {
    val server: String = header(searchResponse, "SERVER") ?: ""
    val location: String? = header(searchResponse, "LOCATION")
    var udn: String? = null
    var modelNumber: String? = null
    var modelName: String? = null
    var roomName: String? = null
    var displayName: String? = null
    var friendlyName: String? = null

    /** Reads the root device's names from its description XML; the first of each tag counts. */
    fun updateDeviceDescription(xml: String?) {
        if (xml == null) return
        val values = HashMap<String, String>()
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        var tag: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> tag?.let { values.putIfAbsent(it, parser.text.trim()) }
                XmlPullParser.END_TAG -> tag = null
            }
        }
        udn = values["UDN"]
        modelNumber = values["modelNumber"]
        modelName = values["modelName"]
        roomName = values["roomName"]
        displayName = values["displayName"]
        friendlyName = values["friendlyName"]
    }

    private companion object {
        fun header(response: String, name: String): String? =
            response.split("\r\n", "\n").firstOrNull { it.substringBefore(':').trim().equals(name, ignoreCase = true) }
                ?.substringAfter(':')?.trim()
    }
}
