/*
 * Nests u:SetVolume in Body and Envelope under the RenderingControl namespace. No reply field is
 * mapped, so only the request carries data.
 */
package com.renrilin.advantage.sonos.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.Root

/** SOAP envelope of the SetVolume action: the request sent, or the speaker's answer. */
@Root(name = "Envelope", strict = false)
@Namespace(prefix = "s", reference = SOAP_ENVELOPE)
class SetVolume(
    @field:Element(name = "Body", required = false)
    @field:Namespace(reference = SOAP_ENVELOPE)
    var body: SetVolumeBody? = null
)

@Root(strict = false)
class SetVolumeBody(
    @field:Element(name = "SetVolume", required = false)
    @field:Namespace(prefix = "u", reference = RENDERING_CONTROL)
    var request: SetVolumeRequest? = null
)

/**
 * All three elements are required. The volume is written as DesiredVolume, and left at its default
 * it sends 0.
 */
@Root(strict = false)
class SetVolumeRequest(
    @field:Element(name = "InstanceID") var instanceID: Int = 0,
    @field:Element(name = "Channel") var channel: String = "Master",
    @field:Element(name = "DesiredVolume") var volume: Int = 0
)
