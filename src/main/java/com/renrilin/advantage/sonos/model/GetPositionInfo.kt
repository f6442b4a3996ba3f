/*
 * Builds the envelope as Envelope, then Body, then the u:GetPositionInfo request when sending or
 * GetPositionInfoResponse when reading. Every element below the envelope is optional, so either
 * half may be absent, and unmapped elements are ignored.
 */
package com.renrilin.advantage.sonos.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.Root

/** SOAP envelope of the GetPositionInfo action: the request sent, or the speaker's answer. */
@Root(name = "Envelope", strict = false)
@Namespace(prefix = "s", reference = SOAP_ENVELOPE)
class GetPositionInfo(
    @field:Element(name = "Body", required = false)
    @field:Namespace(reference = SOAP_ENVELOPE)
    var body: GetPositionInfoBody? = null
)

@Root(strict = false)
class GetPositionInfoBody(
    @field:Element(name = "GetPositionInfo", required = false)
    @field:Namespace(prefix = "u", reference = AV_TRANSPORT)
    var request: GetPositionInfoRequest? = null,
    @field:Element(name = "GetPositionInfoResponse", required = false)
    var positionInfoResponse: PositionInfoResponse? = null
)

/**
 * Only InstanceID is sent, 0 by default.
 */
@Root(strict = false)
class GetPositionInfoRequest(@field:Element(name = "InstanceID") var instanceID: Int = 0)

/**
 * RelTime and TrackDuration stay strings as the speaker writes them, and any missing field stays
 * null.
 */
@Root(strict = false)
class PositionInfoResponse(
    @field:Element(name = "Track", required = false) var track: Int? = null,
    @field:Element(name = "TrackDuration", required = false) var trackDuration: String? = null,
    /** The track's DIDL-Lite metadata (UPnpMetaData), as escaped XML text. */
    @field:Element(name = "TrackMetaData", required = false) var trackMetaData: String? = null,
    @field:Element(name = "RelTime", required = false) var relTime: String? = null
)
