/*
 * Nests Envelope, then Body, then either the u:GetMediaInfo request or the GetMediaInfoResponse
 * answer. Every element below the envelope is optional, so one class can be written with only the
 * request or read with only the response. Non-strict roots let unmapped elements pass.
 */
package com.renrilin.advantage.sonos.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.Root

/** SOAP envelope of the GetMediaInfo action: the request sent, or the speaker's answer. */
@Root(name = "Envelope", strict = false)
@Namespace(prefix = "s", reference = SOAP_ENVELOPE)
class GetMediaInfo(
    @field:Element(name = "Body", required = false)
    @field:Namespace(reference = SOAP_ENVELOPE)
    var body: GetMediaInfoBody? = null
)

@Root(strict = false)
class GetMediaInfoBody(
    @field:Element(name = "GetMediaInfo", required = false)
    @field:Namespace(prefix = "u", reference = AV_TRANSPORT)
    var request: GetMediaInfoRequest? = null,
    @field:Element(name = "GetMediaInfoResponse", required = false)
    var mediaInfoResponse: MediaInfoResponse? = null
)

/**
 * InstanceID defaults to 0 and, unlike the other fields, is required.
 */
@Root(strict = false)
class GetMediaInfoRequest(@field:Element(name = "InstanceID") var instanceID: Int = 0)

/**
 * Each field may be missing from a reply, and then it stays null.
 */
@Root(strict = false)
class MediaInfoResponse(
    @field:Element(name = "NrTracks", required = false) var nrTracks: Int? = null,
    @field:Element(name = "MediaDuration", required = false) var mediaDuration: String? = null,
    @field:Element(name = "CurrentURI", required = false) var currentURI: String? = null,
    /** The current media's DIDL-Lite metadata (UPnpMetaData), as escaped XML text. */
    @field:Element(name = "CurrentURIMetaData", required = false) var currentURIMetaData: String? = null
)
