/*
 * Nests the optional u:Stop element in Body and Envelope under the AVTransport namespace. No reply
 * element is mapped, so a parsed answer holds no data beyond its envelope.
 */
package com.renrilin.advantage.sonos.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.Root

/** SOAP envelope of the Stop action: the request sent, or the speaker's answer. */
@Root(name = "Envelope", strict = false)
@Namespace(prefix = "s", reference = SOAP_ENVELOPE)
class Stop(
    @field:Element(name = "Body", required = false)
    @field:Namespace(reference = SOAP_ENVELOPE)
    var body: StopBody? = null
)

@Root(strict = false)
class StopBody(
    @field:Element(name = "Stop", required = false)
    @field:Namespace(prefix = "u", reference = AV_TRANSPORT)
    var request: StopRequest? = null
)

/**
 * Both are written, since both are required: InstanceID 0 and Speed 1 by default.
 */
@Root(strict = false)
class StopRequest(
    @field:Element(name = "InstanceID") var instanceID: Int = 0,
    @field:Element(name = "Speed") var speed: Int = 1
)
