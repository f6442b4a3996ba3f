/*
 * Declares each speaker action as a Retrofit POST. The path picks the UPnP service, and the
 * SOAPAction header names the service URN and the action, which the body's element and namespace
 * repeat. Every call but setVolume has a default envelope built from the model defaults, so Kotlin
 * callers can call it with no argument. The reply is read into the same envelope type and handed
 * back as a Single.
 */
package com.renrilin.advantage.sonos

import com.renrilin.advantage.sonos.model.GetMediaInfo
import com.renrilin.advantage.sonos.model.GetMediaInfoBody
import com.renrilin.advantage.sonos.model.GetMediaInfoRequest
import com.renrilin.advantage.sonos.model.GetPositionInfo
import com.renrilin.advantage.sonos.model.GetPositionInfoBody
import com.renrilin.advantage.sonos.model.GetPositionInfoRequest
import com.renrilin.advantage.sonos.model.GetTransportInfo
import com.renrilin.advantage.sonos.model.GetTransportInfoBody
import com.renrilin.advantage.sonos.model.GetTransportInfoRequest
import com.renrilin.advantage.sonos.model.GetVolume
import com.renrilin.advantage.sonos.model.GetVolumeBody
import com.renrilin.advantage.sonos.model.GetVolumeRequest
import com.renrilin.advantage.sonos.model.Next
import com.renrilin.advantage.sonos.model.NextBody
import com.renrilin.advantage.sonos.model.NextRequest
import com.renrilin.advantage.sonos.model.Pause
import com.renrilin.advantage.sonos.model.PauseBody
import com.renrilin.advantage.sonos.model.PauseRequest
import com.renrilin.advantage.sonos.model.Play
import com.renrilin.advantage.sonos.model.PlayBody
import com.renrilin.advantage.sonos.model.PlayRequest
import com.renrilin.advantage.sonos.model.Previous
import com.renrilin.advantage.sonos.model.PreviousBody
import com.renrilin.advantage.sonos.model.PreviousRequest
import com.renrilin.advantage.sonos.model.SetVolume
import com.renrilin.advantage.sonos.model.Stop
import com.renrilin.advantage.sonos.model.StopBody
import com.renrilin.advantage.sonos.model.StopRequest
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/** The speaker's UPnP SOAP actions (AVTransport and RenderingControl), through Retrofit. */
interface SonosService {
    /**
     * The default body is InstanceID 0 and Speed 1, wrapped as Envelope, Body and u:Play.
     */
    @POST("MediaRenderer/AVTransport/Control")
    @Headers("Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#Play\"")
    fun play(@Body play: Play = Play(PlayBody(PlayRequest()))): Single<Play>

    /**
     * Same default pattern as play; only the action name in the header and the body differs.
     */
    @POST("MediaRenderer/AVTransport/Control")
    @Headers("Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#Stop\"")
    fun stop(@Body stop: Stop = Stop(StopBody(StopRequest()))): Single<Stop>

    /**
     * Sends the defaults InstanceID 0 and Speed 1 inside u:Pause.
     */
    @POST("MediaRenderer/AVTransport/Control")
    @Headers("Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#Pause\"")
    fun pause(@Body pause: Pause = Pause(PauseBody(PauseRequest()))): Single<Pause>

    /**
     * Shares play's path and defaults; the header and the body name Next.
     */
    @POST("MediaRenderer/AVTransport/Control")
    @Headers("Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#Next\"")
    fun next(@Body next: Next = Next(NextBody(NextRequest()))): Single<Next>

    /**
     * As next, with Previous in the header and the body.
     */
    @POST("MediaRenderer/AVTransport/Control")
    @Headers("Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#Previous\"")
    fun previous(@Body previous: Previous = Previous(PreviousBody(PreviousRequest()))): Single<Previous>

    /**
     * The reply's state arrives in body.transportInfoResponse.currentTransportState. The request
     * body holds only InstanceID 0.
     */
    @POST("MediaRenderer/AVTransport/Control")
    @Headers("Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#GetTransportInfo\"")
    fun getTransportInfo(
        @Body getTransportInfo: GetTransportInfo = GetTransportInfo(GetTransportInfoBody(GetTransportInfoRequest()))
    ): Single<GetTransportInfo>

    /**
     * The reply fills body.mediaInfoResponse, with the current URI and its metadata as escaped
     * text.
     */
    @POST("MediaRenderer/AVTransport/Control")
    @Headers("Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#GetMediaInfo\"")
    fun getMediaInfo(
        @Body getMediaInfo: GetMediaInfo = GetMediaInfo(GetMediaInfoBody(GetMediaInfoRequest()))
    ): Single<GetMediaInfo>

    /**
     * The reply fills body.positionInfoResponse with the track number, the duration, the relative
     * time and the track metadata.
     */
    @POST("MediaRenderer/AVTransport/Control")
    @Headers("Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#GetPositionInfo\"")
    fun getPositionInfo(
        @Body getPositionInfo: GetPositionInfo = GetPositionInfo(GetPositionInfoBody(GetPositionInfoRequest()))
    ): Single<GetPositionInfo>

    /**
     * Uses RenderingControl rather than AVTransport: the path, the header URN and the body's u
     * namespace must all agree. The default asks for channel Master.
     */
    @POST("MediaRenderer/RenderingControl/Control")
    @Headers("Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:RenderingControl:1#GetVolume\"")
    fun getVolume(@Body getVolume: GetVolume = GetVolume(GetVolumeBody(GetVolumeRequest()))): Single<GetVolume>

    /**
     * Has no default: the caller builds the envelope with the DesiredVolume, since
     * SetVolumeRequest's own default volume is 0.
     */
    @POST("MediaRenderer/RenderingControl/Control")
    @Headers("Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:RenderingControl:1#SetVolume\"")
    fun setVolume(@Body setVolume: SetVolume): Single<SetVolume>
}
