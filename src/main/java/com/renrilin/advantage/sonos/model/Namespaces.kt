/*
 * Holds the namespace URIs the SOAP models attach to envelope, body and action elements.
 */
package com.renrilin.advantage.sonos.model

const val SOAP_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/"
const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
const val RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1"
