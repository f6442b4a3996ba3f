/*
 * Wraps the GetTransportInfo request or reply in Envelope and Body. The request and reply elements
 * are both optional, so one class serves writing and reading, and unknown elements are skipped.
 */
package com.renrilin.advantage.sonos.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.Root

/** SOAP envelope of the GetTransportInfo action: the request sent, or the speaker's answer. */
@Root(name = "Envelope", strict = false)
@Namespace(prefix = "s", reference = SOAP_ENVELOPE)
class GetTransportInfo(
    @field:Element(name = "Body", required = false)
    @field:Namespace(reference = SOAP_ENVELOPE)
    var body: GetTransportInfoBody? = null
)

@Root(strict = false)
class GetTransportInfoBody(
    @field:Element(name = "GetTransportInfo", required = false)
    @field:Namespace(prefix = "u", reference = AV_TRANSPORT)
    var request: GetTransportInfoRequest? = null,
    @field:Element(name = "GetTransportInfoResponse", required = false)
    var transportInfoResponse: TransportInfoResponse? = null
)

@Root(strict = false)
class GetTransportInfoRequest(@field:Element(name = "InstanceID") var instanceID: Int = 0)

/**
 * Only the transport state is read, as the speaker's own string. Any other reply element is
 * ignored, and a missing state gives null.
 */
@Root(strict = false)
class TransportInfoResponse(
    @field:Element(name = "CurrentTransportState", required = false) var currentTransportState: String? = null
)
