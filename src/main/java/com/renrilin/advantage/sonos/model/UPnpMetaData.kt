/*
 * Maps DIDL-Lite to its item's title, creator and album art URI. Each element is optional and
 * stays null when missing, and other elements are skipped.
 */
package com.renrilin.advantage.sonos.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/** A track's DIDL-Lite metadata, as GetPositionInfo's TrackMetaData carries it. */
@Root(name = "DIDL-Lite", strict = false)
class UPnpMetaData(@field:Element(name = "item", required = false) var item: UPnpItem? = null)

@Root(name = "item", strict = false)
class UPnpItem(
    @field:Element(name = "title", required = false) var title: String? = null,
    @field:Element(name = "creator", required = false) var creator: String? = null,
    @field:Element(name = "albumArtURI", required = false) var albumArtUri: String? = null
)
