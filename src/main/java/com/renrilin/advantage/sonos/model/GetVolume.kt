/*
 * Wraps GetVolume in Envelope and Body under the RenderingControl namespace. The request and the
 * GetVolumeResponse reply are both optional, so one class is both written and read.
 */
package com.renrilin.advantage.sonos.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.Root

/** SOAP envelope of the GetVolume action: the request sent, or the speaker's answer. */
@Root(name = "Envelope", strict = false)
@Namespace(prefix = "s", reference = SOAP_ENVELOPE)
class GetVolume(
    @field:Element(name = "Body", required = false)
    @field:Namespace(reference = SOAP_ENVELOPE)
    var body: GetVolumeBody? = null
)

@Root(strict = false)
class GetVolumeBody(
    @field:Element(name = "GetVolume", required = false)
    @field:Namespace(prefix = "u", reference = RENDERING_CONTROL)
    var request: GetVolumeRequest? = null,
    @field:Element(name = "GetVolumeResponse", required = false)
    var getVolumeResponse: GetVolumeResponse? = null
)

/**
 * Both elements are required; the defaults ask for instance 0, channel Master.
 */
@Root(strict = false)
class GetVolumeRequest(
    @field:Element(name = "InstanceID") var instanceID: Int = 0,
    @field:Element(name = "Channel") var channel: String = "Master"
)

/**
 * A reply without CurrentVolume leaves it null rather than 0.
 */
@Root(strict = false)
class GetVolumeResponse(
    @field:Element(name = "CurrentVolume", required = false) var currentVolume: Int? = null
)
