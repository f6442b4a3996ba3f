/*
 * Holds SOAPAction header values for UPnP AVTransport and RenderingControl control calls, each
 * written as the service type URN, a hash sign, then the action name.
 */
package com.renrilin.advantage.sonos;

import org.jetbrains.annotations.NotNull;

public final class SoapActions {
    /**
     * Each value keeps its enclosing double quotes, matching the quoted form used in the
     * SOAPAction headers declared on SonosService.
     */
    @NotNull
    private static final String PLAY_ACTION = "\"urn:schemas-upnp-org:service:AVTransport:1#Play\"";
    @NotNull
    private static final String STOP_ACTION = "\"urn:schemas-upnp-org:service:AVTransport:1#Stop\"";
    @NotNull
    private static final String PAUSE_ACTION = "\"urn:schemas-upnp-org:service:AVTransport:1#Pause\"";
    @NotNull
    private static final String NEXT_ACTION = "\"urn:schemas-upnp-org:service:AVTransport:1#Next\"";
    @NotNull
    private static final String PREVIOUS_ACTION = "\"urn:schemas-upnp-org:service:AVTransport:1#Previous\"";
    @NotNull
    private static final String GET_TRANSPORT_INFO_ACTION = "\"urn:schemas-upnp-org:service:AVTransport:1#GetTransportInfo\"";
    @NotNull
    private static final String GET_MEDIA_INFO_ACTION = "\"urn:schemas-upnp-org:service:AVTransport:1#GetMediaInfo\"";
    @NotNull
    private static final String GET_POSITION_INFO_ACTION = "\"urn:schemas-upnp-org:service:AVTransport:1#GetPositionInfo\"";
    /**
     * Volume actions name the RenderingControl service rather than AVTransport, and SonosService
     * posts them to a separate control path.
     */
    @NotNull
    private static final String GET_VOLUME_ACTION = "\"urn:schemas-upnp-org:service:RenderingControl:1#GetVolume\"";
    @NotNull
    private static final String SET_VOLUME_ACTION = "\"urn:schemas-upnp-org:service:RenderingControl:1#SetVolume\"";
}
