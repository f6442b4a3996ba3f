/*
 * Nests an optional u:Previous element in Body and Envelope under the AVTransport namespace. No
 * response element is mapped, so an answer is parsed only for its envelope.
 */
package com.renrilin.advantage.sonos.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.Root

/** SOAP envelope of the Previous action: the request sent, or the speaker's answer. */
@Root(name = "Envelope", strict = false)
@Namespace(prefix = "s", reference = SOAP_ENVELOPE)
class Previous(
    @field:Element(name = "Body", required = false)
    @field:Namespace(reference = SOAP_ENVELOPE)
    var body: PreviousBody? = null
)

@Root(strict = false)
class PreviousBody(
    @field:Element(name = "Previous", required = false)
    @field:Namespace(prefix = "u", reference = AV_TRANSPORT)
    var request: PreviousRequest? = null
)

/**
 * Both fields are required and are written as instance 0 and Speed 1 unless changed.
 */
@Root(strict = false)
class PreviousRequest(
    @field:Element(name = "InstanceID") var instanceID: Int = 0,
    @field:Element(name = "Speed") var speed: Int = 1
)
