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
    var request: GetMediaInfoRequest? = null
)

@Root(strict = false)
class GetMediaInfoRequest(@field:Element(name = "InstanceID") var instanceID: Int = 0)
