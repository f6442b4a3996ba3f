/*
 * Nests an optional u:Next element in Body and Envelope under the AVTransport namespace. No reply
 * field is mapped, so a parsed answer carries no data beyond the envelope.
 */
package com.renrilin.advantage.sonos.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.Root

/** SOAP envelope of the Next action: the request sent, or the speaker's answer. */
@Root(name = "Envelope", strict = false)
@Namespace(prefix = "s", reference = SOAP_ENVELOPE)
class Next(
    @field:Element(name = "Body", required = false)
    @field:Namespace(reference = SOAP_ENVELOPE)
    var body: NextBody? = null
)

@Root(strict = false)
class NextBody(
    @field:Element(name = "Next", required = false)
    @field:Namespace(prefix = "u", reference = AV_TRANSPORT)
    var request: NextRequest? = null
)

/**
 * Both elements are required; the defaults are InstanceID 0 and Speed 1.
 */
@Root(strict = false)
class NextRequest(
    @field:Element(name = "InstanceID") var instanceID: Int = 0,
    @field:Element(name = "Speed") var speed: Int = 1
)
